package com.rentenex.maxjlibs.network.proto;

import static com.rentenex.maxblox.statemachine.SMUtils.extractByte;
import static com.rentenex.maxblox.statemachine.SMUtils.extractBytes;

import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmAssignableValue;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateValue;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;
import com.rentenex.maxcompiler.v2.utils.MathUtils;
import com.rentenex.maxjlibs.network.TCPFramerSM;
import com.rentenex.maxjlibs.network.TCPFramerTypes;

/**
 * Parse a FIX protocol header. The FIX protocol is text-based and specifies the
 * length of the body in the header. The fixed part of the header looks like this
 *
 * <pre>
 * 8=FIX.4.1|9=nn
 * </pre>
 *
 * where "nn" represents a human readable length, followed by the ASCII code
 * corresponding to the `|' symbol (0x01)
 *
 * The body of the message has length computed by the "nn" value and is followed
 * by a checksum field of checksumLength bytes.
 */
public class FIXProtoSpec extends FramerProtocolSpec {
	/**
	 * Covers 12 fixed header bytes, up to 8 length digits and the delimiter, which is bytes 0 to
	 * 20.
	 */
	private static final int minimumHeaderSize = 13 + 8 /* maximum digits */;
	
	/**
	 * Seven bytes: "10=", three checksum digits and the delimiter.
	 */
	private static final int checksumLength = 3 + 4;
	
	private static final int lengthDelimOffset = 9;
	/**
	 * The first length digit follows "9=", which sits at bytes 10 and 11.
	 */
	private static final int lengthOffset = lengthDelimOffset + 3;
	
	/**
	 * Four bits are enough for a digit count from 0 to 8.
	 */
	private static final DFEsmValueType lengthSizeType = dfeUInt(MathUtils.bitsToRepresent(8));
	
	private final TCPFramerSM framer;
	/**
	 * Written by validateLength and read in decodeMessageLength as a registered value, so the
	 * decode uses the digit count from an earlier tick's validation.
	 */
	private final DFEsmStateValue lengthSizeState;
	
	protected FIXProtoSpec(TCPFramerSM framer) {
		super(framer);
		this.framer = framer;
		this.lengthSizeState = framer.state.value(lengthSizeType, 0, "lengthSize");
	}

	@Override
	public DFEsmValue verifySignature(DFEsmValue data) {
		// FIX messages start with 8=FIX.4.X, followed by the delimiter,
		// the value 9 and then '=':
		// 8=FIX.4.X|9=
		// 0 1234567 8

		return ((extractByte(data, lengthDelimOffset).eq('\1'))
				.and((extractByte(data, lengthDelimOffset + 1)).eq('9')))
				.and((extractByte(data, lengthDelimOffset + 2).eq('=')));
	}

