package com.rentenex.maxjlibs.buffer;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;

import java.util.Set;

/**
 * Types.
 *
 * Collection of data types used by the Output Buffer.
 */

public class Types extends KernelLib {
	/**
	 * PointControlType.
	 *
	 * Point Control structs contain control bits for an output buffer as well as
	 * a location and sharding information. Sharding information is ignored by
	 * the MovingWindowOutputBuffer.
	 */
	public abstract static class PointControlType extends DFEStructType {
		/**
		 * Fields are looked up by these exact names, so any custom type must use them.
		 */
		public static final String FIRST_INSTANCE = "firstInstance";
		public static final String LAST_INSTANCE = "lastInstance";
		public static final String LOCATION = "location";
		public static final String IS_MASTER = "isMaster";

		/**
		 * Construction fails unless all three fields the buffer relies on are present.
		 */
		private PointControlType(StructFieldType... types) {
			super(types);
			Set<String> fieldNames = getFieldNames();
			if (!fieldNames.contains(FIRST_INSTANCE))
					throw new IllegalArgumentException("Point control type must contain " + FIRST_INSTANCE + " field.");
			if (!fieldNames.contains(LAST_INSTANCE))
					throw new IllegalArgumentException("Point control type must contain " + LAST_INSTANCE + " field.");
			if (!fieldNames.contains(LOCATION))
					throw new IllegalArgumentException("Point control type must contain " + LOCATION + " field.");
		}

		/**
		 * Generates a point control type of the default size (14 bits).
		 */
		public static PointControlType newInstance() {
			// 14 is the width of the location field. With the two 1-bit flags, the plain struct is
			// 16 bits.
			return newInstance(14);
		}

		/**
		 * Generates a point control type with a given location size.
		 */
		public static PointControlType newInstance(int locBits) {
			return newInstance(locBits, false);
		}

		/**
		 * Generates a point control type with a given location size and a sharding
		 * information field.
		 */
		public static PointControlType newInstance(int locBits, boolean hasShards) {
			if (hasShards) {
				return new MasterPointControlType(locBits);
			} else {
				return new PlainPointControlType(locBits);
			}
		}
	}

	static final class PlainPointControlType extends PointControlType {
		private PlainPointControlType(int locBits) {
			super(sft(FIRST_INSTANCE, dfeBool()),
				  sft(LAST_INSTANCE, dfeBool()),
				  sft(LOCATION, dfeUInt(locBits)));
		}
	}

	/**
	 * isMaster adds one bit, which MovingWindowOutputBuffer only carries along and never reads.
	 */
	static final class MasterPointControlType extends PointControlType {
		private MasterPointControlType(int locBits) {
			super(sft(FIRST_INSTANCE, dfeBool()),
				  sft(LAST_INSTANCE, dfeBool()),
				  sft(LOCATION, dfeUInt(locBits)),
				  sft(IS_MASTER, dfeBool()));
		}
	}
}
