/*
 * Puts a pass-through stage into a framed stream. The stage forwards data and flow control
 * unchanged, and it watches the start-of-frame, end-of-frame and mod fields of each transferred
 * word. probe builds the state machine, connects the source to its input and returns its output
 * link. The constructor picks pull or push ports to match the source's interface. nextState
 * registers the framing fields and updates the counters and the sticky error flags for each valid
 * word. outputFunction wires the stream straight through and drives the registers onto scalar
 * outputs.
 */
package com.rentenex.maxjlibs.network;

import com.rentenex.maxblox.statemachine.SMUtils;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.DFELink;
import com.rentenex.maxcompiler.v2.managers.custom._CustomManagers;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.StateMachineBlock;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmAssignableValue;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmOutput;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateValue;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPullInput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPullOutput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushInput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushOutput;
import com.rentenex.maxcompiler.v2.statemachine.manager.ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.stdlib._State;
import com.rentenex.maxcompiler.v2.utils.MathUtils;
import com.rentenex.maxeleros.StreamingInterfaceType;
import com.rentenex.maxeleros.StreamingInterfaceTypePull;
import com.rentenex.maxeleros.StreamingInterfaceTypePush;
import com.rentenex.maxeleros.managercompiler.core.Stream;
import com.rentenex.maxeleros.managercompiler.core.WrapperNode;
import com.rentenex.networking.v1.framed_kernels.FramedLinkType;

/**
 * Counts framed input, can act as a pass-through probe.
 */
public class FrameProbe extends ManagerStateMachine
{
    public static final String INPUT = "src";
    public static final String OUTPUT = "dst";


    /**
     * Returns the probe's output link, which carries the same words as source. The block name is
     * built from the source stream's name, so each probe is named after the stream it watches.
     */
    public static DFELink probe(CustomManager owner, DFELink source, FramedLinkType linkType)
    {
        FrameProbe probe = new FrameProbe(owner, source, linkType);
        StateMachineBlock sm = owner.addStateMachine("frameProbe_" + _CustomManagers.streamToImp(source).getName(), probe);

        sm.getInput(INPUT).connect(source);
        DFELink result = sm.getOutput(OUTPUT);

        return result;
    }


    /**
     * Set once from the source's interface type; every port and all the register wiring below
     * branch on it.
     */
    private final boolean pullMode;

    private final DFEsmPullInput pullInput;
    private final DFEsmPushInput pushInput;

    private final DFEsmPullOutput pullOutput;
    private final DFEsmPushOutput pushOutput;

    /**
     * Running 64-bit counts of SOF words, EOF words and payload bytes over all valid words. They
     * start at zero, and this code only ever increments them.
     */
    private final DFEsmStateValue sofCountReg;
    private final DFEsmStateValue eofCountReg;
    private final DFEsmStateValue byteCountReg;
    /**
     * These hold a registered copy of the word's valid flag and framing fields, so the frame logic
     * in nextState always looks at a word from an earlier cycle, not the live input.
     */
    private final DFEsmStateValue validReg;
    private final DFEsmStateValue sofReg;
    private final DFEsmStateValue eofReg;
    private final DFEsmStateValue modReg;


    /**
     * Bytes counted since the latest SOF word. After an EOF word it holds that frame's size until
     * the next valid word arrives.
     */
    private final DFEsmStateValue frameByteCountReg;

    private final FramedLinkType linkType;

    private final DFEsmOutput eofCountOutput;
    private final DFEsmOutput sofCountOutput;
    private final DFEsmOutput byteCountOutput;
    private final DFEsmOutput lastFrameSizeOutput;


    /**
     * Sticky flags for an SOF seen while already inside a frame, or an EOF seen while outside one.
     * Once set, nothing in this code clears them.
     */
    private final DFEsmStateValue framingErrorSofReg;
    private final DFEsmStateValue framingErrorEofReg;
    private final DFEsmStateValue inFrameReg;

    private final DFEsmOutput framingErrorSofOutput;
    private final DFEsmOutput framingErrorEofOutput;

    /**
     * Pull mode only: the downstream read request, delayed one cycle. It is the first of two
     * stages that produce validReg.
     */
    private final DFEsmStateValue readReg;

