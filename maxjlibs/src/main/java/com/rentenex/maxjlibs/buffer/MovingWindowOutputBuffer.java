/*
 * Collects per-point data updates into one dual-port RAM per lane and emits each point's result
 * once every lane has seen that point's last instance, as a hardware state machine. Control words
 * arrive on pointControlIn and wait in a FIFO until matching update data can be pulled from
 * updateDataIn. Each lane's element is written at the control word's location, and that location's
 * last-instance mark goes to the lane's last-instance buffer. Results are read out in address
 * order from readAddress, lane outputs concatenated. The machine starts in INITIALIZE and moves to
 * PROCESS_BUFFER in a cycle where any last-instance buffer's init() is true.
 */
package com.rentenex.maxjlibs.buffer;

import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmDualPortRAM;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmOutput;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateEnum;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateValue;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.Latency;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPullInput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushInput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushOutput;
import com.rentenex.maxcompiler.v2.statemachine.manager.ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.stdlib.Buffer;
import com.rentenex.maxcompiler.v2.statemachine.stdlib.Mem;
import com.rentenex.maxcompiler.v2.statemachine.stdlib.buffer.DFEsmFifo;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;
import com.rentenex.maxcompiler.v2.utils.MathUtils;
import com.rentenex.maxjlibs.buffer.LastInstanceBufferFactory.LastInstanceBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * A moving window output buffer.
 *
 * Computed data points are arranged into fixed size, overlapping, windows
 * from which the results are produced. Data is only committed at the last
 * instance of a data point computation.
 *
 * Inputs:
 *
 * pointControlIn: A running assortment of the validity of the data points
 * involved in an update.
 *
 * updateDataIn: The data updates for the data points.
 *
 * Outputs:
 *
 * resultDataOut: The finished results
 */

public class MovingWindowOutputBuffer extends ManagerStateMachine {

	/*************************************************************************
	 * Inputs & Outputs                                                      *
	 *************************************************************************/
	private final DFEsmOutput currentStateOut;
	private final DFEsmOutput currentControlCountOut;
	private final DFEsmOutput currentPointOutputCountOut;
	/**
	 * One scalar output per lane, named with the lane index appended.
	 */
	private final List<DFEsmOutput> currentPointInputCounts;
	private final List<DFEsmOutput> currentLIBIsLastInstanceOuts;
	private final DFEsmOutput currentUpdateInputEmptyOut;
	private final DFEsmOutput currentResultsStalledOut;

	/**
	 * Carries one control word per lane, concatenated; lane idx occupies bits
	 * idx*pointControlWidth upward.
	 */
	private final DFEsmPushInput pointControlIn;
	/**
	 * Pulled only when isUpdateReady() holds, the same condition that reads the control FIFO, so
	 * control and data are consumed in lockstep.
	 */
	private final DFEsmPullInput updateDataIn;
	private final DFEsmPushOutput resultDataOut;

	/*************************************************************************
	 * Memory & Buffers                                                      *
	 *************************************************************************/
	private final List<DFEsmDualPortRAM> rams;
	private final List<LastInstanceBuffer> lastInstanceBuffers;
	/**
	 * Holds incoming control words until update data and window room allow them to be consumed.
	 */
	private final DFEsmFifo pointControlFifo;

	/*************************************************************************
	 * Control & Variables                                                   *
	 *************************************************************************/
	private final List<DFEsmStateValue> pointInputCounts;
	private final DFEsmStateValue controlCount;
	private final DFEsmStateValue pointOutputCount;
	private final List<DFEsmStateValue> pointControls;
	/**
	 * Registered copy of the update decision, so the RAM write happens the cycle after the FIFO
	 * read, when pointControls holds that word.
	 */
	private final DFEsmStateValue writeEnable;
	private final DFEsmStateValue updateReady;
	/**
	 * Last-instance marks, delayed one cycle past the RAM write they belong to, together with the
	 * matching addresses.
	 */
	private final List<DFEsmStateValue> lastInstanceFlags;
	private final List<DFEsmStateValue> addresses;
	private final DFEsmStateValue readAddress;
	/**
	 * Goes true the cycle after readAddress advances, matching port B's one-cycle read latency.
	 */
	private final DFEsmStateValue resultValid;

	/*************************************************************************
	 * State                                                                 *
	 *************************************************************************/

	public enum MachineState {
		INITIALIZE,
		PROCESS_BUFFER;
	}
	private final DFEsmStateEnum<MachineState> machineState;

	private final Types.PointControlType pointControl;
	private final int pointCount;
	/**
	 * Intake stops once any lane has pointCount - windowOverlap points pending; for example, 1024
	 * points with overlap 256 allow at most 768 pending.
	 */
	private final int windowOverlap;
	private final int pointControlWidth;
	private final int elementBits;
	private final int lanes;

