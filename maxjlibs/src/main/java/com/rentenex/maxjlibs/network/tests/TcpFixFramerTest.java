/*
 * Attaches a FIX-configured TCP framer state machine to the raw TCP stream of a 10G QSFP port,
 * clocked by that port's network clock. The framer's event queue is looped back either through a
 * SuperFIFO or straight from output to input. The framer exchanges requests and responses with the
 * TCP stream. Its framed output passes through a FrameProbe into InboundKernel, which puts a
 * header word in front of each frame before the frame goes to the CPU. TCP window memories are
 * connected to QMem only when not simulating. main reads the connection count, names the build and
 * sets the build options.
 */
package com.rentenex.maxjlibs.network.tests;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.Reductions;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.IO;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStruct;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;
import com.rentenex.maxcompiler.v2.managers.BuildConfig;
import com.rentenex.maxcompiler.v2.managers.DFEArchitecture;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.custom.ManagerClock;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.KernelBlock;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.StateMachineBlock;
import com.rentenex.maxcompiler.v2.managers.custom.stdlib.Max4QMem;
import com.rentenex.maxcompiler.v2.statemachine.manager._ManagerStateMachine;
import com.rentenex.maxcompiler.v2.utils.MathUtils;
import com.rentenex.maxjlibs.network.FrameProbe;
import com.rentenex.maxjlibs.network.TCPFramerConstants;
import com.rentenex.maxjlibs.network.TCPFramerSM;
import com.rentenex.maxjlibs.network.TCPFramerTypes;
import com.rentenex.maxjlibs.network.TCPInterfaceTypes;
import com.rentenex.maxjlibs.network.proto.FIXProtoSpecFactory;
import com.rentenex.networking.statemachines.TCPRxWindowMemory;
import com.rentenex.networking.statemachines.TCPTxWindowMemory;
import com.rentenex.networking.statemachines.superfifo.SuperFIFO;
import com.rentenex.networking.types.TCPRawTypes;
import com.rentenex.networking.v1.framed_kernels.FramedLinkType;
import com.rentenex.networking.v1.kernel_types.SimpleFramedLinkType;
import com.rentenex.networking.v1.managers.NetworkManager;
import com.rentenex.networking.v1.managers.blocks.MaxTCPVersion;
import com.rentenex.networking.v1.managers.netlib.Max4NetworkConnection;
import com.rentenex.networking.v1.managers.netlib.TCPStreamRaw;
import com.rentenex.photon.hw.HWHierarchyMode;
import com.rentenex.utils.MemoryManager;

import java.util.LinkedList;

@SuppressWarnings("unchecked")
public class TcpFixFramerTest extends NetworkManager {

	public static class InboundHeader extends DFEStructType
	{
		public InboundHeader(final int socketSize) {
			// The socket field is fixed at 14 bits. The state and error-code widths come from
			// bitsToAddress of the enum value counts, so adding an enum value can widen the
			// header.
			super(
				sft("socket", DFETypeFactory.dfeUInt(14)),
				sft("containsData", DFETypeFactory.dfeBool()),
				sft("connectionStateValid", DFETypeFactory.dfeBool()),
				sft("connectionState", DFETypeFactory.dfeUInt(MathUtils.bitsToAddress(TCPInterfaceTypes.ConnectionStates.values().length))),
				sft("errorCode", DFETypeFactory.dfeUInt(MathUtils.bitsToAddress(TCPFramerConstants.FramerErrorCodes.values().length))),
				sft("padding", DFETypeFactory.dfeRawBits(41))
			);
		}

		/**
		 * These names must match the sft field names above, because the kernel looks fields up by
		 * them.
		 */
		public static final String SOCKET           = "socket";
		public static final String CONTAINS_DATA    = "containsData";
		public static final String CONNECTION_STATE_VALID    = "connectionStateValid";
		public static final String CONNECTION_STATE    = "connectionState";
		public static final String ERROR_CODE       = "errorCode";
		public static final String PADDING          = "padding";
	}

	/**
	 * Prepends an InboundHeader to the payload of the input stream and sends
	 * the result to the output stream.
	 */
	static final class InboundKernel extends Kernel {

		/**
		 * The dst output and the CPU stream created in the manager use this same link type, so the
		 * two must agree.
		 */
		public static final FramedLinkType framedLinkType = new SimpleFramedLinkType();

