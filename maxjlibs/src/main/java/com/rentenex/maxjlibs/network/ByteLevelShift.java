/*
 * Shifts a value of numBytes bytes left or right by a byte count chosen at run time. Both methods
 * first build every byte-shifted copy of the input. next takes two registered steps: the low two
 * bits of the shift pick a copy within each group of four, and the upper bits, registered
 * alongside, pick which group reaches output. nextSingleCycle registers the matching copy
 * directly.
 */
package com.rentenex.maxjlibs.network;

import com.rentenex.maxblox.statemachine.SMUtils;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateValue;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.StateMachineLib;
import com.rentenex.maxcompiler.v2.statemachine.stdlib._State;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implement a byte level left or right shift using the proceeding pseudo code.
 *
 * Shift Left
 * Stage_i = In << i
 * Out = Stage_Index
 *
 * Shift Right
 * Stage_i = In >> i
 * Out = Stage_Index
 *
 */
public class ByteLevelShift extends StateMachineLib {

    /**
     * Selection of shift direction.
     */
    public enum ShiftDirection {
        Left,
        Right
    }

    private final int width;
    // Intermediate shift values.

    private final List<DFEsmStateValue> stages;
    private final int stageWidth;
    private final int stageCount;
    private final DFEsmStateValue stageSelect;


    private final DFEsmStateValue output;

    private final ShiftDirection direction;

    public ByteLevelShift(StateMachineLib sm, String name, ShiftDirection shiftDir, int numBytes) {
        super(sm);
        this.width = numBytes;
        DFEsmValueType type = dfeUInt(SMUtils.B(numBytes));
        this.direction = shiftDir;
        // Configure.
        stageWidth  = 4;
        // Shift amounts are split into groups of four; e.g. numBytes=10 gives three stages
        // covering amounts 0-3, 4-7 and 8-9.
        stageCount  = MathUtils.ceilDivide(numBytes, stageWidth);
        stages      = new ArrayList<DFEsmStateValue>(stageCount);
        for(int i = 0; i < stageCount; i++)
           stages.add(_State.value(state, type, name + "Stage"+i));
        // Group index, delayed a cycle so it lines up with the stage registers loaded from the
        // same input.
        DFEsmValueType stageType = dfeUInt(MathUtils.bitsToAddress(stageCount));
        stageSelect = _State.value(state, stageType, name + "StageSelect");
        output      = _State.value(state, type, name + "Output");
    }

    /**
     * The result appears two cycles after data and dataShift: one cycle into the stages, one into
     * output.
     */
    public DFEsmValue next(DFEsmValue data, DFEsmValue dataShift) {

        // Generate shift values for input.
        List<DFEsmValue> stageValues = new ArrayList<DFEsmValue>(width);
        for (int i=0; i < width; i++) {
            if (direction == ShiftDirection.Left) {
                stageValues.add(SMUtils.shiftLeft(this, data, i << 3));
            } else {
                stageValues.add(SMUtils.shiftRight(this, data, i << 3));
            }
        }

        // Load input shift
        DFEsmValue shift = dataShift.get(1,0);
        // Bits 1..0 give the position within a group and the upper bits give the group; e.g.
        // dataShift=6 gives shift=2 and group 1.
        DFEsmValue stageShift = dataShift.get(dataShift.getType().getTotalBits()-1,2);
        stageSelect.next.connect(stageShift);
        // Pipeline shift outputs.
        for(int i = 0; i < stageCount; i++) {
            // Stage i loads the copy shifted by 4i+j bytes when shift equals j; the bound stops
            // the last, partial group at width.
            for(int j = 0; j < stageWidth && (i << 2) + j < width; j++) {
                int index = (i << 2) + j;
                _IF(shift.eq(j));
                    stages.get(i).next.connect(stageValues.get(index));
                _END_IF();
            }
        }
        // Select output on next cycle.
        for(int j = 0; j < stageCount; j++) {
            _IF(stageSelect.eq(j));
                output.next.connect(stages.get(j));
            _END_IF();
        }

        return output;
    }

    /**
     * One-cycle version: a dataShift of width or more matches no branch, so no copy is connected
     * to output.
     */
    public DFEsmValue nextSingleCycle(DFEsmValue data, DFEsmValue dataShift) {

        // Generate shift values for input.
        List<DFEsmValue> stageValues = new ArrayList<DFEsmValue>(width);
        for (int i=0; i < width; i++) {
            if (direction == ShiftDirection.Left) {
                stageValues.add(SMUtils.shiftLeft(this, data, i << 3));
            } else {
                stageValues.add(SMUtils.shiftRight(this, data, i << 3));
            }
        }
        // Select output.
        for(int j = 0; j < width; j++) {
            _IF(dataShift.eq(j));
                output.next.connect(stageValues.get(j));
            _END_IF();
        }
        return output;
    }

}
