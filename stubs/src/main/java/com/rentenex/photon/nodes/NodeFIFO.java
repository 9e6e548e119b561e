// Stand-in for Photon's FIFO node: delays its "input" by a stream offset; its output has the input's type.
package com.rentenex.photon.nodes;

import com.rentenex.photon.core.Node;
import com.rentenex.photon.core.PhotonDesignData;
import com.rentenex.photon.core.StreamOffsetEq;

public class NodeFIFO extends Node {
	public NodeFIFO(PhotonDesignData design, String groupPath, StreamOffsetEq depth) {
		super(design, "fifo " + depth);
	}
}
