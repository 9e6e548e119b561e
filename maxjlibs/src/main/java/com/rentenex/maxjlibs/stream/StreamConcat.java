/*
 * Merges several push-style streams into one pull-style output, where each output element joins
 * the bits of one element from every input. Each input is written into its own block-RAM FIFO.
 * Once any input has shown valid data, the machine moves from INIT to FIFO for good. From then on
 * it pops all input FIFOs together whenever every one holds data and the output FIFO is below its
 * programmable-full level. The popped words are joined with input 0 in the lowest bits and written
 * to an output FIFO that the consumer reads.
 */
package com.rentenex.maxjlibs.stream;

import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateEnum;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPullOutput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushInput;
import com.rentenex.maxcompiler.v2.statemachine.manager.ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.stdlib.Buffer;
import com.rentenex.maxcompiler.v2.statemachine.stdlib.buffer.DFEsmFifo;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

/**
 * Concatenates input streams of data into a single output.
 */
public class StreamConcat extends ManagerStateMachine {
  /**
   * INIT only waits for the first valid input; no transition leads back to it.
   */
  enum State {
    INIT,
    FIFO
  }
  
  /**
   * Builder-style options; each setter returns the same Config so calls can be chained.
   */
  public static class Config {
    private int depth = 32;
    private int inputLatency = 2;
    private int outputAlmostEmpty = 5;
    public Config withDepth(int depth) { this.depth = depth; return this; }
    public Config withInputLatency(int latency) { this.inputLatency = latency; return this; }
    public Config withOutputAlmostEmpty(int almostEmpty) { this.outputAlmostEmpty = almostEmpty; return this; }
    public int getDepth() { return depth; }
    public int getInputLatency() { return inputLatency; }
    public int getOutputAlmostEmpty() { return outputAlmostEmpty; }
  }
  
  public static final String getNameStreamInput(int i) {
    return "input" + i;
  }
  
  public static final String getNameStreamOutput() {
    return "output";
  }
  
  private final DFEsmStateEnum<State> currentState = state.enumerated(State.class, State.INIT);
  
  private final DFEsmPushInput[] inputs;
  private final DFEsmPullOutput output;
  private final DFEsmFifo[] inputFifos;
  private final DFEsmFifo outputFifo;
  
  /**
   * Creates a concatenation using the default configuration options, with a FIFO size of 32 elements
   * @param owner Manager where this stream will be used
   * @param inputWidths Widths of each input to the concatenation
   */
  public StreamConcat(DFEManager owner, int... inputWidths) {
    this(owner, new Config(), inputWidths);
  }
  
  /**
   * Creates a concatenation using the specified configuration options
   * @param owner Manager where this stream will be used
   * @param config Configuration options
   * @param inputWidths Widths of each input to the concatenation
   */
  public StreamConcat(DFEManager owner, Config config, int... inputWidths) {
    super(owner);

    // inputs FIFO size
    int properInputSize = Math.max(16, MathUtils.nextPowerOfTwo(config.depth));
    // The depth is rounded up to a power of two and to at least 16: the default 32 stays 32, 20
    // becomes 32 and 8 becomes 16.
    if (config.depth != properInputSize) {
      logMsg("Configured depth of %d is not a power of 2, using %d instead", config.depth, properInputSize);
    }
    // Inputs stall at this fill level, leaving max(latency + 2, 7) free entries for data arriving
    // during the push-input latency; defaults give 32 - 7 = 25.
    int inputPFull = properInputSize - Math.max(config.inputLatency + 2, 7);
    // For example a 16-entry FIFO with input latency 14 gives 16 - 16 = 0 and is rejected.
    if (inputPFull <= 0) {
      throw new RuntimeException("Input FIFO depth of " + config.depth + " is insufficient for set input latency of "
          + config.inputLatency);
    }
    Buffer.DFEsmFifoConfig conf = new Buffer.DFEsmFifoConfig();
    conf.setBufferSpec(Buffer.BufferSpec.UseBlockRam)
        .setProgrammableFull(inputPFull)
        .setHasValidFlag();

    int inputsCount = inputWidths.length;
    inputs = new DFEsmPushInput[inputsCount];
    inputFifos = new DFEsmFifo[inputsCount];
    // Each input gets an unsigned type of its own width and a FIFO of that type; all input FIFOs
    // share one configuration object.
    for (int i = 0; i < inputsCount; ++i) {
      DFEsmValueType type = dfeUInt(inputWidths[i]);
      inputs[i] = io.pushInput(getNameStreamInput(i), type, config.inputLatency);
      inputFifos[i] = buffer.fifo(type, properInputSize, conf);
    }
    
    // output FIFO size
    int properOutputSize = Math.max(16, MathUtils.nextPowerOfTwo(config.outputAlmostEmpty+8));
    // With defaults, 5 + 8 rounds up to 16 entries, so progFull sits at 9 and progEmpty at max(5,
    // 7) = 7; the check below requires full to stay above empty.
    int outputPFull = properOutputSize - 7;
    int outputPEmpty = Math.max(config.outputAlmostEmpty, 7);
    if (outputPFull <= outputPEmpty) {
      throw new RuntimeException("Output FIFO depth insufficient");
    }
    conf = new Buffer.DFEsmFifoConfig();
    conf.setBufferSpec(Buffer.BufferSpec.UseBlockRam)
        .setProgrammableFull(outputPFull)
        .setProgrammableEmpty(outputPEmpty)
        .setHasValidFlag();
    int outputTypeWidth = 0;
    // The output width is the sum of the input widths, e.g. 8 and 16 give 24 bits.
    for (int w : inputWidths) outputTypeWidth += w;
    DFEsmValueType type = dfeUInt(outputTypeWidth);
    output = io.pullOutput(getNameStreamOutput(), type, config.outputAlmostEmpty);
    outputFifo = buffer.fifo(type, properOutputSize, conf);
  }

