/*
 * Pairs a union doubt type with a union base type, handing both to the generic FullType.
 */
package com.rentenex.maxjlibs.types.composite;

import com.rentenex.maxcompiler.v2.kernelcompiler.types.FullType;

public class DFEUnionFullType extends FullType<DFEUnionDoubtType,DFEUnionType,DFEUnion> {
    protected DFEUnionFullType(DFEUnionDoubtType doubtType, DFEUnionType baseType) {
        super(doubtType, baseType);
    }

}
