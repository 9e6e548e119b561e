package com.rentenex.maxjlibs.buffer;

import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmDualPortRAM;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmInput;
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

/** \class MovingWindowInputBuffer
 *  This class is responsible for reading in points of data into the buffer
 */
public class MovingWindowInputBuffer extends ManagerStateMachine {

    /**
     * Layout of one control word. Its "location" and "lastInstance" fields are sliced below.
     */
    private final Types.PointControlType pointControlType;

    /**
     * Number of points to allocate in the buffer for each stream
     */
    private final int bufferPointCount;

    /**
     * The number of points in the current instance that will be processed.
     */
    private final int windowSize;

    /**
     * List of input stream widths, where a width is a number of bits (int).
     */
    private final List<Integer> dataWidths;

    /**
     * The number of input streams
     */
    private final int streamCount;

    /**
     * The number of iteration space points to process in parallel.
     * Pipe count greater than 1 is used to facilitate unrolling input buffer processing.
     */
    private final int pipeCount;

    /**
     * Number of points to load total
     */
    private final DFEsmInput pointCount;

    /**
     * Minimum number of non-last instance points that must be in bufffer before
     * load points can execute
     */
    private final DFEsmInput minReadAhead;

    /**
     * Number of instance per point
     * */
    private final DFEsmInput pointInstanceCount;

    private final DFEsmPushInput pointControlInput;
    private final List<DFEsmPullInput> dataInputs;

    private final List<DFEsmPushOutput> dataOutputs;

    private final DFEsmFifo pointControlFifo;

    /**
     * @addtogroup buffer
     *  ramBanks is a two-dimensional array of DFEsmDualPortRAMs.  This represents the data
     *  storage for all the points in the input streams.  The first dimension of this array is the input stream, or channel index.
     *  There is one channel for each input that holds a unique set of point indexed RAMs.
     *  The second dimension holds the buffer pipe index.  Each RAM in the pipe array has its write address input connected
     *  simultaneously to the same write address.
     *  +-----------+--------+--------+--------+--------+
     *  | dataRAMs  | stream |        | stream |        |
     *  +-----------+--------+--------+--------+--------+
     *  |           | pipe 0 | pipe 1 | pipe 0 | pipe 1 |
     *  +-----------+--------+--------+--------+--------+
     *  | location 0|        |        |        |        |
     *  |           |        |        |        |        |
     *  | location 1|        |        |        |        |
     *  |           |        |        |        |        |
     *  | ...       |        |        |        |        |
     *  |           |        |        |        |        |
     *  | location n|        |        |        |        |
     *  |           |        |        |        |        |
     *  +-----------+--------+--------+--------+--------+
     */
    private final List<List<DFEsmDualPortRAM>> ramBanks;

    private final List<LastInstanceBuffer> lastInstanceBuffers;

    /**
     * @addtogroup internal
     * writeAddress contains the current address to be written next
     */
    private final DFEsmStateValue writeAddress;

    /**
     * lastInstanceCount contains the number of points whose last instance has been read
     */
    private final DFEsmStateValue lastInstanceCount;

    /**
     * currentPointCount contains the number of points processed by the input buffer so far
     */
    private final DFEsmStateValue currentPointCount;

    /**
     * currentControlCount contains the number of point control sets written to the control fifo so far
     */
    private final DFEsmStateValue currentControlCount;

    /**
     * counts the points that are valid in the output
     */
    private final DFEsmStateValue currentOutputCount;

    /**
     * Publish the current state for activity counting.
     */
    private final DFEsmOutput currentStateOutput;

    /**
     * Publish the current count of points loaded by the input buffer.
     */
    private final DFEsmOutput currentPointCountOutput;

    /**
     * Publish the current count of points processed in control logic by the input buffer.
     */
    private final DFEsmOutput currentControlCountOutput;


    /**
     * Publish the current count of points with last instance set by all input buffers.
     */
    private final DFEsmOutput currentLastInstanceCountOutput;

    /**
     * Publish the output count.
     */
    private final DFEsmOutput currentOutputCountOutput;

    private final DFEsmStateValue outputValid;
    
    /**
     * @addtogroup flow-control
     * blockFull is an internal state that holds the current state of the block full condition.
     */
    private final DFEsmStateValue blockFull;

    /**
     * Return true when data flow restriction enables read of data from the input.
     */
    private final DFEsmStateValue readWindowOpen;
    
    /**
     * Return true when data flow restriction permits completion of the read of data from the input buffer.
     */
    private final DFEsmStateValue readAllowed;
    
