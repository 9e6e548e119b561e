package com.rentenex.maxjlibs.compression;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core.Count;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;
import com.rentenex.maxcompiler.v2.utils.MathUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Library to perform input de-sparsification.
 **/
public class SparseVectorInput extends KernelLib {
	
	/* number of cycles by which the next input buffer is requested ahead of time */
	private static final int BURST_SIZE = 6;
	
	/* state */
	private boolean _inputUsed; ///< only allow one sparse vector input.

	/* kernel input */
	private final DFEVar _validInput;
	/**
	 * Created without a source here and connected near the end of input(), so the request logic in
	 * between can read it through stream offsets.
	 */
	private DFEVar _vectorIndex 	= null;
	/**
	 * Same as _vectorIndex: a sourceless placeholder, read through stream offsets before input()
	 * connects it.
	 */
	private DFEVar _enable 			= null;
	
	/* configuration */
	private final int _bufferSize;
	
	// host input
	private final DFEVar _totalCycles;
	
	/* mask decoder */
	private final DFEVar _cycleCount;
	private final DFEVar _headerFlag;
	private final DFEVar _atStart;
	
	/**
	 * Constructs an instance of SparseVectorInput.
	 * @param <headerCycles> the number of cycles used by the header section of the sparse vector.
	 * @param <totalCycles> the total number of cycles used by the sparse vector.
	 * @param <bufferSize> the max size of a buffer (bits).
	 */
	public SparseVectorInput (DFEVar headerCycles, DFEVar totalCycles, int bufferSize) {
		super(headerCycles.getKernel());
		
		_bufferSize = bufferSize;
		_totalCycles = totalCycles;
		int totalCyclesBits = totalCycles.getType().getTotalBits();
		// count the number of cycles consumed by the scheduler
		_cycleCount = control.count.simpleCounter(totalCyclesBits, totalCycles);
		// True while the cycle counter is below headerCycles. The cast gives both sides of the
		// comparison the width of totalCycles.
		_headerFlag = _cycleCount.lt(headerCycles.cast(totalCycles.getType()));
		_atStart = _cycleCount.eq(0);
		// Sourceless here so that isValidInput() can be called before input(). input() connects
		// it.
		_validInput = dfeBool().newInstance(this);
		_inputUsed = false;
	}

