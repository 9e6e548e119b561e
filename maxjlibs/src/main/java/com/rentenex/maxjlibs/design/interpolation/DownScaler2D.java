/*
 * Streams a 3-D grid in on input "i", one high-res vector per tick along the Fast dimension, and
 * writes low-res vectors with a quarter as many lanes on output "o". Control wraps a ControlSM
 * that keeps both positions: the input position advances every tick, while the output position
 * advances only when enough input rows of the region have arrived. The data path averages
 * neighbouring lanes, swaps vector halves on odd rows, buffers rows in dual-port RAM, averages
 * again, realigns lanes by the region offset and optionally compresses. Config must exist before
 * Control, because Control wires the state machine to Config's streams.
 */
package com.rentenex.maxjlibs.design.interpolation;

import static com.rentenex.maxjlibs.design.interpolation.Util.Fast;
import static com.rentenex.maxjlibs.design.interpolation.Util.Medium;
import static com.rentenex.maxjlibs.design.interpolation.Util.Slow;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelParameters;
import com.rentenex.maxcompiler.v2.kernelcompiler.RoundingMode;
import com.rentenex.maxcompiler.v2.kernelcompiler.SMIO;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.Reductions;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFix;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEFloat;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmInput;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmOutput;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateValue;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.kernel.KernelStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;
import com.rentenex.maxcompiler.v2.utils.Bits;
import com.rentenex.maxcompiler.v2.utils.MathUtils;
import com.rentenex.maxjlibs.compression.wavefield.SharedExponentWavefieldCompression;

import java.util.ArrayList;
import java.util.List;

public class DownScaler2D extends Kernel {
	/**
	 * The same strings name the host scalar inputs in Config and the ports of ControlSM, so
	 * Control can wire the two together by name; only indices 0 to 2 are read here.
	 */
	static final String inputPosNames[] = Util.forAllDimensionsAndReduced("inputPos");
	static final String outputPosNames[] = Util.forAllDimensionsAndReduced("outputPos");
	static final String inputSizeNames[] = Util.forAllDimensions("inputSize");
	static final String regionSizeNames[] = Util.forAllDimensions("regionSize");
	static final String regionOffsetNames[] = Util.forAllDimensions("regionOffset");
	static final String outputSizeNames[] = Util.forAllDimensions("outputSize");
	

	/**
	 * Compile-time sizes. When one is passed to the kernel, Config turns these into constants
	 * instead of reading scalar inputs. Each array is indexed by Fast, Medium and Slow.
	 */
	public static class JavaConfig {
		public final int inputSize[] = new int[3];
		public final int regionOffset[] = new int[3];
		public final int regionSize[] = new int[3];
		public final int outputSize[] = new int[3];
	}
	
	/**
	 * Sizes, region and flush threshold as stream values, all 16-bit signed except the 48-bit
	 * flushAfter. Both constructors fill every array entry, so Control may read any of them.
	 */
	public static class Config {
		public final DFEVar inputSize[] = new DFEVar[3];
		public final DFEVar regionOffset[] = new DFEVar[3];
		public final DFEVar regionSize[] = new DFEVar[3];
		public final DFEVar outputSize[] = new DFEVar[3];

		public final DFEVar flushAfter;
		private final DFEType valueType = dfeInt(16);
		public final Parameters params;
		
		/**
		 * Constant variant. flushAfter has all 48 bits set, so the counter in connectOutput
		 * reaches it only after 2^48 - 1 ticks.
		 */
		public Config(KernelLib lib, JavaConfig config, Parameters params) {
			for (int i = 0; i < 3; i++) {
				inputSize[i] = lib.constant.var(valueType, config.inputSize[i]);
				outputSize[i] = lib.constant.var(valueType, config.outputSize[i]);
				regionSize[i] = lib.constant.var(valueType, config.regionSize[i]);
				regionOffset[i] = lib.constant.var(valueType, config.regionOffset[i]);
			}
			flushAfter = lib.constant.var(dfeUInt(48), Bits.allOnes(48));
			this.params = params;
		}
		
		/**
		 * Scalar-input variant: the host supplies each size, offset and flushAfter.
		 */
		public Config(KernelLib lib, Parameters params) {
			for (int i = 0; i < 3; i++) {
				inputSize[i] = lib.io.scalarInput(inputSizeNames[i], valueType);
				outputSize[i] = lib.io.scalarInput(outputSizeNames[i], valueType);
				regionSize[i] = lib.io.scalarInput(regionSizeNames[i], valueType);
				regionOffset[i] = lib.io.scalarInput(regionOffsetNames[i], valueType);
			}
			flushAfter = lib.io.scalarInput("flushAfter", dfeUInt(48));
			this.params = params;
		}
	}
	
