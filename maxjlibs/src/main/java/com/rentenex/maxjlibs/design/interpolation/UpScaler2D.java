package com.rentenex.maxjlibs.design.interpolation;

import static com.rentenex.maxjlibs.design.interpolation.Util.Fast;
import static com.rentenex.maxjlibs.design.interpolation.Util.FastReduced;
import static com.rentenex.maxjlibs.design.interpolation.Util.Medium;
import static com.rentenex.maxjlibs.design.interpolation.Util.Slow;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.RoundingMode;
import com.rentenex.maxcompiler.v2.kernelcompiler.SMIO;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFloat;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmInput;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmOutput;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateValue;
import com.rentenex.maxcompiler.v2.statemachine.kernel.KernelStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This interpolation kernel performs a 2D spatial interpolation on a region of an image. It multiplies the length and width of the region by 2 using a simple interpolator.
 * 
 * Input values may be of fixed-point or floating-point type.<br>
 */
public class UpScaler2D extends Kernel {

	// Names of all relevant constants, configuration inputs and outputs
	static final String[] inputPosNames = Util.forAllDimensionsAndReduced("inputPos");
	static final String[] outputPosNames = Util.forAllDimensionsAndReduced("outputPos");
	static final String[] inputSizeNames = Util.forAllDimensions("inputSize");
	static final String[] regionSizeNames = Util.forAllDimensions("regionSize");
	static final String[] regionOffsetNames = Util.forAllDimensions("regionOffset");
	static final String[] outputSizeNames = Util.forAllDimensions("outputSize");

	// Actual state machine (see below).
	private final Control controlUnit;

	private final Config kernelConfig;
	
	/**
	 * Static parameters which are fixed for the kernel.
	 */
	public static class Parameters {
		private KernelParameters kernelParams;

		/**
		 * Basic type of the input values.
		 */
		public final DFEType basicInputType;
		/**
		 * Vector type of the high-resolution stream. The size of the vector is the number of output values per cycle.
		 */
		public final DFEVectorType<DFEVar> highResType;
		/**
		 * Vector type of the input (low-resolution) stream. The size of the vector is the number of input values per cycle.
		 */
		public final DFEVectorType<DFEVar> lowResType;
		/**
		 * This is the maximal size of the fast axis of the low-resolution image. This is half of {@link #highResMaxSizeFast}.
		 */
		public final int lowResMaxSizeFast;
		/**
		 * This is the maximal size of the fast axis of the high-resolution image. This is twice the {@link #lowResMaxSizeFast}.
		 */
		public final int highResMaxSizeFast;
		/**
		 * This is the maximal size of the fast axis of the high-resolution image times the size of the medium axis of the high-resolution image.
		 */
		public final int highResMaxSizeFastTimesMedium;

		/**
		 * Creates parameters for the 2DInterpolation kernel.
		 * 
		 * @param kernelParams
		 *          Parameters passed to the KernelLib.
		 * @param highResType
		 *          See {@link #highResType}.
		 * @param highResMaxSizeFast
		 *          see {@link #highResMaxSizeFast}.
		 * @param highResMaxSizeFastTimesMedium
		 *          see {@link #highResMaxSizeFastTimesMedium}.
		 */
		public Parameters(KernelParameters kernelParams, DFEVectorType<DFEVar> highResType, int highResMaxSizeFast, int highResMaxSizeFastTimesMedium) {
			this.kernelParams = kernelParams;

			this.highResType = highResType;

			this.basicInputType = highResType.getContainedType();

			// Example: 8 output lanes take 2 input lanes per cycle, and 1 to 4 output lanes take
			// 1.
			this.lowResType = new DFEVectorType<>(basicInputType, Math.max(1, (highResType.getSize() + 3) / 4));

			this.highResMaxSizeFast = highResMaxSizeFast;
			this.highResMaxSizeFastTimesMedium = highResMaxSizeFastTimesMedium;
			// Integer division, so an odd highResMaxSizeFast is rounded down.
			this.lowResMaxSizeFast = this.highResMaxSizeFast / 2;
		}

		public KernelParameters getKernelParameters() {
			return kernelParams;
		}

		/**
		 * Number of pipes/DFVar inputs available to process input values.
		 * @return Number of pipes/DFVar inputs available to process input values.
		 */
		public final int getNumPipes() {
			return highResType.getSize();
		}

