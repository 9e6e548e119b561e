package com.rentenex.maxjlibs.padding;

import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPullInput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPullOutput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushInput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushOutput;
import com.rentenex.maxcompiler.v2.statemachine.manager.ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;
import com.rentenex.maxeleros.StreamingInterfaceType.FlowControlType;

/**
 * Per pipe, widens by adding zero high bits or narrows by keeping the low bits. There is no state
 * and flow control passes straight through.
 */
public class StreamPadder extends ManagerStateMachine {
	private final int inWidth;
	private final int outWidth;
	private final int pipes;
	private final FlowControlType flowControl;
	
	private final DFEsmPullInput pullIn;
	private final DFEsmPullOutput pullOut;
	private final DFEsmPushInput pushIn;
	private final DFEsmPushOutput pushOut;
	
	private StreamPadder(DFEManager manager, FlowControlType flowControl, int inWidth, int outWidth, int pipes, int depth) {
		super(manager);
		
		System.out.println("Creating stream padder ("+flowControl+" : "+(outWidth>inWidth?"Add Padding":"Strip Padding")+") In: "+inWidth+" Out: "+outWidth+" ("+pipes + (pipes > 1 ? " Pipes)" : " Pipe)"));
		
		this.flowControl = flowControl;
		this.inWidth = inWidth;
		this.outWidth = outWidth;
		this.pipes = pipes;
		
		// Only one pair of ports exists and the other pair stays null. outputFunction tests the
		// same flow control, so it never touches the null pair.
		if (FlowControlType.PULL == this.flowControl) {
			this.pullIn = io.pullInput("padIn", dfeUInt(this.inWidth*pipes), depth);
			this.pullOut = io.pullOutput("padOut", dfeUInt(this.outWidth*pipes), depth);
			this.pushIn = null;
			this.pushOut = null;
		} else {
			this.pushIn = io.pushInput("padIn", dfeUInt(this.inWidth*pipes), depth);
			this.pushOut = io.pushOutput("padOut", dfeUInt(this.outWidth*pipes), depth);
			this.pullIn = null;
			this.pullOut = null;
		}
		
	}
	
	/**
	 * Creates a stream padder. Widths for each pipe are provided.
	 * @param manager The manager the state machine belongs to
	 * @param flowControl Flow control of the input and output streams
	 * @param inWidth Input width of each pipe in bits
	 * @param outWidth Output width of each pipe in bits
	 * @param pipes Number of parallel pipes
	 * @return The created StreamPadder
	 */
	public static StreamPadder newInstance(DFEManager manager, FlowControlType flowControl, int inWidth, int outWidth, int pipes) {
		return newInstance(manager, flowControl, inWidth, outWidth, pipes, 1 /* depth */);
	}
	
	/**
	 * Creates a stream padder. Widths for each pipe are provided.
	 * @param manager The manager the state machine belongs to
	 * @param flowControl Flow control of the input and output streams
	 * @param inWidth Input width of each pipe in bits
	 * @param outWidth Output width of each pipe in bits
	 * @param pipes Number of parallel pipes
	 * @param depth Passed on to the input and output stream declarations
	 * @return The created StreamPadder
	 */
	public static StreamPadder newInstance(DFEManager manager, FlowControlType flowControl, int inWidth, int outWidth, int pipes, int depth) {
		return new StreamPadder(manager, flowControl, inWidth, outWidth, pipes, depth);
	}
	
	/**
	 * Creates a stream padder. Width is provided from a KernelObject type and a sideAlignment value. Each pipe is assumed to have equal width.
	 * @param manager The manager the state machine belongs to
	 * @param flowControl Flow control of the input and output streams
	 * @param addPadding If true the input has the padded width and the output the object width, if false the input has the object width and the output the padded width
	 * @param objectType Type whose total bit count is the unpadded width
	 * @param sideAlignment Alignment used to compute the padded width
	 * @param pipes Number of parallel pipes
	 * @return The created StreamPadder
	 */
	public static StreamPadder newInstance(DFEManager manager, FlowControlType flowControl, boolean addPadding, KernelType<?> objectType, int sideAlignment, int pipes) {
		return newInstance(manager, flowControl, addPadding, objectType, sideAlignment, pipes, 1 /* depth */);
	}
	