	/**
	 * Creates a new output buffer using a default PointControlType.
	 */
	public static MovingWindowOutputBuffer newInstance(
			DFEManager manager, int pointCount, int windowOverlap,
			long maxCount, DFEModel model, int elementBits, int lanes) {
		// The default type has a 14-bit location field, so pointCount must need no more address
		// bits than that.
		return newInstance(manager, Types.PointControlType.newInstance(),
				pointCount, windowOverlap, maxCount, model, elementBits, lanes);
	}

	/**
	 * Creates a new output buffer with a custom PointControlType.
	 */
	public static <P extends Types.PointControlType> MovingWindowOutputBuffer newInstance(
			DFEManager manager, P pointControl, int pointCount, int windowOverlap,
			long maxCount, DFEModel model, int elementBits, int lanes) {
		return new MovingWindowOutputBuffer(manager, pointControl, pointCount, windowOverlap,
				maxCount, model, elementBits, lanes);
	}

	private <P extends Types.PointControlType> MovingWindowOutputBuffer(
			DFEManager manager, P pointControl, int pointCount, int windowOverlap, long maxCount,
			DFEModel model, int elementBits, int lanes) {
		super(manager);
		this.pointControl = pointControl;
		this.pointCount = pointCount;
		this.windowOverlap = windowOverlap;
		this.pointControlWidth = this.pointControl.getTotalBits();
		this.elementBits = elementBits;
		this.lanes = lanes;

		DFEsmValueType addressType = dfeUInt(MathUtils.bitsToAddress(pointCount));
		int locationWidth = pointControl.getTypeForField("location").getTotalBits();
		// Rejects configurations whose RAM address needs more bits than the control word's
		// location field provides.
		if (addressType.getTotalBits() <= locationWidth) {
			// Outputs
			currentStateOut = io.scalarOutput("currentState", dfeUInt(1));
			// Counters and their scalar outputs are sized to represent maxCount.
			DFEsmValueType countType = dfeUInt(MathUtils.bitsToRepresent(maxCount));
			currentControlCountOut = io.scalarOutput("currentControlCount", countType);
			currentPointOutputCountOut = io.scalarOutput("currentPointOutputCount", countType);
			currentUpdateInputEmptyOut = io.scalarOutput("currentUpdateInputEmpty", dfeBool());
			currentResultsStalledOut = io.scalarOutput("currentResultsStalled", dfeBool());
			currentPointInputCounts = new ArrayList<DFEsmOutput>(this.lanes);
			currentLIBIsLastInstanceOuts = new ArrayList<DFEsmOutput>(this.lanes);
			for (int idx = 0; idx < this.lanes; idx++) {
				currentPointInputCounts.add(io.<DFEsmValueType>scalarOutput(
						"currentPointInputCount" + idx, countType));
				currentLIBIsLastInstanceOuts.add(io.<DFEsmValueType>scalarOutput(
						"currentLIBisLastInstance" + idx, dfeBool()));
			}

			// Types & Streams
			DFEsmValueType pcType = dfeUInt(pointControlWidth);
			DFEsmValueType dataType = dfeUInt(this.elementBits);
			DFEsmValueType pointControlVecType = dfeUInt(this.pointControlWidth * this.lanes);
			DFEsmValueType dataVecType = dfeUInt(this.elementBits * this.lanes);
			pointControlIn = io.pushInput("pointControlIn", pointControlVecType, 6);
			updateDataIn = io.pullInput("updateDataIn", dataVecType);
			// Output word holds one element per lane, lane 0 in the low bits.
			resultDataOut = io.pushOutput("resultDataOut", dataVecType, 5);

			// Memory
			rams = new ArrayList<DFEsmDualPortRAM>(this.lanes);
			for (int idx = 0; idx < this.lanes; idx++) {
				rams.add(mem.<DFEsmValueType>ramDualPort(dataType, this.pointCount,
						Mem.DualPortRAMMode.WRITE_ONLY, Mem.DualPortRAMMode.READ_ONLY,
						Latency.ONE_CYCLE));
			}
			lastInstanceBuffers = new ArrayList<LastInstanceBuffer>(this.lanes);
			for (int idx = 0; idx < this.lanes; idx++) {
				lastInstanceBuffers.add(LastInstanceBufferFactory.create(this, this.pointCount, model));
			}
			// Programmable full at 1017 of 1024 leaves seven free entries for words still arriving
			// after the pointControlIn stall is raised. First-word fall-through lets the head be
			// inspected before readEnable.
			Buffer.DFEsmFifoConfig fifoConfig = new Buffer.DFEsmFifoConfig()
					.setBufferSpec(Buffer.BufferSpec.UseBlockRam)
					.setProgrammableFull(1017)
					.setIsFirstWordFallThrough().setHasValidFlag();
			pointControlFifo = buffer.<DFEsmValueType>fifo(pointControlVecType, 1024, fifoConfig);

			// State
			controlCount = state.value(countType, 0);
			pointOutputCount = state.value(countType, 0);
			writeEnable = state.value(dfeBool(), false);
			updateReady = state.value(dfeBool(), false);
			readAddress = state.value(addressType, 0);
			resultValid = state.value(dfeBool(), false);

			pointInputCounts = new ArrayList<DFEsmStateValue>(this.lanes);
			pointControls = new ArrayList<DFEsmStateValue>(this.lanes);
			lastInstanceFlags = new ArrayList<DFEsmStateValue>(this.lanes);
			addresses = new ArrayList<DFEsmStateValue>(this.lanes);
			for (int idx = 0; idx < this.lanes; idx++) {
				pointInputCounts.add(state.value(countType, 0));
				pointControls.add(state.value(pcType, 0));
				lastInstanceFlags.add(state.value(dfeBool(), false));
				// Address registers use the RAM's own address width, which the location check
				// above keeps within the location field.
				addresses.add(state.value(dfeUInt(rams.get(0).getAddressWidth()), 0));
			}

			this.machineState = state.enumerated(MachineState.class, MachineState.INITIALIZE);
		} else {
			throw new IllegalArgumentException("Buffer point count "
					+ this.pointCount + " exceeds range of buffer location field "
					+ locationWidth + " bits.");
		}
	}

