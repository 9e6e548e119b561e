package com.rentenex.maxjlibs.design;

import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.DFELink;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.Fanout;
import com.rentenex.maxcompiler.v2.managers.engine_interfaces.EngineInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a {@link DFELinkRouter} that will use the Manager {@link Fanout} blocks to realize higher-fanout.
 */
public class ManagerFanoutLimiter implements DFELinkRouter {

	/**
	 * A trivial 1:1 fanout (not actually doing any fanout at all)
	 */
	final class DirectFanout implements DFELinkRouter {
		
		private DFELink link;
		
		public DirectFanout() {
		}
		
        @Override
        public final void connect(DFELink l) {
        	link=l;
        }

        @Override
        public final DFELink getNextOutput(String outName) {
            return link;
        }

        @Override
        public final void interfaceRoute(EngineInterface eng) {
           // Nothing!
        }

	}
	
	/**
	 * A tree fanout implemented as a selection of blocks from the Manager.
	 */
	final class TreeFanout implements DFELinkRouter {
		/**
		 * Blocks are kept in heap order: block i's parent is (i-1)/maxFanout, and the last
		 * lastLayerSize blocks are the leaves.
		 */
		private List<String> requestedNames=new ArrayList<String>();
		private List<String> fanoutNames;

		private int maxFanout;

		private List<Fanout> fanouts;
        private int lastLayerSize;
		
		private int numOutputs;

		/**
		 * Creates the Fanout blocks of the tree, layer by layer.
		 * 
		 * @param currManager The Manager being used to construct the Fanout.
		 * @param numOutputs Number of requested outputs 
		 * @param instance The name of the instance: that's used to bias the name generation on it.
		 * @param maxFanoutArg The maximum number of outputs of each Fanout block.
		 */
		public TreeFanout(CustomManager currManager, int numOutputs, String instance, int maxFanoutArg) {
			fanoutNames=new ArrayList<String>();
			fanouts=new ArrayList<Fanout>();
			
			maxFanout=maxFanoutArg;
			
			this.numOutputs=numOutputs;

	        // Sets the number of leaf blocks. For example, 10 outputs with maxFanout 4 need 3
	        // leaves.
	        lastLayerSize=(int) Math.ceil((double) numOutputs/maxFanout);

			int leafBlocks=0;
			int blocksPerLayer=1;
			for (int layer=0; leafBlocks<lastLayerSize; layer++) {
				for (int subFan=0; subFan<blocksPerLayer && leafBlocks<lastLayerSize; subFan++) {
					String subFanName=instance+"_"+layer+"_"+subFan;
					
					fanoutNames.add(subFanName);
					fanouts.add(currManager.fanout(subFanName));
					
					// the outputs go to the last lastLayerSize blocks, which must have no blocks below them
					leafBlocks=fanouts.size()-(fanouts.size()+maxFanout-2)/maxFanout;
				}
				
				blocksPerLayer*=maxFanout;
			}
		}
		
		/**
		 * Connects the source to the root block and each block to its parent in the previous layer.
		 */
        @Override
        public final void connect(DFELink source) {
        	fanouts.get(0).getInput().connect(source);

        	// Connect directly!
        	for (int i=1; i<fanouts.size(); i++) {
        		int prevLayer=(i-1)/maxFanout;
        		// Each child's input link takes the child's own name on its parent, and
        		// interfaceRoute relies on that name.
        		fanouts.get(i).getInput().connect(fanouts.get(prevLayer).addOutput(fanoutNames.get(i)));
        	}

        }

        private int outputCount=0;
        
        /**
         * Requires completely new outputs each time as we will be taking up the inputs of the final output fanouts.
         */
        @Override
        public final DFELink getNextOutput(String sink) {
        	// Each call uses up a new leaf output, so at most numOutputs calls are allowed.
        	if (outputCount>=numOutputs) throw new RuntimeException("Requesting too many outputs for "+sink+": "+(outputCount+1)+">"+numOutputs);
        	
        	requestedNames.add(sink);
        	int currOut=outputCount++;

        	int start=fanouts.size()-lastLayerSize;

        	// Outputs are dealt round-robin over the leaves. With 10 outputs and 3 leaves, leaf 0
        	// serves outputs 0, 3, 6 and 9.
        	return fanouts.get(start+currOut%lastLayerSize).addOutput(sink);
        }

        @Override
        public final void interfaceRoute(EngineInterface eng) {
        	for (int i=1; i<fanouts.size(); i++) {
        		int prevLayer=(i-1)/maxFanout;
        		// Route strings must match the names used in connect and getNextOutput, in the
        		// same parent/child and round-robin order.
        		eng.route(fanoutNames.get(prevLayer)+"->"+fanoutNames.get(i));
         	}

        	int start=fanouts.size()-lastLayerSize;
        	for (int i=0; i<outputCount; i++)
        		eng.route(fanoutNames.get(start+i%lastLayerSize)+"->"+requestedNames.get(i));
        }

	}
	
	private DFELinkRouter delegate;
	
	/**
	 * Creates a fanout limiter: the only real implementation in it comes from the constructor,
	 * the remaining functions are just delegating.
	 */
	public ManagerFanoutLimiter(CustomManager currManager, int numOutputs, String instance, int maxFanout) {
		// With zero or one output no Fanout block is created, and every getNextOutput returns the
		// connected link itself.
		if (numOutputs>1)
			delegate=new TreeFanout(currManager, numOutputs, instance, maxFanout);
		else
			delegate=new DirectFanout();				
	}
	
    @Override
    public void connect(DFELink link) {
    	delegate.connect(link);
    }

    @Override
    public DFELink getNextOutput(String name) {
        return delegate.getNextOutput(name);
    }

    @Override
    public void interfaceRoute(EngineInterface eng) {
    	delegate.interfaceRoute(eng);
    }

}
