// Stand-in for the networking library's network manager: a custom manager with network streams.
// It also has raw TCP streams, timestamp streams, framed streams to the CPU and a clock per network port.
package com.rentenex.networking.v1.managers;

import java.util.LinkedHashMap;
import java.util.Map;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.DFELink;
import com.rentenex.maxcompiler.v2.managers.custom.ManagerClock;
import com.rentenex.maxcompiler.v2.managers.custom._CustomManagers;
import com.rentenex.maxeleros.StreamingInterfaceTypePull;
import com.rentenex.networking.v1.framed_kernels.FramedLinkType;
import com.rentenex.networking.v1.managers.blocks.MaxTCPVersion;
import com.rentenex.networking.v1.managers.netlib.NetworkConnection;
import com.rentenex.networking.v1.managers.netlib.TCPStreamRaw;
import com.rentenex.networking.v1.managers.netlib.TimestampFormat;

public class NetworkManager extends CustomManager {
	private final Map<NetworkConnection, ManagerClock> networkClocks = new LinkedHashMap<NetworkConnection, ManagerClock>();

	public NetworkManager(EngineParameters engineParameters) {
		super(engineParameters);
	}

	/** A raw TCP stream on a network port, with a stack serving {@code numConnections} connections. */
	public TCPStreamRaw addTCPStreamRaw(String name, NetworkConnection connection, int numConnections) {
		if (connection == null)
			throw MaxCompilerAPIError.nullParam("connection");
		return new TCPStreamRaw(this, name, MaxTCPVersion.fromNumConnections(true, numConnections));
	}

	/** A stream of timestamps in a format, pulled with the given almost-empty latency. */
	public DFELink addTimestampStream(String name, TimestampFormat format, int latency) {
		if (format == null)
			throw MaxCompilerAPIError.nullParam("format");
		return _CustomManagers.stream(this, name, "of timestamps", false, null, () -> new StreamingInterfaceTypePull(latency));
	}

	public DFELink addFramedStreamToCPU(String name, FramedLinkType linkType) {
		if (linkType == null)
			throw MaxCompilerAPIError.nullParam("linkType");
		return _CustomManagers.stream(this, name, "to the CPU", true, () -> linkType.getDFEStructType().getTotalBits(), _CustomManagers.PUSH);
	}

	/** A framed stream to the CPU, with the sizes of its buffer and of its FIFO (recorded only). */
	public DFELink addFramedStreamToCPU(String name, FramedLinkType linkType, int bufferSize, int fifoDepth) {
		return addFramedStreamToCPU(name, linkType);
	}

	/** The clock of a network port (the same clock for each call). */
	public ManagerClock getNetworkClock(NetworkConnection connection) {
		if (connection == null)
			throw MaxCompilerAPIError.nullParam("connection");
		ManagerClock clock = networkClocks.get(connection);
		if (clock == null)
			networkClocks.put(connection, clock = new ManagerClock(connection + "_clock"));
		return clock;
	}
}
