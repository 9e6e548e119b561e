// Stand-in for Photon's typed variable.
package com.rentenex.photon.core;

public class VarTyped extends Var {
	public VarTyped(PhotonDesignData design, Object type, Node srcNode) {
		super(design, type, srcNode, null);
	}

	public VarTyped(PhotonDesignData design, Object type, Node srcNode, Object constant) {
		super(design, type, srcNode, constant);
	}
}
