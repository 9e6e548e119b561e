package com.rentenex.maxjlibs.hash;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.stdlib.KernelMath;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObject;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStruct;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;
import com.rentenex.maxcompiler.v2.utils.MathUtils;
import com.rentenex.maxjlibs.hash.functions.HashFunction;
import com.rentenex.maxjlibs.hash.functions.JenkinsHash;
import com.rentenex.maxjlibs.hash.mem.MemInterface;
import com.rentenex.maxjlibs.hash.mem.MemInterface.Buffer;
import com.rentenex.maxjlibs.hash.mem.MemInterface.MemType;

/**
 * A hash table that a kernel looks keys up in. Each entry (a valid bit, a key and its value) is kept in a memory of
 * the chosen {@link MemType}, which the host fills; a key is looked up in the entry at its Jenkins hash modulo the
 * number of entries, and is found when that entry is valid and holds the key.
 *
 * A custom manager connects the streams of the table's memory ({@link #getMemInterface()}).
 *
 * @param <T> type of the values
 */
public class MaxHash<T extends KernelObject<T>> extends KernelLib {

	private final String name;
	private final String prefix;
	private final int numEntries;
	private final HashFunction hashFunction;
	private final MemInterface memInterface;
	private final DFEVar bufferSelect;
	private DFEVar valid;
	private T result;

	/**
	 * @param owner kernel (library) the table belongs to
	 * @param name name of the table, unique in its kernel
	 * @param keyType type of the keys
	 * @param valueType type of the values
	 * @param numEntries number of entries
	 * @param memType memory that holds the entries
	 * @param baseAddressBursts first burst of the table in DRAM or QDR
	 * @param bufferSelect null for one table; else two tables, lookups read table B while it is true and the host
	 *            fills the other
	 */
	public MaxHash(KernelLib owner, String name, DFEType keyType, KernelType<T> valueType, int numEntries,
			MemType memType, int baseAddressBursts, DFEVar bufferSelect) {
		super(owner);
		this.name = name;
		// Maxfile constants are named from this, e.g. kernel "K" and table "T" give "K_T_...", so
		// tables in different kernels do not clash.
		this.prefix = getKernel().getName() + "_" + name;
		this.numEntries = numEntries;
		this.bufferSelect = bufferSelect;

		// The hash registers its own constant, prefix + "_JenkinsChunkWidth", when it is built.
		hashFunction = new JenkinsHash(this, prefix);
		DFEStructType entryType = new DFEStructType(
				DFEStructType.sft("valid", dfeBool()),
				DFEStructType.sft("key", keyType),
				DFEStructType.sft("value", valueType));
		// Double buffering is requested exactly when bufferSelect is non-null; bufferSelect is
		// passed on either way.
		memInterface = MemInterface.create(this, memType, "Table", entryType, baseAddressBursts, numEntries,
				bufferSelect != null, bufferSelect);
	}

	/**
	 * Looks up {@code key} where {@code enable} is true (once per table); read the value with {@link #getResult()}
	 * and whether it was found with {@link #getValid()}.
	 */
	public void lookup(DFEVar key, DFEVar enable) {
		// The remainder is below numEntries, so it fits the address width: 1000 entries give a
		// 10-bit index. Keys with the same index share one entry, and only the key stored there
		// can be found.
		DFEVar index = KernelMath.modulo(hashFunction.hash(key), numEntries)
				.cast(dfeUInt(MathUtils.bitsToAddress(numEntries)));

		DFEStruct entry;
		if (bufferSelect == null)
			entry = memInterface.get(enable, index);
		else
			entry = control.mux(bufferSelect,
					memInterface.get(enable.and(bufferSelect.complement()), index, Buffer.A),
					memInterface.get(enable.and(bufferSelect), index, Buffer.B));

		// A hit needs both the valid bit and an equal key. On a miss the value is still whatever
		// the entry holds.
		valid = ((DFEVar) entry.get("valid")).and(((DFEVar) entry.get("key")).eq(key));
		result = entry.get("value");
	}

	/** The value of the entry the key was looked up in. */
	public T getResult() {
		// Null until lookup has been called.
		return result;
	}

	/** True where the key was found. */
	public DFEVar getValid() {
		return valid;
	}

	public String getName() {
		return name;
	}

	public MemInterface getMemInterface() {
		return memInterface;
	}

	public void addMaxFileConstant(String constantName, int value) {
		// The name is prefixed, e.g. "Size" becomes "K_T_Size" for the example above.
		getManager().addMaxFileConstant(prefix + "_" + constantName, value);
	}

	public void addMaxFileStringConstant(String constantName, String value) {
		getManager().addMaxFileStringConstant(prefix + "_" + constantName, value);
	}

	public void simPrintf(DFEVar condition, String format, Object... args) {
		debug.simPrintf(condition, format, args);
	}
}
