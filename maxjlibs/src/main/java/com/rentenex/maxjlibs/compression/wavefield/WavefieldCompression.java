package com.rentenex.maxjlibs.compression.wavefield;

import com.rentenex.maxblox.utils.MaxBloxException;
import com.rentenex.maxcompiler.v0.kernelcompiler.KernelDesign;
import com.rentenex.maxcompiler.v0.kernelcompiler.KernelDesignModifier;
import com.rentenex.maxcompiler.v0.kernelcompiler.core.KernelDesignData;
import com.rentenex.maxcompiler.v0.kernelcompiler.core.RoundingMode;
import com.rentenex.maxcompiler.v0.kernelcompiler.core.Var;
import com.rentenex.maxcompiler.v0.kernelcompiler.core.VarSourceless;
import com.rentenex.maxcompiler.v0.kernelcompiler.core._KernelCore;
import com.rentenex.maxcompiler.v0.kernelcompiler.types.HWBits;
import com.rentenex.maxcompiler.v0.kernelcompiler.types.HWFix;
import com.rentenex.maxcompiler.v0.kernelcompiler.types.HWFloat;
import com.rentenex.maxcompiler.v0.kernelcompiler.types.HWInt;
import com.rentenex.maxcompiler.v0.kernelcompiler.types.HWType;
import com.rentenex.maxcompiler.v0.kernelcompiler.types.HWTypeFactory;
import com.rentenex.utils.MaxDCMath;

/**
 * Builds shared-exponent compression and decompression hardware. Every compressed word is wordBits
 * wide. The top bit carries one bit of a value shared by the whole block (exponent or shift, plus
 * an optional parity bit), and the lower wordBits-1 bits carry the sample. Bit j+i*numPipes of the
 * shared field is sent by pipe j on tick i of the block.
 */
public class WavefieldCompression extends KernelDesignModifier {

	enum Side {LEFT, RIGHT}
	private final int wordBits;
	private boolean grouping = false;
	private boolean roundTiesToEven = true;
	private boolean dspShifters = false;
	private boolean parity = false;
	/**
	 * -1 means no limit; setMaximumExternalShift rejects every other negative value.
	 */
	private int maximumExternalShift = -1;
	
	/**
	 * Instantiates an instance of WavefieldCompression. Compression block will generate compressed data
	 * with the stated word size.
	 * 
	 * @param design KernelDesign that we are modifying
	 * @param totalWordBits For the block we are generating, the length of the blocks 
	 */
	public WavefieldCompression(KernelDesign design, int totalWordBits)
	{
		this(design.getKernelDesignData(), totalWordBits);
	}
	
	/**
	 * Instantiates an instance of WavefieldCompression. Compression block will generate compressed data
	 * with the stated word size.
	 * 
	 * @param data KernelDesignData that we are modifying
	 * @param totalWordBits For the block we are generating, the length of the blocks 
	 */
	public WavefieldCompression(KernelDesignData data, int totalWordBits) {
		super(data);
		wordBits = totalWordBits;
	}

	/**
	 * Internal grouping to view the operation of the compressor and decompressor in greater detail.
	 * <br> The resulting designs is off by default.
	 * 
	 * @param grouping Flag to enable/disable grouping
	 */
	public void setGrouping(boolean grouping) {
		this.grouping = grouping;
	}
	
	/**
	 * Enable/Disable parity checking. With this enabled the block size must equal the block size plus one.
	 * The additional value streamed is the parity value.
	 * 
	 * @param parity Enable/disable parity checking
	 */
	public void setParity(boolean parity)
	{
		this.parity = parity;
	}
	
	/**
	 * @return Boolean indicating if parity checking is enabled.
	 */
	public boolean getParity()
	{
		return parity;
	}
	
	/**
	 * Optional setting, normal rounding mode is to truncate. By default this code will round ties to even, resulting
	 * in a lower overall error. This method provides control over defaults to get pure truncation. This will reduce
	 * the resources needed, with the trade off of a larger error. 
	 * 
	 * @param roundTiesToEven Flag to enable/disable rounding ties to even
	 */
	public void setRoundTiesToEven(boolean roundTiesToEven)
	{
		this.roundTiesToEven = roundTiesToEven;
	}
	
	/**
	 * @return The current setting of the internal flag to round ties to even.
	 */
	public boolean getRoundTiesToEven()
	{
		return roundTiesToEven;
	}
	
	/**
	 * @return The current setting for internal grouping.
	 */
	public boolean getGrouping()
	{
		return grouping;
	}
	
	/**
	 * Optional setting to control if the compression block uses LUT logic or the on chip DSP
	 * blocks to do the bit shifting required to align data. By default this is turned off (LUT logic). 
	 * 
	 * @param dspShifters Enable/disable use of DSP shifters
	 */
	public void setDSPShifters(boolean dspShifters) {
		this.dspShifters  = dspShifters;
	}
	
	/**
	 * @return Flag indicating the use of DSP's to implement the design shifters
	 */
	public boolean getDSPShifters() {
		return dspShifters;
	}
	
	/**
	 * When using the decompression block with a dynamically supplied shift factor, you should use
	 * this method to set the allowed range of that external shift. This allows the block to 
	 * optimise the allocated resources based on this.
	 * 
	 * @param maximumExternalShift Maximum external shift, or -1 for no limit
	 */
	public void setMaximumExternalShift(int maximumExternalShift)
	{
		if(maximumExternalShift < 0 && maximumExternalShift != -1)
			throw new MaxBloxException(getManager(), "Invalid maximum shift value");
		this.maximumExternalShift = maximumExternalShift;
	}
	
	/**
	 * @return Current maximum allowed external shift
	 */
	public int getMaximumExternalShift()
	{
		return maximumExternalShift;
	}
	
	/**
	 * Generates only the decompression logic for the fixed point compression.<br><br>
	 * 
	 * @param numPipes Total number of pipes in the block. Equal to then number of samples per clock.
	 * @param blockSize Size of the block being decompressed, must be a multiple of the pipe count
	 * @param integerBits Total number of integer bits in the fixed point data to be generated
	 * @param fractionBits Number of fractional bits to restore 
	 * @param externalShift Optional external shift, allows the data to be shifted during decompression before output.
	 * @param inputs Input value to denompress
	 * @param outputs [OUTPUT] Decompressed signal portion
	 */
	public void decompressFixedPointBlock(int numPipes, int blockSize, int integerBits, int fractionBits, Var externalShift, Var[] inputs, Var[] outputs)
	{
		decompressFixedPointBlock(numPipes, blockSize, integerBits, fractionBits, externalShift, inputs, outputs, null);
	}
	
