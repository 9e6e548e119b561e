/*
 * Builds network blocks in simulated managers on the MAX3424A model and checks the widths and
 * types of their ports. Each test wires a single block: a coalescing buffer, a byte shifter inside
 * a small state machine, frame probes on a pushed host stream and on a pulled framer output, a
 * capture path to the host, and a TCP transmit kernel. The probe test builds its probes alone,
 * while the other tests build the whole manager.
 */
package com.rentenex.maxjlibs.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler._Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.IO;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.DFELink;
import com.rentenex.maxcompiler.v2.managers.custom._CustomManagers;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.KernelBlock;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.StateMachineBlock;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmInput;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushInput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushOutput;
import com.rentenex.maxcompiler.v2.statemachine.manager.ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.manager._ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;
import com.rentenex.maxcompiler.v2.utils.MathUtils;
import com.rentenex.maxjlibs.network.capture.FrameCaptureAdapter;
import com.rentenex.maxjlibs.network.proto.FIXProtoSpecFactory;
import com.rentenex.maxjlibs.network.proto.ProtoSpecFactory;
import com.rentenex.maxjlibs.network.tests.PCIeCoalescingBufferTest;
import com.rentenex.networking.types.TCPRawTypes;
import com.rentenex.networking.v1.framed_kernels.FramedLinkType;
import com.rentenex.networking.v1.kernel_types.SimpleFramedLinkType;
import com.rentenex.networking.v1.kernel_types.TCPType;
import com.rentenex.networking.v1.managers.NetworkManager;
import com.rentenex.networking.v1.managers.blocks.MaxTCPVersion;

public class NetworkBlocksTest {

	private static EngineParameters params(String name) {
		return new EngineParameters(name, DFEModel.MAX3424A, EngineParameters.Target.DFE_SIM);
	}

	private static int width(ManagerStateMachine sm, String kind, String port) {
		return _ManagerStateMachine.getWidth(_ManagerStateMachine.getPorts(sm, kind).get(port));
	}

	@Test
	public void coalescesFramedWordsIntoFullWords() {
		new PCIeCoalescingBufferTest(params("Coalesce")).build();
	}

	/** Shifts a pushed word by the bytes of a scalar input, pipelined and in one cycle. */
	static class ShiftSM extends ManagerStateMachine {
		/**
		 * Two shifters work on the same input and shift amount. One is driven through next and the
		 * other through nextSingleCycle, so both results can be checked.
		 */
		final ByteLevelShift pipelined, single;
		final DFEsmPushInput in;
		final DFEsmInput shift;
		final DFEsmPushOutput out, outSingle;
		/**
		 * Assigned in nextState rather than in the constructor; the test reads their types after
		 * m.build().
		 */
		DFEsmValue shifted, shiftedSingle;

		ShiftSM(DFEManager owner, ByteLevelShift.ShiftDirection direction, int bytes) {
			super(owner);
			pipelined = new ByteLevelShift(this, "pipelined", direction, bytes);
			single = new ByteLevelShift(this, "single", direction, bytes);
			in = io.pushInput("in", dfeUInt(8 * bytes), 1);
			// The shift counts bytes, so its width is the number of bits needed to address that
			// many bytes; for 6 bytes that is 3 bits.
			shift = io.scalarInput("shift", dfeUInt(MathUtils.bitsToAddress(bytes)));
			out = io.pushOutput("out", dfeUInt(8 * bytes), 1);
			outSingle = io.pushOutput("outSingle", dfeUInt(8 * bytes), 1);
		}

		@Override
		protected void nextState() {
			shifted = pipelined.next(in, shift);
			shiftedSingle = single.nextSingleCycle(in, shift);
		}

		@Override
		protected void outputFunction() {
			// The input stall follows out alone, and both outputs take their valid signal from the
			// input.
			in.stall.connect(out.stall);
			out.connect(shifted);
			out.valid.connect(in.valid);
			outSingle.connect(shiftedSingle);
			outSingle.valid.connect(in.valid);
		}
	}

	/** Six bytes: the last pipeline stage holds fewer than four shifts. */
	@Test
	public void shiftsWordsByBytes() {
		CustomManager m = new CustomManager(params("Shift"));
		// Six bytes, so the words are 48 bits wide.
		ShiftSM sm = new ShiftSM(m, ByteLevelShift.ShiftDirection.Left, 6);
		StateMachineBlock b = m.addStateMachine("shift", sm);
		b.getInput("in").connect(m.addStreamFromCPU("in"));
		m.addStreamToCPU("out").connect(b.getOutput("out"));
		m.addStreamToCPU("outSingle").connect(b.getOutput("outSingle"));
		m.build();
		// Both shift forms keep the width of the input word, 8 * 6 = 48 bits.
		assertEquals(DFEsmValueType.unsignedType(48), sm.shifted.getType());
		assertEquals(DFEsmValueType.unsignedType(48), sm.shiftedSingle.getType());
	}

