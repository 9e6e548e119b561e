package com.rentenex.maxjlibs.multipipe;

import com.rentenex.maxcompiler.v2.kernelcompiler.KernelLib;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelObjectVectorizable;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEVar;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStruct;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVector;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEVectorType;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a class just for useful methods which do not fit in to another class.
 *
 */
public class MPUtils extends KernelLib {

	/**
	 * Private; instances come only from newInstance.
	 */
	private MPUtils(KernelLib owner) {
		super(owner);
	}
	public static MPUtils newInstance(KernelLib owner) {
		return new MPUtils(owner);
	}

	/**
	 * Get struct member from vector of structs.  Output vector is
	 * an arrangement that makes processing easier.
	 *
	 * @param param the vector from which struct members are to be extracted
	 * @param memberName name ofthe member to be extracted
	 * @return vector of members
	 */
	@SuppressWarnings("unchecked")
	public <T extends KernelObjectVectorizable<T,?>> DFEVector <T>
			getStructMember(DFEVector<DFEStruct> param, String memberName)
	{
		// The cast is unchecked. T must match the member's real type, or the mismatch shows up
		// later where elements are used, not here.
		List<T> tmpList = new ArrayList<T>(param.getSize());
		for (int i=0; i<param.getSize(); i++) {
			tmpList.add( (T) param.get(i).get(memberName) );
		}
		return DFEVectorType.newInstance(tmpList);
	}

	/**
	 * Set a specified member of all structs in a vector with
	 * values from a vector of the same kind.
	 * @param param vector of structs whose member values are to be set
	 * @param memberName name of the member whose value is to be set
	 * @param value a vector of the values to be set, must be exactly the same length as the vector param
	 */
	public <T extends KernelObjectVectorizable<T,?>> void
			setStructMember(DFEVector<DFEStruct> param, String memberName, DFEVector<T> value)
	{
		// Only the first param.getSize() elements of value are read.
		for (int i=0; i<param.getSize(); i++) {
			param.get(i).set(memberName, value.get(i));
		}
	}

	/**
	 * Packing the vector into one word lets a single run-time offset move all elements together.
	 * The offset must stay within minOffset to maxOffset.
	 */
	public <T extends KernelObjectVectorizable<T,?>> DFEVector<T> dynamicOffset(DFEVector<T> V, DFEVar offset, int minOffset, int maxOffset) {
		DFEVar self = V.pack();
		self = stream.offset(self, offset, minOffset, maxOffset);
		DFEVectorType<T> de_type = V.getType();
		return de_type.unpack(self);
	}
}