	/**
	 * Creates a stream padder. Width is provided from a KernelObject type and a sideAlignment value. Each pipe is assumed to have equal width.
	 * @param manager The manager the state machine belongs to
	 * @param flowControl Flow control of the input and output streams
	 * @param addPadding If true the input has the padded width and the output the object width, if false the input has the object width and the output the padded width
	 * @param objectType Type whose total bit count is the unpadded width
	 * @param sideAlignment Alignment used to compute the padded width
	 * @param pipes Number of parallel pipes
	 * @param depth Passed on to the input and output stream declarations
	 * @return The created StreamPadder
	 */
	public static StreamPadder newInstance(DFEManager manager, FlowControlType flowControl, boolean addPadding, KernelType<?> objectType, int sideAlignment, int pipes, int depth) {
		// Example with alignment 64: 24 bits becomes 32, the first width from 24 upward that
		// divides 64. 100 bits becomes 128 and 64 stays 64.
		int paddedWidth = objectType.getTotalBits();
		int bits = objectType.getTotalBits();
		// Below the alignment: smallest width that divides it; otherwise: next multiple of it
		if (bits < sideAlignment) {
			int j = 0;
			while (sideAlignment % (bits + j) > 0) ++j;
			bits += j;
		} else {			
			bits += (bits % sideAlignment > 0 ? sideAlignment - (bits % sideAlignment) : 0);
		}
		paddedWidth = bits;
		// addPadding true makes the padded width the input and the object width the output, so the
		// else branch of outputFunction narrows.
		return newInstance(manager, flowControl, addPadding ? paddedWidth : objectType.getTotalBits(), addPadding ? objectType.getTotalBits() : paddedWidth, pipes, depth);
	}

	@Override
	protected void outputFunction() {
		
		if (FlowControlType.PULL == this.flowControl) {
			if (this.inWidth < this.outWidth) {
				// Pipe 0 ends up in the lowest bits. With 24 in, 32 out and 2 pipes, bits 0-23 and
				// 32-55 hold data, and 24-31 and 56-63 are zero.
				DFEsmValue dout = constant.value(dfeUInt(this.outWidth-this.inWidth), 0).cat(pullIn.slice(0, this.inWidth));
				for (int i = 1; i < pipes; ++i)
					dout = constant.value(dfeUInt(this.outWidth-this.inWidth), 0).cat(pullIn.slice(i*this.inWidth, this.inWidth)).cat(dout);				
				pullOut.connect(dout);
			} else {
				// Equal widths also take this branch and copy unchanged. Input slices step by
				// inWidth while output slices step by outWidth.
				DFEsmValue dout = pullIn.slice(0, this.outWidth);
				for (int i = 1; i < pipes; ++i)
					dout = pullIn.slice(i*this.inWidth, this.outWidth).cat(dout);				
				pullOut.connect(dout);
			}
			// Read and empty pass straight through, so the output has no buffer of its own.
			pullIn.read.connect(pullOut.read);
			pullOut.empty.connect(pullIn.empty);
			pullOut.almostEmpty.connect(pullIn.almostEmpty);
		} else {
			if (this.inWidth < this.outWidth) {
				DFEsmValue dout = constant.value(dfeUInt(this.outWidth-this.inWidth), 0).cat(pushIn.slice(0, this.inWidth));
				for (int i = 1; i < pipes; ++i)
					dout = constant.value(dfeUInt(this.outWidth-this.inWidth), 0).cat(pushIn.slice(i*this.inWidth, this.inWidth)).cat(dout);				
				pushOut.connect(dout);
			} else {
				DFEsmValue dout = pushIn.slice(0, this.outWidth);
				for (int i = 1; i < pipes; ++i)
					dout = pushIn.slice(i*this.inWidth, this.outWidth).cat(dout);				
				pushOut.connect(dout);
			}
			pushIn.stall.connect(pushOut.stall);
			pushOut.valid.connect(pushIn.valid);
		}
		
	}

	@Override
	protected void nextState() {
		
	}

}