	@Test
	public void probesPushAndPullFrameStreams() {
		NetworkManager m = new NetworkManager(params("Probe"));
		FramedLinkType simple = new SimpleFramedLinkType();
		DFELink cpu = m.addStreamFromCPU("frames");
		// A probe on a host stream gets push ports that match the frame struct, as the asserts
		// below show.
		FrameProbe push = new FrameProbe(m, cpu, simple);
		StateMachineBlock pushBlock = m.addStateMachine("pushProbe", push);
		pushBlock.getInput(FrameProbe.INPUT).connect(cpu);

		TCPRawTypes raw = new TCPRawTypes(MaxTCPVersion.TCP_4KC_V2);
		TCPFramerSM framer = new TCPFramerSM(m, raw, Arrays.<ProtoSpecFactory>asList(new FIXProtoSpecFactory()));
		DFELink framed = m.addStateMachine("framer", framer).getOutput(TCPFramerSM.OUTPUT_FRAMED);
		// A probe on the framer's pull output takes a pull input and a pull output instead, with
		// no push input.
		FrameProbe pull = new FrameProbe(m, framed, new TCPFramerTypes.TCPFramerLinkType(raw));

		// the probe takes the interface of the stream it probes, and passes it on
		assertEquals(simple.getDFEStructType().getTotalBits(), width(push, _ManagerStateMachine.PUSH_INPUT, FrameProbe.INPUT));
		assertEquals(simple.getDFEStructType().getTotalBits(), width(push, _ManagerStateMachine.PUSH_OUTPUT, FrameProbe.OUTPUT));
		assertEquals(width(framer, _ManagerStateMachine.PULL_OUTPUT, TCPFramerSM.OUTPUT_FRAMED), width(pull, _ManagerStateMachine.PULL_INPUT, FrameProbe.INPUT));
		assertTrue(_ManagerStateMachine.getPorts(pull, _ManagerStateMachine.PULL_OUTPUT).containsKey(FrameProbe.OUTPUT));
		assertTrue(_ManagerStateMachine.getPorts(pull, _ManagerStateMachine.PUSH_INPUT).isEmpty());
		// Each probe is built on its own through _ManagerStateMachine, and the manager m is not
		// built in this test.
		_ManagerStateMachine.build(push);
		_ManagerStateMachine.build(pull);
	}

	@Test
	public void capturesFramesWithTimestampsToTheHost() {
		NetworkManager m = new NetworkManager(params("Capture"));
		FramedLinkType link = new SimpleFramedLinkType();
		// The returned link is joined to a host stream, and its sink has to be as wide as the
		// link's frame struct.
		DFELink src = FrameCaptureAdapter.addFrameStreamToHost(m, "capture", link, 8192);
		src.connect(m.addStreamFromCPU("frames"));
		m.build();
		assertEquals(link.getDFEStructType().getTotalBits(), _CustomManagers.streamToImp(src).getSink().getWidth());
	}

	@Test
	public void sendsTcpDataWithAnEventPerFrame() {
		CustomManager m = new CustomManager(params("Tx"));
		TCPType tcp = new TCPType();
		// The kernel is given a TCPType, and the asserts check that its data output uses exactly
		// that type's struct.
		TxManagerKernelV1 k = new TxManagerKernelV1(m.makeKernelParameters("tx"), tcp);
		KernelBlock b = m.addKernel(k);
		b.getInput(TxManagerKernelV1.INPUT_TX_DATA).connect(m.addStreamFromCPU("data"));
		m.addStreamToCPU("txData").connect(b.getOutput(TxManagerKernelV1.OUTPUT_TX_DATA));
		m.addStreamToCPU("txEvents").connect(b.getOutput(TxManagerKernelV1.OUTPUT_TX_EVENTS));
		m.build();
		assertEquals(tcp.getDFEStructType(), _Kernel.getPhotonDesignData(k).getDeclared(IO.OUTPUT).get(TxManagerKernelV1.OUTPUT_TX_DATA));
		assertEquals(TxManagerKernelV1.txEventType, _Kernel.getPhotonDesignData(k).getDeclared(IO.OUTPUT).get(TxManagerKernelV1.OUTPUT_TX_EVENTS));
		assertEquals(128, TxManagerKernelV1.txEventType.getTotalBits());
		// The kernel also declares frameCount as a 64-bit unsigned scalar output.
		assertEquals(DFETypeFactory.dfeUInt(64), _Kernel.getPhotonDesignData(k).getDeclared(IO.SCALAR_OUTPUT).get("frameCount"));
	}
}
