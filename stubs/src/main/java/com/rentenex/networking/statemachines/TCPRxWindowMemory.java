// Stand-in for the networking library's TCP Rx window memory.
// The QDR memory a TCP stack keeps its receive windows in, added to a manager as a block.
package com.rentenex.networking.statemachines;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom._CustomManagers;
import com.rentenex.maxcompiler.v2.managers.custom.stdlib.Max4QMem;
import com.rentenex.networking.v1.managers.blocks.MaxTCPVersion;
import com.rentenex.networking.v1.managers.netlib.NetworkConnection;

public class TCPRxWindowMemory {
	/** Adds the window memory of the stack on {@code connection} to the manager, in QDR memory {@code qmem}. */
	public static void connectToQMem(CustomManager manager, NetworkConnection connection, MaxTCPVersion version, Max4QMem qmem) {
		if (connection == null || version == null || qmem == null)
			throw MaxCompilerAPIError.nullParam(connection == null ? "connection" : version == null ? "version" : "qmem");
		_CustomManagers.addBlock(manager, "tcpRxWindow_" + connection + "_" + qmem, "TCP Rx window memory");
	}
}