	/**
	 * This method must be used if parity checking is enabled. The last parameter parityError will be the output
	 * from the kernel that notifies the user that a corruption has been detected. 
	 * 
	 * @param numPipes Total number of pipes in the block. Equal to then number of samples per clock.
	 * @param blockSize Size of the block being decompressed, must be a multiple of the pipe count
	 * @param integerBits Total number of integer bits in the fixed point data to be generated
	 * @param fractionBits Number of fractional bits to restore 
	 * @param externalShift Optional external shift, allows the data to be shifted during decompression before output.
	 * @param inputs Input value to denompress
	 * @param outputs [OUTPUT] Decompressed signal portion
	 * @param parityError [OUTPUT] Compression error flag
	 */
	public void decompressFixedPointBlock(int numPipes, int blockSize, int integerBits, int fractionBits, 
			Var externalShift, Var[] inputs, Var[] outputs, Var parityError)
	{
		int totalBits = integerBits+fractionBits;
		if(externalShift != null && !(externalShift.getType() instanceof HWInt))
			throw new MaxBloxException(getManager(), "Supplied external shift must be an HWInt");
		// A parity output must be supplied exactly when parity is enabled.
		if(parity && parityError==null)
			throw new MaxBloxException(getManager(), "Must supply a var sourceless for parity error if generating parity data");
		if(!parity && parityError!=null)
			throw new MaxBloxException(getManager(), "Must supply null for parity error if not generating parity data");
		if(blockSize % numPipes != 0)
			throw new MaxBloxException(getManager(), "Block size (" + blockSize + ") must be a multiple of the number of pipes (" + numPipes + ").");
		
		pushGroupUnique("decompressBlock");
		pushNamespaces();
		Var pipeOffset = null;
		// Ticks per block. With blockSize 8 and 2 pipes a block spans 4 ticks, and pipeOffset
		// counts 0 to 3.
		int period = blockSize/numPipes;
		if(period != 1)
			pipeOffset = simpleCounter(MaxDCMath.bitsToAddress(period), period);
		
		/******************************************************************
		* Direct connections from stream to exposèd state
		******************************************************************/
		if(grouping)
			pushGroup("extractExp");
		Var[] concatenateStream = new Var[blockSize];
		Var postOffsetExponents = null;
		Var[] compactedExps = new Var[numPipes];
		for(int index = 0; index < numPipes; index++)
		{
			compactedExps[index] = slice(inputs[index], wordBits-1, 1);
		}
		for(int i=0; i < period; i++)
		{
			for(int j=0; j < numPipes; j++)
			{
				// Bit j+i*numPipes of the shared field arrives on pipe j at tick i. Looking back
				// period-1-i ticks gathers every bit at the block's last tick; with period 4, tick
				// 0's bits are read 3 ticks back.
				concatenateStream[j+i*numPipes] = streamOffset(-(period-1-i), compactedExps[j]);
			}
		}
		
		// Moving the assembled field forward by period-1 ticks makes it available from the block's
		// first tick, aligned with the first data words. The hold below keeps it for the remaining
		// ticks.
		postOffsetExponents = streamOffset(period-1, concat(concatenateStream));
		if(parity)
		{
			// Removing the parity bit
			postOffsetExponents = slice(postOffsetExponents, 0, blockSize-1);
		}
		if(period != 1)
		{
			// Hold exponent value for all values (i.e. pipeOffset != 0)
			Var holdSelect = eq(pipeOffset, constant(0.0));
			((com.rentenex.photon.core.Var) _KernelCore.toImp(holdSelect)).getSrcNode().setSquashFactor(1.0);
			postOffsetExponents = streamHold(postOffsetExponents, holdSelect);
		}
		
		Var parityBitReceived = null;
		if(parity)
		{
			// We have to do the fan-out "streamoffset" here explicitly, since it needs to be syncd up with the hold
			Var finalInput = streamOffset(period-1, compactedExps[numPipes-1]);
			if(period != 1)
			{
				// Hold parity bit value for all values (i.e. pipeOffset != 0)
				Var holdSelect = eq(pipeOffset, constant(0.0));
				((com.rentenex.photon.core.Var) _KernelCore.toImp(holdSelect)).getSrcNode().setSquashFactor(1.0);
				parityBitReceived = streamHold(finalInput, holdSelect);
			}
			else
			{
				parityBitReceived = finalInput;
			}
		}
		
		/******************************************************************
		* Create the shift value 
		******************************************************************/
		Var totalShiftRequired = postOffsetExponents;
		Var dspPreShift = null;
		if(externalShift != null)
			totalShiftRequired = cast(add(cast(totalShiftRequired, hwInt(MaxDCMath.bitsToRepresentUnsigned(totalBits)+1)), externalShift), 
				hwUInt(MaxDCMath.bitsToRepresentUnsigned(totalBits)));
		else // in this case its strictly the exponent
			totalShiftRequired = cast(totalShiftRequired, 
					hwUInt(MaxDCMath.bitsToRepresentUnsigned(totalBits)));
		if(dspShifters)
		{
			// Shift positions the DSP decoder must cover: totalBits-(wordBits-1)+1, e.g. 24-15+1 =
			// 10 for 24-bit data and 16-bit words. An unbounded external shift needs all totalBits
			// positions; a bounded one adds its maximum.
			int luBits = (totalBits-wordBits)+1;
			if(externalShift != null)
			{
				if(maximumExternalShift == -1)
					luBits = totalBits;
				else
					luBits+=maximumExternalShift;
			}
			// encodeForMultiplyShift rejects a width above totalBits, so the unbounded case sits
			// exactly at its limit.
			dspPreShift = encodeForMultiplyShift(Side.RIGHT, totalShiftRequired, totalBits, luBits);
		}
	
		if(grouping)
			popGroup();
		
		/******************************************************************
		* For each pipe perform the decompression
		******************************************************************/
		for(int index = 0; index < numPipes; index++)
		{
			if(grouping)
				pushGroup("decompress" + index);
			Var rawAndCompressedData = slice(inputs[index], 0, wordBits-1);
			Var expandedData = null;
			if(!dspShifters)
				expandedData = reinterpretCast(concat(rawAndCompressedData, 
						constant(0.0, hwUInt(totalBits-(wordBits-1)+1))), 
						hwFix(integerBits, fractionBits+1, HWFix.SignMode.TWOSCOMPLEMENT));
			else
				expandedData = reinterpretCast(rawAndCompressedData, 
					hwFix(integerBits, wordBits-1-integerBits, HWFix.SignMode.TWOSCOMPLEMENT));
		
			Var shifted = null;
			if(dspShifters)
			{
				// Bit growth keeps the full product, so the round-to-nearest cast sees all bits
				// below fractionBits.
				pushEnableBitGrowth(true);
				pushRoundingMode(RoundingMode.TONEAR);
				// Performing the shift
				shifted = cast(mul(dspPreShift, expandedData), hwFix(integerBits, fractionBits, 
					HWFix.SignMode.TWOSCOMPLEMENT));
				popRoundingMode();
				popEnableBitGrowth();
			}
			else
			{
				pushRoundingMode(RoundingMode.TONEAR);
				shifted = cast(shiftRight(expandedData, limitFanout(totalShiftRequired,0)),
						hwFix(integerBits, fractionBits, HWFix.SignMode.TWOSCOMPLEMENT));
				popRoundingMode();
			}
			
			outputs[index].connect(shifted);
			if(grouping)
				popGroup();
		}
		if(parity)
		{
			if(grouping)
				pushGroup("parityCheck");
			VarSourceless calculatedParity = var(hwUInt(1), "calculatedParity");
			
			connectParity(inputs, period, numPipes, pipeOffset, calculatedParity);
			
			pushSquashFactor(1);
			Var mismatch = neq(calculatedParity, parityBitReceived);
			// The recomputed parity covers the whole block only on its last tick, so mismatches
			// are reported there and are 0 on other ticks.
			if(period != 1)
				parityError.connect(and(mismatch, eq(pipeOffset, constant(period-1))));
			else
				parityError.connect(mismatch);
			popSquashFactor();
			((com.rentenex.photon.core.Var) _KernelCore.toImp(parityError)).getSrcNode().setSquashFactor(0.0);
			if(grouping)
				popGroup();
		}
		popNamespaces();
		popGroup();
	}
	
