// Stand-in for the networking library's network connection: a network port of a DFE board.
package com.rentenex.networking.v1.managers.netlib;

public interface NetworkConnection {
}
