// Stand-in for Photon's three-input adder factory.
package com.rentenex.photon.libs;

import com.rentenex.photon.core.Node;
import com.rentenex.photon.core.PhotonDesignData;
import com.rentenex.photon.core.Var;
import com.rentenex.photon.core.VarTyped;

public class TriAddFactory {
	private final PhotonDesignData design;

	public TriAddFactory(PhotonDesignData design) {
		this.design = design;
	}

	/** a + b + c in one adder: a new node of a's type. */
	public VarTyped add3(Var a, Var b, Var c) {
		Node node = new Node(design, "add3");
		node.addOperand(a);
		node.addOperand(b);
		node.addOperand(c);
		return new VarTyped(design, a.getType(), node);
	}
}
