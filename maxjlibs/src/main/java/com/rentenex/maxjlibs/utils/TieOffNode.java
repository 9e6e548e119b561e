/*
 * Terminates one end of a dataflow link with a state machine, so the far end either moves data or
 * stalls. tieOff reads the link's stream to find two things: the direction, which is an output
 * when a sink already exists, and whether the stream is push or pull. It builds a node with a
 * single port named "tie", adds it to the manager under a counter-numbered name, and connects it.
 * addIO records each port's direction, mode and pattern and creates the IO it needs. nextState and
 * outputFunction then loop over that same port list: stalling ports block all traffic, and
 * advancing ports either drain input or emit a rising counter.
 */
package com.rentenex.maxjlibs.utils;

import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.DFELink;
import com.rentenex.maxcompiler.v2.managers.custom._CustomManagers;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.StateMachineBlock;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateValue;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPullInput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPullOutput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushInput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushOutput;
import com.rentenex.maxcompiler.v2.statemachine.manager.ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.stdlib._State;
import com.rentenex.maxeleros.StreamingInterfaceTypePull;
import com.rentenex.maxeleros.managercompiler.core.Stream;
import com.rentenex.maxeleros.managercompiler.core.WrapperNode;

import java.util.ArrayList;
import java.util.List;

public class TieOffNode extends ManagerStateMachine {

	public static enum IODirection {
		IN,
		OUT
	}

	public static enum IOPattern {
		ADVANCE,
		STALL,
	}

	public static enum IOStreamMode {
		PUSH,
		PULL,
	}

	final class StreamPort {
		public DFEsmPullInput pullInput;
		public DFEsmPullOutput pullOutput;
		public DFEsmStateValue dataReg;
		public DFEsmPushInput pushInput;
		public DFEsmPushOutput pushOutput;
		public IODirection direction;
		public IOPattern pattern;
		public IOStreamMode mode;
	};

	private final List<StreamPort> ports = new ArrayList<StreamPort>();

	/**
	 * Shared by all instances and appended to each block name, so several tie-offs of streams with
	 * the same name still get distinct block names.
	 */
	static private int counter = 0;

	// Utility function to connect stalls to pull sources/push destinations
	static public void tieOff(CustomManager mgr, DFELink link, IOPattern pattern) {

		IODirection dir;
		WrapperNode.IODesc io;
		Stream stream = _CustomManagers.streamToImp(link);

		// Find if it's a source or sink
		if (stream.getSink() != null) {
			io = stream.getSink();
			dir = IODirection.OUT;
		} else {
			io = stream.getSource();
			dir = IODirection.IN;
		}

		// The width comes from the existing endpoint, so the port type dfeUInt(width) matches the
		// stream.
		int width = io.getWidth();

		// Get interface type
		IOStreamMode mode;
		// Any interface type other than the pull type is treated as push.
		if (io.getStreamingInterfaceType() instanceof StreamingInterfaceTypePull) {
			mode = IOStreamMode.PULL;
		} else {
			mode = IOStreamMode.PUSH;
		}

		// Build statemachine
		TieOffNode tie = new TieOffNode(mgr);
		tie.addIO("tie", width, dir, mode, pattern);

		// Add it to the design
		StateMachineBlock sm = mgr.addStateMachine("tieOff" + counter + "_" + stream.getName(), tie);

		// Connect it
		if (dir == IODirection.IN)
			sm.getInput("tie").connect(link);
		else
			link.connect(sm.getOutput("tie"));

		// Incremented after use, so the first block is named "tieOff0_" followed by the stream
		// name.
		counter++;
	}

	public TieOffNode(DFEManager manager) {
		super(manager);
	}

	public void addIO(String ioName, int width, IODirection dir, IOStreamMode mode, IOPattern pattern) {
		StreamPort port = new StreamPort();

		port.direction = dir;
		port.mode = mode;
		port.pattern = pattern;

		if (dir.equals(IODirection.IN)) {
			if (mode.equals(IOStreamMode.PULL)) {
				port.pullInput = io.pullInput(ioName, dfeUInt(width));
			} else {
				port.pushInput = io.pushInput(ioName, dfeUInt(width), 64);
			}
		} else {
			// Only advancing outputs get a data register; for every other port dataReg stays null,
			// and the state functions read it only for advancing outputs.
			if (pattern.equals(IOPattern.ADVANCE)) {
				port.dataReg = _State.value(state, dfeUInt(width), 0L, ioName + "_data_reg");
			}
			if (mode.equals(IOStreamMode.PULL)) {
				port.pullOutput = io.pullOutput(ioName, dfeUInt(width), 16);
			} else {
				port.pushOutput = io.pushOutput(ioName, dfeUInt(width), 1);
			}
		}

		ports.add(port);
	}

	@Override
	protected void nextState() {
		for (StreamPort port : ports) {
			if (port.direction.equals(IODirection.OUT) && port.pattern.equals(IOPattern.ADVANCE)) {
				// By default the register holds its value; the conditional below overrides this
				// only when a word is actually taken.
				port.dataReg.next.connect(port.dataReg);
				if (port.mode.equals(IOStreamMode.PULL)) {
					// For a pull output the counter advances on each read, so the consumer sees 0,
					// 1, 2 and so on; after three reads the register holds 3.
					_IF(port.pullOutput.read.eq(true));
					port.dataReg.next.connect(port.dataReg.add(1));
					_END_IF();
				} else {
					// Valid is driven as the complement of stall, so advancing when not stalled
					// counts exactly the words emitted.
					_IF(port.pushOutput.stall.eq(false));
					port.dataReg.next.connect(port.dataReg.add(1));
					_END_IF();
				}
			}
		}
	}

	@Override
	protected void outputFunction() {
		for (StreamPort port : ports) {
			if (port.direction.equals(IODirection.IN)) {
				if (port.mode.equals(IOStreamMode.PULL)) {
					// A stalling pull input never reads, so the source backs up; an advancing one
					// reads whenever data is present and discards it.
					if (port.pattern.equals(IOPattern.STALL)) {
						port.pullInput.read.connect(false);
					} else {
						port.pullInput.read.connect(port.pullInput.empty.complement());
					}
				} else {
					if (port.pattern.equals(IOPattern.STALL)) {
						// A stalling push input holds stall high permanently; an advancing one
						// never stalls, so every pushed word is dropped.
						port.pushInput.stall.connect(1L);
					} else {
						port.pushInput.stall.connect(false);
					}
				}
			} else {
				if (port.mode.equals(IOStreamMode.PULL)) {
					if (port.pattern.equals(IOPattern.STALL)) {
						// A stalling pull output always reports empty, so the data value of 0 is
						// never read.
						port.pullOutput.connect(0L);
						port.pullOutput.empty.connect(true);
						port.pullOutput.almostEmpty.connect(true);
					} else {
						// An advancing pull output is never empty and always offers the current
						// counter value.
						port.pullOutput.connect(port.dataReg);
						port.pullOutput.empty.connect(false);
						port.pullOutput.almostEmpty.connect(false);
					}
				} else {
					if (port.pattern.equals(IOPattern.STALL)) {
						port.pushOutput.connect(0L);
						port.pushOutput.valid.connect(false);
					} else {
						port.pushOutput.connect(port.dataReg);
						port.pushOutput.valid.connect(port.pushOutput.stall.complement());
					}
				}
			}
		}
	}

}