	@Override
	protected void nextState() {
		// Defaults for every cycle; the conditional branches below override them only when taken.
		for (int idx = 0; idx < this.lanes; idx++) {
			rams.get(idx).writeEnableA.connect(false);
			lastInstanceBuffers.get(idx).clearState();
		}
		pointControlFifo.input.writeEnable.connect(false);
		pointControlFifo.output.readEnable.connect(false);

		// Data is wired every cycle but stored only when the input is valid; controlCount counts
		// accepted words.
		pointControlFifo.input.dataIn.connect(pointControlIn);
		_IF(pointControlIn.valid);
			pointControlFifo.input.writeEnable.connect(true);
			controlCount.next.connect(controlCount.add(1));
		_END_IF();

		// The FIFO head is registered every cycle. Because of fall-through, after a read cycle
		// this register holds exactly the word that was read.
		for (int idx = 0; idx < this.lanes; idx++) {
			DFEsmValue currentPCSlice = pointControlFifo.output.dataOut.slice(
					idx * pointControlWidth, pointControlWidth);
			pointControls.get(idx).next.connect(currentPCSlice);
		}

		for (int idx = 0; idx < this.lanes; idx++) {
			// Port A writes at the registered word's location, with this cycle's update data.
			DFEsmValue writeAddress = extractLocation(pointControls.get(idx));
			rams.get(idx).addressA.connect(writeAddress);
			rams.get(idx).dataInA.connect(updateDataIn.slice(idx * elementBits, elementBits));
		}
		// Every lane reads the same address, keeping the concatenated result aligned.
		for (DFEsmDualPortRAM ram : rams) {
			ram.addressB.connect(readAddress);
		}

		// Ready only if every lane has fewer than pointCount - windowOverlap pending points. For
		// example, 800 in, 100 out gives 700 < 768. Registered, so it reflects the previous
		// cycle's counts.
		DFEsmValue newUpdateReady = pendingCount(0).lt(pointCount - windowOverlap);
		for (int idx = 1; idx < this.lanes; idx++) {
			newUpdateReady = newUpdateReady.and(pendingCount(idx).lt(pointCount - windowOverlap));
		}
		updateReady.next.connect(newUpdateReady);

		_SWITCH(machineState);
		_CASE(MachineState.INITIALIZE);
			for (LastInstanceBuffer lib: lastInstanceBuffers) {
				_IF(lib.init());
					machineState.next.connect(MachineState.PROCESS_BUFFER);
				_END_IF();
			}
		_CASE(MachineState.PROCESS_BUFFER);
			for (LastInstanceBuffer lib: lastInstanceBuffers) {
				// Called each cycle in this state, ahead of the write-stage and output-stage calls
				// on the same buffers.
				lib.startCycle();
			}

			// Update Stage
			_IF(isUpdateReady());
				// Reads one control word per lane; a set first-instance bit marks a new point for
				// that lane's count.
				pointControlFifo.output.readEnable.connect(true);
				for (int idx = 0; idx < this.lanes; idx++) {
					DFEsmValue firstInstanceFlag = extractField(
							pointControlFifo.output.dataOut.slice(idx * pointControlWidth, pointControlWidth),
							Types.PointControlType.FIRST_INSTANCE);
					_IF(firstInstanceFlag);
						pointInputCounts.get(idx).next.connect(pointInputCounts.get(idx).add(1));
					_END_IF();
				}
				writeEnable.next.connect(true);
			_ELSE();
				writeEnable.next.connect(false);
			_END_IF();

			// Write Stage
			for (int idx = 0; idx < this.lanes; idx++) {
				rams.get(idx).writeEnableA.connect(writeEnable);
				// A mark is passed only for words actually written, since it is ANDed with
				// writeEnable.
				lastInstanceFlags.get(idx).next.connect(
						writeEnable.and(extractField(pointControls.get(idx),
								Types.PointControlType.LAST_INSTANCE)));
				addresses.get(idx).next.connect(extractLocation(pointControls.get(idx)));
				lastInstanceBuffers.get(idx).setLastInstance(
						addresses.get(idx), lastInstanceFlags.get(idx));
			}

			// Output Stage
			DFEsmValue newResultValid = lastInstanceBuffers.get(0).isLastInstance();
			for (int idx = 1; idx < this.lanes; idx++) {
				newResultValid = newResultValid.and(lastInstanceBuffers.get(idx).isLastInstance());
			}
			// Advancing also requires the output not to be stalled. When readAddress a advances in
			// cycle t, resultValid and RAM[a] appear together in cycle t+1.
			_IF(newResultValid.and(resultDataOut.stall.complement()));
				resultValid.next.connect(true);
				for (LastInstanceBuffer lib: lastInstanceBuffers) { lib.advanceRead(); }
				// Wraps to 0 after pointCount - 1, reusing the RAM as a ring.
				_IF(readAddress.lt(pointCount - 1));
					readAddress.next.connect(readAddress.add(1));
				_ELSE();
					readAddress.next.connect(0);
				_END_IF();
				pointOutputCount.next.connect(pointOutputCount.add(1));
			_ELSE();
				resultValid.next.connect(false);
			_END_IF();
		_END_SWITCH();
	}