	/**
	 * The sparse vector input. Only 1 can be specified per SparseVectorInput instance.
	 * @param <name> the name of the host stream.
	 * @param <type> the datatype of the sparse vector.
	 * @param <condition> any additional (optional) conditions that the sparse vector is valid. 
	 *
	 * @note This function assumes that the incoming stream contains no state such as reset.
	 */
	public <T extends KernelObject<T> > T input (String name, KernelType<T> type, DFEVar condition) {
		
		// The flag is set before any logic is built, so a second call throws without adding nodes
		// to the kernel.
		if (_inputUsed) {
			throw new RuntimeException("SparseVectorInput can only supply 1 input per object.");
		}

		_inputUsed = true;
		
		// The type is a whole vector, so this is the bit width of one vector. In the test, 4
		// elements of 16 bits gives 64.
		int vectorWidth = type.getTotalBits();
		
		// buffer size
		int banks = _bufferSize / vectorWidth;
		
		System.out.println("bufferSize = " + _bufferSize + " / " + vectorWidth + " = " + banks);
		
		// buffers must be deeper than latency incurred.
		if (BURST_SIZE >= banks) {
			// Requires banks > BURST_SIZE, i.e. at least 7 entries per buffer. Otherwise banks -
			// BURST_SIZE used below would be zero or negative.
			throw new RuntimeException("Latency needs to be less than buffer depth.");
		}
		
		// Wide enough to index every entry of the buffer. For example, 24 banks needs 5 bits.
		_vectorIndex = dfeUInt(MathUtils.bitsToAddress(banks)).newInstance(this);
		
		_enable = dfeBool().newInstance(this);
		
		DFEVar bufferEnable;
		
		{
			// request the next buffer from the host shortly before the current one is consumed, or at the start,
			// but never within the last cycles of the stream.
			DFEVar enableOffset = stream.offset(_enable, -BURST_SIZE);
			// Looking BURST_SIZE cycles back issues the request that many cycles before the buffer
			// runs out.
			DFEVar vectorIndexOffset = stream.offset(_vectorIndex, -BURST_SIZE);
			DFEVar pastStart = _cycleCount.gte(BURST_SIZE);
			DFEVar beforeEnd = _cycleCount.lt(_totalCycles.sub(BURST_SIZE));
			// For example, with 24 banks the request fires when the index six cycles earlier was
			// 18.
			DFEVar nearBufferEnd = vectorIndexOffset.eqAsRHS(banks - BURST_SIZE);
			
			// A pipelining factor of 0 keeps registers out of this expression, so the enable lines
			// up with the offset values it is built from.
			optimization.pushPipeliningFactor(0.0);
			// Method chaining evaluates left to right: ((nearBufferEnd & enableOffset & pastStart)
			// | atStart) & beforeEnd. The start request is therefore also cut off near the end.
			bufferEnable = nearBufferEnd.and(enableOffset).and(pastStart).or(_atStart).and(beforeEnd);
			optimization.popPipeliningFactor();
		}
		
		{
			DFEVectorType<DFEVar> inVectorType = new DFEVectorType<DFEVar>((dfeRawBits(vectorWidth)), banks);
			
			// connect the desired input buffer (from the host)
			DFEVar buffer_input = io.input(name, dfeRawBits(_bufferSize), bufferEnable);
			
			// Only the low banks*vectorWidth bits are used, and any remainder of bufferSize is
			// dropped. For example, 1536 / 64 = 24 banks uses all 1536 bits.
			DFEVector<DFEVar> vector_input = inVectorType.unpack(buffer_input.slice(0, inVectorType.getTotalBits()));
			
			DFEVar header = _headerFlag;
			
			// Counts qualifying non-header cycles and wraps after vectorWidth+1 of them. Count 0
			// therefore recurs every vectorWidth+1 cycles, e.g. every 65 for a 64-bit vector.
			Count.Params headerCounterParams = control.count.makeParams(MathUtils.bitsToAddress(vectorWidth + 1))
					.withMax(vectorWidth + 1)
					.withEnable(header.complement().and(condition));
			Count.Counter header_counter = control.count.makeCounter(headerCounterParams);
			
			// This is the cycle on which the buffer's element 0 is loaded as flags and the output
			// is zero.
			DFEVar headerEnable = (header_counter.getCount().eq(0)).and(header.complement()).and(condition);
			
			// Host data is marked invalid on those count-0 cycles and whenever the condition is
			// low.
			_validInput.connect(headerEnable.complement().and(condition));
			
			// the valid stage is always one cycle after the enable stage.
			DFEVar dfeBufferValid = dfeBool().newInstance(this);
			
			// output buffer
			DFEVector<DFEVar> dfeBuffer_out = inVectorType.newInstance(this);
			// candidates for the output: the new input, the shifted previous output and the held previous output
			List<DFEVector<DFEVar>> buffers = new ArrayList<DFEVector<DFEVar>>(3);
			// The list order must match muxSelect: 0 = new input, 1 = shifted previous output, 2 =
			// held previous output.
			buffers.add(vector_input);
			buffers.add(shiftLeft(stream.offset(dfeBuffer_out, -1)));
			buffers.add(stream.offset(dfeBuffer_out, -1));
			
			DFEVar muxSelect;
			
			{
				DFEVar dfeBufferOffset = stream.offset(_enable, -1);
				
				// writing into the last two stages of the buffer, for that vector we read out the last block.
				DFEVar lastBlock = dfeBufferOffset.ternaryIf(constant.var(dfeUInt(2), 1), constant.var(dfeUInt(2), 2));
				
				optimization.pushPipeliningFactor(0.0);
				// A new vector from the host is taken only when the index has wrapped back to 0.
				muxSelect = ((_vectorIndex.eq(0)).ternaryIf(constant.var(dfeUInt(2), 0), lastBlock));
				dfeBuffer_out.connect(control.mux(muxSelect, buffers));
				optimization.popPipeliningFactor();
			}
			// only write when the header counter is at zero, no header is present and the condition holds.
			DFEVar buffer_write = headerEnable; 
			
			{
				// tells the inner logic when to valid data in the buffer or see the vector counter.
				optimization.pushPipeliningFactor(0.0);
				// Chained left to right: (buffer_write | bufferValid | header) & condition.
				_enable.connect(buffer_write.or(dfeBufferValid).or(header).and(condition));
				optimization.popPipeliningFactor();
			}
			
			// Advances on every enable and wraps after banks entries.
			Count.Params vectorIndexParams = control.count.makeParams(MathUtils.bitsToAddress(vector_input.getSize()))
					.withMax(vector_input.getSize())
					.withEnable(_enable);
			_vectorIndex.connect(control.count.makeCounter(vectorIndexParams).getCount());
			
			// One flag per bit of a single element.
			DFEVectorType<DFEVar> inputFlagType = new DFEVectorType<DFEVar>(dfeBool(), dfeBuffer_out.get(0).getType().getTotalBits());
			DFEVector<DFEVar> dfeInputFlag = inputFlagType.newInstance(this);
			
			// On a write cycle the flags are loaded from element 0. On other cycles they shift
			// left, with false filling the last place.
			dfeInputFlag.connect(buffer_write.ternaryIf(inputFlagType.unpack(dfeBuffer_out.get(0)), shiftLeft(stream.offset(dfeInputFlag, -1))));
			
			// The front flag one cycle later marks that cycle's data as valid.
			dfeBufferValid.connect(stream.offset(dfeInputFlag.get(0), -1));
			
			// When the enable is low the output is the all-zero element.
			return type.unpack(_enable.ternaryIf(dfeBuffer_out.get(0), 0));
		}
	}

	/**
	 * Returns whether the current input stream from the host is valid.
	 * This is used to indicate whether the stream from the host is valid (i.e. the host may send data even if the vector isn't sparsified).
	 */
	public DFEVar isValidInput() {
		return _validInput;
	}
	
    /**
     * Returns true if the data on the current sparse vector input is part of the header.
     */
    public DFEVar isHeader() {
		return _headerFlag;
	}
    
    /**
     * Returns true on the first cycle of the stream.
     */
    public DFEVar isAtStart() {
    	return _atStart;
    }

	/**
	 * Helper function: Shifts the current vector left by one element. The last element is filled with zero.
	 */
	private DFEVector<DFEVar> shiftLeft(DFEVector<DFEVar> inputVector) {
		// Element i takes element i+1. For example, [a, b, c] becomes [b, c, 0]. Used both for the
		// buffer and for the flag vector.
		DFEVector<DFEVar> output = inputVector.getType().newInstance(this);
		
		for (int i = 0; i < inputVector.getSize() - 1; i++) {
			output.get(i).connect(inputVector.get(i+1));
		}
		
		output.get(inputVector.getSize() - 1).connect(((inputVector.get(0).getType()).newInstance(this,0)));
		return output;
	}
}