	/**
	 * XOR of the low bits bits of input; with bits 0 the result is 0.
	 */
	private Var xorReduce(Var input, int bits)
	{
		Var result = constant(0.0, hwUInt(1));
		for(int i=0; i<bits; i++)
			result = xor(result, slice(input, i, 1));
		return result;	
	}
	
	/**
	 * Parity over every compressed word of a block except the parity slot. The last pipe's top bit
	 * counts as 0 on every tick when a block is one tick long, and on the block's last tick
	 * otherwise. Both sides compute this with that slot masked, so the received parity bit never
	 * feeds its own check.
	 */
	private void connectParity(Var[] inputs, int period, int numPipes, Var pipeOffset, VarSourceless parityError)
	{
		// Here the previous data is not yet delayed, so we have to xor the reduce, then delay
		// that instead
		pushSquashFactor(1);
		Var clearParityBitMask = null;
		if(period > 1)
			clearParityBitMask = neq(pipeOffset, constant(period-1));

		Var concatData = null;
		for(int i=0; i<numPipes; i++)
		{
			Var dataToAdd = inputs[i];
			if(i==numPipes-1)
			{
				if(period==1)
					dataToAdd = concat(constant(0.0, hwUInt(1)), slice(dataToAdd, 0, wordBits-1));
				else
					dataToAdd = concat(and(slice(dataToAdd, wordBits-1, 1), clearParityBitMask), 
							slice(dataToAdd, 0, wordBits-1));
			}
			if (concatData == null)
				concatData = dataToAdd;
			else
				concatData = concat(concatData, dataToAdd);
		}
		// 'k' is the number of bits which we will process at a time
		int k = 6;
		int totalBits = numPipes*wordBits;
		int to_process = totalBits;
		// leftoverBits is the number of bits which do not fit cleanly into groups of size k
		// (in which case the last group will actually be smaller)
		int leftoverBits = totalBits % k;
		Var reducedData = concatData;
		Var nextLayerData = null;
		int count=0;
		// We are going to perform the reduction over multiple layers, with each successive layer having fewer bits.
		// This is why we have to continue doing the reduction over multiple layers until we are left with only a single bit.
		while (to_process > 1)
		{
			// Perform the actual reduction on groups of size k
			for(int i=0; i<to_process-leftoverBits; i+=k)
			{
				if (nextLayerData == null)
					nextLayerData = xorReduce(slice(reducedData, i, k), k);
				else
					nextLayerData = concat(nextLayerData, xorReduce(slice(reducedData, i, k), k));
				count++;
			}

			// If there are any leftover bits, we need to collect them together and process them on their own
			if(leftoverBits > 0)
			{
				if(nextLayerData == null)
					nextLayerData = xorReduce(slice(reducedData, to_process-leftoverBits, leftoverBits), leftoverBits);
				else
					nextLayerData = concat(nextLayerData, xorReduce(slice(reducedData, to_process-leftoverBits, leftoverBits), leftoverBits));
				count++;
			}
			
			// Each group yields one bit, so the next layer has count bits. With 2 pipes of 16
			// bits, 32 bits give five 6-bit groups and one 2-bit group; those 6 bits then give one
			// group, leaving 1 bit.
			to_process = count;
			leftoverBits = count % k;
			reducedData = nextLayerData;
			nextLayerData = null;
			count=0;
		}

		// Now we need to collapse the values of the block's cycles together.
		if (period != 1)
		{
			// XOR of this tick's value with those of the previous period-1 ticks. It equals the
			// block's parity only on the block's last tick, which is where callers read or insert
			// it.
			Var accum = constant(0.0);
			for(int j=0; j < period; j++)
				accum = xor(accum, streamOffset(-j, reducedData));
			parityError.connect(accum);
		}
		else
			parityError.connect(reducedData);
		popSquashFactor();
		((com.rentenex.photon.core.Var) _KernelCore.toImp(parityError)).getSrcNode().setSquashFactor(0.0);
	}
	
	/**
	 * Calls decompressFloatBlock() assuming no parity checking.
	 *  
	 * @param numPipes Total number of pipes in the block. Equal to then number of samples per clock.
	 * @param blockSize Size of the block being decompressed, must be a multiple of the pipe count
	 * @param inputs Input value to denompress
	 * @param outputs [OUTPUT] Decompressed signal portion
	 */
	public void decompressFloatBlock(int numPipes, int blockSize, Var[] inputs, Var[] outputs)
	{
		decompressFloatBlock(numPipes, blockSize, inputs, outputs, null);
	}
	
	/**
	 * Support for parity enabled blocks. parityError should be driven by a VarSourceless from the kernel.
	 * When parity enabled blocks where generating, the setParity() setter must be called first.
	 * 
	 * @param numPipes Total number of pipes in the block. Equal to then number of samples per clock.
	 * @param blockSize Size of the block being decompressed, must be a multiple of the pipe count
	 * @param inputs Input value to denompress
	 * @param outputs [OUTPUT] Decompressed signal portion
	 * @param parityError [OUTPUT] Parity error
	 */
	public void decompressFloatBlock(int numPipes, int blockSize, Var[] inputs, Var[] outputs, Var parityError)
	{
		if(blockSize % numPipes != 0)
			throw new MaxBloxException(getManager(), "Block size (" + blockSize + ") must be a multiple of the number of pipes (" + numPipes + ").");
		if(parity && parityError==null)
			throw new MaxBloxException(getManager(), "Must supply a var sourceless for parity error if generating parity data");
		if(!parity && parityError!=null)
			throw new MaxBloxException(getManager(), "Must supply null for parity error if not generating parity data");
		
		// With parity the exponent field has blockSize-1 bits, because the top slot is the parity
		// bit.
		int totalStreamSize = blockSize;
		pushGroupUnique("decompressBlock");
		pushNamespaces();
		Var pipeOffset = null;
		int period = blockSize/numPipes;
		if(parity)
			totalStreamSize = blockSize-1;	
		if(period != 1)
			pipeOffset = simpleCounter(MaxDCMath.bitsToAddress(period), period);
		
		/******************************************************************
		* Direct connections from stream to exposèd state
		******************************************************************/
		if(grouping)
			pushGroup("extractExp");
		Var[] concatenateStream = new Var[totalStreamSize];
		Var parityBitNotDelayed = null;
		Var postOffsetExponents = null;
		Var parityBitReceived = null;
		Var[] compactedExps = new Var[numPipes];
		for(int index = 0; index < numPipes; index++)
		{
			compactedExps[index] = slice(inputs[index], wordBits-1, 1);
		}
		for(int i=0; i < period; i++)
		{
			for(int j=0; j < numPipes; j++)
			{
				Var offset = streamOffset(-(period-1-i), compactedExps[j]);
				int postReordered = j+i*numPipes;
				// Slot blockSize-1, sent by the last pipe on the last tick, is the parity bit and
				// is kept out of the exponent.
				if(parity && postReordered == blockSize-1)
					parityBitNotDelayed = offset;
				else
					concatenateStream[postReordered] = offset;
			}
		}
		postOffsetExponents = streamOffset(period-1, concat(concatenateStream));
		if(parity)
			parityBitNotDelayed = streamOffset(period-1, parityBitNotDelayed);
		if(period != 1)
		{
			// Hold exponent value for all values (i.e. pipeOffset != 0)
			Var holdSelect = eq(pipeOffset, constant(0.0));
			((com.rentenex.photon.core.Var) _KernelCore.toImp(holdSelect)).getSrcNode().setSquashFactor(1.0);
			postOffsetExponents = streamHold(postOffsetExponents, holdSelect);
			if(parity)
			{
				// Hold parity bit value for all values (i.e. pipeOffset != 0)
				parityBitReceived = streamHold(parityBitNotDelayed, holdSelect);
			}
		}
		else
		{
			if(parity)
				parityBitReceived = parityBitNotDelayed;
		}
		if(grouping)
			popGroup();
		
		/******************************************************************
		* For each pipe perform the decompression
		******************************************************************/
		for(int index = 0; index < numPipes; index++)
		{
			if(grouping)
				pushGroup("decompress" + index);
			// decompressOne gets the held exponent, totalStreamSize bits wide.
			outputs[index].connect(decompressOne(totalStreamSize, inputs[index], postOffsetExponents));
			if(grouping)
				popGroup();
		}
		if(parity)
		{
			if(grouping)
				pushGroup("parityCheck");
			VarSourceless calculatedParity = var(hwUInt(1), "calculatedParity");
			connectParity(inputs, period, numPipes, pipeOffset, calculatedParity);
			
			pushSquashFactor(1);
			Var mismatch = neq(calculatedParity, parityBitReceived);
			if(period != 1)
				parityError.connect(and(mismatch, eq(pipeOffset, constant(period-1))));
			else
				parityError.connect(mismatch);
			popSquashFactor();
			((com.rentenex.photon.core.Var) _KernelCore.toImp(parityError)).getSrcNode().setSquashFactor(0.0);
			if(grouping)
				popGroup();
		}
		popNamespaces();
		popGroup();
	}

