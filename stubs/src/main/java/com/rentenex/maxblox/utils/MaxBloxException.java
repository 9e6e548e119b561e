// Stand-in for MaxBlox's exception, thrown when a MaxBlox block is used wrongly.
package com.rentenex.maxblox.utils;

import com.rentenex.maxcompiler.v2.managers.DFEManager;

public class MaxBloxException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public MaxBloxException(DFEManager manager, String format, Object... args) {
		super(args.length == 0 ? format : String.format(format, args));
	}
}