	@Override
	public DFEsmValue decodeMessageLength(DFEsmValue data) {
		DFEsmValue lengthBytes = extractBytes(data, lengthOffset + 8, lengthOffset);

		// Parse it as a decimal number
		// Then return the message length
		// Message length = header up to the length + length digits + delimiter
		//                  + body length + checksumLength
		
		DFEsmValue lengthSize = lengthSizeState;
		
		_IF(framer.getCurrentState().eq(TCPFramerSM.FramerStates.PipeMessageLengthDecode));
		framer.printf("decodeString: (Length = %d) ", lengthSize);
		framer.printString(lengthBytes);
		_END_IF();
		
		final DFEsmAssignableValue decodedFIXLength = assignable.value(
				TCPFramerTypes.lengthType);
		for (int digit = 0; digit < 8; digit++) {
			// The low nibble of an ASCII digit is its value. Digits beyond lengthSize stay 0.
			DFEsmAssignableValue decodedDigit = assignable.value(dfeUInt(4));
			decodedDigit.connect(0);

			// Pick the character of this digit, counted from the least significant one
			for (int l = 1; l <= 8; l++)
				if (digit < l) {
					_IF(lengthSize.eq(l));
					decodedDigit
							.connect(extractByte(lengthBytes, l - (digit + 1)).slice(0, 4));
					_END_IF();
				}

			// Digits 0 to 4 give at most 99999. Each power of ten is a lookup of constants rather
			// than a multiply.
			if (digit <= 4) {
				DFEsmValue contribution;

				// Scale the digit by 10^digit
				if (digit > 4) {
					contribution = constant.value(TCPFramerTypes.lengthType, 0);
				} else if (digit != 0) {
					DFEsmAssignableValue output = assignable.value(TCPFramerTypes.lengthType);
					output.connect(constant.value(TCPFramerTypes.lengthType, 0));

					int pow10 = (int) Math.pow(10, digit);

					_SWITCH(decodedDigit);
					for (int value = 1; value < 10; value++) {
						_CASE(value);
						output.connect(constant.value(TCPFramerTypes.lengthType, value * pow10));
					}
					_OTHERWISE();
					output.connect(constant.value(TCPFramerTypes.lengthType, 0));
					_END_SWITCH();

					contribution = output;
				} else {
					contribution = decodedDigit.cast(TCPFramerTypes.lengthType);
				}
				
				_IF(framer.getCurrentState().eq(TCPFramerSM.FramerStates.PipeMessageLengthDecode));
				this.framer.printf("Index %d, Address: %d, contribution %d\n", digit, decodedDigit,
						contribution);
				_END_IF();

				if (digit == 0)
					decodedFIXLength.connect(contribution);
				else
					decodedFIXLength.connect(decodedFIXLength.add(contribution));
			} else {
				// A digit above the fifth makes the length at least 10^5, more than any message may be
				_IF(decodedDigit.neq(0));
				decodedFIXLength.connect(constant.value(TCPFramerTypes.lengthType, 100000));
				_END_IF();
			}
		}
		
		_IF(framer.getCurrentState().eq(TCPFramerSM.FramerStates.PipeMessageLengthDecode));
		framer.printf("sum = %d\n", decodedFIXLength);
		_END_IF();

		// Example: "9=65" followed by the delimiter gives 65 + 2 digits + 7 + 12 + 1 = 87 bytes in
		// total.
		DFEsmValue messageLength = decodedFIXLength.add(lengthSizeState.cast(TCPFramerTypes.lengthType)).add(constant.value(
				TCPFramerTypes.lengthType, checksumLength + lengthOffset + 1));
		
		_IF(framer.getCurrentState().eq(TCPFramerSM.FramerStates.PipeMessageLengthDecode));
		framer.printf("decodedFIXLength: %d, lengthSize: %d, totalMessageLength <-- %d\n", decodedFIXLength, lengthSizeState, messageLength);
		_END_IF();
		
		return messageLength;
	}

	@Override
	public DFEsmValue validateLength(DFEsmValue data) {
		// The length is valid if a delimiter follows within the maximum number of digits;
		// its position gives the number of digits
		DFEsmAssignableValue result = assignable.value(dfeBool());
		result.connect(false);
		lengthSizeState.next.connect(0);

		// A delimiter at byte 12+i means i digits, and the lowest such i wins. If there is no
		// delimiter in bytes 13 to 20, which includes a zero-digit length, the result stays false
		// and lengthSize stays 0.
		for (int i=1; i <= 8; i++) {
			DFEsmValue extractedChar = extractByte(data, lengthOffset + i);
			DFEsmValue isDelim = extractedChar.eq('\1');

			if (i == 1)
				_IF(isDelim);
			else
				_ELSE_IF(isDelim);

			result.connect(true);
			lengthSizeState.next.connect(constant.value(lengthSizeType, i));
		}
		_END_IF();
		
		DFEsmAssignableValue valid = assignable.value(dfeBool());
		valid.connect(true);
		
		for (int i=0; i <= 8; i++) {
			DFEsmValue extractedChar = extractByte(data, lengthOffset + i);
			DFEsmValue isDelim = extractedChar.eq('\1');
			
			_IF(framer.getCurrentState().eq(TCPFramerSM.FramerStates.PipeMessageLengthDecode));
			framer.printf("Length Test: Index " + i + ": extractedChar = %d ---> isDelim = %d\n", extractedChar, isDelim);
			_END_IF();
		}

		return result;
	}


	@Override
	public String getProtocolName() {
		return "FIX";
	}

	@Override
	public int getMinimumHeaderSizeBytes() {
		return minimumHeaderSize;
	}
	
	@Override
	public void addMaxfileConstants(DFEManager manager) {
		manager.addMaxFileConstant(getProtocolName() + "_maxNumBodyLengthDigits", 8);
		manager.addMaxFileConstant(getProtocolName() + "_checksumLength", checksumLength);
		manager.addMaxFileConstant(getProtocolName() + "_lengthDelimOffset", lengthDelimOffset);
		manager.addMaxFileConstant(getProtocolName() + "_lengthOffset", lengthOffset);
	}
}