	/**
	 * All the inputs for this block must be valid in a cycle. 
	 * An external MUX which selects which input should be processed this cycle must
	 * be generated, and the select line driven into this stream.<br>
	 * The size of this block is the number of pipes that this compression block should decompress this
	 * cycle. The full size of the block must be passed to this decompression block.<br>
	 * This method does not support parity checking, so it must not be used with setParity(true).
	 * 
	 * @param numPipes Total number of pipes in the block. Equal to then number of samples per clock.
	 * @param blockSize Size of the block being decompressed, must be a multiple of the pipe count which is being decompressed
	 * @param inputs Input value to denompress
	 * @param outputs [OUTPUT] Decompressed signal portion
	 * @param muxSelect Selects a mux select line to be decompressed
	 */
	public void decompressBlockFullInput(int numPipes, int blockSize, Var[] inputs, Var[] outputs, Var muxSelect)
	{
		if(parity)
			throw new MaxBloxException(getManager(), "Parity checking not supported for floating point compression");
		pushGroupUnique("decompressBlockFullInput");
		pushNamespaces();
		
		/******************************************************************
		* Direct connections from stream to exposèd state
		******************************************************************/
		if(grouping)
			pushGroup("extractExp");
		Var concatenateStream = null;
		Var[] compactedExps = new Var[blockSize];
		// All blockSize words must be present on the same tick, so inputs needs blockSize entries.
		for(int index = 0; index < blockSize; index++)
			compactedExps[index] = slice(inputs[index], wordBits-1, 1);
		concatenateStream = concat(compactedExps);		
		if(grouping)
			popGroup();
		
		/******************************************************************
		* For each pipe perform the decompression
		* Create a mux for each input, which selects the required input pipe
		******************************************************************/
		Var[] muxInputs = new Var[numPipes];
		for(int index = 0; index < numPipes; index++)
		{
			// Only 1, 2, 4 and 8 pipes are handled, with index patterns sized for 8 inputs. With 2
			// pipes, pipe p chooses among inputs p, p+2, p+4 and p+6; with 4 pipes it chooses
			// between p and p+4.
			switch(numPipes)
			{
			// 1 pipe selects from all of the inputs.
			case 1:
				muxInputs[index] = mux(muxSelect, inputs);
				break;
			case 2:
				muxInputs[index] = mux(muxSelect, new Var[] {
						inputs[index], inputs[index+2], inputs[index+4], inputs[index+6]});
				break;
			case 4:
				muxInputs[index] = mux(muxSelect, new Var[] { 
						inputs[index], inputs[index+4] });
				break;
			case 8:
				muxInputs[index] = inputs[index];
			}
		}
		for(int index = 0; index < numPipes; index++)
		{
			if(grouping)
				pushGroup("decompress" + index);
			outputs[index].connect(decompressOne(blockSize, muxInputs[index], concatenateStream));
			if(grouping)
				popGroup();
		}
		popNamespaces();
		popGroup();
	}

	/**
	 * Attempting to generate reduced area for the lower exponent bits.
	 * 
	 * @param bitsOut Total number of bits to represent the total exponent (must be larger than the full exponent supplied to decompress)
	 * @param input The compressed portion of the data to processes
	 * @param exponent This is a full exponent (i.e. to the margin)
	 * @return Decompressed value
	 */
	public Var decompressOne(int bitsOut, Var input, Var exponent)
	{
		pushNamespaces();
		
		// Extracting the mantissa and sign bit
		Var mantissa = slice(input, 0, wordBits-2);
		Var signBit = slice(input, wordBits-2, 1);
		// Get a bit shift so that the mantissa is at the highest bit
		Var mostSigBit = leading1Detect(mantissa);
		// Shift that brings the leading one to the top, and the exponent drops by the same amount.
		// For a 14-bit mantissa with its leading one at bit 11, the shift is 2.
		Var leadingShift = onehotDecode(bitreverse(mostSigBit));
		Var postHeightMantissa = shiftLeft(mantissa, leadingShift);
		// Extract just the mantissa part
		Var mantissaPart = slice(postHeightMantissa, 0, wordBits-3);
		Var finalExponent = sub(exponent, cast(leadingShift, hwUInt(bitsOut)));	
		Var reorderedVal = concat(new Var[]{mantissaPart, finalExponent, signBit});
		// special case, if the mantissa was zero (highest bit not set)
		Var floatTmp = mux(eq(mantissa, constant(0.0)), new Var[] {reorderedVal,
				constant(0.0)}); 
		// The new float type is the same as the trimmed float, but wrt the exponent
		Var floatModOut = reinterpretCast(floatTmp, hwFloat(bitsOut, wordBits-2));
		
		popNamespaces();
		return floatModOut;
	}
	
	/**
	 * Optimized shifts which would occupy more than two clb2's,
	 * uses the onboard DSP blocks instead.
	 * @param side Direction of the shift
	 * @param input Shift amount to encode
	 * @param fracWidth Number of bits of the data to shift
	 * @param reqWidth Maximum shift required
	 * @return A DSP encoded variable used to complete the bit shifting
	 */
	protected Var encodeForMultiplyShift(Side side, Var input, int fracWidth, int reqWidth)
	{
		if(reqWidth > fracWidth) 
		{
			throw new MaxBloxException(getManager(), "Requesting a larger shift size than bits to shift is suboptimal and not supported for DSP shifters " +
					"(maxShiftReq=%d, data to shift has %d bits)", reqWidth, fracWidth);
		}
		// One extra position so that shifts 0 to reqWidth are all covered.
		int dspWidth = reqWidth+1;
		
		int total =  ((HWBits) input.getType()).getTotalBits();
		
		Var[] shiftExplode = new Var[dspWidth];
		for(int j=0; j<dspWidth; j++)
		{
			// One-hot encoding of the shift amount, read as unsigned fixed point, so multiplying
			// data by it performs the shift. A shift value above reqWidth matches no bit and gives
			// zero.
			shiftExplode[j] = eq
                (constant(dspWidth-1-j, HWTypeFactory.hwUInt(total)),	
                    input);
		}
		Var bitShiftVal = concat(shiftExplode);
		int intWidth = 1;
		int fracWidthFix = dspWidth-1;
		
		// Left shifts need weights from 1 up to 2^reqWidth, hence the all-integer format and
		// reversed bit order.
		if(side == Side.LEFT)
		{
			intWidth=dspWidth; fracWidthFix=0;
			bitShiftVal = bitreverse(bitShiftVal);
		}
		Var dspFixShift = reinterpretCast(bitShiftVal, 
                                          HWTypeFactory.hwFix(intWidth, fracWidthFix, HWFix.SignMode.UNSIGNED));
		return dspFixShift;
	}
	