  // States:
  
  @Override
  protected void nextState() {
    // execInit runs before the switch, so its default connections hold in both states and execFifo
    // only overrides them; any valid input moves the state to FIFO.
    DFEsmValue firstInput = execInit();
    _SWITCH(currentState);
    _CASE(State.INIT);
    _IF(firstInput);
    currentState.next.connect(State.FIFO);
    _END_IF();
    _CASE(State.FIFO);
    execFifo();
    _END_SWITCH();
  }
  
  /**
   * Returns the OR of all input valid flags. Input FIFOs are written whenever their input is
   * valid, also in INIT, so the first element is kept. The output FIFO's read follows the
   * consumer's read in every state.
   */
  protected DFEsmValue execInit() {
    // drive fifo outputs
    outputFifo.input.dataIn.connect(0L);
    outputFifo.input.writeEnable.connect(false);
    outputFifo.output.readEnable.connect(output.read);
    
    // drive fifo inputs
    DFEsmValue fifoValid = inputs[0].valid;
    for (int i = 0; i < inputs.length; ++i) {
      inputFifos[i].input.dataIn.connect(inputs[i]);
      inputFifos[i].output.readEnable.connect(false);
      inputFifos[i].input.writeEnable.connect(inputs[i].valid);
      if (i > 0) {
        fifoValid = fifoValid.or(inputs[i].valid);
      }
    }
    return fifoValid;
  }
  
  protected void execFifo() {
    // when all input fifos are nonempty, read them in parallel unless output fifo is full
    DFEsmValue hasInput = inputFifos[0].output.empty.complement();
    for (int i = 1; i < inputs.length; ++i) {
      hasInput = hasInput.and(inputFifos[i].output.empty.complement());
    }
    // Using progFull rather than full leaves headroom for words already read from the input FIFOs
    // but not yet written to the output.
    _IF(hasInput.and(outputFifo.input.progFull.complement()));
    for (int i = 0; i < inputs.length; ++i) {
      inputFifos[i].output.readEnable.connect(true);
    }
    _END_IF();
    
    // the first input is written as the least significant bits
    _IF(inputFifos[0].output.valid);
    DFEsmValue combinedData = inputFifos[0].output.dataOut;
    for (int i = 1; i < inputs.length; ++i) {
      combinedData = inputFifos[i].output.dataOut.cat(combinedData); // high concat low
    }
    outputFifo.input.dataIn.connect(combinedData);
    outputFifo.input.writeEnable.connect(true);
    _END_IF();
  }
  
  // Output Driving:
  
  @Override
  protected void outputFunction() {
    // Each input stalls while its own FIFO is at programmable-full.
    for (int i = 0; i < inputs.length; ++i) {
      inputs[i].stall.connect(inputFifos[i].input.progFull);
    }
    
    output.empty.connect(outputFifo.output.empty);
    output.almostEmpty.connect(outputFifo.output.progEmpty);
    output.connect(outputFifo.output.dataOut);
  }
}
