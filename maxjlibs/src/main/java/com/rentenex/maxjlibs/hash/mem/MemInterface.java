/*
 * Base of the hash-table memory back ends. A factory picks an implementation from MemType, and the
 * base class keeps the name, entry type, size and double-buffering flag. It records the memory
 * type as a max-file string constant and derives the names used for constants, CPU mappings and
 * streams. Subclasses supply reads, the type tag, and stream wiring on both the kernel and manager
 * sides.
 */
package com.rentenex.maxjlibs.hash.mem;

import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStruct;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;
import com.rentenex.maxcompiler.v2.managers.custom.CustomManager;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.KernelBlock;
import com.rentenex.maxjlibs.hash.MaxHash;
import com.rentenex.maxjlibs.hash.MaxHashException;

import java.util.ArrayList;
import java.util.List;

public abstract class MemInterface {

    public enum Buffer {A, B};

    public enum MemType {
        UNDEFINED,
        FMEM,
        DEEP_FMEM,
        LMEM,
        QDR
    };

    /**
     * bufferSelect is passed only to DeepFMem, and baseAddressBursts only to LMem and QDR;
     * UNDEFINED or any other value throws.
     */
    public static MemInterface create(MaxHash<?> owner, MemType type, String name, DFEStructType structType,
                                      int baseAddressBursts, int numEntries, boolean separateTables, DFEVar bufferSelect)
    {
        if(type == MemType.LMEM)
            return new LMemInterface(owner, name, structType, numEntries, separateTables, baseAddressBursts);
        else if(type == MemType.QDR)
            return new QDRInterface(owner, name, structType, numEntries, separateTables, baseAddressBursts);
        else if(type == MemType.FMEM)
            return new FMemInterface(owner, name, structType, numEntries, separateTables);
        else if(type == MemType.DEEP_FMEM)
            return new DeepFMemInterface(owner, name, structType, numEntries, separateTables, bufferSelect);
        else
            throw new MaxHashException("Invalid memory type.");
    }

    private final MaxHash<?> hash;
    private final String memName;
    private final DFEStructType entryType;
    private final int entryCount;
    private final boolean doubleBuffered;

    public MemInterface(MaxHash<?> owner, String name, DFEStructType type, int numEntries, boolean separateBuffers) {
        this.hash = owner;
        this.memName = name;
        this.entryType = type;
        this.entryCount = numEntries;
        this.doubleBuffered = separateBuffers;

        // getType() is called here, before subclass fields are assigned, so overrides must not
        // depend on subclass state; the shown ones return literals.
        String memType = getType();
        hash.addMaxFileStringConstant(memName + "_" + "MemType", memType);
    }

    /**
     * Constants are prefixed with the memory name, e.g. memory "tbl" and constant
     * "BaseAddressBursts" give "tbl_BaseAddressBursts".
     */
    final void addConstant(String constant, int value) {
        hash.addMaxFileConstant(memName + "_" + constant, value);
    }
    
    public String getMemName() {
        return memName;
    }

    public String getTableMemName() {
        return hash.getName() + "_" + getMemName();
    }

    /**
     * Names nest as kernel name, hash name and memory name, joined by underscores.
     */
    public String getFullName() {
        return hash.getKernel().getName() + "_" + getTableMemName();
    }

    protected MaxHash<?> getOwner() {
        return hash;
    }

    protected DFEStructType getStructType() {
        return entryType;
    }

    protected int getNumEntries() {
        return entryCount;
    }

    public boolean isDoubleBuffered() {
        return doubleBuffered;
    }

    protected abstract String getType();

    /**
     * Returns buffer A alone when single-buffered, otherwise A then B.
     */
    public List<Buffer> getBuffers() {
        List<Buffer> buffers = new ArrayList<Buffer>();
        if(isDoubleBuffered())
            for(Buffer buffer : Buffer.values())
                buffers.add(buffer);
        else
            buffers.add(Buffer.A);
        return buffers;
    }

    public boolean hasLMemStream() {
        return false;
    }

    public boolean hasQDRStream() {
        return false;
    }

    /**
     * Convenience form that always reads buffer A.
     */
    public DFEStruct get(DFEVar enable, DFEVar addr) {
        return get(enable, addr, Buffer.A);
    }

    public abstract DFEStruct get(DFEVar enable, DFEVar addr, Buffer buffer);

    /**
     * The suffix is added only when double-buffered, so single-buffered stream names carry no
     * "_A".
     */
    private String bufferSuffix(Buffer buffer) {
        return (isDoubleBuffered() ? "_" + buffer.toString() : "");
    }

    public String getCmdStreamName(Buffer buffer) {
        return getFullName() + "_" + getType() + "ReadCmdStream" + bufferSuffix(buffer);
    }

    public String getDataStreamName(Buffer buffer) {
        return getFullName() + "_" + getType() + "ReadDataStream" + bufferSuffix(buffer);
    }

    public int getNumOccupiedBursts() { return 0; }

    /**
     * A one-bit constant, 1 for B and 0 for A; subclasses prepend it as the top address bit.
     */
    protected DFEVar getReadBufferIndex(Buffer buffer) {
        return getOwner().constant.var(buffer == Buffer.B);
    }

    public abstract void connectKernelMemoryStreams(CustomManager mg, KernelBlock kernel);

    public abstract void setupHostMemoryStreams(CustomManager mgr);
}
