// Stand-in for the networking library's timestamp formats.
package com.rentenex.networking.v1.managers.netlib;

public enum TimestampFormat {
	COUNT
}
