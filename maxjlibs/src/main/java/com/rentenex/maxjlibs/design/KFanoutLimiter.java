package com.rentenex.maxjlibs.design;

import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelFinalizer;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;

import java.util.ArrayList;

/**
 * The Fanout Limiter builds a tree fan-out to connect the inputs to the outputs.
 * 
 * @param <T> The type of the signals being fanned out.
 */
public class KFanoutLimiter<T extends KernelObject<T>> extends KernelLib implements KernelFinalizer {

	private final T template;
	private ArrayList<T> outputs=new ArrayList<T>();
	private final int maxFanout;
	
	/**
	 * Returns an output node of the fan-out tree.
	 */
	public T get() {
		// The new node stays unconnected until finalizeKernel, so every get() call must come
		// before the kernel is finalized.
		outputs.add(template.getType().newInstance(this));
		
		return outputs.get(outputs.size()-1);
	}
	
	
	/**
	 * A replacement for a low fanout node for building high-fanout trees.
	 * 
	 * @param ownerLib The {@link KernelLib} that uses this class.
	 * @param toRoute The node that needs to be fed into the many 'low-fanout' trees.
	 * @param maxFanout The maximum fan-out limit.
	 */
	public KFanoutLimiter(KernelLib ownerLib, T toRoute, int maxFanout) {
		super(ownerLib);
		
		// Below 2 the layer would never grow, so the loop in finalizeKernel would not end.
		if (maxFanout<2) throw new RuntimeException("Sorry, maxFanout should be 2 at least, not "+maxFanout);
		
		template = toRoute;
		this.maxFanout = maxFanout;
		
		ownerLib.getKernel().addKernelFinalizer(this);
	}


	/**
	 * @see com.rentenex.maxcompiler.v2.kernelcompiler.KernelFinalizer#finalizeKernel(com.rentenex.maxcompiler.v2.kernelcompiler.Kernel)
	 */
	@Override
	public void finalizeKernel(Kernel toFinalize) {
		// Construct current layer
		ArrayList<T> currLayer = new ArrayList<T>(maxFanout);
		// The root drives at most maxFanout slots. With that many outputs or fewer, they connect
		// straight to toRoute.
		for (int i=0; i<maxFanout; i++)
			currLayer.add(template);

		// Propagate up the layers
		while (currLayer.size() < outputs.size()) {
			// Each layer is maxFanout times wider. For example, maxFanout 4 and 10 outputs gives
			// 4, then 16 slots, and the last 6 go unused.
			ArrayList<T> nextLayer = new ArrayList<T>(currLayer.size()*maxFanout);
			
			for (T toRoute: currLayer) {
				// There is one pipeline register per slot, shared by maxFanout slots of the next
				// layer.
				T routed = optimization.pipeline(toRoute);
				for (int i=0; i<maxFanout; i++)
					nextLayer.add(routed);
			}
			
			currLayer = nextLayer; 
		}

		// Connect
		for (int i=0; i<outputs.size(); i++)
			outputs.get(i).connect(currLayer.get(i));
	}

}