	/**
	 * Compresses a IEEE single precision floating point value using the wavefield 
	 * compression technique. All values are compressed into the number of wordBits specified by
	 * the parent WavefieldCompression block.
	 * 
	 * @param mantissaBits The number of mantissa bits in the floating point standard instance required
	 * @param exponentBits The number of exponent bits in the floating point standard instance required (always encoded inline)
	 * @param input The uncompressed floating point input value
	 * @param maxExp The maximum exponent value that is available over this block
	 * @param select Needed because we are using counters, only used w/ multiple pipes per block.
	 * @return The compressed word
	 * 
	 * 	UNCOMPRESSED                       	COMPRESSED       	EXPECTED OUTPUT
	 * 
	 * 	exponent   sign   mantissa   rounding     xxexpo      xxexpo                                            	maxExp-exponent    sign   mantissa
	 * 	|            |         |           |            |             |                                                   |                      |         |
	 * -------------------------------------------------------------       -------------------------------------------------------------------------------------------------
	 * 11111111  1  1111111111111111    0         111111    11111110  IF maxExp == 111111 then value encoded in 1111110 AND exponent is encoded = (111110 + 1)
	 * 00111111  1  1000000000000000    0         111111    11111100  --//--                               20               1          01111111 0000000000000000 ---> 00<NULL>
	 * 00110100  1  0000001101110110    0         110100    11110100  Normal case value can be encoded in 1110100  (expo = 110100)  30               1          0000001101110110 ---> 1110100
	 * 00001010  1  1010110111110111    0         001010    10101010  value expo encoded in 010101(69-10+1 = 0010100)
	 * 00001001  1  0011010110110011    1         001010    10101011  value expo encoded in 010101(69-9+1 = 0010100)
	 * 00000000  1  0000000000000000    0         -N/A-     10000000  value expo encoded in 010100(69+1 = 1010101)
	 */
	public Var compressOne(int mantissaBits, int exponentBits, Var input, Var maxExp, Var select)
	{
		int totalBits = mantissaBits+exponentBits;
		int effMantBits = wordBits-2;
		pushNamespaces();
		
		// Adds 2 rather than 1 because bit 0 of trimmedMantissa is the rounding bit, which is
		// sliced off. The increment lands on the output's lowest bit.
		Var one = constant(2.0);
		
		Var inputBits = reinterpretCast(input, hwUInt(totalBits));
		Var rawBits = null;
		if(roundTiesToEven)
			rawBits = slice(inputBits, 0, mantissaBits-1);
		// Takes the top effMantBits stored mantissa bits. For a 24-bit mantissa (hidden bit
		// included) and 16-bit words, that is bits 9 to 22.
		Var mantissa = slice(inputBits, mantissaBits-effMantBits-1, effMantBits);
		Var exponent = slice(inputBits, totalBits-exponentBits-1, exponentBits);
		Var signBit = slice(inputBits, totalBits-1, 1);
		// This node is connected twice, set squash factor
		Var notZero =	neq(exponent, constant(0.0));
		((com.rentenex.photon.core.Var) _KernelCore.toImp(notZero)).getSrcNode().setSquashFactor(1.0);
		// A zero exponent is treated as zero: both the hidden bit and the mantissa are cleared.
		Var mantissaSub = mux(notZero, new Var[]{constant(0.0), mantissa});
		// Hidden bit plus retained mantissa: wordBits-1 bits.
		Var paddedMantissa = concat(notZero, mantissaSub);
		// Shift it to the proper orientation
		Var totalShiftRequired = sub(maxExp, exponent);
		// Only the low bits of the shift drive the shifter. Shifts above wordBits-1 are zeroed by
		// the mux below.
		Var compMantissaSub = shiftRight(paddedMantissa, slice(totalShiftRequired, 0, MaxDCMath.bitsToRepresentUnsigned(wordBits-1)));
		// Modified value, this is the data we will not truncate, just round
		Var trimmedMantissa = mux(lte(totalShiftRequired, constant(wordBits-1)), 
										new Var[]{constant(0.0), compMantissaSub});
		
		Var lowWordZero = null;
		if(roundTiesToEven)
		{
			// Counts the stored mantissa bits below the rounding bit: those below the retained
			// slice plus those shifted out by totalShiftRequired.
			Var verifySubWord = add(totalShiftRequired, constant(mantissaBits-1-effMantBits));
			((com.rentenex.photon.core.Var) _KernelCore.toImp(verifySubWord)).getSrcNode().setSquashFactor(1.0);
			Var[] streamVerifySubWordBits = new Var[mantissaBits-1];
			for(int i = 0; i < mantissaBits-1; i++)
			{
				streamVerifySubWordBits[i] = lt(constant(i), verifySubWord);
				((com.rentenex.photon.core.Var) _KernelCore.toImp(streamVerifySubWordBits[i])).getSrcNode().setSquashFactor(1.0);
			}
			// Verify that the lower sub word segment is all zeros
			Var lowWordAll = and(rawBits, concat(streamVerifySubWordBits));
			((com.rentenex.photon.core.Var) _KernelCore.toImp(lowWordAll)).getSrcNode().setSquashFactor(1.0);
			// True when every discarded bit below the rounding bit is zero, i.e. an exact tie if
			// the rounding bit is set.
			lowWordZero = eq(lowWordAll, constant(0.0));
		}
		// We used the round to even, need to check if the bottom registries are 0, in which case this is exactly representable
		Var roundUp = slice(trimmedMantissa, 0, 1);
		if(roundTiesToEven)
		{
			pushSquashFactor(1);
			// Round half to even: a set rounding bit rounds up unless it is an exact tie and the
			// kept lowest bit is even.
			roundUp = and(roundUp, // lowWordAll 1
					not(and(lowWordZero, // lowWordAll 0 and MSBit set
							not(slice(trimmedMantissa, 1, 1)))));
			popSquashFactor();
		}
		Var mantRoundingMux = mux(roundUp, new Var[]{constant
			(0.0, hwUInt(wordBits-1)), one});
		((com.rentenex.photon.core.Var) _KernelCore.toImp(mantRoundingMux)).getSrcNode().setSquashFactor(1.0);
		// Output word: shared-exponent select bit, then sign, then effMantBits rounded mantissa
		// bits.
		Var out = concat(select,
					concat(signBit, 
							slice(add(trimmedMantissa, mantRoundingMux), 1, effMantBits)));
		popNamespaces();
		return out;

	}
	