    public static enum MachineState {
        INITIALIZE,
        PROCESS_BUFFER
    }

    /**
     * @addtogroup state-machine
     * machineState tracks the current state of the input buffer state machine.
     */
    private final DFEsmStateEnum<MachineState> machineState;

    /**
     * Uses a default PointControlType.
     */
    public static MovingWindowInputBuffer newInstance(DFEManager owner, int bufferPointCount, int windowSize,
                                                      long maxPointCount, DFEModel model, List<Integer> dataWidths, int parallelPipes) {
        return MovingWindowInputBuffer.newInstance(owner, Types.PointControlType.newInstance(), bufferPointCount, windowSize, maxPointCount, model, dataWidths, parallelPipes);
    }

    public static <P extends Types.PointControlType> MovingWindowInputBuffer newInstance(DFEManager owner, P pointControlType, int bufferPointCount,
                                                                                         int windowSize, long maxPointCount, DFEModel model, List<Integer> dataWidths, int parallelPipes) {
       return new MovingWindowInputBuffer(owner, pointControlType, bufferPointCount, windowSize, maxPointCount, model, dataWidths, parallelPipes);
    }

    private <P extends Types.PointControlType> MovingWindowInputBuffer(DFEManager owner, P pointControlType,
                                                                       int bufferPointCount, int windowSize,
                                                                       long maxPointCount, DFEModel model,
                                                                       List<Integer> dataWidths, int parallelPipes) {
        super(owner);

        this.pointControlType = pointControlType;

        this.bufferPointCount = bufferPointCount;
        this.windowSize = windowSize;

        this.dataWidths = dataWidths;
        this.streamCount = this.dataWidths.size();

        this.pipeCount = parallelPipes;

        // Width needed to index bufferPointCount RAM locations. It must fit inside the control
        // word's location field, which is checked below.
        DFEsmValueType addressType = dfeUInt(MathUtils.bitsToAddress(this.bufferPointCount));

        int locationFieldRange = ((KernelType) this.pointControlType.getTypeForField("location")).getTotalBits();
        if (addressType.getTotalBits() > locationFieldRange) {
            throw new IllegalArgumentException("Buffer point count " + this.bufferPointCount + " exceeds range of buffer location field " + locationFieldRange + " bits.");
        }

        // Sized by maxPointCount and shared by the scalar inputs, the counters and the count
        // outputs.
        DFEsmValueType counterType = dfeUInt(MathUtils.bitsToRepresent(maxPointCount));
        pointCount = io.scalarInput("pointCount", counterType);
        pointInstanceCount = io.scalarInput("pointInstanceCount", counterType);
        minReadAhead = io.scalarInput("minReadAhead", counterType);
        
        currentStateOutput = io.scalarOutput("currentState", dfeUInt(1));
        currentPointCountOutput = io.scalarOutput("currentPointCount", counterType);
        currentControlCountOutput = io.scalarOutput("currentControlCount", counterType);
        currentLastInstanceCountOutput = io.scalarOutput("currentLastInstanceCount", counterType);
        currentOutputCountOutput = io.scalarOutput("currentOutputCount", counterType);

        // One control word per pipe, packed side by side: pipe i occupies bits i*w to i*w + w - 1,
        // where w is the control word width.
        DFEsmValueType pointControlInputType = dfeUInt(this.pointControlType.getTotalBits() * pipeCount);
        pointControlInput = io.pushInput("pointControlIn", pointControlInputType, 6);
        
        // First-word fall-through shows the head entry on dataOut before readEnable. This lets
        // nextState take read addresses from it in the same cycle it decides to consume it.
        Buffer.DFEsmFifoConfig fifoConfig = new Buffer.DFEsmFifoConfig().setBufferSpec(Buffer.BufferSpec.UseBlockRam)
                .setIsFirstWordFallThrough()
                .setProgrammableFull(57)
                .setHasValidFlag();
		// 64 entries with programmable full at 57. Stall rises while 7 entries are still free,
		// leaving room for words sent before the stall takes effect.
		pointControlFifo = buffer.fifo(pointControlInputType, 64, fifoConfig);
       
        // Buffers to track which iteration domain points are being read for the last time.
        lastInstanceBuffers = new ArrayList<>(pipeCount);
        // One last-instance buffer per pipe, each covering every RAM location.
        for (int i = 0; i < pipeCount; i++) {
            LastInstanceBuffer b = LastInstanceBufferFactory.create(this, this.bufferPointCount, model);
            lastInstanceBuffers.add(b);
        }

        // Creates input streams along with a one-to-one correspondence to ramBanks streams.
        dataInputs = new ArrayList<>(streamCount);
        dataOutputs = new ArrayList<>(streamCount);
        ramBanks = new ArrayList<>(streamCount);
        for (int i = 0; i < streamCount; i++) {
            int width = dataWidths.get(i);
            
            System.out.println("Moving Window Input Buffer added data type width: " + width + " pipes: " + pipeCount);
            
            // Public data in
            DFEsmValueType pointBufferStreamType = dfeUInt(width * pipeCount);
            // Each stream carries pipeCount words of width bits, with pipe j starting at bit
            // j*width. outputFunction concatenates the RAM outputs in the same order.
            dataInputs.add(io.pullInput("dataIn" + i, pointBufferStreamType));
            dataOutputs.add(io.pushOutput("dataOut" + i, pointBufferStreamType, 5));
            
            List<DFEsmDualPortRAM> ramChannel = new ArrayList<>(pipeCount);
            for (int j = 0; j < pipeCount; j++) {
                // Port A only writes. Port B reads with one cycle of latency, which the registered
                // outputValid relies on.
                DFEsmDualPortRAM dataRAM = mem.ramDualPort(dfeUInt(width),
                        this.bufferPointCount, Mem.DualPortRAMMode.WRITE_ONLY, Mem.DualPortRAMMode.READ_ONLY, Latency.ONE_CYCLE);
                ramChannel.add(dataRAM);
            }
            ramBanks.add(ramChannel);
        }
        
        // Internal Input Buffer State
        currentPointCount = state.value(counterType, 0L);
        // Counters count RAM locations, not single points: each read stores pipeCount points at
        // one address.
        currentControlCount = state.value(counterType, 0L);
        currentOutputCount = state.value(counterType, 0L);
        lastInstanceCount = state.value(counterType, 0L);
        writeAddress = state.value(addressType, 0L);
        // Set in the cycle a control entry is consumed and seen in the next cycle, when the
        // one-cycle RAM read at that entry's addresses has completed.
        outputValid = state.value(dfeBool(), false);

        // Flow control state
        blockFull = state.value(dfeBool(), false);
        // Input reads happen only while fewer than bufferPointCount - windowSize locations are
        // live, leaving at least windowSize free locations in the ring. E.g. 1024 locations with a
        // window of 64 stop reads at 960 live locations. Because it is registered, it lags the
        // counts by one cycle.
        readWindowOpen = state.value(dfeBool(), false);
        // Control entries are consumed only once more than minReadAhead locations are live, or
        // once all pointCount locations have been loaded.
        readAllowed = state.value(dfeBool(), false);
        machineState = state.enumerated(MachineState.class, MachineState.INITIALIZE);

    }