		/**
		 * Number of pipes/DFVar inputs available to read in new values from the low resolution stream.
		 * @return Number of pipes/DFVar inputs available to read in new values from the low resolution stream.
		 */
		public final int getInputStride() {
			return lowResType.getSize();
		}

		/**
		 * Number of pipes/DFVar outputs available to write out values to high resolution stream.
		 * @return Number of pipes/DFVar outputs available to write out values to high resolution stream.
		 */
		public final int getOutputStride() {
			return highResType.getSize();
		}
	}

	/**
	 * Configuration of the kernel that is available at compile time.
	 */
	public static class JavaConfig {

		/**
		 * Size of the input image.
		 */
		public final int[] inputSize = new int[3];

		/**
		 * Offset of the processed region in the input image.
		 */
		public final int[] regionOffset = new int[3];

		/**
		 * Size of the processed region.
		 */
		public final int[] regionSize = new int[3];

		/**
		 * Size of the output image.
		 */
		public final int[] outputSize = new int[3];
	}

	/**
	 * Configuration of the kernel, either as compile time constants or as scalar inputs that can be changed at runtime without recompilation.
	 */
	public static class Config {
		/**
		 * Size of the input image.
		 */
		public final DFEVar[] inputSize = new DFEVar[3];

		/**
		 * Offset of the processed region in the input image.
		 */
		public final DFEVar[] regionOffset = new DFEVar[3];

		/**
		 * Size of the processed region.
		 */
		public final DFEVar[] regionSize = new DFEVar[3];

		/**
		 * Size of the output image.
		 */
		public final DFEVar[] outputSize = new DFEVar[3];

		private final DFEType indexType = dfeInt(16);

		public final Parameters params;

		/**
		 * Configuration for compile time constants
		 * @param lib KernelLib to add the constants to.
		 * @param cfg Compile time configuration
		 * @param params Static parameters
		 */
		public Config(KernelLib lib, JavaConfig cfg, Parameters params) {
			for (int i = 0; i < 3; ++i) {
				inputSize[i] = lib.constant.var(indexType, cfg.inputSize[i]);
				outputSize[i] = lib.constant.var(indexType, cfg.outputSize[i]);
				regionSize[i] = lib.constant.var(indexType, cfg.regionSize[i]);
				regionOffset[i] = lib.constant.var(indexType, cfg.regionOffset[i]);
			}
			this.params = params;
		}

		/**
		 * Configuration for run time constants
		 * @param lib KernelLib to read the values in
		 * @param params Static parameters
		 */
		public Config(KernelLib lib, Parameters params) {
			for (int i = 0; i < 3; i++) {
				inputSize[i] = lib.io.scalarInput(inputSizeNames[i], indexType);
				outputSize[i] = lib.io.scalarInput(outputSizeNames[i], indexType);
				regionSize[i] = lib.io.scalarInput(regionSizeNames[i], indexType);
				regionOffset[i] = lib.io.scalarInput(regionOffsetNames[i], indexType);
			}
			this.params = params;
		}
	}

	/**
	 * State machine that computes the high-resolution and low-resolution position on each state update.
	 */
	public static class ControlSM extends KernelStateMachine {

		private final DFEsmValueType valueType = dfeInt(16);
		private final DFEsmOutput inputEnable;
		private final DFEsmOutput outputEnable;
		private final DFEsmOutput[] inputPosOutputs = new DFEsmOutput[4];
		private final DFEsmOutput[] outputPosOutputs = new DFEsmOutput[4];
		private final DFEsmStateValue[] inputPosState = new DFEsmStateValue[4];
		private final DFEsmStateValue[] outputPosState = new DFEsmStateValue[4];
		/**
		 * regionActive allows the output position to advance. rowWrapped allows the input medium
		 * position to wrap. Both are single-bit flags starting at 0.
		 */
		private final DFEsmStateValue regionActive = state.value(dfeBool(), 0);
		private final DFEsmStateValue rowWrapped = state.value(dfeBool(), 0);
		private final DFEsmStateValue cycleCount = state.value(valueType, 0);
		private final DFEsmInput[] inputSizeInputs = new DFEsmInput[3];
		private final DFEsmInput[] outputSizeInputs = new DFEsmInput[3];
		private final DFEsmInput[] regionSizeInputs = new DFEsmInput[3];
		private final DFEsmInput[] regionOffsetInputs = new DFEsmInput[3];

		private int fastStep;
		private int pipeStep;
		private int numPipes;