	/**
	 * Compresses a wavefield of IEEE floating point values into the format required
	 * for all vectors that are being compressed by this block. 
	 * 
	 * @param numPipes Number of pipes in this block, must be >= 1
	 * @param blockSize Size of the fix point block for which we are performing the compression
	 * @param inputs Floating point portion of the uncompressed signal.
	 * @param compressed [OUTPUT] Compressed signal portion
	 */
	public void compressFloatBlock(int numPipes, int blockSize, Var[] inputs, Var[] compressed)
	{
		HWFloat type = (HWFloat)inputs[0].getType();
				
		if(blockSize % numPipes != 0)
			throw new RuntimeException("Invalid combination of block size and number of pipes");
		
		for(int i = 0; i < numPipes; i++ )
			if(!(inputs[i].getType() instanceof HWFloat))
				throw new RuntimeException("You must supply DFEFloat data to DFEFloat compression");
		
		if(blockSize < type.getExponentBits())
		{
			throw new RuntimeException("Block size " + blockSize + " too small. " +
				"Must have a block size at least equal to the exponent.");
		}
		if(!parity)
		{
			// Each sample carries one bit of the block's maximum exponent, so the block must hold
			// exactly the exponent bits. That means blockSize 8 for an 8-bit exponent, or 9 with
			// parity.
			if(blockSize != type.getExponentBits())
			{
				throw new RuntimeException("Block size " + blockSize + ", not equal to number of exponent bits" +
					" (" + type.getExponentBits() + "). This configuration is not supported.");
			}
		}
		else
		{
			if(blockSize != (type.getExponentBits()+1))
			{
				throw new RuntimeException("Block size " + blockSize + ", not equal to number of exponent bits" +
					" (" + type.getExponentBits() + ") plus one parity bit. This configuration is not supported.");
			}
		}
	
		// There is a minimum of precision required
		if(type.getMantissaBits() < getMinimumMantissa(wordBits))
		{
			throw new RuntimeException("Must have >=" + getMinimumMantissa(wordBits) + " bits in your mantissa to compress");
		}

		pushGroupUnique("compressBlock");
		pushNamespaces();
		
		Var pipeOffset = null;
		int period = blockSize/numPipes;
		if(period != 1)
			pipeOffset = simpleCounter(MaxDCMath.bitsToAddress(period), period);
		
		int width = type.getTotalBits();
		int bitMant = type.getMantissaBits();
		int bitExp = type.getExponentBits();
		
		for(int i=0; i < numPipes; i++)
		{
			inputs[i] = reinterpretCast(inputs[i], hwUInt(width));
		}
		
		if(grouping)
			pushGroup("expExtract");
		Var[] exponent = new Var[numPipes];
		Var[] rawMantissaBits = new Var[numPipes];
		for(int i=0; i < numPipes; i++)
		{
			exponent[i] = slice(inputs[i], width-bitExp-1, bitExp);
			rawMantissaBits[i] = slice(inputs[i], 0, bitMant-1);
		}
		
		// Increment the exponent where the retained mantissa bits are all ones
		int effMantBits = wordBits-2;
		// All-ones value of effMantBits bits, e.g. 0x3fff for 14 bits, built as a literal for
		// eval.
		Var mantissaAllOnes = eval("{HWUInt:" + effMantBits + "} " + ("0x" + Integer.toHexString((int) Math.pow(2.0, effMantBits) - 1)));
		pushSquashFactor(1);
		for(int i=0; i < numPipes; i++)
		{
			// When the retained mantissa bits are all ones, rounding can carry past them, so the
			// exponent used for the block maximum is raised by one.
			exponent[i] = mux(eq(and(slice(rawMantissaBits[i], bitMant-effMantBits-1, effMantBits), mantissaAllOnes), mantissaAllOnes),
					new Var[]{exponent[i], add(exponent[i], constant(1.0))});
			((com.rentenex.photon.core.Var) _KernelCore.toImp(exponent[i])).getSrcNode().setSquashFactor(0.0);
		}
		popSquashFactor();
		if(grouping)
			popGroup();
		
		if(grouping)
			pushGroup("maxexpon");
		
		Var maxExponent = getMaxExponent(blockSize, numPipes, exponent, pipeOffset);
		
		if(grouping)
			popGroup();
		
		Var[] select = new Var[numPipes];
		for(int i=0; i < numPipes; i++)
		{
			if(grouping)
				pushGroup("compress" + i);
			Var[] parallelSelect = new Var[period];
			int expoWidth = ((HWBits) maxExponent.getType()).getTotalBits();
			for(int j=0; j < period; j ++)
			{
				int offsetPipe = i+j*numPipes;
				// With parity, the slot after the last exponent bit holds a 0 placeholder,
				// replaced below by the calculated parity.
				if(parity && offsetPipe == expoWidth)
				{
					parallelSelect[j] = constant(0.0, hwUInt(1));
				}
				else
				{
					// Pipe i sends exponent bit i+j*numPipes on tick j, the same order the
					// decompressor reassembles.
					parallelSelect[j] = slice(maxExponent, offsetPipe, 1);
				}
			}
			// Stream in the value which is needed to deterimne the exponent value over
			// this block
			Var selectTmp = null;
			if(period == 1)
				selectTmp = parallelSelect[0];
			else
				selectTmp = mux(pipeOffset, parallelSelect);
			
			select[i] = compressOne(bitMant, bitExp, inputs[i], maxExponent, selectTmp);
			
			if(grouping)
				popGroup();
		}
		if(parity)
		{
			VarSourceless calculatedParity = var(hwUInt(1), "calculatedParity");
			connectParity(select, period, numPipes, pipeOffset, calculatedParity);
			// Parity is computed from the words before insertion, with this slot masked, so
			// overwriting the slot does not change the computed value.
			if(period == 1)
				select[numPipes-1] = 
					concat(
						calculatedParity, 
						slice(select[numPipes-1], 0, wordBits-1));
			else
				select[numPipes-1] =
						concat(
							mux(
									eq(pipeOffset, constant(period-1)),
									new Var[]{
											slice(select[numPipes-1], wordBits-1, 1), 
											calculatedParity}),
							slice(select[numPipes-1], 0, wordBits-1));
		}
		
		for(int i=0; i < numPipes; i++)
			compressed[i].connect(select[i]);
		
		popNamespaces();
		popGroup();
	}

	/**
	 * Compresses a wavefield of fixed point values into the format required
	 * for all vectors that are being compressed by this block.
	 * 
	 * @param numPipes Number of pipes in this block, must be >= 1
	 * @param blockSize Size of the fix point block for which we are performing the compression
	 * @param integerBits The total number of integer bits in the fixed point data
	 * @param fractionBits The total number of fractional bits in the fixed point data
	 * @param inputs Stream containing the data for the block being compressed
	 * @param outputs [OUTPUT] Compressed signal portion
	 */
	public void compressFixedPointBlock(int numPipes,
			int blockSize, int integerBits, int fractionBits,
			Var[] inputs, Var[] outputs)
	{
		compressFixedPointBlock(numPipes, blockSize, integerBits, fractionBits, inputs, outputs, null);
	}
		