    /**
     * @addtogroup state-machine
     * nextState is the state transition function for the input buffer state machine
     */
    @Override
    protected void nextState() {

        // Clear structures used to track currently live points.
        for (List<DFEsmDualPortRAM> rc : ramBanks) {
            for (DFEsmDualPortRAM r: rc) {
                // Default for every cycle. The blockFull branch below overrides it.
                r.writeEnableA.connect(false);
            }
        }

        for (LastInstanceBuffer liBuffer : lastInstanceBuffers) {
            liBuffer.clearState();
        }

        // Both FIFO enables default to false. The branches below raise them.
        pointControlFifo.input.writeEnable.connect(false);
        pointControlFifo.output.readEnable.connect(false);

        // Write next point control set to buffer
		_IF(pointControlInput.valid.and(currentControlCount.lt(pointInstanceCount)));
			
            // Valid control words that arrive after pointInstanceCount have been taken are not
            // written to the FIFO.
            currentControlCount.next.connect(currentControlCount.add(1));

            pointControlFifo.input.writeEnable.connect(true);

		_END_IF();
        // Data is always driven. Only writeEnable decides whether it is stored.
        pointControlFifo.input.dataIn.connect(pointControlInput);
        
        // Append incoming input data from all streasm to their respective RAM channels.
        _IF(computeReadEnable());
            // Registered, so the RAM write happens in the cycle after the read is issued.
            // outputFunction issues that read from the same computeReadEnable value.
            blockFull.next.connect(true);
            currentPointCount.next.connect(currentPointCount.add(1));
        _ELSE();
            blockFull.next.connect(false);
        _END_IF();

        // Loop over streams
        for (int i = 0; i < streamCount; i++) {
            int width = dataWidths.get(i);
            
            List<DFEsmDualPortRAM> ramChannel = ramBanks.get(i);
            for (int j=0; j < pipeCount; j++) {
                // Every pipe of every stream writes the same address, so one location holds one
                // point per pipe in all streams.
                ramChannel.get(j).addressA.connect(writeAddress);
                ramChannel.get(j).dataInA.connect(dataInputs.get(i).slice(j*width, width));
            }
        }

        // Loop over RAM channels and increment write point for each stream pipes.
        _IF(blockFull);
            // Ring buffer: with bufferPointCount 8, address 7 is followed by 0.
            _IF(writeAddress.lt(bufferPointCount - 1));
                writeAddress.next.connect(writeAddress.add(1));
            _ELSE();
                writeAddress.next.connect(0L);
            _END_IF();
            for(List<DFEsmDualPortRAM> rc : ramBanks) {
                for (DFEsmDualPortRAM r: rc) {
                    r.writeEnableA.connect(true);
                }
            }
        _END_IF();
        
        // Process next entry in the point control fifo.
        // Update input buffer read address to stream out to output buffers
        for(int i=0; i<pipeCount; i++)
        {
            // This slicing is not ideal without a bit array or a 2-d RAM
            // Must have dataInputs, lastInstanceBuffers and ramBanks all in same order.

            int pointControlWidth = pointControlType.getTotalBits();
            
	        // extract specific point control field
            DFEsmValue opaqueControlField = pointControlFifo.output.dataOut.slice(i*pointControlWidth,pointControlWidth);
            // Read addresses follow the FIFO head every cycle, whether or not the entry is
            // consumed.
            DFEsmValue readAddress = sliceLocation(opaqueControlField);

            for(List<DFEsmDualPortRAM> rc : ramBanks) {
                rc.get(i).addressB.connect(readAddress);
            }
        }
        
        // An optional limit on the control logic range must be imposed before an upstream buffer can start processing.
        readWindowOpen.next.connect(pointsInBuffer().lt(bufferPointCount - windowSize));
        
        // A second optional limit on the control logic range must be if the active range of points is larger than the buffer.
        readAllowed.next.connect(pointsInBuffer().gt(minReadAhead).or(currentPointCount.gte(pointCount)));
        
        _SWITCH(machineState);
            
            _CASE(MachineState.INITIALIZE);
                
                // Move to processing once a last instance buffer reports its initialization is done.
                for (LastInstanceBuffer iterWriteLIBuffer : lastInstanceBuffers) {
                    // The transition happens as soon as any one of the buffers reports that init
                    // is done.
                    _IF(iterWriteLIBuffer.init());
                        machineState.next.connect(MachineState.PROCESS_BUFFER);
                    _END_IF();
                }

            _CASE(MachineState.PROCESS_BUFFER);
                // Each streams buffer is updated in parallel.
                for (LastInstanceBuffer iterWriteLIBuffer : lastInstanceBuffers) {
                    // Called for every buffer in each PROCESS_BUFFER cycle, ahead of
                    // setLastInstance and advanceRead.
                    iterWriteLIBuffer.startCycle();
                }

                // All consumers must be ready.
                DFEsmValue stalledConsumers = constant.value(false);
                // Any stalled output blocks all streams, so they stay in step.
                for (DFEsmPushOutput o : dataOutputs) {
                    stalledConsumers = stalledConsumers.or(o.stall);
                }
                
                // If valid control fifo entry and all downstream FIFO not stalled, process the next entry.
                _IF(stalledConsumers.complement().and(pointControlFifo.output.valid).and(readAllowed));

                    // The output data is valid.
                    outputValid.next.connect(true);

                    // Advance control fifo read address
                    pointControlFifo.output.readEnable.connect(true);

                    // Each pipe marks the location it reads with that control word's lastInstance
                    // bits.
                    for (int i = 0; i < pipeCount; i++) {

                        // This slicing is not ideal without a bit array or a 2-d RAM
                        // Must have dataInputs, lastInstanceBuffers and ramBanks all in same order.
                        int pointControlWidth = pointControlType.getTotalBits();

                        // extract specific point control field
                        DFEsmValue opaqueControlField = pointControlFifo.output.dataOut.slice(i*pointControlWidth,pointControlWidth);
                        DFEsmValue readAddress = sliceLocation(opaqueControlField);

                        // Must extract last instance field
                        DFEsmValue lastInstanceField = opaqueControlField.slice(pointControlType.getPositionForField("lastInstance"),
                        		((KernelType) pointControlType.getTypeForField("lastInstance")).getTotalBits());

                        // Flag any points that will be read their last time from input buffer.
                        lastInstanceBuffers.get(i).setLastInstance(readAddress, lastInstanceField);
                    }
                    currentOutputCount.next.connect(currentOutputCount.add(1));

                _ELSE();

                    // The output data is invalid.
                    outputValid.next.connect(false);
                _END_IF();

                //If all buffers say next point control set is the last instance,
                // advance last instance buffer read addresses.
                DFEsmValue allLastInstances = lastInstanceBuffers.get(0).isLastInstance();
                // pipeCount must be at least 1, since buffer 0 seeds the AND.
                for (int i=1; i < pipeCount; i++)
                { allLastInstances = allLastInstances.and(lastInstanceBuffers.get(i).isLastInstance()); }

                // A location expires only when every pipe reports a last instance.
                // lastInstanceCount then rises by one location.
                _IF(allLastInstances);

                    // Advance last instance Buffer for each pipe.
                    for (LastInstanceBuffer iterWriteLIBuffer : lastInstanceBuffers) {
                        iterWriteLIBuffer.advanceRead();
                    }

                    // Count the points whose data is expired in the buffer.
                    lastInstanceCount.next.connect(lastInstanceCount.add(1));
                _END_IF();
        _END_SWITCH();

    }