		protected final Parameters params;

		protected ControlSM(KernelLib owner, Parameters params) {
			super(owner);
			this.params = params;

			for (int i = 0; i < 3; ++i) {
				inputSizeInputs[i] = io.input(inputSizeNames[i], valueType);
				outputSizeInputs[i] = io.input(outputSizeNames[i], valueType);
				regionSizeInputs[i] = io.input(regionSizeNames[i], valueType);
				regionOffsetInputs[i] = io.input(regionOffsetNames[i], valueType);
			}

			for (int i = 0; i < 4; i++) {
				inputPosOutputs[i] = io.output(inputPosNames[i], valueType);
				outputPosOutputs[i] = io.output(outputPosNames[i], valueType);
				inputPosState[i] = state.value(valueType, 0);
				outputPosState[i] = state.value(valueType, 0);
			}
			inputEnable = io.output("input_enable", dfeBool());
			outputEnable = io.output("output_enable", dfeBool());
			numPipes = this.params.getNumPipes();
			fastStep = params.lowResType.getSize(); // the input position advances by the input width (a quarter of the output pipes, rounded up) per step
			pipeStep = numPipes; // one cycle = numPipes outputs in the fast direction
		}

		/* (non-Javadoc)
		 * @see com.rentenex.maxcompiler.v2.statemachine.kernel.KernelStateMachine#nextState()
		 */
		@Override
		protected void nextState() {
			// Computation of positions in input buffer.
			int step = fastStep;
			inputPosState[Fast].next.connect(inputPosState[Fast].add(step));
			inputPosState[FastReduced].next.connect(inputPosState[FastReduced].add(1));
			// The input fast position wraps at the region size, not the input size. FastReduced
			// restarts with it.
			_IF(inputPosState[Fast].add(step).gte(regionSizeInputs[Fast]));
			{
				inputPosState[Fast].next.connect(0);
				inputPosState[FastReduced].next.connect(0);
				inputPosState[Medium].next.connect(inputPosState[Medium].add(1));
				// The output side starts only after a full input row, and only when the input slow
				// plane has reached the output slow plane.
				_IF(inputPosState[Slow].gte(outputPosState[Slow]));
				{
					regionActive.next.connect(1);
				}
				_END_IF();

				// Wrap around input position in medium direction if we reached the end of a row.
				_IF(inputPosState[Medium].add(1).gte(regionSizeInputs[Medium]).and(rowWrapped));
				{
					inputPosState[Medium].next.connect(0);
					inputPosState[Slow].next.connect(inputPosState[Slow].add(1));
					// Input medium wraps only after the output has finished its last medium row of
					// the plane. Until then it keeps counting past the region size.
					rowWrapped.next.connect(0);
				}
				_END_IF();
			}
			_END_IF();

			// Computation of positions in output buffer.
			_IF(regionActive.and((inputPosState[Fast].add(step)).mulAsRHS(2).gte(outputPosState[Fast].add(pipeStep).add(1))
					.or(inputPosState[Medium].mulAsRHS(2).gt(outputPosState[Medium].add(2)))));
			{
				outputPosState[Fast].next.connect(outputPosState[Fast].add(pipeStep));
				outputPosState[FastReduced].next.connect(outputPosState[FastReduced].add(1));
				_IF(outputPosState[Fast].add(pipeStep).gte(outputSizeInputs[Fast]));
				{
					outputPosState[Fast].next.connect(0);
					outputPosState[FastReduced].next.connect(0);

					outputPosState[Medium].next.connect(outputPosState[Medium].add(1));
					_IF(outputPosState[Medium].add(1).gte(outputSizeInputs[Medium]));
					{
						outputPosState[Medium].next.connect(0);
						outputPosState[Slow].next.connect(outputPosState[Slow].add(1));

						// Finishing the last output row of a plane releases the input medium wrap
						// and stops the output until the next input row completes.
						rowWrapped.next.connect(1);
						regionActive.next.connect(0);
					}
					_END_IF();
				}
				_END_IF();
			}
			_END_IF();

			// Count cycles while inside the input image and, after the last output, until the low bits of the counter wrap to zero.
			_IF(inputPosState[Slow].lt(inputSizeInputs[Slow]).and(inputPosState[Medium].lt(inputSizeInputs[Medium]))
					.and(inputPosState[Fast].lt(inputSizeInputs[Fast])).or(outputPosState[Slow].gte(outputSizeInputs[Slow])
							.and(cycleCount.and((1536 / (params.lowResType.getContainedType().getTotalBits() * numPipes)) - 1).neq(0))));
			{
				cycleCount.next.connect(cycleCount.add(1));
			}
			_END_IF();
		}