	/**
	 * Compresses a wavefield of fixed point values into the format required
	 * for all vectors that are being compressed by this block.
	 * 
	 * @param numPipes Number of pipes in this block, must be >= 1
	 * @param blockSize Size of the fix point block for which we are performing the compression
	 * @param integerBits The total number of integer bits in the fixed point data
	 * @param fractionBits The total number of fractional bits in the fixed point data
	 * @param inputs Fix point portion
	 * @param outputs [OUTPUT] Compressed signal portion
	 * @param shiftOut [OUTPUT] Shift value used in compression (is output just for the sake of saving and transferring it to somewhere else).
	 */
	public void compressFixedPointBlock(int numPipes, int blockSize, int integerBits, int fractionBits,
			Var[] inputs, Var[] outputs, Var shiftOut)
	{
		int totalBits = integerBits + fractionBits;
		
		if(blockSize % numPipes != 0)
			throw new RuntimeException("Invalid combination of block size and number of pipes");
		
		if(numPipes != inputs.length)
			throw new RuntimeException("Incorrect number of inputs");
		
		if(numPipes != outputs.length)
			throw new RuntimeException("Incorrect number of outputs");
	
		for(int i = 0; i < numPipes; i++ )
		{
			HWType t;
			if((t = inputs[i].getType()) instanceof HWFix)
			{
				if(((HWFix)t).getSignMode() != HWFix.SignMode.TWOSCOMPLEMENT)
				{
					throw new MaxBloxException(getManager(), 
							"Invalid sign mode: " + ((HWFix)t).getSignMode());
				}
			}
			else
			{
				throw new MaxBloxException(getManager(), 
						"Invalid type: " + t.toString());
			}
		}
		
		pushGroupUnique("compressFixedPointBlock");
		pushNamespaces();
		Var pipeOffset = null;
		int wavefieldSize = blockSize/numPipes;			
		// Low bits of a sample that do not fit beside the shared bit; 24-bit data with 16-bit
		// words leaves 9.
		int totalExpansionBits = 
			totalBits-(wordBits-1);

		// The shift value, plus the parity bit if enabled, must fit in the block
		if((MaxDCMath.bitsToRepresentUnsigned(totalExpansionBits) + 
				(parity ? 1 : 0)) > blockSize)
		{
			throw new MaxBloxException(getManager(), "Block size must be larger, " +
			"not enough bits available to store shift");
		}
	
		if(wavefieldSize != 1)
			pipeOffset = simpleCounter(MaxDCMath.bitsToAddress(wavefieldSize), 
				wavefieldSize);
		
		if(grouping)
			pushGroup("GetMaxShift");
		Var totalShift = getFixedPointMaxShift(numPipes, blockSize,
			integerBits, fractionBits, inputs, pipeOffset);
		if(grouping)
			popGroup();
		
		/*********************************************************************************
		 * Data shift evaluation (non-globalized), provides the values required for the
		 * expansion of the data (i.e. reintegration of the hidden bit) ahead of 
		 * value approximation.
		 *********************************************************************************/
		if(grouping)
			pushGroup("NoShiftEval");
		
		Var bitsRequestedForRep = cast
				(totalShift, hwUInt(Math.min(MaxDCMath.bitsToRepresentUnsigned(
											totalExpansionBits), blockSize)));
		// The streamed value is this left shift, not the detected shift. A value needing no
		// reduction is shifted left by the full totalExpansionBits (e.g. 9), and the decompressor
		// shifts right by the same amount.
		Var postShift = sub(constant(totalExpansionBits), bitsRequestedForRep);
		// The shift value as streamed out, one bit per pipe and cycle
		Var shiftRegInput = cast(postShift, hwUInt(blockSize));

		Var singleBitShiftSelect = null;
		if(dspShifters)
			singleBitShiftSelect = encodeForMultiplyShift(Side.LEFT, postShift, totalBits, totalExpansionBits);
		// The kept window starts at bit totalExpansionBits of the shifted sample. The bit just
		// below it is the rounding bit, and the window's lowest bit decides ties.
		int offsetPt = (totalBits-(wordBits-1));
		int roundUpPos = (totalBits-(wordBits-1))-1;
		int roundEvenPos = (totalBits-(wordBits-1));
		
		if(grouping)
			popGroup();
	
		/*********************************************************************************
		 * Pipe level evaluation of the globalized shift value.  This requires the
		 * necessary bit shift be performed as required.  This is based on the shift 
		 * register design.
		 *********************************************************************************/
		
		Var[] shiftedMantAtMarginInput = new Var[numPipes];
		for(int pipe = 0; pipe <numPipes; pipe++)
		{
			// Each pipe gets its own namespace because the named vars roundUp, isOdd and
			// roundEvenCase are reused by name in every pipe.
			pushNamespaces();
			
			// Split the upper and lower parts
			if(grouping)
				pushGroup("compress" + pipe);
			Var mant = null;
			if(dspShifters)
			{
				pushEnableBitGrowth(true);
				mant = reinterpretCast(
						slice(mul(singleBitShiftSelect, inputs[pipe]),0,totalBits), 
						hwFix(integerBits, fractionBits, HWFix.SignMode.TWOSCOMPLEMENT));
				popEnableBitGrowth();
			}
			else
			{
				mant = shiftLeft(inputs[pipe], limitFanout(postShift, 0));
			}
			
			Var roundUp = slice(mant, roundUpPos, 1);
			Var roundEven = slice(mant, roundEvenPos, 1);
			Var inputToExponent = reinterpretCast(slice(mant, offsetPt, wordBits-1),
					hwInt(wordBits-1));
			
			addNamedVar(roundUp, "roundUp");
			addNamedVar(roundEven, "isOdd");
			// True when all bits below the rounding bit are zero, i.e. an exact tie.
			addNamedVar(eq(slice(mant, 0, offsetPt-1),constant(0.0)),	"roundEvenCase");	

			pushSquashFactor(1);
			// Round half to even: adds 1 when the rounding bit is set, except on a tie with an
			// even kept value.
			shiftedMantAtMarginInput[pipe] = add(inputToExponent, 
					cast(eval(
							"(roundUp & ~roundEvenCase) | (roundUp & roundEvenCase & isOdd)"),
							inputToExponent.getType()));
			((com.rentenex.photon.core.Var) _KernelCore.toImp(shiftedMantAtMarginInput[pipe])).getSrcNode().setSquashFactor(0.0);
			popSquashFactor();
			
			if(grouping)
				popGroup();
			
			if(grouping)
				pushGroup("StripeShift" + pipe);
			Var[] selectForPipe = new Var[wavefieldSize];
			for(int i=0; i < wavefieldSize; i++)
			{
				int logicalOffset = pipe+i*(numPipes);
				// Pipe p sends shift bit p+i*numPipes on tick i.
				selectForPipe[i] = slice(shiftRegInput, logicalOffset, 1);
			}
			Var pipeSelect = null;
			if(wavefieldSize == 1)
			{
				pipeSelect = selectForPipe[0];
			}
			else
			{
				// Mux to select the data size for this pipe
				pipeSelect = mux(pipeOffset, selectForPipe);
			}
			
			Var compressedWord =
					concat(
						pipeSelect,
						reinterpretCast(
							shiftedMantAtMarginInput[pipe],
								hwUInt(wordBits-1)));
			if(grouping)
				popGroup();
			
			shiftedMantAtMarginInput[pipe] = compressedWord;
		
			popNamespaces();
		}
		
		// Parity replaces the last pipe's top bit on the block's last tick, or on every tick when
		// a block is one tick long. The size check above keeps the shift within the lower
		// blockSize-1 bits, so that slot carries no shift data.
		if(parity)
		{
			VarSourceless calculatedParity = var(hwUInt(1), "calculatedParity");
			connectParity(shiftedMantAtMarginInput, wavefieldSize, numPipes, pipeOffset, calculatedParity);
			if(wavefieldSize == 1)
				shiftedMantAtMarginInput[numPipes-1] = 
					concat(
						calculatedParity, 
						slice(shiftedMantAtMarginInput[numPipes-1], 0, wordBits-1));
			else
				shiftedMantAtMarginInput[numPipes-1] =
						concat(
							mux(
									eq(pipeOffset, constant(wavefieldSize-1)),
									new Var[]{
											slice(shiftedMantAtMarginInput[numPipes-1], wordBits-1, 1), 
											calculatedParity}),
							slice(shiftedMantAtMarginInput[numPipes-1], 0, wordBits-1));
		}
		
		for(int i=0; i < numPipes; i++)
			outputs[i].connect(shiftedMantAtMarginInput[i]);
		
		if(shiftOut != null)
		{
			// The exported value is the one streamed in the shared bits: the left shift applied,
			// not the detected shift.
			shiftOut.connect(postShift);
		}
		
		popNamespaces();
		popGroup();
	}
	