	/**
	 * Keeps the input scan position and the output position as 16-bit signed state; the kernel
	 * sees them only through Control.
	 */
	public static class ControlSM extends KernelStateMachine {
		protected final Config cfg;
		public final int counterWidth = 16;
		private final DFEsmValueType counterType = dfeInt(16);

		private final DFEsmOutput outputValidOut		= io.output ("outputValid", dfeBool());
		private final DFEsmOutput inputValidOut     	= io.output ("inputValid", dfeBool());
		private final DFEsmOutput[] inputPosOut 		= new DFEsmOutput[3];
		private final DFEsmOutput[] outputPosOut 		= new DFEsmOutput[3];
		private final DFEsmStateValue[] inputPosState 	= new DFEsmStateValue[3];

		private final DFEsmInput[] inputSizeIn = new DFEsmInput[3];
		private final DFEsmInput[] outputSizeIn = new DFEsmInput[3];
		private final DFEsmInput[] regionSizeIn = new DFEsmInput[3];
		private final DFEsmInput[] regionOffsetIn = new DFEsmInput[3];
		
		private final DFEsmStateValue[] outputPosState = new DFEsmStateValue[3];
		
		private final Parameters params;
		
		/**
		 * The owning kernel is taken from one of the config streams, so cfg must already be built
		 * on the kernel that will hold this machine.
		 */
		protected ControlSM(Config cfg) {
			super(cfg.inputSize[Fast].getKernel());
			
			this.cfg = cfg;
			this.params = cfg.params;
			
			for (int i = 0; i < 3; i++) {
				inputPosOut[i] = io.output(inputPosNames[i], counterType);
				outputPosOut[i] = io.output(outputPosNames[i], counterType);
				inputPosState[i] = state.value(counterType, 0);
				outputPosState[i] = state.value(counterType, 0);
				inputSizeIn[i] = io.input(inputSizeNames[i], counterType);
				outputSizeIn[i] = io.input(outputSizeNames[i], counterType);
				regionSizeIn[i] = io.input(regionSizeNames[i], counterType); 
				regionOffsetIn[i] = io.input(regionOffsetNames[i], counterType);
			}
		}

		/**
		 * The unconditional connect sets the default next value, and the connects inside _IF
		 * replace it when the condition holds. With stride 8 and inputSize Fast 32, Fast goes 0,
		 * 8, 16, 24; then 24 + 8 = 32 reaches the size, so Fast returns to 0 and Medium steps.
		 * Slow never wraps; inputValid turns false once it reaches its size.
		 */
		protected void nextState() {
			inputPosState[Fast].next.connect(inputPosState[Fast].add(params.getInputStride()));
			_IF (inputPosState[Fast].add(params.getInputStride()).gte(inputSizeIn[Fast]));
			{
				inputPosState[Fast].next.connect(0);
				inputPosState[Medium].next.connect(inputPosState[Medium].add(1));
				_IF (inputPosState[Medium].add(1).gte(inputSizeIn[Medium]));
				{
					inputPosState[Medium].next.connect(0);
					inputPosState[Slow].next.connect(inputPosState[Slow].add(1));
				}
				_END_IF();
			}
			_END_IF();
			
			// The output position moves by the low-res stride only on ticks where outputValid
			// holds, wrapping in the same Fast, Medium, Slow order against the output sizes.
			_IF (isOutputValid());
			{
				outputPosState[Fast].next.connect(outputPosState[Fast].add(params.getOutputStride()));
				_IF (outputPosState[Fast].add(params.getOutputStride()).gte(outputSizeIn[Fast]));
				{
					outputPosState[Fast].next.connect(0);

					_IF (outputPosState[Medium].add(1).gte(outputSizeIn[Medium]));
					{
						outputPosState[Medium].next.connect(0);
						outputPosState[Slow].next.connect(outputPosState[Slow].add(1));
					}
					_ELSE();
					{
						outputPosState[Medium].next.connect(outputPosState[Medium].add(1));
					}
					_END_IF();
				}
				_END_IF();
			}
			_END_IF();
		}

