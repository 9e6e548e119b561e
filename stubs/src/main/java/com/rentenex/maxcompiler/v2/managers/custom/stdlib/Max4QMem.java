// Stand-in for MaxCompiler's MAX4 QDR memories.
package com.rentenex.maxcompiler.v2.managers.custom.stdlib;

public enum Max4QMem {
	QMEM1, QMEM2
}