	protected void outputFunction() {
		// Back-pressures the producer when the FIFO reaches its programmable-full level.
		pointControlIn.stall.connect(pointControlFifo.input.progFull);

		// Loop over each RAM and get dataOutB
		DFEsmValue result = rams.get(0).dataOutB;
		for (int idx = 1; idx < this.lanes; idx++) {
			result = rams.get(idx).dataOutB.cat(result);
		}
		resultDataOut.connect(result);

		_SWITCH(machineState);
		_CASE(MachineState.INITIALIZE);
			// While initializing, no update data is pulled and no result is flagged valid.
			currentStateOut.connect(0);
			updateDataIn.read.connect(false);
			resultDataOut.valid.connect(false);
		_CASE(MachineState.PROCESS_BUFFER);
			currentStateOut.connect(1);
			updateDataIn.read.connect(isUpdateReady());
			resultDataOut.valid.connect(resultValid);
		_END_SWITCH();

		for (int idx = 0; idx < this.lanes; idx++) {
			currentPointInputCounts.get(idx).connect(pointInputCounts.get(idx));
			currentLIBIsLastInstanceOuts.get(idx).connect(lastInstanceBuffers.get(idx).isLastInstance());
		}
		currentControlCountOut.connect(controlCount);
		currentPointOutputCountOut.connect(pointOutputCount);
		currentUpdateInputEmptyOut.connect(updateDataIn.empty);
		currentResultsStalledOut.connect(resultDataOut.stall);
	}

	/*************************************************************************
	 * Helpers                                                               *
	 *************************************************************************/
	private DFEsmValue extractField(DFEsmValue value, String fieldName) {
		// Slices a named field from a control word using the struct's field position and width.
		int offset = this.pointControl.getPositionForField(fieldName);
		int joinWidth = this.pointControl.getTypeForField(fieldName).getTotalBits();
		return value.slice(offset, joinWidth);
	}

	private DFEsmValue extractLocation(DFEsmValue value) {
		int offset = this.pointControl.getPositionForField(Types.PointControlType.LOCATION);
		// Takes only the RAM address width from the location field, which may be wider.
		int joinWidth = this.rams.get(0).getAddressWidth();
		return value.slice(offset, joinWidth);
	}

	private DFEsmValue isUpdateReady() {
		// An update proceeds only when data is available, a control word is at the FIFO head, and
		// the window has room.
		return updateDataIn.empty.complement()
				.and(pointControlFifo.output.valid)
				.and(updateReady);
	}

	private DFEsmValue pendingCount(int laneId) {
		DFEsmValue pointInputCount = pointInputCounts.get(laneId);
		// Unsigned subtraction of outputs from first-instance inputs for one lane.
		return pointInputCount.sub(pointOutputCount);
	}
}
