// Stand-in for Photon's design data: the graph of one kernel.
package com.rentenex.photon.core;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PhotonDesignData {
	private final String name;
	private final List<Node> nodes = new ArrayList<Node>();
	private final Map<String, Map<String, Object>> declared = new LinkedHashMap<String, Map<String, Object>>();

	public PhotonDesignData(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getGroupPath() {
		return name;
	}

	void addNode(Node node) {
		nodes.add(node);
	}

	public List<Node> getNodes() {
		return nodes;
	}

	/** Declares a named port of a kind ("input", "output", "scalar input", ...); a name is declared once. */
	public void declare(String kind, String name, Object type) {
		for (Map<String, Object> names : declared.values())
			if (names.containsKey(name))
				throw new MaxCompilerAPIError("'" + name + "' is declared twice in " + this.name);
		getDeclared(kind).put(name, type);
	}

	/** The ports of a kind, by name, in the order they were declared. */
	public Map<String, Object> getDeclared(String kind) {
		Map<String, Object> names = declared.get(kind);
		if (names == null)
			declared.put(kind, names = new LinkedHashMap<String, Object>());
		return names;
	}
}
