/*
 * Collects diagnostic fields from a framer state machine into one 128-bit register. When
 * TCPFramerConstants.enableFramerDebugger is set, it pushes that register out on a debugOutput
 * stream. During its next-state logic, the owner calls the setters to fill fields of the coming
 * word. It calls next() each cycle and pushDebugWord() on cycles whose word should be sent. It
 * also calls output() from its output function and checks shouldStall() for back-pressure.
 */
package com.rentenex.maxjlibs.network;

import com.rentenex.maxblox.statemachine.SMUtils;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateValue;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.StateMachineLib;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushOutput;
import com.rentenex.maxcompiler.v2.statemachine.manager.ManagerIO;
import com.rentenex.maxcompiler.v2.statemachine.stdlib._State;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

public class FramerDebugger extends StateMachineLib
{
    public DebugDataType debugDataType = new DebugDataType();
    /**
     * The word being assembled. The setters write single fields of its next value by name through
     * debugDataType; it has no reset value.
     */
    private final DFEsmStateValue debugWord = _State.value(state, dfeUInt(128), "debugReg");
    private final DFEsmStateValue debugWordValid = _State.value(state, dfeBool(), false, "debugRegValid");
    /**
     * A registered copy of the output's stall. It starts true, so shouldStall reports a stall in
     * the first cycle, before next() has sampled anything.
     */
    private final DFEsmStateValue debugWordStall = _State.value(state, dfeBool(), true, "debugRegStall");
    private final DFEsmPushOutput debugPushOutput;

    /**
     * Named field layout of the debug word. The state, error-code and data-source fields take the
     * bits needed to address each enum's values. The level field takes the width of
     * TCPFramerTypes.levelRegType. No setter writes the two padding fields.
     */
    public static class DebugDataType extends DFEStructType {

        public static final String FRAMER_STATE = "framerState";
        public static final String ERROR_CODE = "errorCode";
        public static final String LEVEL_REG = "levelReg";
        public static final String BYTES_NEEDED_AFTER_HEADER =  "bytesNeededAfterHeader";
        public static final String DATA_SOURCE_SELECT =  "dsSelect";

        public static final String CYCLE =  "cycle";
        public static final String ERROR_NEED_SOF = "errorNeedSof";
        public static final String TIMEOUT = "timeout";
        public static final String RX_LAST_DATA =  "rxLastData";
        public static final String RX_ALL_REQ_DATA =  "rxAllReqData";
        public static final String SOF = "sof";
        public static final String EOF =  "eof";

        public static final String PADDING1 =  "padding1";
        public static final String PADDING2 =  "padding2";

        public DebugDataType(){
            super(
                    sft(CYCLE, DFETypeFactory.dfeUInt(64)),
                    sft(FRAMER_STATE, DFETypeFactory.dfeUInt(MathUtils.bitsToAddress(TCPFramerSM.FramerStates.values().length))),
                    sft(ERROR_CODE, DFETypeFactory.dfeUInt(MathUtils.bitsToAddress(TCPFramerConstants.FramerErrorCodes.values().length))),
                    sft(LEVEL_REG, DFETypeFactory.dfeInt(TCPFramerTypes.levelRegType.getTotalBits())),
                    sft(PADDING1, DFETypeFactory.dfeUInt(6)),
                    sft(BYTES_NEEDED_AFTER_HEADER, (KernelType)TCPInterfaceTypes.windowLevelBytesType),
                    sft(PADDING2, DFETypeFactory.dfeUInt(7)),
                    sft(DATA_SOURCE_SELECT, DFETypeFactory.dfeUInt(MathUtils.bitsToAddress(TCPFramerSM.DataSourceSelect.values().length))),
                    sft(ERROR_NEED_SOF, DFETypeFactory.dfeBool()),
                    sft(TIMEOUT, DFETypeFactory.dfeBool()),
                    sft(RX_LAST_DATA, DFETypeFactory.dfeBool()),

                    sft(RX_ALL_REQ_DATA, DFETypeFactory.dfeBool()),
                    sft(SOF, DFETypeFactory.dfeBool()),
                    sft(EOF, DFETypeFactory.dfeBool())
            );
        }
    }

