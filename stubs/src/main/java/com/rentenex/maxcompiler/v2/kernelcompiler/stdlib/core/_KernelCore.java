// Stand-in for MaxCompiler's internal access to a kernel's Photon nodes.
package com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.core;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler._Kernel;
import com.rentenex.photon.core.Node;
import com.rentenex.photon.core.PhotonDesignData;
import com.rentenex.photon.nodes.NodeInput;

public class _KernelCore {
	/** The Photon input node of the kernel's input {@code name}. */
	public static Node getInputNode(IO io, String name) {
		PhotonDesignData design = _Kernel.getPhotonDesignData(io.owner);
		if (!design.getDeclared(IO.INPUT).containsKey(name))
			throw new MaxCompilerAPIError("The kernel has no input named '" + name + "'");
		for (Node node : design.getNodes())
			if (node instanceof NodeInput && node.getOperation().equals("input " + name))
				return node;
		return new NodeInput(design, name);
	}
}