    @SuppressWarnings("unchecked")
    public FrameProbe(DFEManager owner, DFELink source, FramedLinkType linkType)
    {
        super(owner);

        this.linkType = linkType;

        Stream stream = _CustomManagers.streamToImp(source);
        WrapperNode.IODesc inSrc = stream.getSource();

        StreamingInterfaceType inType = inSrc.getStreamingInterfaceType();

        // Any interface type that is not pull is cast to push. The output uses the same kind and
        // latency as the input, so every flow-control signal can be forwarded one-to-one.
        pullMode = inType instanceof StreamingInterfaceTypePull;
        if (pullMode) {
            StreamingInterfaceTypePull pullType = (StreamingInterfaceTypePull)inType;
            // Both ports are plain unsigned words as wide as the whole framed struct; nextState
            // extracts fields from them by name through the link type.
            pullInput = io.pullInput(INPUT, dfeUInt(this.linkType.getDFEStructType().getTotalBits()), pullType.getAlmostEmptyLatency());
            pushInput = null;
            pullOutput = io.pullOutput(OUTPUT, dfeUInt(this.linkType.getDFEStructType().getTotalBits()), pullType.getAlmostEmptyLatency());
            pushOutput = null;
        } else {
            StreamingInterfaceTypePush pushType = (StreamingInterfaceTypePush)inType;
            pushInput = io.pushInput(INPUT, dfeUInt(this.linkType.getDFEStructType().getTotalBits()), pushType.getStallLatency());
            pullInput = null;
            pushOutput = io.pushOutput(OUTPUT, dfeUInt(this.linkType.getDFEStructType().getTotalBits()), pushType.getStallLatency());
            pullOutput = null;
        }

        sofCountReg = _State.value(state, dfeUInt(64), 0L, "sofCount");
        eofCountReg = _State.value(state, dfeUInt(64), 0L, "eofCount");
        byteCountReg = _State.value(state, dfeUInt(64), 0L, "byteCount");
        // Only 32 bits, so frame sizes wrap past 2^32-1 bytes, unlike the 64-bit running totals.
        frameByteCountReg = _State.value(state, dfeUInt(32), 0L, "byteCount");

        inFrameReg = _State.value(state, dfeBool(), false, "inFrame");
        framingErrorSofReg = _State.value(state, dfeBool(), false, "framingErrorSofWhileInFrame");
        framingErrorEofReg = _State.value(state, dfeBool(), false, "framingErrorEofWhileNotInFrame");

        framingErrorSofOutput = io.scalarOutput("framingErrorSofWhileInFrame", dfeBool());
        framingErrorEofOutput = io.scalarOutput("framingErrorEofWhileNotInFram", dfeBool());

        readReg = _State.value(state, dfeBool(), false, "read_r");
        validReg = _State.value(state, dfeBool(), false, "valid_r");
        sofReg = _State.value(state, dfeBool(), "sof_r");
        eofReg = _State.value(state, dfeBool(), "eof_r");
        modReg = _State.value(state, dfeUInt(3), "mod_r");

        eofCountOutput = io.scalarOutput("eofCount", dfeUInt(64));
        sofCountOutput = io.scalarOutput("sofCount", dfeUInt(64));
        byteCountOutput = io.scalarOutput("byteCount", dfeUInt(64));
        lastFrameSizeOutput = io.scalarOutput("lastFrameSizeBytes", dfeUInt(32));
    }