		/**
		 * Compares region-relative input coordinates with the output position. All three must be
		 * non-negative and Slow must have reached the output Slow. The input must then be on or
		 * past row 2m + 1 for output row m, and at or past Fast column 2n when on that row itself.
		 * For output (n = 4, m = 3) that means relative Medium 7 with Fast at least 8, or Medium
		 * above 7, or a later Slow slice.
		 */
		private DFEsmValue isOutputValid() {
			DFEsmValue inputPosMinusRegionOffsetSigned0 = inputPosState[Fast].sub(regionOffsetIn[Fast]);
			DFEsmValue inputPosMinusRegionOffsetSigned1 = inputPosState[Medium].sub(regionOffsetIn[Medium]);
			DFEsmValue inputPosMinusRegionOffsetSigned2 = inputPosState[Slow].sub(regionOffsetIn[Slow]);

			DFEsmValue inputPosMinusRegionOffsetPositive0 = inputPosState[Fast].sub(regionOffsetIn[Fast]);
			DFEsmValue inputPosMinusRegionOffsetPositive1 = inputPosState[Medium].sub(regionOffsetIn[Medium]);
			DFEsmValue inputPosMinusRegionOffsetPositive2 = inputPosState[Slow].sub(regionOffsetIn[Slow]);

			return inputPosMinusRegionOffsetPositive0.gte(0).and(inputPosMinusRegionOffsetPositive1.gte(0)).and(inputPosMinusRegionOffsetPositive2.gte(0))
				   .and(inputPosMinusRegionOffsetSigned2.gte(outputPosState[Slow]))
				   .and(
					 inputPosMinusRegionOffsetSigned0.gte(outputPosState[Fast].mulAsRHS(2))
					   .and(inputPosMinusRegionOffsetSigned1.gte(outputPosState[Medium].mulAsRHS(2).add(1)))
					 .or(inputPosMinusRegionOffsetSigned1.gt(outputPosState[Medium].mulAsRHS(2).add(1)))
					 .or(inputPosMinusRegionOffsetSigned2.gt(outputPosState[Slow]))
				   );
		}

		/**
		 * Positions come straight from state. inputValid holds while all three counters are below
		 * the input sizes, so no input is read after the last Slow slice.
		 */
		protected void outputFunction() {
			for (int i = 0; i < 3; i++) {
				inputPosOut[i].connect(inputPosState[i]);
				outputPosOut[i].connect(outputPosState[i]);
			}
			outputValidOut.connect(isOutputValid());
			inputValidOut.connect(inputPosState[Fast].lt(inputSizeIn[Fast]) 
								.and(inputPosState[Medium].lt(inputSizeIn[Medium])) 
								.and(inputPosState[Slow].lt(inputSizeIn[Slow])) );
		}
	}

	
	/**
	 * Derives vector widths from the high-res type. lowResType has max(1, (n + 3) / 4) lanes, so 8
	 * input lanes give 2 output lanes and 4 or fewer give 1. A null compressionBitWidth leaves the
	 * output uncompressed.
	 */
	public static class Parameters {
		private KernelParameters kernelParams;
		public final DFEType basicInputType;
		public final DFEVectorType<DFEVar> highResType;
		public final DFEVectorType<DFEVar> lowResType;
		public final int highResMaxSizeFast;
		public final int highResMaxSizeFastTimesMedium;
		public final Integer compressionBitWidth;

		public Parameters(KernelParameters parameters, DFEVectorType<DFEVar> highResType, int highResMaxSizeFast, int highResMaxSizeFastTimesMedium) {
			this(parameters, highResType, highResMaxSizeFast, highResMaxSizeFastTimesMedium, null);
		}
		
		public Parameters(KernelParameters kernelParams, DFEVectorType<DFEVar> highResType, int highResMaxSizeFast, int highResMaxSizeFastTimesMedium, Integer compressionBitWidth) {
			this.kernelParams = kernelParams;
			this.highResType = highResType;
			this.basicInputType = (DFEType)highResType.getContainedType();
			this.lowResType = new DFEVectorType<DFEVar>(
                basicInputType,
                Math.max(1, (highResType.getSize() + 3) / 4)
            );
			this.highResMaxSizeFast = highResMaxSizeFast;
			this.highResMaxSizeFastTimesMedium = highResMaxSizeFastTimesMedium;
			this.compressionBitWidth = compressionBitWidth;
		}

		public KernelParameters getKernelParameters() {
			return kernelParams;
		}
		
		/**
		 * Lanes per input vector; the kernel constructor divides it by 2 and by 4 when sizing
		 * lanes and computing addresses.
		 */
		public final int getNumPipes() {
			return highResType.getSize();
		}
		