		/* (non-Javadoc)
		 * @see com.rentenex.maxcompiler.v2.statemachine.kernel.KernelStateMachine#outputFunction()
		 */
		@Override
		protected void outputFunction() {
			for (int i = 0; i < 4; i++) {
				inputPosOutputs[i].connect(inputPosState[i]);
				outputPosOutputs[i].connect(outputPosState[i]);
			}
			// Input is enabled inside the input image and, after the last output, until the low bits of the cycle counter wrap to zero.
			inputEnable.connect(inputPosState[Slow].lt(inputSizeInputs[Slow]).and(inputPosState[Medium].lt(inputSizeInputs[Medium]))
					.and(inputPosState[Fast].lt(inputSizeInputs[Fast])).or(outputPosState[Slow].gte(outputSizeInputs[Slow])
							.and(cycleCount.and((1536 / (params.lowResType.getContainedType().getTotalBits() * numPipes)) - 1).neq(0))));
			// This condition must stay identical to the advance test in nextState, so that every
			// enabled output moves the output position. Output also stops once output slow reaches
			// outputSize slow.
			outputEnable.connect(regionActive.and(outputPosState[Slow].lt(outputSizeInputs[Slow])).and(inputPosState[Fast].add(fastStep).mulAsRHS(2)
					.gte(outputPosState[Fast].add(pipeStep).add(1)).or(inputPosState[Medium].mulAsRHS(2).gt(outputPosState[Medium].add(2)))));
		}

	}

	/**
	 * Wrapper for the state machine. Provides access to the output stream (high-resolution position) and start/stop signals for reading the input stream (low-resolution position).
	 */
	public static class Control {

		/**
		 * Position in the low-resolution input image (one entry per dimension plus the reduced fast position).
		 */
		public final DFEVar[] inputPos = new DFEVar[4];

		/**
		 * Position in the high-resolution output image (one entry per dimension plus the reduced fast position).
		 */
		public final DFEVar[] outputPos = new DFEVar[4];

		/**
		 * Enables reading from the input stream of the {@link UpScaler2D} kernel.
		 */
		public final DFEVar input_enable;
		/**
		 * Enables writing to the output stream of the {@link UpScaler2D} kernel.
		 */
		public final DFEVar output_enable;
		public final Config cfg;

		/**
		 * Creates the control state machine wrapped into a nice Java class.
		 * 
		 * @param cfg
		 *          Configuration for this instance of the control unit.
		 * @param params
		 *          Static parameters.
		 */
		public Control(Config cfg, Parameters params) {
			this.cfg = cfg;
			Kernel k = cfg.inputSize[Fast].getKernel();

			String name = "UpSamplerControlSM";
			SMIO ctrl = k.addStateMachine(name, new ControlSM(k, params));
			for (int i = 0; i < 3; ++i) {
				ctrl.getInput(inputSizeNames[i]).connect(this.cfg.inputSize[i]);
				ctrl.getInput(outputSizeNames[i]).connect(this.cfg.outputSize[i]);
				ctrl.getInput(regionSizeNames[i]).connect(this.cfg.regionSize[i]);
				ctrl.getInput(regionOffsetNames[i]).connect(this.cfg.regionOffset[i]);
			}
			for (int i = 0; i < 4; i++) {
				inputPos[i] = ctrl.getOutput(inputPosNames[i]);
				outputPos[i] = ctrl.getOutput(outputPosNames[i]);

			}
			input_enable = ctrl.getOutput("input_enable");
			output_enable = ctrl.getOutput("output_enable");
		}
	}

	/**
	 * Creates a new {@link UpScaler2D} kernel with a run time/global configuration.
	 * 
	 * @param params
	 *          Static parameters.
	 */
	public UpScaler2D(Parameters params) {
		this(params, null);
	}