    @Override
    protected void nextState()
    {
        if (pullMode) {
            // The read is delayed twice to form validReg, while the field registers take the input
            // word once. The two line up if a pulled word appears the cycle after its read.
            readReg.next.connect(pullOutput.read);
            validReg.next.connect(readReg);
            sofReg.next.connect(SMUtils.extractField(pullInput, linkType.getDFEStructType(), linkType.getSOF()));
            eofReg.next.connect(SMUtils.extractField(pullInput, linkType.getDFEStructType(), linkType.getEOF()));
            // Links with no mod field record 0, so every word counts as a full data width below.
            if (linkType.getMod() != null)
                modReg.next.connect(SMUtils.extractField(pullInput, linkType.getDFEStructType(), linkType.getMod()));
            else
                modReg.next.connect(0L);
        } else {
            // In push mode, valid and data arrive together, so one register stage on each keeps
            // them aligned.
            validReg.next.connect(pushInput.valid);
            sofReg.next.connect(SMUtils.extractField(pushInput, linkType.getDFEStructType(), linkType.getSOF()));
            eofReg.next.connect(SMUtils.extractField(pushInput, linkType.getDFEStructType(), linkType.getEOF()));
            if (linkType.getMod() != null)
                modReg.next.connect(SMUtils.extractField(pushInput, linkType.getDFEStructType(), linkType.getMod()));
            else
                modReg.next.connect(0L);
        }

        // Bytes per data word, taken from the data field's width; for example, a 64-bit data field
        // gives 8.
        int dataBytes = ((KernelType)linkType.getDFEStructType().getTypeForField(linkType.getData())).getTotalBits() / 8;

        _IF (validReg);
            // Inside a frame, an SOF flags an error and an EOF closes the frame; a word carrying
            // both does both.
            _IF (inFrameReg);
                _IF (sofReg);
                    framingErrorSofReg.next.connect(true);
                _END_IF();

                _IF(eofReg);
                    inFrameReg.next.connect(false);
                _END_IF();
            _ELSE();
                // Outside a frame, only words with exactly one flag set act: a lone EOF is an
                // error and a lone SOF opens a frame. A word with both flags is a one-word frame
                // and leaves inFrameReg false.
                _IF (((DFEsmValue)sofReg).neq(eofReg));
                    _IF (eofReg);
                        framingErrorEofReg.next.connect(true);
                    _ELSE();
                        _IF (sofReg);
                            inFrameReg.next.connect(true);
                        _END_IF();
                    _END_IF();
                _END_IF();
            _END_IF();

            // Flags are counted on every valid word, whatever the frame state, so an unmatched SOF
            // or EOF still counts.
            _IF (sofReg);
                sofCountReg.next.connect(((DFEsmValue)sofCountReg).add(1));
            _END_IF();

            _IF(eofReg);
                eofCountReg.next.connect(((DFEsmValue)eofCountReg).add(1));
            _END_IF();

            // Wide enough to hold dataBytes itself: 8 bytes needs 4 bits. mod is 3 bits and is
            // cast up to this width.
            DFEsmAssignableValue byteCountAdd = assignable.value(dfeUInt(MathUtils.bitsToRepresent(dataBytes)));

            // The last word of a frame carries only 'mod' valid bytes when mod is non-zero
            _IF (((DFEsmValue)eofReg).and(((DFEsmValue)modReg).neq(0)));
                // Example with 8-byte words: a three-word frame whose EOF word has mod 5 adds 8, 8
                // and 5, for 21 bytes. A mod of 0 on the EOF word counts as a full 8.
                byteCountAdd.connect(modReg.cast(byteCountAdd.getType()));
            _ELSE();
                byteCountAdd.connect(constant.value(byteCountAdd.getType(), dataBytes));
            _END_IF();

            byteCountReg.next.connect(((DFEsmValue)byteCountReg).add(byteCountAdd.cast(byteCountReg.getType())));

            // An SOF word restarts the count with its own bytes rather than adding, so a one-word
            // frame gives exactly that word's bytes. Valid words outside a frame are still added.
            _IF (sofReg);
                frameByteCountReg.next.connect(byteCountAdd.cast(frameByteCountReg.getType()));
            _ELSE();
                frameByteCountReg.next.connect(((DFEsmValue)frameByteCountReg).add(byteCountAdd.cast(frameByteCountReg.getType())));
            _END_IF();

        _END_IF();
    }

    @Override
    protected void outputFunction()
    {
        if (pullMode) {
            // Data, empty flags and read are wired straight across with no register, so the probe
            // adds no latency or buffering; it only observes these signals.
            pullOutput.connect(pullInput);
            pullOutput.almostEmpty.connect(pullInput.almostEmpty);
            pullOutput.empty.connect(pullInput.empty);

            pullInput.read.connect(pullOutput.read);
        } else {
            pushOutput.connect(pushInput);
            pushOutput.valid.connect(pushInput.valid);

            pushInput.stall.connect(pushOutput.stall);
        }

        // The scalar outputs show register values, so they trail the stream by the register stages
        // above.
        eofCountOutput.connect(eofCountReg);
        sofCountOutput.connect(sofCountReg);
        byteCountOutput.connect(byteCountReg);
        lastFrameSizeOutput.connect(frameByteCountReg);

        framingErrorEofOutput.connect(framingErrorEofReg);
        framingErrorSofOutput.connect(framingErrorSofReg);
    }
}
