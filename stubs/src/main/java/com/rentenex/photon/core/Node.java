// Stand-in for Photon's graph node: an operation with named inputs and outputs.
package com.rentenex.photon.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Node {
	private final PhotonDesignData design;
	private final String operation;
	private final List<Var> operands = new ArrayList<Var>();
	private final Map<String, Var> inputs = new LinkedHashMap<String, Var>();
	private double squashFactor = -1;

	public Node(PhotonDesignData design, String operation) {
		this.design = design;
		this.operation = operation;
		design.addNode(this);
	}

	public PhotonDesignData getDesignData() {
		return design;
	}

	public String getOperation() {
		return operation;
	}

	public void addOperand(Var operand) {
		operands.add(operand);
	}

	public void connectInput(String name, Var source) {
		inputs.put(name, source);
		operands.add(source);
	}

	/** The type of an output, by default that of the first input. */
	protected Object getOutputType(String name) {
		if (operands.isEmpty())
			throw new IllegalStateException("Node " + operation + " has no input to type output '" + name + "'");
		return operands.get(0).getType();
	}

	public Var connectOutput(String name) {
		return new VarTyped(design, getOutputType(name), this);
	}

	public void setSquashFactor(double squashFactor) {
		this.squashFactor = squashFactor;
	}

	@Override
	public String toString() {
		return operation;
	}
}