    protected FramerDebugger(StateMachineLib lib, ManagerIO io) {
        super(lib);
        if (TCPFramerConstants.enableFramerDebugger) {
            // Stall latency of 64. When the debugger is disabled no port is created, so
            // debugPushOutput stays null, and next() and output() test the flag before using it.
            debugPushOutput = io.pushOutput("debugOutput", dfeUInt(128), 64);
        } else
            debugPushOutput = null;

    }

    public void setCycle(DFEsmValue cycle){
        SMUtils.assignField(debugWord.next, debugDataType , DebugDataType.CYCLE, cycle);
    }

    /**
     * Takes a Java int, so the state is written as a constant; setDataSourceSelect works the same
     * way.
     */
    public void setFramerState(int framerState){
        SMUtils.assignField(debugWord.next, debugDataType , DebugDataType.FRAMER_STATE, framerState);
    }

    public void setErrorCode(DFEsmValue errorCode){
        SMUtils.assignField(debugWord.next, debugDataType , DebugDataType.ERROR_CODE, errorCode);
    }

    public void setLevelReg(DFEsmValue levelReg){
        // Casts the value to an unsigned type as wide as the LEVEL_REG field, so its width matches
        // the field it is written into.
        SMUtils.assignField(debugWord.next, debugDataType , DebugDataType.LEVEL_REG, levelReg.cast(dfeUInt(((KernelType)debugDataType.getTypeForField(DebugDataType.LEVEL_REG)).getTotalBits())));
    }

    public void setBytesNeededAfterHeader(DFEsmValue bytesNeededAfterHeader){
        SMUtils.assignField(debugWord.next, debugDataType , DebugDataType.BYTES_NEEDED_AFTER_HEADER, bytesNeededAfterHeader);
    }

    public void setDataSourceSelect(int dsSelect){
        SMUtils.assignField(debugWord.next, debugDataType , DebugDataType.DATA_SOURCE_SELECT, dsSelect);
    }

    public void setErrorNeedSof(DFEsmValue errorNeedSof){
        SMUtils.assignField(debugWord.next, debugDataType , DebugDataType.ERROR_NEED_SOF, errorNeedSof);
    }

    public void setTimeout(DFEsmValue timeout){
        SMUtils.assignField(debugWord.next, debugDataType , DebugDataType.TIMEOUT, timeout);
    }

    public void setRxLastData(DFEsmValue rxLastData){
        SMUtils.assignField(debugWord.next, debugDataType , DebugDataType.RX_LAST_DATA, rxLastData);
    }

    public void setRxAllReqData(DFEsmValue rxAllReqData){
        SMUtils.assignField(debugWord.next, debugDataType , DebugDataType.RX_ALL_REQ_DATA, rxAllReqData);
    }

    public void setSof(DFEsmValue sof){
        SMUtils.assignField(debugWord.next, debugDataType , DebugDataType.SOF, sof);
    }
    public void setEof(DFEsmValue eof){
        SMUtils.assignField(debugWord.next, debugDataType , DebugDataType.EOF, eof);
    }

    public void pushDebugWord(){
        // next() sets valid false as the default; call this after next() in the same next-state
        // step so that valid is true for one cycle.
        debugWordValid.next.connect(true);
    }

    /**
     * Must run in every next-state step. It clears valid, so each pushDebugWord sends exactly one
     * word. It also samples stall, or drives false when disabled, so the owner never waits on the
     * debugger after the first cycle.
     */
    public void next(){
        if (TCPFramerConstants.enableFramerDebugger)
            debugWordStall.next.connect(debugPushOutput.stall);
        else
            debugWordStall.next.connect(false);
        debugWordValid.next.connect(false);
    }

    public void output(){
        if (TCPFramerConstants.enableFramerDebugger) {
            // Data and valid both come from registers, so a word set up during one next-state step
            // reaches the stream on the following cycle.
            debugPushOutput.connect(debugWord);
            debugPushOutput.valid.connect(debugWordValid);
        }
    }

    /**
     * Registered, so it reflects the output's stall one cycle late.
     */
    public DFEsmValue shouldStall(){
        return debugWordStall;
    }

    /**
     * Hands a fresh DebugDataType to SomeUtils.printDFEStructType when run on its own.
     */
    public static void main(String[] args)
    {
        SomeUtils.printDFEStructType((new DebugDataType()));
    }
}
