/*
 * Sizes frames and structs in bus words, prints C-style declarations and printf dump code for
 * frame formats and struct types, and ties off unused links with a state machine.
 * getTotalFrameWidth sums the field widths, and getFrameLengthCycles divides that sum by the
 * link's data word width, rounding up. printFrameFormat and printValueDump walk the frame's fields
 * in order and pass each field's type to getCDeclaration or getPrintCommand. Those two share the
 * same width-rounding rules, so the dump code matches the declared layout. printDFEStructType
 * recurses through nested structs via printStructFields.
 */
package com.rentenex.maxjlibs.network;

import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFERawBits;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.base.DFEType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;
import com.rentenex.maxcompiler.v2.managers.custom.DFELink;
import com.rentenex.maxcompiler.v2.managers.custom._CustomManagers;
import com.rentenex.maxcompiler.v2.managers.custom.blocks.StateMachineBlock;
import com.rentenex.maxcompiler.v2.utils.MathUtils;
import com.rentenex.maxeleros.StreamingInterfaceTypePull;
import com.rentenex.maxeleros.managercompiler.core.Stream;
import com.rentenex.maxeleros.managercompiler.core.WrapperNode;
import com.rentenex.maxjlibs.utils.TieOffNode;
import com.rentenex.networking.v1.framed_kernels.FrameFormat;
import com.rentenex.networking.v1.framed_kernels.FramedLinkType;
import com.rentenex.networking.v1.managers.NetworkManager;

public class SomeUtils
{
	/**
	 * The word width is the bit width of the link struct's data field. For example, a 200-bit
	 * struct over a 64-bit data field takes ceil(200/64) = 4 cycles.
	 */
	public static int getStructLengthCycles(DFEStructType a_type, FramedLinkType a_link)
	{
		int word_bits = ((KernelType)a_link.getDFEStructType().getTypeForField(a_link.getData())).getTotalBits();
	
		return MathUtils.ceilDivide(a_type.getTotalBits(), word_bits);
	}
	
	public static int getFrameLengthCycles(FrameFormat a_frameFormat, FramedLinkType a_link)
	{
		int word_bits = ((KernelType)a_link.getDFEStructType().getTypeForField(a_link.getData())).getTotalBits();
		int frameBits = getTotalFrameWidth(a_frameFormat);
		return MathUtils.ceilDivide(frameBits,  word_bits);
	}
	
	/**
	 * A format with no fields gives 0.
	 */
	public static int getTotalFrameWidth(FrameFormat a_frameFormat)
	{
		int total = 0;
		
		for (String fieldName : a_frameFormat.getFieldNames()) {
			FrameFormat.FieldInfo <?> fieldInfo = a_frameFormat.getFieldInfo().get(fieldName);
			DFEType type = fieldInfo.getType();
			total += type.getTotalBits();
		}
		
		return total;
	}
	
	public static void printFrameFormat(FrameFormat a_frameFormat)
	{
		System.out.printf("%s {\n", a_frameFormat.getClass().getSimpleName());
		for (String fieldName : a_frameFormat.getFieldNames()) {
			FrameFormat.FieldInfo <?> fieldInfo = a_frameFormat.getFieldInfo().get(fieldName);
			DFEType type = fieldInfo.getType();
			System.out.print(getCDeclaration(fieldName, type, true));
		}
		System.out.printf("}\n");

		System.out.printf("\nTotal width: %d bits\n", getTotalFrameWidth(a_frameFormat));
	}
	
	public static void printValueDump(FrameFormat a_frameFormat)
	{
		for (String fieldName : a_frameFormat.getFieldNames()) {
			FrameFormat.FieldInfo <?> fieldInfo = a_frameFormat.getFieldInfo().get(fieldName);
			DFEType type = fieldInfo.getType();
			System.out.print(getPrintCommand(fieldName, type, true));
		}
		
		System.out.printf("\nTotal width: %d bits\n", getTotalFrameWidth(a_frameFormat));
	}
	
