// Stand-in for the networking library's MAX4 network ports.
package com.rentenex.networking.v1.managers.netlib;

public enum Max4NetworkConnection implements NetworkConnection {
	QSFP_TOP_10G_PORT1
}
