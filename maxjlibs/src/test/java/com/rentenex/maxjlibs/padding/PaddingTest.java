/*
 * Builds each padding state machine inside a CustomManager. Every stream port is joined to the
 * CPU, and every scalar input becomes a 32-bit engine-interface parameter. The tests then compare
 * the name and width of each kind of port with ports(), which formats them as a string; build()
 * must run first so that the design is complete.
 */
package com.rentenex.maxjlibs.padding;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.StateMachineBlock;
import com.rentenex.maxcompiler.v2.managers.engine_interfaces.CPUTypes;
import com.rentenex.maxcompiler.v2.managers.engine_interfaces.EngineInterface;
import com.rentenex.maxcompiler.v2.statemachine.manager.ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.manager._ManagerStateMachine;
import com.rentenex.maxeleros.StreamingInterfaceType.FlowControlType;

public class PaddingTest {

	private static CustomManager manager(String name) {
		return new CustomManager(new EngineParameters(name, DFEModel.VECTIS, EngineParameters.Target.DFE_SIM));
	}

	/** Port name -> width of one kind of port, e.g. "{padIn=32}". */
	private static String ports(ManagerStateMachine sm, String kind) {
		// Entries are joined in the order the port map iterates, with a comma before all but the
		// first; with no ports the result is "{}".
		StringBuilder s = new StringBuilder();
		for (Map.Entry<String, Object> p : _ManagerStateMachine.getPorts(sm, kind).entrySet())
			s.append(s.length() == 0 ? "" : ", ").append(p.getKey()).append('=').append(_ManagerStateMachine.getWidth(p.getValue()));
		return "{" + s + "}";
	}

	/**
	 * Joins the state machine's streams to the CPU, sets each scalar input from an engine interface and
	 * builds the design.
	 */
	private static void build(CustomManager m, ManagerStateMachine sm) {
		// The block is named "padder", and the engine interface below uses the same name to find
		// its scalars.
		StateMachineBlock block = m.addStateMachine("padder", sm);
		// Push and pull inputs are fed alike from CPU streams named "from_" plus the port name.
		for (String kind : new String[] {_ManagerStateMachine.PUSH_INPUT, _ManagerStateMachine.PULL_INPUT})
			for (String port : _ManagerStateMachine.getPorts(sm, kind).keySet())
				block.getInput(port).connect(m.addStreamFromCPU("from_" + port));
		// Outputs go to CPU streams named "to_" plus the port name.
		for (String kind : new String[] {_ManagerStateMachine.PUSH_OUTPUT, _ManagerStateMachine.PULL_OUTPUT})
			for (String port : _ManagerStateMachine.getPorts(sm, kind).keySet())
				m.addStreamToCPU("to_" + port).connect(block.getOutput(port));
		EngineInterface ei = new EngineInterface("default");
		for (String scalar : _ManagerStateMachine.getPorts(sm, _ManagerStateMachine.SCALAR_INPUT).keySet())
			ei.setScalar("padder", scalar, ei.addParam(scalar, CPUTypes.UINT32));
		// The interface is created before build so that build includes it.
		m.createSLiCinterface(ei);
		m.build();
	}

	@Test
	public void countPaddersTakeTheirCountsFromScalars() {
		CustomManager m = manager("CountPadder");
		CountPadder padder = new CountPadder(m, 48);
		build(m, padder);
		// The count scalars are 32 bits wide whatever the 48-bit data width, and currentState is 2
		// bits.
		assertEquals("{payloadCount=32, paddingCount=32}", ports(padder, _ManagerStateMachine.SCALAR_INPUT));
		assertEquals("{currentState=2, currentCount=32}", ports(padder, _ManagerStateMachine.SCALAR_OUTPUT));
		assertEquals("{padIn=48}", ports(padder, _ManagerStateMachine.PUSH_INPUT));
		assertEquals("{padOut=48}", ports(padder, _ManagerStateMachine.PUSH_OUTPUT));

		m = manager("CountUnpadder");
		// The unpadder has pull ports where the padder has push ports, with the same names and the
		// chosen 24-bit width.
		CountUnpadder unpadder = new CountUnpadder(m, 24);
		build(m, unpadder);
		assertEquals("{payloadCount=32, paddingCount=32}", ports(unpadder, _ManagerStateMachine.SCALAR_INPUT));
		assertEquals("{padIn=24}", ports(unpadder, _ManagerStateMachine.PULL_INPUT));
		assertEquals("{padOut=24}", ports(unpadder, _ManagerStateMachine.PULL_OUTPUT));
	}

	@Test
	public void streamCountEngineSharesScalarsBetweenStages() {
		CustomManager m = manager("StreamCount");
		StreamCountEngine engine = new StreamCountEngine(m, 20, 8);
		// Both stages name their payload scalar "payload", so the engine shares one scalar between
		// them; the padding scalars are separate.
		engine.addPadder(64, "payload", "padding", "rawIn", "paddedOut");
		engine.addUnpadder(16, "payload", "strip", "paddedIn", "rawOut");
		build(m, engine);
		// The widths come from the constructor: 20 bits for the payload count and 8 bits for each
		// padding count, so "payload" appears once.
		assertEquals("{payload=20, padding=8, strip=8}", ports(engine, _ManagerStateMachine.SCALAR_INPUT));
		assertEquals("{rawIn=64, paddedIn=16}", ports(engine, _ManagerStateMachine.PULL_INPUT));
		assertEquals("{paddedOut=64, rawOut=16}", ports(engine, _ManagerStateMachine.PUSH_OUTPUT));
	}

	@Test
	public void streamPadderWidensToTheAlignment() {
		CustomManager m = manager("StripPull");
		// With strip set to true the input is the padded side, and 40 bits round up to 64, the
		// next multiple of 32.
		StreamPadder strip = StreamPadder.newInstance(m, FlowControlType.PULL, true, KernelLib.dfeUInt(40), 32, 1);
		build(m, strip);
		assertEquals("{padIn=64}", ports(strip, _ManagerStateMachine.PULL_INPUT));
		assertEquals("{padOut=40}", ports(strip, _ManagerStateMachine.PULL_OUTPUT));

		m = manager("PadPush");
		// With the last argument set to 2 the input is 2 × 12 = 24 bits, and the padded output
		// rounds that up to 32.
		StreamPadder pad = StreamPadder.newInstance(m, FlowControlType.PUSH, false, KernelLib.dfeUInt(12), 32, 2);
		build(m, pad);
		assertEquals("{padIn=24}", ports(pad, _ManagerStateMachine.PUSH_INPUT));
		assertEquals("{padOut=32}", ports(pad, _ManagerStateMachine.PUSH_OUTPUT));
	}
}
