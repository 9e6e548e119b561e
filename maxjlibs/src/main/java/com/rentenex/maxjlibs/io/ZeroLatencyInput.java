/*
 * Wraps a kernel input stream so that its data appears in the same tick that control asks for it,
 * hiding the input node's latency. For the first latency ticks, bounded by inputLength, the stream
 * is enabled unconditionally. After that, the state machine's own enable drives it, fed back
 * through a stream offset of latency ticks. InputDelayStateMachine queues arriving values and
 * hands out the next one on each control tick, taking it straight from the stream when none is
 * queued. Its count, which starts at latency, stops requests once inputLength is reached.
 */
package com.rentenex.maxjlibs.io;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.SMIO;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Count;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core._KernelCore;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmInput;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmOutput;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateValue;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.kernel.KernelStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;
import com.rentenex.maxcompiler.v2.utils.MathUtils;
import com.rentenex.maxjlibs.statemachine.collections.SMQueue;
import com.rentenex.photon.nodes.NodeInput;

public class ZeroLatencyInput {
  /**
   * Creates a 32-bit scalar input named after the stream to supply the element count.
   */
  public static <T extends KernelObject<T>> T input(
    String name, KernelType<T> type, DFEVar control) {
    Kernel kernel = control.getKernel();

    DFEVar inputLength = kernel.io.scalarInput(name + "_ZLI_inputLength", DFETypeFactory.dfeUInt(
      32));

    return input(name, type, control, inputLength);
  }

  public static <T extends KernelObject<T>> T input(
    String name, KernelType<T> type, DFEVar control,
    DFEVar inputLength) {
    Kernel kernel = control.getKernel();

    // Created unconnected so it can enable the input before its driving logic, which needs the
    // input node's latency, is built.
    DFEVar streamEnable = DFETypeFactory.dfeBool().newInstance(kernel);
    KernelObject<?> input = kernel.io.input(name, type, streamEnable);

    // This latency sizes the prefetch, the counter, the feedback offset and the queue.
    int latency = ((NodeInput)_KernelCore.getInputNode(kernel.io, name))
      .getLatency();

    SMIO stateMachine = kernel.addStateMachine(
      name + "_ZLI", new InputDelayStateMachine(kernel, type.getTotalBits(),
      latency));
    stateMachine.connectInput("inputLength", inputLength);
    stateMachine.connectInput("streamIn", input.pack().cast(DFETypeFactory.dfeUInt(type.getTotalBits())));
    stateMachine.connectInput("streamEnableLoopBack", streamEnable);
    stateMachine.connectInput("control", control);

    // Counts up to latency and holds there, e.g. latency 3 gives 0, 1, 2, 3, 3, so
    // countBelowLatency is true for exactly the first latency ticks.
    Count.Params params = kernel.control.count.makeParams(
      MathUtils.bitsToRepresent(latency))
      .withMax(latency)
      .withWrapMode(Count.WrapMode.STOP_AT_MAX);
    Count.Counter counter = kernel.control.count.makeCounter(params);

    DFEVar countBelowLatency = counter.getCount().lt(latency);
    // Limits the prefetch for short streams: inputLength 2 with latency 3 enables only two ticks.
    DFEVar countBelowInputLength = counter.getCount().cast(inputLength.getType()).lt(
      inputLength);

    // No pipelining across the streamEnable feedback loop.
    kernel.optimization.pushPipeliningFactor(0.0);
    // After the prefetch, the enable at tick t is the state machine's enable from latency ticks
    // earlier.
    streamEnable.connect(countBelowLatency.ternaryIf(countBelowInputLength,
      kernel.stream.offset(stateMachine.<DFEVar>getOutput("streamEnable"), -latency)));
    kernel.optimization.popPipeliningFactor();

    DFEVar outputValue = stateMachine.<DFEVar>getOutput("dataOut");

    // Converted to raw bits so the packed value can be unpacked into the caller's type.
    outputValue = outputValue.cast(DFETypeFactory.dfeRawBits(type.getTotalBits()));

    return type.unpack(outputValue);
  }

  @Deprecated
  public static <T extends KernelObject<T>> T input(KernelLib owner,
    String name, KernelType<T> type, DFEVar control) {
    // owner is ignored.
    return input(name, type, control);
  }

  final static class InputDelayStateMachine extends KernelStateMachine
  {
    private final DFEsmInput streamIn;
    private final DFEsmOutput dataOut;
    private final DFEsmInput control;
    private final DFEsmOutput streamEnable;
    private final DFEsmInput streamEnableLoopBack;
    private final DFEsmInput inputLength;
    /**
     * After the first control tick, the queue head is the value most recently delivered.
     */
    private final SMQueue queue;

    /**
     * Reads requested so far, starting at latency to cover the prefetch; with inputLength 10 and
     * latency 3, enableOut can request 7 more.
     */
    private final DFEsmStateValue count;
    /**
     * Set until the first control tick; while set nothing is popped, so the first delivered value
     * stays at the head.
     */
    private final DFEsmStateValue primed;

    private final DFEsmValue enableOut;

    public InputDelayStateMachine(KernelLib owner, int bits, int latency) {
      super(owner);

      DFEsmValueType type = dfeUInt(bits);

      streamIn = io.input("streamIn", type);
      dataOut = io.output("dataOut", type);
      control = io.input("control", dfeBool());
      streamEnable = io.output("streamEnable", dfeBool());
      streamEnableLoopBack = io.input("streamEnableLoopBack", dfeBool());
      inputLength = io.input("inputLength", dfeUInt(32));

      count = state.value(dfeUInt(32), latency);
      primed = state.value(dfeBool(), true);

      // Holds one slot more than latency, because the head keeps the last delivered value.
      queue = new SMQueue(this, type, latency + 1);

      enableOut = control.and(count.lt(inputLength));
    }

    /* (non-Javadoc)
     * @see com.rentenex.maxcompiler.v2.statemachine.kernel.KernelStateMachine#nextState()
     */
    @Override
    public final void nextState() {
      // Pushes each value the stream delivered, and pops the old head on every control tick after
      // the first.
      queue.pushPop(streamEnableLoopBack, control.and(primed.complement()), streamIn);

      _IF (control);
        primed.next.connect(false);
      _END_IF();

      _IF (enableOut);
        count.next.connect(count.add(1));
      _END_IF();
    }

    /* (non-Javadoc)
     * @see com.rentenex.maxcompiler.v2.statemachine.kernel.KernelStateMachine#outputFunction()
     */
    @Override
    public final void outputFunction() {
      _IF(control);
        // On the first control tick, delivers the head, or the live stream value if nothing has
        // been queued yet.
        _IF(primed);
          _IF(queue.isEmpty());
            dataOut.connect(streamIn);
          _ELSE();
            dataOut.connect(queue.get(0));
          _END_IF();
        _ELSE();
          // On later ticks the head is being popped, so index 1 is next; with one entry or none
          // queued, the value arrives live from the stream.
          _IF(queue.size().gt(1));
            dataOut.connect(queue.get(1));
          _ELSE();
            dataOut.connect(streamIn);
          _END_IF();
        _END_IF();
      _ELSE();
        // Without control, the output holds the queue head.
        dataOut.connect(queue.get(0));
      _END_IF();

      streamEnable.connect(enableOut);
    }

  }
}
