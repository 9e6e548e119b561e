/*
 * Describes the doubt of a union as one doubt type per field name. It has doubt info when any
 * field does, and it is as wide as its widest field doubt. Equality and hashing go by the field
 * map. union merges two such types field by field and requires identical field names.
 */
package com.rentenex.maxjlibs.types.composite;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.DoubtType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DFEUnionDoubtType extends DoubtType{

    private final Map<String,DoubtType> fieldDoubtTypes;

    DFEUnionDoubtType(Map<String,DoubtType> fieldDoubtTypes){
        // A new HashMap is made, so later changes to the caller's map do not alter this type.
        this.fieldDoubtTypes = new HashMap<String,DoubtType>(fieldDoubtTypes);
    }

    public Map<String,DoubtType> getFieldDoubtTypes() {
        // A read-only view; DFEUnion.castDoubtType looks up each field's doubt type here.
        return Collections.unmodifiableMap(fieldDoubtTypes);
    }

    @Override
    public boolean hasDoubtInfo() {
        for(DoubtType doubt : fieldDoubtTypes.values())
            if(doubt.hasDoubtInfo())
                return true;
        return false;
    }

    @Override
    public int getTotalBits() {
        int result = 0;
        for(DoubtType doubt : fieldDoubtTypes.values())
            result = Math.max(result,doubt.getTotalBits());
        return result;
    }

    @Override
    public String toString() {
        return "DFEUnionDoubtType"+fieldDoubtTypes.toString();
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof DFEUnionDoubtType && ((DFEUnionDoubtType) o).fieldDoubtTypes.equals(fieldDoubtTypes))
            return true;
        else
            return false;
    }

    @Override
    public int hashCode() {
        return fieldDoubtTypes.hashCode();
    }

	@Override
	public DFEUnionDoubtType union(DoubtType newDoubtType) {
        if(!(newDoubtType instanceof DFEUnionDoubtType))
            throw new MaxCompilerAPIError("Can only union with another DFEUnionDoubtType object.");
        DFEUnionDoubtType other = (DFEUnionDoubtType) newDoubtType;
        // The key sets must match exactly, so each lookup in the loop below finds its field.
        if(!other.fieldDoubtTypes.keySet().equals(fieldDoubtTypes.keySet()))
            throw new MaxCompilerAPIError("Cannot union doubt-types as fields are incompatible "+fieldDoubtTypes.keySet()+" vs. "+other.fieldDoubtTypes.keySet());
        Map<String,DoubtType> mergedMap = new HashMap<String,DoubtType>();
        for(Map.Entry<String,DoubtType> doubtType : fieldDoubtTypes.entrySet())
        {
            String field = doubtType.getKey();
            // Each field merges as the other type's doubt unioned with this one's.
            mergedMap.put(field, other.getFieldDoubtTypes().get(field).union(doubtType.getValue()));
        }
        return new DFEUnionDoubtType(mergedMap);
	}
}