	/**
	 * Block-wide maximum exponent, aligned to the block's own ticks.
	 */
	protected Var getMaxExponent(int blockSize, int numPipes, Var[] inputs, Var pipeOffset)
	{
		Var[] maxExp = new Var[numPipes];
		
		int wavefieldSize = blockSize/numPipes;
		
		Var sendNewSelectVal = null;
		if(wavefieldSize != 1)
			sendNewSelectVal = eq(pipeOffset, constant(0.0));
		
		pushSquashFactor(1);
		
		pushNamespaces();
		if(wavefieldSize == 1)
		{
			for(int i=0; i < numPipes; i++)
				maxExp[i] = inputs[i];
		}
		else
		{
			for(int i=0; i < numPipes; i++)
				maxExp[i] = streamMax(inputs[i], sendNewSelectVal);
		}
		
		// Named so that eval can read it back; the pushed namespace keeps the name local to this
		// call.
		addNamedVar(maxTree(maxExp), "maxInputExp");
		((com.rentenex.photon.core.Var) _KernelCore.toImp(eval("maxInputExp"))).getSrcNode().setSquashFactor(0.0);
		Var currentMax = eval("maxInputExp");
		Var tmpResult = null;
		if(wavefieldSize == 1)
			tmpResult = currentMax;
		else
			tmpResult = streamHold(streamOffset(-1, currentMax), sendNewSelectVal);
		popSquashFactor();
				
		popNamespaces();
		
		if(wavefieldSize == 1)
			return tmpResult;
		else
			return streamOffset(wavefieldSize, tmpResult);
	}
	
	/**
	 * Block-wide shift: how far the highest leading-one position over all samples of the block
	 * lies above bit wordBits-2, or 0 when it does not.
	 */
	protected Var getFixedPointMaxShift(int numPipes,
			int blockSize, int integerBits, int fractionBits, Var[] inputs, Var pipeOffset)
	{
		Var[] maxProcessed = new Var[numPipes];
		
		int wavefieldSize = blockSize/numPipes;
		int totalBits = integerBits+fractionBits;
		
		Var sendNewSelectVal = null;
		if(wavefieldSize != 1)
			sendNewSelectVal = eq(pipeOffset, constant(0.0));
		
		pushSquashFactor(1);
		
		pushNamespaces();
		for(int i=0; i < numPipes; i++)
		{
			// Per-pipe namespace because the name lod is reused in every pipe.
			pushNamespaces();
			Var out = reinterpretCast(inputs[i], hwUInt(totalBits));
			
			Var topBitOnehot = onehotDecode(leading1Detect(inputs[i]));

			addNamedVar(topBitOnehot, "lod");
			
			Var[] selectVals = new Var [totalBits];
			for(int j = 0; j < totalBits; j++)
			{
				// Marks the wordBits-2 bits just below the leading one, which fall inside the kept
				// window. If they are all ones, rounding could carry into a new leading bit, so
				// the position is counted one higher.
				selectVals[j] = eval((j+(wordBits-1) < totalBits ? (j+(wordBits-1)) + "> lod & " : "") + (j + "< lod"));
			}
			
			Var maskBinary = concat(selectVals);
			
			Var currentRegisterMax = mux(eq(and(out, maskBinary), maskBinary), 
					new Var[]{topBitOnehot, add(topBitOnehot, constant(1.0))}); 
			if(wavefieldSize == 1)
				maxProcessed[i] = currentRegisterMax;
			else
				maxProcessed[i] = streamMax(currentRegisterMax, sendNewSelectVal);
			popNamespaces();
		}
		if(grouping)
			pushGroup("MaxTree");
		
		addNamedVar(maxTree(maxProcessed), "maxLod");
		
		if(grouping)
			popGroup();
		((com.rentenex.photon.core.Var) _KernelCore.toImp(eval("maxLod"))).getSrcNode().setSquashFactor(0.0);
		Var finalLod = eval("maxLod");
		
		if(grouping)
			pushGroup("CalcShift");
		Var currentMax = null;
		if(wavefieldSize == 1)
			currentMax = finalLod;
		else
			currentMax = streamHold(streamOffset(-1, finalLod), sendNewSelectVal);
		
		popSquashFactor();
		popNamespaces();
		Var postOffset = null;
		if(wavefieldSize == 1)
			postOffset = currentMax;
		else
			postOffset = streamOffset(wavefieldSize, currentMax);
		
		// The shift is the amount by which the leading one position exceeds wordBits-2, or zero
		Var capLog = mux(lte(postOffset, constant(wordBits-2)),
				new Var[]{constant(wordBits-2, postOffset.getType()), postOffset});
		((com.rentenex.photon.core.Var) _KernelCore.toImp(capLog)).getSrcNode().setSquashFactor(1.0);
		// With 16-bit words, a highest leading one at bit 20 gives a shift of 6; at bit 14 or
		// lower the shift is 0.
		Var totalShift = sub(postOffset, capLog);
		if(grouping)
			popGroup();
		return totalShift;
	}
	
	/**
	 * Pairwise maximum tree. Equal values keep the left input, and an odd one passes up unchanged;
	 * 5 inputs reduce to 3, then 2, then 1.
	 */
	private Var maxTree(Var[] input)
	{
		if(input.length == 1)
			return input[0];
		Var[] nextLevel = new Var[(input.length+1)/2];
		for(int i=0; i < input.length/2; i++)
		{
			// Always choose the first (most left position for all values which are equal
				nextLevel[i] = 
						mux(gt(input[(i<<1)+1], input[(i<<1)]), 
								new Var[]{ input[(i<<1)], input[(i<<1)+1] });
				((com.rentenex.photon.core.Var) _KernelCore.toImp(nextLevel[i])).getSrcNode().setSquashFactor(0.0);
		}
		if(input.length % 2 != 0)
		{
			// Add the solo node in
			nextLevel[nextLevel.length-1] = input[input.length-1];
		}
		return maxTree(nextLevel);
	}
	
	/**
	 * Returns the minimum allowed value of the mantissa bits based on the total
	 * number of bits encoded by WavefieldCompression. 
	 * 
	 * @param totalBitsAfterConversion The total number of bits after compression
	 * @return Minimum required mantissa bits
	 */
	public static int getMinimumMantissa(int totalBitsAfterConversion)
	{
		// A float input needs at least wordBits-1 mantissa bits, e.g. 15 for 16-bit words.
		return totalBitsAfterConversion-1;
	}
}