	/**
	 * Indentation is one tab per depth level. Nested struct fields recurse with depth+1, and every
	 * other field is cast to DFEType for getCDeclaration.
	 */
	private static void printStructFields(int a_depth, String a_name, DFEStructType a_type)
	{
		String indent = "";
		
		for (int i = a_depth; i > 0; i--)
			indent += "\t";
		
		System.out.printf(indent+"%s {\n", a_name);
		
		for (String fieldName : a_type.getFieldNames()) {
			KernelType<?> type = a_type.getTypeForField(fieldName);
			
			if (type instanceof DFEStructType)
				printStructFields(a_depth+1, fieldName, (DFEStructType)type);
			else
				System.out.print(indent+getCDeclaration(fieldName, (DFEType)type, true));
		}
		
		System.out.printf(indent+"}\n");		
	}
	
	public static void printDFEStructType(DFEStructType a_type)
	{
		printStructFields(0, a_type.getClass().getSimpleName(), a_type);
		
		System.out.printf("\nTotal width: %d bits\n", a_type.getTotalBits());
	}
	
	/**
	 * If the stream has a source descriptor, the link is consumed by a state machine input using
	 * the ADVANCE pattern. Otherwise the sink descriptor is used, and the state machine drives the
	 * link as an output using the STALL pattern. In both cases the pull or push mode mirrors the
	 * descriptor's streaming interface type.
	 */
	public static void tieOff(NetworkManager th, DFELink link)
	{
		TieOffNode tieOff = new TieOffNode(th);
		Stream stream = _CustomManagers.streamToImp(link);
		WrapperNode.IODesc prodDesc = stream.getSink();
		WrapperNode.IODesc consDesc = stream.getSource();
		String name = stream.getName();
		
		// Tie off the input link, and expect backpressure
		if (consDesc != null)
		{
			boolean isPull = (consDesc.getStreamingInterfaceType() instanceof StreamingInterfaceTypePull);
			tieOff.addIO(name, consDesc.getWidth(), TieOffNode.IODirection.IN, (isPull ? TieOffNode.IOStreamMode.PULL : TieOffNode.IOStreamMode.PUSH), TieOffNode.IOPattern.ADVANCE);
			
			StateMachineBlock tieOffSM = th.addStateMachine("tieOff_"+name, tieOff);
			tieOffSM.getInput(name).connect(link);
		}
		
		// Tie off the output link back pressure, send nothing
		else
		{
			boolean isPull = (prodDesc.getStreamingInterfaceType() instanceof StreamingInterfaceTypePull);
			tieOff.addIO(name, prodDesc.getWidth(), TieOffNode.IODirection.OUT,  (isPull ? TieOffNode.IOStreamMode.PULL : TieOffNode.IOStreamMode.PUSH), TieOffNode.IOPattern.STALL);
			
			StateMachineBlock tieOffSM = th.addStateMachine("tieOff_"+name, tieOff);
			
			link.connect(tieOffSM.getOutput(name));
		}

	}
	
