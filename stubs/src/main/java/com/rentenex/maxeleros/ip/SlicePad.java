// Stand-in for MaxelerOS's slice/pad IP: connects streams of different widths.
// The stand-in records the connection; it checks no widths.
package com.rentenex.maxeleros.ip;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.DFELink;

public class SlicePad {
	private static void connect(CustomManager manager, DFELink source, DFELink sink) {
		if (manager == null || source == null || sink == null)
			throw MaxCompilerAPIError.nullParam(manager == null ? "manager" : source == null ? "source" : "sink");
		sink.connect(source);
	}

	/** Pads a narrow stream up to a wider sink. */
	public static class Padder {
		public static void padConnect(CustomManager manager, DFELink source, DFELink sink) {
			connect(manager, source, sink);
		}
	}

	/** Slices a wide stream down to a narrower sink. */
	public static class Slicer {
		public static void sliceConnect(CustomManager manager, DFELink source, DFELink sink) {
			connect(manager, source, sink);
		}
	}
}