		public InboundKernel(final KernelParameters parameters, final TCPRawTypes streamTypes)
		{
			super(parameters);

			/*
			 * Flush disabled
			 */
			flush.disabled();

			// This builds the same TCPFramerLinkType the manager gives to FrameProbe, so the src
			// input type matches what arrives.
			final TCPFramerTypes.TCPFramerLinkType framedType = new TCPFramerTypes.TCPFramerLinkType(streamTypes);
			final DFEStructType inTy = framedType.getDFEStructType();

			// The input accepts data whenever it is present, and uses the eof field position as
			// the frame delimiter.
			final IO.NonBlockingInput<DFEStruct> srcInput = io.nonBlockingInput("src", inTy, constant.var(true),
					inTy.getPositionForField(framedType.getEOF()),
					IO.DelimiterMode.EOF_POSITION, 1, IO.NonBlockingMode.NO_TRICKLING);
			final DFEStruct src = srcInput.data;

			final DFEVar valid = srcInput.valid;

			final DFEVar srcSocket  = src.get("socket");
			// sof is gated by valid so that a stale sof bit on a tick without data does not emit a
			// header.
			final DFEVar srcSof     = valid.and((DFEVar) src.get("sof"));
			final DFEVar srcEof     = src.get("eof");
			final DFEVar srcMod     = src.get("mod");
			final DFEVar srcData    = src.get("data");
			final DFEVar connectionState  = src.get("connectionState");
			final DFEVar connectionStateValid  = src.get("connectionStateValid");
			final DFEVar containsData  = src.get("containsData");
			final DFEVar errorCode  = src.get("errorCode");

			// stream.offset(..., 1) reads the next tick, so outSof is high one tick before a
			// frame's first valid word. For example, if a frame starts at tick 5, the header goes
			// out at tick 4 and the first data word at tick 5.
			final DFEVar outSof = stream.offset(srcSof, 1);

			final DFEStruct header = new InboundHeader(streamTypes.getSocketSize()).newInstance(this);
			// Every header field is read at the same offset of 1, so on the header tick it holds
			// the values of the frame's first word.
			header.get(InboundHeader.SOCKET)              .connect(stream.offset(srcSocket, 1).cast(dfeUInt(14)));
			header.get(InboundHeader.CONNECTION_STATE)       .connect(stream.offset(connectionState, 1));
			header.get(InboundHeader.CONNECTION_STATE_VALID)       .connect(stream.offset(connectionStateValid, 1));
			header.get(InboundHeader.CONTAINS_DATA)     .connect(stream.offset(containsData, 1));
			header.get(InboundHeader.ERROR_CODE)         .connect(stream.offset(errorCode, 1));
			header.get(InboundHeader.PADDING)            .connect(constant.var((DFEType) new InboundHeader(streamTypes.getSocketSize()).getTypeForField(InboundHeader.PADDING), 0.0));

			// streamHold keeps the connectionState seen at the most recent valid start of frame,
			// and exposes it as a scalar.
			io.scalarOutput("lastState", connectionState.getType()).connect(Reductions.streamHold(connectionState, srcSof));

			final DFEStructType outTy = framedLinkType.getDFEStructType();
			final DFEStruct dst = outTy.newInstance(this);

			dst.set("sof",  outSof);
			// The header word carries eof and mod as 0. Data words pass the source eof and mod
			// through unchanged.
			dst.set("eof",  outSof.ternaryIf(0, srcEof));
			dst.set("mod",  outSof.ternaryIf(0, srcMod));
			dst.set("data", outSof.ternaryIf(header.pack(), srcData));

			// The output fires on valid or outSof, so the header word is written even on a tick
			// when the input has no data.
			io.output("dst", outTy, valid.or(outSof)).connect(dst);
		}
	}