    /**
     * @addtogroup manual-output
     * outputFunction drives the outputs of the input buffer state machine.
     */
    @Override
    protected void outputFunction() {
        // Used by upstream buffer to compute stall condition
        pointControlInput.stall.connect(pointControlFifo.input.progFull);

        // Same function as in nextState, so the pull reads and the currentPointCount update agree.
        DFEsmValue inputReadEnable = computeReadEnable();
        for (DFEsmPullInput in : dataInputs) {
            in.read.connect(inputReadEnable);
        }

        // Concatenate the pipe RAM outputs of each stream into its output channel.
        for (int i = 0; i < streamCount; i++) {

            List<DFEsmDualPortRAM> ramChannel = ramBanks.get(i);
            DFEsmValue readPipeData = ramChannel.get(0).dataOutB;
            for(int j=1; j<pipeCount; j++ )
            {
                // Pipe 0 ends up in the low bits, matching how the inputs are sliced.
                readPipeData = ramChannel.get(j).dataOutB.cat(readPipeData);
            }
            dataOutputs.get(i).connect(readPipeData);
        }

        _SWITCH(machineState);
            
            _CASE(MachineState.INITIALIZE);
            
                currentStateOutput.connect(0L);

                // Data is invalid during initialization
                for (DFEsmPushOutput d : dataOutputs) {
                    d.valid.connect(false);
                }

            _CASE(MachineState.PROCESS_BUFFER);
                currentStateOutput.connect(1L);

                for (DFEsmPushOutput d : dataOutputs) {
                    d.valid.connect(outputValid);
                }
        
        _END_SWITCH();

        currentControlCountOutput.connect(currentControlCount);
        currentPointCountOutput.connect(currentPointCount);
        currentLastInstanceCountOutput.connect(lastInstanceCount);
        currentOutputCountOutput.connect(currentOutputCount);

    }