	public static String getCDeclaration(String a_name, DFEType a_type, boolean a_tab)
	{
		String buffer = "";
		String typeStr = (!a_type.isBool() && a_type.isInt() ? "int" : "uint");
		int nFullBits = a_type.getTotalBits();
		// Widths up to 8 map to 8, 9–16 to 16, 17–32 to 32 and 33–64 to 64. Anything wider falls
		// back to 8, so it is declared as a byte array.
		int nBits = (nFullBits > 8 ?
					(nFullBits <= 16 ? 16 :
					(nFullBits <= 32 ? 32 :
					(nFullBits <= 64 ? 64 : 8
					)))
					: 8);
		// Raw bits whose width is a multiple of 8 are forced to 8-bit elements, so they print as a
		// character buffer.
		boolean isRawBits = (a_type instanceof DFERawBits && nFullBits % 8 == 0);

		// HACK for default String frames - force byte width so that RawBits of bus width kets printed out as C-string
		if (isRawBits) {
			nBits = 8;
		}
		
		boolean hasRemainder = (nFullBits % nBits != 0);
		
		String bxstr = (a_tab ? "\t" : "")+typeStr+nBits+"_t";
		String bxSpaced = bxstr;
		// The type name, including the optional tab, is padded to 10 characters so that field
		// names line up.
		while (bxSpaced.length() < 10)
			bxSpaced += " ";
		
		// We only support 1D arrays right now
		boolean isArray = (nFullBits > nBits);
		int nElements = (nFullBits / nBits);
		int bitRemainder = (nFullBits % nBits);
		String commentHdr = "";
		
		// For a non-array field with a remainder, this emits a C bit-field. For example, a 12-bit
		// signed int rounds to 16 bits, and 12 % 16 = 12 gives "int16_t name : 12;".
		String commonElem = bxSpaced+" "+a_name+(hasRemainder ? " : "+bitRemainder : "")+";";
		
		buffer = commonElem+commentHdr+"\n";
		
		// For example, a 100-bit non-raw field gets nBits 8, 12 elements and a remainder of 4.
		// That yields "uint8_t name[12];" followed by "uint8_t name_rem : 4;".
		if (isArray)
		{
			if (nElements == 1) {
				buffer = bxSpaced+" "+a_name+";"+commentHdr+"\n";
			}
			else {
				buffer = bxSpaced+" "+a_name+"["+nElements+"];"+commentHdr+"\n";
			}
			
			if (hasRemainder) {
				buffer += bxSpaced+" "+a_name+"_rem : "+bitRemainder+";\n";
			}
		}
		
		return buffer;
	}
	
	public static String getPrintCommand(String a_name, DFEType a_type, boolean a_tab)
	{
		String buffer = "";
		String typeStr = (!a_type.isBool() && a_type.isInt() ? "int" : "uint");
		int nFullBits = a_type.getTotalBits();
		int nBits = (nFullBits > 8 ?
					(nFullBits <= 16 ? 16 :
					(nFullBits <= 32 ? 32 :
					(nFullBits <= 64 ? 64 : 8
					)))
					: 8);
		boolean isRawBits = (a_type instanceof DFERawBits && nFullBits % 8 == 0);

		// HACK for default String frames - force byte width so that RawBits of bus width kets printed out as C-string
		if (isRawBits) {
			nBits = 8;
		}

		boolean hasRemainder = (nFullBits % nBits != 0);
		
		String bxstr = (a_tab ? "\t" : "")+typeStr+nBits+"_t";
		String bxSpaced = bxstr;
		while (bxSpaced.length() < 10)
			bxSpaced += " ";
		
		// We only support 1D arrays right now
		boolean isArray = (nFullBits > nBits);
		int nElements = (nFullBits / nBits);
		// 64-bit elements need the long length modifier, giving %lx.
		String suffix = (nBits == 64 ? "l" : "");
				
		// Scalars print as one hex value read from the struct pointer v.
		buffer = "printf(\""+a_name+": 0x%"+suffix+"x\\n\", v->"+a_name+");\n";
		
		// Raw-bit fields print as a string of at most nElements characters. For example, a 64-bit
		// raw field uses '%.8s'.
		if (isRawBits) {
			buffer = "printf(\""+a_name+": '%."+nElements+"s'\\n\", v->"+a_name+");\n";
		}
		else if (isArray)
		{
			String header = "printf(\""+a_name+": \\n\");\n";
			String printElem = "for (size_t i=0; i < "+nElements+"; i++)"+
							   " printf(\"\t[%d] 0x%x\\n\", i, v->"+a_name+"[i]);\n";
			
			buffer = header + printElem;
			
			if (hasRemainder) {
				buffer += "printf(\"\t[rem] 0x%x\\n\", v->"+a_name+"_rem);\n";
			}
		}
		
		return buffer;
	}
}