	public TcpFixFramerTest(EngineParameters engineParams, boolean useSuperFifo, int numConnections) {
		super(engineParams);

		// The port is fixed; both the TCP stream and the QMem window connections use it.
		final Max4NetworkConnection conn = Max4NetworkConnection.QSFP_TOP_10G_PORT1;

		final TCPStreamRaw tcpStream = addTCPStreamRaw("tcp_sfp1", conn, numConnections);

		/*
		 * Connect memory
		 */
		MemoryManager memoryManager = new MemoryManager(this);

		// The RX window goes to QMEM2 and the TX window to QMEM1. Both steps are skipped in
		// simulation.
		if (!isTargetSimulation()) {

			TCPRxWindowMemory.connectToQMem(this, conn, MaxTCPVersion.fromNumConnections(true, numConnections), Max4QMem.QMEM2);
			TCPTxWindowMemory.connectToQMem(this, conn, MaxTCPVersion.fromNumConnections(true, numConnections), Max4QMem.QMEM1);
		}

		/*
		 * Clocks
		 */
		ManagerClock clockSfp1 = getNetworkClock(conn);
		// Pushing the network clock makes it the default for blocks added after this point.
		this.pushDefaultClock(clockSfp1);

		// Only on MAX3 do the CPU streams also run on the network clock.
		if (engineParams.getDFEModel().getDFEArchitecture() == DFEArchitecture.MAX3) {
			this.setCPUStreamClock(clockSfp1);
		}

		/*
		 * State Machine Settings.
		 */
		LinkedList protocols = new LinkedList();
		protocols.add(new FIXProtoSpecFactory());

		TCPFramerSM framerSM;
		_ManagerStateMachine.Configuration.setHWHierarchy(framerSM = new TCPFramerSM(this, tcpStream.getStreamTypes(), protocols), HWHierarchyMode.SOFT);
		StateMachineBlock tcpFramerSMBlock = addStateMachine("fix_framer", framerSM);
		tcpFramerSMBlock.setClock(clockSfp1);

		/*
		 * Connect streams
		 */

		tcpFramerSMBlock.getInput("rxDataEvents").connect(tcpStream.getReceiveEventStream());
		tcpFramerSMBlock.getInput("rxConnStateEvents").connect(tcpStream.getConnStateEventStream());

		// Both branches close the event loop. With useSuperFifo the events are buffered in
		// external memory; without it, rxEventsOutput feeds rxEventsInput directly.
		if (useSuperFifo) {
			SuperFIFO.FifoIO superFifo = SuperFIFO.create(this, "superFifoEvents", DFETypeFactory.dfeUInt(32), 256*1024*1024, memoryManager);
			
			/*
			 * Connecting event fifo to SuperFIFO
			 */
	        superFifo.write.connect(tcpFramerSMBlock.getOutput("rxEventsOutput"));
	        tcpFramerSMBlock.getInput("rxEventsInput").connect(superFifo.read);

		} else {
	        tcpFramerSMBlock.getInput("rxEventsInput").connect(tcpFramerSMBlock.getOutput("rxEventsOutput"));
		}
		
		// The framer sends data requests on rxRequest to the TCP stream and gets the data back on
		// rxResponse.
		tcpFramerSMBlock.getInput("rxResponse").connect(tcpStream.getReceiveDataStream());
		tcpStream.getReceiveRequestStream().connect(tcpFramerSMBlock.getOutput("rxRequest"));

		/*
		 * Connect kernel
		 */
		final KernelBlock inbound = addKernel(new InboundKernel(makeKernelParameters("inboundKernel"), tcpStream.getStreamTypes()));

		TCPFramerTypes.TCPFramerLinkType probeType = new TCPFramerTypes.TCPFramerLinkType(tcpStream.getStreamTypes());
		// FrameProbe sits between the framer's framed output and the kernel's src input.
		inbound.getInput("src").connect(FrameProbe.probe(this, tcpFramerSMBlock.getOutput("framed"), probeType));

		this.addFramedStreamToCPU("fix", InboundKernel.framedLinkType).connect(inbound.getOutput("dst"));

		/*
		 * Do not touch the statements below.
		 */
		memoryManager.log();
	}
	

	/**
	 * The flag only chooses the prefix: qualify("Scope", false) gives "_NoScope".
	 */
	public static String qualify (String name, boolean p) {
		return (p ? "_" : "_No") + name;
	}

	public static void main(String[] args) {
		
		int numTCPConnections = 64;
		// The first argument, if present, replaces the default of 64 connections. A non-numeric
		// value makes parseInt throw NumberFormatException.
		if (args.length != 0) {
			numTCPConnections = Integer.parseInt(args[0]);
		} 
		
		// With no arguments the base name is "TcpFixFramerTest_64C".
		final EngineParameters params = new EngineParameters("TcpFixFramerTest_" +  numTCPConnections + "C", DFEModel.ISCA, EngineParameters.Target.DFE_SIM) {

			/*
			 * Override the engine parameters to return a custom build name.
			 */
			@Override
			public final String getBuildName() {
				// The flags here are constants, so "_SuperFIFO_NoScope" is always appended. This
				// matches useSuperFifo=true below and the disabled chipscope inserter.
				return super.getBuildName()
						+ qualify("SuperFIFO", true)
						+ qualify("Scope", false);
			}
			
		};
		
		final TcpFixFramerTest manager = new TcpFixFramerTest(params, true, numTCPConnections);

		// The settings below ask for a full build at VERY_HIGH effort, with retiming and register
		// duplication on and one MPPR run at a time.
		BuildConfig buildConfig = new BuildConfig(BuildConfig.Level.FULL_BUILD);
		buildConfig.setEnableChipscopeInserter(false);
		buildConfig.setMPPRRetryNearMissesThreshold(2000);
		buildConfig.setMPPRCostTableSearchRange(1, 10);
		buildConfig.setBuildEffort(BuildConfig.Effort.VERY_HIGH);
		buildConfig.setEnablePhysicalSynthesisRetiming(BuildConfig.Switch.ON);
		buildConfig.setEnablePhysicalSynthesisRegDuplication(BuildConfig.Switch.ON);
		buildConfig.setMPPRParallelism(1);
		manager.setBuildConfig(buildConfig);

		manager.build();
	}

}
