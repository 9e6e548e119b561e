// Stand-in for Photon's variable: one node of the design graph that knows its type and source.
package com.rentenex.photon.core;

public class Var {
	private final PhotonDesignData design;
	private final Object type;
	private final Node srcNode;
	private final Object constant;
	private Var source;

	public Var(PhotonDesignData design, Object type, Node srcNode, Object constant) {
		this.design = design;
		this.type = type;
		this.srcNode = srcNode;
		this.constant = constant;
	}

	public PhotonDesignData getDesignData() {
		return design;
	}

	/** The type of this variable (a stand-in kernel type). */
	public Object getType() {
		return type;
	}

	/** The node computing this variable; for a connected sourceless variable, that of its source. */
	public Node getSrcNode() {
		return srcNode != null || source == null ? srcNode : source.getSrcNode();
	}

	/** The constant value, or null when this is not a constant. */
	public Object getConstant() {
		return constant;
	}

	public Var getSource() {
		return source;
	}

	/** Records the one source of a sourceless variable; false when it had one already. */
	public boolean setSource(Var source) {
		if (this.source != null || srcNode != null)
			return false;
		this.source = source;
		return true;
	}
}