		public final int getInputStride() {
			return highResType.getSize();
		}
		
		public final int getOutputStride() {
			return lowResType.getSize();
		}
	}

	/**
	 * Instantiates ControlSM and exposes its outputs as kernel streams. inputPos is shifted by
	 * regionOffset, so coordinates are negative before the region and 0 at its first value;
	 * outputPos is used unchanged.
	 */
	public static class Control {
		protected Config cfg;

		public final DFEVar[] inputPos = new DFEVar[3];
		public final DFEVar[] outputPos 	= new DFEVar[3];
		public final DFEVar inputValid;
		public final DFEVar outputValid;

		public Control(Config cfg) {
			this.cfg = cfg;
			Kernel kernel = cfg.inputSize[Fast].getKernel();
			SMIO smio = kernel.addStateMachine(kernel.getName() + ControlSM.class.getSimpleName(), new ControlSM(this.cfg));

			for (int i = 0; i < 3; i++) {
				smio.getInput(inputSizeNames[i]).connect(this.cfg.inputSize[i]);
				smio.getInput(regionSizeNames[i]).connect(this.cfg.regionSize[i]);
				smio.getInput(regionOffsetNames[i]).connect(this.cfg.regionOffset[i]);
				smio.getInput(outputSizeNames[i]).connect(this.cfg.outputSize[i]);
				
				inputPos[i] = ((DFEVar)smio.getOutput(inputPosNames[i])).sub(this.cfg.regionOffset[i]);
				outputPos[i] = ((DFEVar)smio.getOutput(outputPosNames[i]));
			}

			// Not every position stream is read by the kernel, so unused-stream reporting is
			// switched off for them.
			for (DFEVar outPos : outputPos) outPos.setReportOnUnused(false);
			for (DFEVar inPos : inputPos) inPos.setReportOnUnused(false);

			outputValid = smio.getOutput("outputValid");
			inputValid = smio.getOutput("inputValid");
		}
	}	
	
	/**
	 * Both are set in the constructor; connectOutput reads config.flushAfter.
	 */
	private Config config;
	private Control ctrl;

	public DownScaler2D(Parameters parameters) {
		this(parameters, null);
	}
	