	/**
	 * Creates a new {@link UpScaler2D} kernel with a compile time/kernel configuration. If no configuration is given, the configuration is read at run time.
	 * 
	 * @param params
	 *          Static parameters.
	 * @param kernelConfig
	 *          Compile time configuration of this kernel, or null.
	 */
	protected UpScaler2D(Parameters params, JavaConfig kernelConfig) {
		super(params.getKernelParameters());
		stream.suppressOffsetVectorWarnings();
		if (kernelConfig == null) {
			this.kernelConfig = new Config(this, params);
		} else {
			this.kernelConfig = new Config(this, kernelConfig, params);
		}
		this.controlUnit = new Control(this.kernelConfig, params);

		// Input stream getting the data from the low-resolution image.
		DFEVector<DFEVar> i = controlUnit.input_enable.ternaryIf(io.input("i", params.lowResType, controlUnit.input_enable),
				constant.vect(params.lowResType.getSize(), 0.0));

		// Duplicate the input vector into a vector of twice the size.
		optimization.pushRoundingMode(RoundingMode.TRUNCATE);
		DFEVector<DFEVar> i2 = new DFEVectorType<>(i.getType().getContainedType(), i.getSize() << 1).newInstance(this);
		for (int idx = 0; idx < i.getSize(); idx++) {
			i2.get(idx).connect(i.get(idx));
			i2.get(i.getSize() + idx).connect(i.get(idx));
		}

		// Single-element vector holding the first input value.
		DFEVector<DFEVar> headVec = new DFEVectorType<>(i.getType().getContainedType(), 1).newInstance(this);
		headVec.get(0).connect(i.get(0));

		// Addresses of 2 input blocks needed for reading I2 and computation (2 sum/mul blocks).
		int sAddr = MathUtils.nextPowerOfTwo(2 * params.highResMaxSizeFast / params.getNumPipes());
		DFEType addrType = dfeUInt(MathUtils.bitsToAddress(sAddr));
		List<DFEVector<DFEVar>> raddr = new ArrayList<>();
		raddr.add(new DFEVectorType<>(addrType, i2.getSize()).newInstance(this));
		raddr.add(new DFEVectorType<>(addrType, i2.getSize()).newInstance(this));

		// Address derived from the input position.
		DFEVector<DFEVar> rawaddr = new DFEVectorType<>(addrType, i2.getSize()).newInstance(this);
		List<DFEVector<DFEVar>> re = new ArrayList<>();
		re.add(new DFEVectorType<>(dfeBool(), i2.getSize()).newInstance(this));
		re.add(new DFEVectorType<>(dfeBool(), i2.getSize()).newInstance(this));

		// Input addresses of extra input values.
		List<DFEVector<DFEVar>> hraddr = new ArrayList<>();
		hraddr.add(new DFEVectorType<>(addrType, 1).newInstance(this));
		hraddr.add(new DFEVectorType<>(addrType, 1).newInstance(this));
		DFEVector<DFEVar> hrawaddr = new DFEVectorType<>(addrType, 1).newInstance(this);
		List<DFEVector<DFEVar>> hre = new ArrayList<>();
		hre.add(new DFEVectorType<>(dfeBool(), 1).newInstance(this));
		hre.add(new DFEVectorType<>(dfeBool(), 1).newInstance(this));

		// Read the 2 needed input blocks from the 2 RAMs.
		List<DFEVector<DFEVar>> a = new ArrayList<>();
		// RAM 0 takes rows with medium bit 0 clear and RAM 1 rows with it set, per the write
		// enables below. Both RAMs share one write address.
		a.add(Util.dualPortRamRead(raddr.get(0), rawaddr, re.get(0), i2, sAddr));
		a.add(Util.dualPortRamRead(raddr.get(1), rawaddr, re.get(1), i2, sAddr));

		// Read the 2 extra input values from the 2 extra RAMs.
		List<DFEVector<DFEVar>> ha = new ArrayList<>();
		ha.add(Util.dualPortRamReadSelect(hraddr.get(0), hrawaddr, hre.get(0), headVec, sAddr));
		ha.add(Util.dualPortRamReadSelect(hraddr.get(1), hrawaddr, hre.get(1), headVec, sAddr));

		// Create the 2 shifted arrays used in computation from the 2 input blocks and the two extra input values.
		List<List<DFEVar>> aShift = new ArrayList<>();
		aShift.add(new ArrayList<>());
		aShift.add(new ArrayList<>());
		// Each lane takes its right neighbour. The last lane takes the value held in the extra
		// RAM.
		for (int x = 0; x < 2; x++) {
			for (int xx = 1; xx < a.get(x).getSize(); xx++) {
				aShift.get(x).add(a.get(x).get(xx));
			}
			aShift.get(x).add(ha.get(x).get(0));
		}

		// Array which contains the first computation inputs.
		List<List<DFEVar>> b1 = new ArrayList<>();
		b1.add(new ArrayList<>());
		b1.add(new ArrayList<>());
		// b1 interleaves the right neighbour and the value itself: aShift[0], a[0], aShift[1],
		// a[1], ...
		for (int x = 0; x < 2; x++) {
			for (int xx = 0; xx < params.getNumPipes() / 2; xx++) {
				b1.get(x).add(aShift.get(x).get(xx));
				b1.get(x).add(a.get(x).get(xx));
			}
		}

		// Array which contains the second computation inputs.
		List<List<DFEVar>> b2 = new ArrayList<>();
		b2.add(new ArrayList<>());
		b2.add(new ArrayList<>());
		// b2 interleaves each value and the next one. For the last pair, the extra RAM value
		// stands in for the lane past the end.
		for (int x = 0; x < 2; x++) {
			for (int xx = 0; xx < params.getNumPipes() / 2; xx++) {
				b2.get(x).add(a.get(x).get(xx));
				if (xx + 1 < params.getNumPipes() / 2) {
					b2.get(x).add(a.get(x).get(xx + 1));
				} else {
					b2.get(x).add(ha.get(x).get(0));
				}
			}
		}

		// Variable to flag, if we are inside the region or not.
		DFEVar addr_vld = controlUnit.inputPos[Fast].lt(this.kernelConfig.regionSize[Fast])
				.and(controlUnit.inputPos[Medium].lt(this.kernelConfig.regionSize[Medium])).and(controlUnit.inputPos[Slow].lt(this.kernelConfig.regionSize[Slow]));

		// Control logic for the input RAM blocks.
		for (int x = 0; x < re.get(0).getSize(); x++) {
			for (int y = 0; y < 2; y++) {
				// Lane x is written when bit 0 of (input fast / input width) equals x / input
				// width. Successive input steps therefore fill the lower and upper halves of i2 in
				// turn. Example with input width 2: fast 0 -> lower, 2 -> upper, 4 -> lower.
				re.get(y).get(x).connect(controlUnit.inputPos[Fast].div(i.getSize()).slice(0, 1).cast(dfeUInt(1)).eq(x / i.getSize())
						.and(controlUnit.inputPos[Medium].get(0).eq(y)).and(addr_vld));
			}
			// Example of ((outMedium >> 1) + 1) >> 1 kept in 2 bits, for output rows 0..7:
			// 0,0,1,1,1,1,0,0. Rows 2..5 of each group of 8 therefore read the second area of RAM
			// 0.
			raddr.get(0).get(x)
					.connect(controlUnit.outputPos[Fast].div(this.kernelConfig.params.getNumPipes()).cast(addrType)
							.add(
									controlUnit.outputPos[Medium].shiftRight(1).cast(dfeUInt(2)).add(1).shiftRight(1)
											.cast(controlUnit.inputPos[Fast].getType())
											.mul(MathUtils.nextPowerOfTwo(params.highResMaxSizeFast)).div(i2.getSize()).cast(addrType)));
			// Here bit 2 of the output medium position picks the area: output rows 4..7 of each
			// group of 8 read the second area of RAM 1.
			raddr.get(1).get(x)
					.connect(controlUnit.outputPos[Fast]
							.add(controlUnit.outputPos[Medium].shiftRight(2).cast(dfeUInt(1)).cast(controlUnit.inputPos[Fast].getType())
									.mul(MathUtils.nextPowerOfTwo(params.highResMaxSizeFast)).mul(this.kernelConfig.params.getNumPipes())
									.div(i2.getSize()))
							.div(this.kernelConfig.params.getNumPipes()).cast(addrType));
			// Example: max fast size 1000 rounds up to 1024. With i2 width 4, input fast 8 on
			// medium row 2 gives (8+1024)/4 = 258.
			rawaddr.get(x).connect(
					controlUnit.inputPos[Fast]
							.add(controlUnit.inputPos[Medium].shiftRight(1).cast(dfeUInt(1)).cast(controlUnit.inputPos[Fast].getType())
									.mul(MathUtils.nextPowerOfTwo(params.highResMaxSizeFast)))
							.div(i2.getSize()).cast(addrType));
		}

		// Control logic for the extra input value RAM blocks.
		for (int x = 0; x < 2; x++) {
			// Extra RAM x takes the first input value when input fast bit 0 is clear and medium
			// bit 0 equals x.
			hre.get(x).get(0)
					.connect(controlUnit.inputPos[Fast].slice(0, 1).eq(0).and(controlUnit.inputPos[Medium].get(0).eq(x)).and(addr_vld));
		}
		hraddr.get(0).get(0)
				.connect(controlUnit.outputPos[Fast].add(controlUnit.outputPos[Medium].shiftRight(1).cast(dfeUInt(2)).add(1).shiftRight(1)
						.cast(controlUnit.inputPos[Fast].getType()).mul(MathUtils.nextPowerOfTwo(params.highResMaxSizeFast)).mul(this.kernelConfig.params.getNumPipes())
						.div(i2.getSize())).div(this.kernelConfig.params.getNumPipes()).cast(addrType));
		hraddr.get(1).get(0)
				.connect(controlUnit.outputPos[Fast]
						.add(controlUnit.outputPos[Medium].shiftRight(2).cast(dfeUInt(1)).cast(controlUnit.inputPos[Fast].getType())
								.mul(MathUtils.nextPowerOfTwo(params.highResMaxSizeFast)).mul(this.kernelConfig.params.getNumPipes()).div(i2.getSize()))
						.div(this.kernelConfig.params.getNumPipes()).cast(addrType));
		// Subtracting 2 stores the value one block back, so it serves as the neighbour after that
		// block's last lane. Example with i2 width 4: fast 4 -> (4-2)/4 = 0.
		hrawaddr.get(0).connect(controlUnit.inputPos[Fast].sub(2)
				.add(controlUnit.inputPos[Medium].shiftRight(1).cast(dfeUInt(1)).cast(controlUnit.inputPos[Fast].getType())
						.mul(MathUtils.nextPowerOfTwo(params.highResMaxSizeFast)))
				.div(i2.getSize()).cast(addrType));
		optimization.popRoundingMode();

		// Output stream.
		DFEVector<DFEVar> o = params.highResType.newInstance(this);

		// Upscaling weights.
		final DFEType type;
		if (params.lowResType.getContainedType() instanceof DFEFloat) {
			type = (DFEType) params.lowResType.getContainedType();
		} else {
			// For fixed point, the weights 1, 3 and 9 fit in 4 unsigned bits.
			type = dfeUInt(4);
		}
		DFEVar w1 = constant.var(type, 1.0);
		DFEVar w3 = constant.var(3.0);
		DFEVar w9 = constant.var(9.0);

		// Multiplexer for the weights.
		final DFEType muxType = dfeUInt(2);

		// Calculate and connect the output values. Also connect the input values to the computation.
		for (int x = 0; x < o.getSize(); x++) {
			optimization.pushEnableBitGrowth(true);
			DFEVar[] muxDataIn = new DFEVar[4];
			for (int y = 0; y < 4; y++) {
				// sel counts how many of the two axis tests hold for term y, so it ranges 0..2 and
				// selects weight 1, 3 or 9. Over the four terms, one gets 9, two get 3 and one
				// gets 1.
				DFEVar sel = controlUnit.outputPos[Fast].get(0).neq(y & 1).add(controlUnit.outputPos[Medium].slice(0, 2).cast(dfeUInt(2)).add(1).slice(1, 1).eq((y & 2) / 2))
						.cast(muxType);
				muxDataIn[y] = control.mux(sel, w1, w3, w9);
			}
			// Weighted sum of the four neighbours, divided by 16.
			DFEVar o_tmp = (((muxDataIn[0].mul(b1.get(0).get(x))).add(muxDataIn[1].mul(b2.get(0).get(x))))
					.add((muxDataIn[2].mul(b1.get(1).get(x))).add(muxDataIn[3].mul(b2.get(1).get(x)))).mul(0.0625)).cast(o.get(x).getType());
			o.get(x).connect(o_tmp);
			optimization.popEnableBitGrowth();
		}

		// Output connection.
		io.output("o", params.highResType, controlUnit.output_enable).connect(o);

	}

	/**
	 * Runs the fixed-point {@link UpScaler2D} test.
	 * 
	 * @param args
	 *          No arguments taken.
	 */
	public static void main(String[] args) {
		UpScalerTest test = new UpScalerTest();
		test.testUpScaler2DFix(4);
	}
}
