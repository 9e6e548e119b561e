/*
 * Defines a union kernel type whose named fields overlay the same raw bits, each field starting at
 * bit 0, so writing one field and reading another reinterprets the same low bits. A struct type
 * holds the field names, field types, equality and hash. The union's width is recomputed as the
 * widest field. Instances are raw-bits slice assigners, either fresh or filled from a packed
 * variable, and are tagged with a doubt type gathered from every field.
 */
package com.rentenex.maxjlibs.types.composite;

import com.rentenex.maxcompiler.v2.errors.MaxConstantEncodingException;
import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.DoubtType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFETypeFactory;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;
import com.rentenex.maxcompiler.v2.utils.Bits;
import com.rentenex.maxjlibs.utils.SliceAssigner;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The kernel type of a {@link DFEUnion}: named fields of kernel types that share the same bits,
 * each starting at bit 0. The union is as wide as its widest field.
 */
public class DFEUnionType implements KernelType<DFEUnion> {

    /**
     * Used here only as a name-to-type table; its own width, which counts the fields one after
     * another, is not used, because getTotalBits below takes the maximum instead.
     */
    private final DFEStructType fields;

    /**
     * Constructor.
     *
     * @param fieldTypes The fields, made with {@link DFEStructType#sft(String, KernelType)}.
     */
    public DFEUnionType(DFEStructType.StructFieldType... fieldTypes) {
        fields = new DFEStructType(fieldTypes);
    }

    public int getNumberOfFields() {
        return fields.getNumberOfFields();
    }

    public Set<String> getFieldNames() {
        return fields.getFieldNames();
    }

    public KernelType<?> getTypeForField(String field_name) {
        return fields.getTypeForField(field_name);
    }

    @Override
    public int getTotalBits() {
        // Example: fields of 8 and 32 bits give 32, not the 40 a struct would take; with no fields
        // the result is 0.
        int bits = 0;
        for (String fieldName : getFieldNames())
            bits = Math.max(bits, getTypeForField(fieldName).getTotalBits());
        return bits;
    }

    @Override
    public boolean isConcreteType() {
        // One non-concrete field makes the whole union non-concrete, and a union with no fields
        // counts as concrete.
        for (String fieldName : getFieldNames())
            if (!getTypeForField(fieldName).isConcreteType())
                return false;
        return true;
    }

    @Override
    public DFEUnion newInstance(KernelLib owner) {
        return newUnion(new SliceAssigner<DFEVar>(owner, DFETypeFactory.dfeRawBits(getTotalBits())));
    }

    @Override
    public DFEUnion unpack(DFEVar src) {
        // Copies all of src into a fresh raw-bits assigner as wide as the union, from which each
        // field then reads its own low bits.
        SliceAssigner<DFEVar> data = new SliceAssigner<DFEVar>(src.getKernel(), DFETypeFactory.dfeRawBits(getTotalBits()));
        data.setBits(0, getTotalBits(), src);
        return newUnion(data);
    }

    private DFEUnion newUnion(SliceAssigner<DFEVar> data) {
        DFEUnion union = new DFEUnion(this, data, null);
        // Each field's doubt type is read through the new union itself, and the union is then
        // recast to carry all of them together.
        Map<String, DoubtType> fieldDoubtTypes = new HashMap<String, DoubtType>();
        for (String fieldName : getFieldNames())
            fieldDoubtTypes.put(fieldName, union.<KernelObject<?>>get(fieldName).getDoubtType());
        return union.castDoubtType(new DFEUnionDoubtType(fieldDoubtTypes));
    }

    /**
     * Encodes the value of one field, given as a map from its name to its value.
     */
    @Override
    public Bits encodeConstant(Object value) {
        if (!(value instanceof Map) || ((Map<?, ?>) value).size() != 1)
            throw new MaxConstantEncodingException("A union constant is a map holding the value of one field, not " + value);
        // Only the single entry is used: its key must be a field name and its value a constant
        // that field's type can encode. Example: {"a": 5} with an 8-bit field a places the
        // encoding of 5 in bits 0 to 7 of a word as wide as the union.
        Map.Entry<?, ?> field = ((Map<?, ?>) value).entrySet().iterator().next();
        Bits fieldBits = getTypeForField((String) field.getKey()).encodeConstant(field.getValue());
        return new Bits(getTotalBits()).setBits(0, fieldBits);
    }

    /**
     * Decodes the bits as each of the fields, into a map from field name to value.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <C> C decodeConstant(Bits raw) {
        // The LinkedHashMap keeps the fields in the order getFieldNames gives them. Each field
        // decodes only its own low bits (an 8-bit field of a 32-bit union reads bits 0 to 7), so
        // one constant yields a value for every field at once.
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (String fieldName : getFieldNames()) {
            KernelType<?> fieldType = getTypeForField(fieldName);
            values.put(fieldName, fieldType.decodeConstant(raw.getBitsRaw(0, fieldType.getTotalBits())));
        }
        return (C) values;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode both defer to the field struct, so two unions match exactly when
        // their struct types do.
        return o instanceof DFEUnionType && ((DFEUnionType) o).fields.equals(fields);
    }

    @Override
    public int hashCode() {
        return fields.hashCode();
    }

    @Override
    public String toString() {
        return "DFEUnionType" + getFieldNames();
    }
}
