/*
 * Represents a union value in a kernel. Every field is a view over the same low bits of one shared
 * slice assigner, so writing one field changes what the others read. Fields are unpacked once at
 * construction, in the type's field order. set, put and connect write bits through the assigner,
 * while packWithDoubt and packWithoutDoubt emit the widest field. castDoubtType and setDoubt
 * return a new union on the same assigner with its fields replaced by transformed ones, and both
 * cast overloads end in an exception.
 */
package com.rentenex.maxjlibs.types.composite;

import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.errors._AlreadyConnectedException;
import com.rentenex.maxcompiler.v2.kernelcompiler.Kernel;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.DoubtType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObjectVectorizableNull;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types._InternalUtils;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxjlibs.utils.SliceAssigner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DFEUnion extends KernelObjectVectorizableNull<DFEUnion, DFEUnion> {

    /**
     * Supplies field names, per-field types and the total width that connect drives.
     */
    private final DFEUnionType type;
    /**
     * pack and setDoubt branch on whether this carries doubt info.
     */
    private final DFEUnionDoubtType doubtType;

    /**
     * Insertion order follows getFieldNames. That order fixes the order used by simWatch,
     * packToList and the widest-field search.
     */
    private final LinkedHashMap<String, KernelObject<?>> fields;
    /**
     * Copies made by castDoubtType and setDoubt reuse this same assigner, so writes through any of
     * them land in the same bits.
     */
    private final SliceAssigner<DFEVar> sliceAssigner;

    /**
     * Constructor.
     *
     * @param type The type of this object.
     * @param data The data to populate the object with.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    DFEUnion(DFEUnionType type, SliceAssigner<DFEVar> data, DFEUnionDoubtType doubtType) {
        this.type = type;
        this.doubtType = doubtType;
        this.sliceAssigner = data;

        // Create fields
        fields = new LinkedHashMap<String, KernelObject<?>>(type.getNumberOfFields());
        // Each field unpacks a slice starting at bit 0 with its own width, so an 8-bit field next
        // to a 32-bit one reads the low 8 of those 32 bits.
        for (String fieldName : type.getFieldNames())
            fields.put(fieldName,
                (KernelObject<?>) ((KernelType) type.getTypeForField(fieldName))
                        .unpack(data.merge().slice(0, ((KernelType) type.getTypeForField(fieldName)).getTotalBits())));
    }

    @Override
    public DFEUnionType getType() {
        return type;
    }

    @Override
    public DFEVar pack() {
        // Packing is refused while any field carries doubt info, so the caller must pick
        // packWithDoubt or packWithoutDoubt explicitly.
        if(getDoubtType().hasDoubtInfo()) //call via wrapper
            throw new MaxCompilerAPIError(getKernel().getManager(),"Cannot use pack() on this stream as it contains doubt information. If you want to explicitly discard this information use packWithoutDoubt(), otherwise use packWithDoubt().");
        else
            return packWithoutDoubt();
    }

    /**
     * Get a field of this DFEUnion by name.
     * <p>
     * The intended use of get is to chain it with <code>.simWatch(...)</code> or
     * <code>.connect(...)</code>.
     * <p>
     * Thus
     *
     * <pre>
     * <code>unionObj.get("f1").connect(DFEFloat... outputStream);</code>
     * </pre>
     *
     * is equivalent to
     *
     * <pre>
     * <code>unionObj.set("f1", DFEFloat... outputStream);</code>
     * </pre>
     *
     * @param field_name The name of the field to retrieve.
     * @return The field.
     */
    @SuppressWarnings("unchecked")
    public <T extends KernelObject<?>> T get(String field_name) {
        // The cast to T is unchecked, so asking for the wrong field class fails only where the
        // caller uses the result.
        KernelObject<?> field = fields.get(field_name);
        if(field==null)
            throw new MaxCompilerAPIError(getKernel().getManager(),"This DFEUnion does not have a field named '"+field_name+"'");
        return (T) field;
    }

    /**
     * Set a field from its name. Sets the bits used for that field to the
     * value of the field.
     *
     * @param field_name The name of the field whose value is to be set.
     * @param src The source for the value of field.
     * @return The field set.
     */
    @SuppressWarnings("unchecked")
    public <T extends KernelObject<?>> T set(String field_name, T src) {
        if(field_name == null)
            throw MaxCompilerAPIError.nullParam("field_name");
        if(src == null)
            throw MaxCompilerAPIError.nullParam("src");
        KernelObject<?> field = fields.get(field_name);
        // The name must be known to both the field map and the type; either miss gives the same
        // error.
        if(field==null)
            throw new MaxCompilerAPIError(getKernel().getManager(),"This DFEUnion does not have a field named '%s'.", field_name);
        KernelType<?> fieldType = type.getTypeForField(field_name);
        if(fieldType==null)
            throw new MaxCompilerAPIError(getKernel().getManager(),"This DFEUnion does not have a field named '%s'.", field_name);
        try {
            // Writes src into bits 0 up to the field's width, the region that field was unpacked
            // from. The assigner's exception is rethrown with this union and the field name
            // attached.
            sliceAssigner.setBits(0, fieldType.getTotalBits(), src);
        } catch (_AlreadyConnectedException e) {
            throw new _AlreadyConnectedException(this, field_name, e);
        }
        // Returns the stored field view with its doubt info removed, not src itself.
        return (T) field.removeDoubtInfo();
    }

    /**
     * Set a field. Sets the bits used for that field to the value of the
     * field.
     *
     * @param field_name The name of the field whose value is to be
     * set.
     * @param field The source for the value of field.
     */
    public <T extends KernelObject<?>> void put(String field_name, T field) {
        set(field_name, field);
    }

    /**
     * The KernelType overload forwards union targets here, so no cast succeeds.
     */
    public DFEUnion cast(DFEUnionType type) {
        throw new MaxCompilerAPIError("Casting is not supported on DFEUnion");
    }

    @Override
    public DFEUnion connect(DFEUnion oVec) {
        _InternalUtils.assertConnectTypes(this, oVec);
        // After the type check, drives the full type width from oVec, covering every field at
        // once.
        sliceAssigner.setBits(0, type.getTotalBits(), oVec);
        return this;
    }

    @Override
    public DFEUnion simWatch(String name) {
        // Each field is watched as name_field; for example, watching as u gives u_f1 for field f1.
        for (Map.Entry<String, KernelObject<?>> entry : fields.entrySet())
            entry.getValue().simWatch(name + "_" + entry.getKey());
        return this;
    }

    @Override
    @SuppressWarnings("deprecation")
    @Deprecated
    public DFEUnion watch(String name) {
        return simWatch(name);
    }

    @Override
    public Kernel getKernel() {
        // The kernel is taken from the first field in map order.
        return fields.values().iterator().next().getKernel();
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public KernelObject<?> cast(KernelType<?> newType) {
        if(newType instanceof DFEUnionType)
            return cast((DFEUnionType) newType);
        else
            throw new MaxCompilerAPIError(getKernel().getManager(),"Cannot cast from " + getType() + " to " + newType);
    }

    @Override
    public void setReportOnUnused(boolean reportOnUnused) {
        for (KernelObject<?> value : fields.values())
            value.setReportOnUnused(reportOnUnused);
    }

    @Override
    public List<DFEVar> packToList() {
        // Unlike packWithoutDoubt, this concatenates every field's list in field order. Fields f1
        // of 8 bits and f2 of 32 bits give f1's vars followed by f2's.
        if (!getType().isConcreteType())
            throw new MaxCompilerAPIError(getKernel().getManager(),
            		"Cannot pack DFEUnion as type " + getType() + " is not concrete.");

        List<DFEVar> result = new ArrayList<DFEVar>();
        for (KernelObject<?> value : fields.values())
            result.addAll(value.packToList());
        return result;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
    public DFEUnion castDoubtType(DoubtType newDoubt) {
        if(!(newDoubt instanceof DFEUnionDoubtType))
            throw new MaxCompilerAPIError(getKernel().getManager(),"Can only doubt-type cast DFEUnion using DFEUnionDoubtType object.");
        LinkedHashMap<String,KernelObject<?>> newFields = new LinkedHashMap<String,KernelObject<?>>();
        Map<String,DoubtType> fieldDoubt = ((DFEUnionDoubtType) newDoubt).getFieldDoubtTypes();
        for(Map.Entry<String,KernelObject<?>> field_obj : fields.entrySet()){
            String field_name = field_obj.getKey();
            // Each field is cast with the doubt type stored under its own name in the new union
            // doubt type.
            newFields.put(field_name, field_obj.getValue().castDoubtType(fieldDoubt.get(field_name)));
        }
        // The constructor unpacks fresh fields from the same assigner. putAll then overwrites each
        // one with its cast version, keeping the key order.
        DFEUnion result = new DFEUnion(type,sliceAssigner,(DFEUnionDoubtType)newDoubt);
        result.fields.putAll(newFields);
        return result;
    }

    @Override
    public DFEUnionDoubtType getDoubtType() {
        return doubtType;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
    public DFEVar packWithDoubt() {
        if (!getType().isConcreteType()) {
            throw new MaxCompilerAPIError(getKernel().getManager(),
                    "Cannot pack DFEUnion as type " + getType() + " is not concrete.");
        }
        int maxDataBits = 0;
        KernelObject<?> argMaxType = null;
        for (KernelObject<?> value : fields.values()) {
             // Keeps the first field with strictly more bits than any before it. Widths 16, 32, 32
             // select the first 32-bit field, and that field's packing becomes the union's.
             if (value.getType().getTotalBits() > maxDataBits) {
                 maxDataBits = value.getType().getTotalBits();
                 argMaxType = value;
             }
        }
        return argMaxType.packWithDoubt();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
    public DFEVar packWithoutDoubt() {
        if (!getType().isConcreteType()) {
            throw new MaxCompilerAPIError(getKernel().getManager(),
                    "Cannot pack DFEUnion as type " + getType() + " is not concrete.");
        }
        int maxDataBits = 0;
        KernelObject<?> argMaxType = null;
        for (KernelObject<?> value : fields.values()) {
             if (value.getType().getTotalBits() > maxDataBits) {
                 maxDataBits = value.getType().getTotalBits();
                 argMaxType = value;
             }
        }
        return argMaxType.packWithoutDoubt();
    }

    @Override
    public DFEVar hasDoubt() {
        // Starts from constant false and ORs in each field's flag, so the result is high when any
        // field is in doubt.
        DFEVar has_doubt = getKernel().constant.var(false);
        for (KernelObject<?> obj : fields.values())
            has_doubt = has_doubt.or(obj.hasDoubt());
        return has_doubt;
    }

    @Override
    public DFEUnion setDoubt(DFEVar has_doubt) {
        // Both single-argument forms default to OVERRIDE.
        return setDoubt(has_doubt, SetDoubtOperation.OVERRIDE);
    }

    @Override
    public DFEUnion setDoubt(boolean has_doubt) {
        return setDoubt(has_doubt, SetDoubtOperation.OVERRIDE);
    }

    @SuppressWarnings("rawtypes")
	@Override
    public DFEUnion setDoubt(DFEVar has_doubt, SetDoubtOperation set_doubt_op) {
        // Only unions whose doubt type carries info may have doubt set.
        if(!getDoubtType().hasDoubtInfo()) //call via wrapper
        {
            throw new MaxCompilerAPIError(getKernel().getManager(),"Cannot use setDoubt on this stream as it does not contain doubt information.");
        }
        LinkedHashMap<String,KernelObject<?>> doubtFields = new LinkedHashMap<String,KernelObject<?>>();
        for(Map.Entry<String,KernelObject<?>> field_obj : fields.entrySet()){
            doubtFields.put(field_obj.getKey(),field_obj.getValue().setDoubt(has_doubt, set_doubt_op));
        }
        // The new union shares the assigner and doubt type; its constructor-made fields are
        // replaced by the per-field results.
        DFEUnion result = new DFEUnion(type, sliceAssigner,doubtType);
        result.fields.putAll(doubtFields);
        return result;
    }

    @Override
    public DFEUnion setDoubt(boolean has_doubt, SetDoubtOperation set_doubt_op) {
        // Turns the flag into a kernel constant and reuses the DFEVar path.
        return setDoubt(getKernel().constant.var(has_doubt), set_doubt_op);
    }
}