	/**
	 * A null config selects scalar inputs; otherwise sizes come from the JavaConfig constants.
	 */
	protected DownScaler2D(Parameters parameters, JavaConfig config) {
		super(parameters.getKernelParameters());
		DFEVectorType<DFEVar> highResType = parameters.highResType;
		DFEVectorType<DFEVar> lowResType = parameters.lowResType;
		int numPipes = highResType.getSize();
		// RAM depth: four words per Fast position of the largest high-res row.
		int depth = parameters.highResMaxSizeFast * 4;

		// Bit width of one input element, used to size the fixed-point intermediate types.
		int w = ((KernelType)parameters.highResType.getContainedType()).getTotalBits();
		
		if (config == null) {
			this.config = new Config(this, parameters);
		} else {
			this.config = new Config(this, config, parameters);
		}
		
		
		this.ctrl = new Control(this.config);

		// RECV DATA
		final int highToLowRes = 2;
		int index[] = new int[numPipes/highToLowRes];
		
		// Input is read only on ticks where inputValid holds.
		DFEVector<DFEVar> inputVec = io.input("i", highResType, ctrl.inputValid);

		// DOWNSAMPLE
		DFEType downsampledType = highResType.getContainedType() instanceof DFEFix ? 
                dfeFixOffset(w+1, -1, DFEFix.SignMode.TWOSCOMPLEMENT) : 
                (DFEFloat)highResType.getContainedType();
		
		DFEVector<DFEVar> downsampled = new DFEVectorType<DFEVar>(downsampledType, inputVec.getSize()/highToLowRes).newInstance(this);

		// Bit growth lets the sum and the halving widen into downsampledType instead of wrapping.
		// Lane p averages input lanes 2p and 2p + 1.
		optimization.pushEnableBitGrowth(true);
		for (int p = 0; p < downsampled.getSize(); p++) {
			downsampled.get(p).connect(inputVec.get(2*p).add(inputVec.get(2*p + 1)).mul(0.5));
		}
		optimization.popEnableBitGrowth();
		
		// ROTATE
		DFEVector<DFEVar> rotated = downsampled.getType().newInstance(this);
		// index maps lane p to the lane half a vector away; with 4 lanes it is 2, 3, 0, 1. Rows
		// whose region-relative Medium is odd take this swapped order.
		for (int p = 0; p < rotated.getSize(); p++) {
			index[p] = (p + downsampled.getSize()/2) % downsampled.getSize();
			
			DFEVar inputPosMediumBit0 = ctrl.inputPos[Medium].get(0);
			rotated.get(p).connect(
				inputPosMediumBit0.ternaryIf(downsampled.get(index[p]), downsampled.get(p))
			);
		}
		
		// WRITE
		DFEType outputType = highResType.getContainedType() instanceof DFEFix ? 
                dfeFixOffset(w+2, -2, DFEFix.SignMode.TWOSCOMPLEMENT) : 
                (DFEFloat)highResType.getContainedType();
		
		DFEVector<DFEVar> toOut = new DFEVectorType<DFEVar>(outputType, lowResType.getSize()).newInstance(this);
		final DFEType addressType = (DFEType)dfeUInt(MathUtils.bitsToAddress(depth));
		DFEVector<DFEVar> ra = new DFEVectorType<DFEVar>(addressType, numPipes/2).newInstance(this);
		DFEVector<DFEVar> wa = new DFEVectorType<DFEVar>(addressType, numPipes/2).newInstance(this);
		DFEVector<DFEVar> we = new DFEVectorType<DFEVar>(dfeBool(), numPipes/2).newInstance(this);

		
		// Truncating rounding covers the divisions in the address arithmetic below.
		optimization.pushRoundingMode(RoundingMode.TRUNCATE);
		DFEVector<DFEVar> raw = Util.dualPortRamRead(ra, wa, we, rotated, depth);
		DFEVector<DFEVar> rawBypass = raw.getType().newInstance(this);

		// When a lane reads the address it writes on the same tick, the value comes straight from
		// rotated in place of the RAM output. This holds only while the Slow input position is
		// below the Slow input size.
		for (int p = 0; p < rawBypass.getSize(); p++) {
			DFEVar bypass = ra.get(p).eq(wa.get(p)).and(ctrl.inputPos[Slow].lt(this.config.inputSize[Slow]));
			rawBypass.get(p).connect(bypass.ternaryIf(rotated.get(p), raw.get(p)));
		}
		
		
		for (int p = 0; p < wa.getSize(); p++) {
			DFEVar addressBase = ctrl.inputPos[Fast];

			DFEVar inputPosMediumBit0 = ctrl.inputPos[Medium].get(0);
			DFEVar rotIndex = inputPosMediumBit0.cast(dfeBool()).ternaryIf(
				constant.var(ctrl.inputPos[Fast].getType(), index[p]),
				constant.var(ctrl.inputPos[Fast].getType(), p)).mulAsRHS(2);
			addressBase = addressBase.add(rotIndex);
			
			
			// Bit 1 of Medium picks one of two banks for a pair of rows. rowOffset is either 0 or
			// (numPipes / 4) × (inputSize Fast / (numPipes / 4)).
			DFEVar inputPosMediumBit1 = ctrl.inputPos[Medium].get(1);
			DFEVar rowOffset = 
                inputPosMediumBit1.cast(dfeBool()).cast(ctrl.inputPos[Fast].getType()).mul(numPipes/4).mul(
                this.config.inputSize[Fast].div(numPipes/4).cast(ctrl.inputPos[Fast].getType()));
			DFEVar writeAddress = addressBase.add(rowOffset);
			// With 8 lanes and inputSize Fast 32: Fast 8, even row, lane 1 gives addressBase 8 + 2
			// = 10. Then 10 × 2 / 8 = 2 after truncation. With Medium bit 1 set, rowOffset is 2 ×
			// 16 = 32, and (10 + 32) × 2 / 8 = 10, eight words further.
			writeAddress = writeAddress.mulAsRHS(2).div(parameters.getNumPipes()); 
			wa.get(p).connect(writeAddress.cast(addressType));
			

			// Reads select the bank by bit 0 of the output Medium, which equals bit 1 of input
			// rows 2m and 2m + 1. With 2 output lanes, 8 input lanes and inputSize Fast 32, output
			// Fast 4 reads word 4 / 2 = 2. Odd output rows read 2 + 32 / 4 = 10, matching the
			// write bank offset of 8. Every lane reads the same address.
			DFEVar raIndexMost = ctrl.outputPos[Fast].cast(addressType).div(parameters.getOutputStride());
			DFEVar raIndex = raIndexMost.add(ctrl.outputPos[Medium].get(0).cast(dfeBool()).cast(addressType).mul(this.config.inputSize[Fast].div(numPipes/2).cast(addressType)));
			ra.get(p).connect(raIndex.cast(addressType));	
			
			
            // A lane writes only when its Fast column and the Medium and Slow positions fall
            // inside the region, measured from its offset.
            DFEVar writeEnable = 
                addressBase.gte(0).and(addressBase.lt(this.config.regionSize[Fast])).and(
                ctrl.inputPos[Medium].gte(0)).and(ctrl.inputPos[Medium].lt(this.config.regionSize[Medium])).and(
                ctrl.inputPos[Slow].gte(0)).and(ctrl.inputPos[Slow].lt(this.config.regionSize[Slow])) ;
			
			we.get(p).connect(writeEnable);
		}
		optimization.popRoundingMode();


		// DOWNSAMPLE TO LOWRES	
		for (int p = 0; p < toOut.getSize(); p++) {
			final DFEVar pair[] = { rawBypass.get(p + 0), rawBypass.get(0 + numPipes/4 + p) };

			optimization.pushEnableBitGrowth(true);
			toOut.get(p).connect(pair[0].add(pair[1]).mul(0.5)) ;
			optimization.popEnableBitGrowth();
		}
		
		DFEVector<DFEVar> finalOut = toOut.cast(lowResType);
		
		
		// Realigns lanes for the region offset. Rotation pi shifts the packed vector right by pi
		// elements, and regionOffset Fast shifted right by one selects which rotation is used.
		// With 2 lanes and offset 6, 6 >> 1 = 3 has low bit 1, so rotation 1 is chosen. A single
		// lane needs no rotation.
		if(finalOut.getSize() > 1) {
			List<DFEVector<DFEVar>> rotations = new ArrayList<DFEVector<DFEVar>>();
			for (int pi = 0; pi < finalOut.getSize() ; pi++) {			
				DFEVector<DFEVar> vectorInd = 
                    finalOut.getType().unpack(finalOut.pack().rotateRight(pi * finalOut.getType().getContainedType().getTotalBits()));
				rotations.add(vectorInd);
			}

			finalOut = control.mux(
				this.config.regionOffset[Fast].shiftRight(1).slice(0, MathUtils.bitsToAddress(finalOut.getSize())).cast(dfeUInt(MathUtils.bitsToAddress(finalOut.getSize()))), rotations
			);
		}

		// Without a compression width, the averaged vector is cast to the low-res element type.
		// Otherwise the lanes go through SharedExponentWavefieldCompression and are written as raw
		// words of compressionBitWidth bits each.
		if (parameters.compressionBitWidth == null) {
			connectOutput("o", lowResType, ctrl.outputValid).connect(finalOut.cast(lowResType));
		} else {
			SharedExponentWavefieldCompression sec = new SharedExponentWavefieldCompression(this, parameters.compressionBitWidth);

			DFEVar[] input = finalOut.getElementsAsList().toArray(new DFEVar[0]);
			DFEVectorType<DFEVar> compressedOutputType = new DFEVectorType<DFEVar>(dfeRawBits(parameters.compressionBitWidth), lowResType.getSize());
			DFEVector<DFEVar> compressedOutputVec = compressedOutputType.newInstance(this);
			DFEVar[] compressedOutput = compressedOutputVec.getElementsAsList().toArray(new DFEVar[0]); 
			
			sec.compressFixedPointBlock(
					compressedOutput.length, 
					4,
					finalOut.getType().getContainedType().getTotalBits(),
					0,
					input, 
					compressedOutput 
					);
			
			connectOutput("o", compressedOutputVec.getType(), ctrl.outputValid).connect(compressedOutputVec);
		}
	}
	
	/**
	 * The output is enabled by outputValid. From the tick a 48-bit tick counter equals flushAfter
	 * onward, streamHold also holds the enable true, so output is written on every later tick
	 * regardless of outputValid.
	 */
	private <T extends KernelObject<T>> T connectOutput(String name, KernelType<T> type, DFEVar valid) {
		DFEVar enableOutput = dfeBool().newInstance(this);
		T o = io.output(name, type, enableOutput);
		enableOutput.connect(valid.or(Reductions.streamHold(constant.var(true), control.count.simpleCounter(48).eq(config.flushAfter))));
		return o;
	}
	
	/**
	 * Runs the fixed-point test in DownScalerTest with argument 4.
	 */
	public static void main(String[] args) {
		DownScalerTest t = new DownScalerTest();
		t.testDownScaler2DFix(4);
	}	
}