    /** Select the field containing the iteration buffer center location field from value
     */
    private DFEsmValue sliceLocation(DFEsmValue val) {
        // Takes only the address width from the location field. The constructor ensures the
        // address fits in that field.
        int tb = pointControlType.getPositionForField("location");
        int w = ramBanks.get(0).get(0).getAddressWidth();
        return val.slice(tb,w);
    }
    
    /**
     * Live locations are the loaded count minus the expired count. The values are unsigned, so
     * this relies on lastInstanceCount never passing currentPointCount.
     */
    private DFEsmValue pointsInBuffer()
    {
        return currentPointCount.sub(lastInstanceCount);
    }

    private DFEsmValue computeReadEnable() {
        // If all the streams say they aren't empty then read.  (Empty stream is equivalent to asserting stall.)
        DFEsmValue anyInputEmpty = constant.value(false);
        // An empty input counts as a stall, so all streams are read together or not at all.
        for (DFEsmPullInput in : dataInputs) {
            anyInputEmpty = anyInputEmpty.or(in.empty);
        }

        // @todo Multiply the control buffer input stall condition by the number of streams
        // the point is written to by that buffer.

        DFEsmValue inputReadEnable = anyInputEmpty.complement().and(readWindowOpen)
                                                  .and(currentPointCount.lt(pointCount));
        // Reads stop once pointCount locations have been loaded.
        return inputReadEnable;
        
    }

}
