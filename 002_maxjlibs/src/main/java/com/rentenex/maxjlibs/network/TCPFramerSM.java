package com.rentenex.maxjlibs.network;

import com.rentenex.maxblox.statemachine.SMUtils;
import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.composite.DFEStructType;
import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmAssignableValue;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmEnum;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmInput;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmOutput;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmSinglePortMappedROM;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmSinglePortRAM;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateEnum;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmStateValue;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.Latency;
import com.rentenex.maxcompiler.v2.statemachine.StateMachineLib;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPullInput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPullOutput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushInput;
import com.rentenex.maxcompiler.v2.statemachine.manager.DFEsmPushOutput;
import com.rentenex.maxcompiler.v2.statemachine.manager.ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.stdlib.Buffer;
import com.rentenex.maxcompiler.v2.statemachine.stdlib.Mem;
import com.rentenex.maxcompiler.v2.statemachine.stdlib._State;
import com.rentenex.maxcompiler.v2.statemachine.stdlib.buffer.DFEsmFifo;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;
import com.rentenex.maxcompiler.v2.utils.MathUtils;
import com.rentenex.maxjlibs.network.proto.FramerProtocolSpec;
import com.rentenex.maxjlibs.network.proto.ProtoSpecFactory;
import com.rentenex.networking.types.TCPRawTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * This state machine can be used to de-frame a stream of TCP data, into multiple streams of records.
 *
 * <p>Users of the de-framer need to supply an instance of {@link ProtoSpecFactory}, which will be used
 * to create a {@link FramerProtocolSpec}, describing the specific protocol to handle.  For details on how
 * to implement a protocol spec, please see {@link FramerProtocolSpec}.</p>
 */
public class TCPFramerSM extends ManagerStateMachine implements SMPrinting {

	public static final String INPUT_RX_EVENTS = "rxEventsInput";
	public static final String OUTPUT_RX_EVENTS = "rxEventsOutput";
	public static final String INPUT_RX_DATA_EVENTS = "rxDataEvents";
	public static final String INPUT_RX_CONN_STATE_EVENTS = "rxConnStateEvents";
	public static final String INPUT_RX_RESPONSE = "rxResponse";
	public static final String OUTPUT_RX_REQUEST = "rxRequest";
	public static final String OUTPUT_FRAMED = "framed";

	enum HeaderPart {
		HeaderWord0,HeaderWord1,HeaderWord2
	}

	public enum FramerStates {
		Reset,

		// clear connection records
		ClearConnectionRecordsStart,
		ClearConnectionRecords,

		// Wait for an event
		WaitEvent,

		// read event and process
		ReadEventPipe,
		EventPipe,
		EvalEvent,
		ConnectionRecordPipe,
		EvalConnection,

		// Prepare for a message
		MessageDrainPipe,
		HeaderFlush,
		ProcessHeader,

		// Process a message header
		PipeMessageLengthDecode,
		MessageLengthDecoded,
		HeaderEval,

		// Process a message payload
		ProcessPayload,
		PreEvaluate,

		EvalConnEvent,
		ErrorDrain,
		PreErrorDrain,
		CommitBack
	}

	// types
	private final TCPFramerTypes.DebugStructType debugStruct = new TCPFramerTypes.DebugStructType();
	private final TCPFramerTypes.ConnectionRecordType connectionRecordType;
	private final TCPFramerTypes.EventStruct eventStruct;
	private final TCPFramerTypes.TCPFramerLinkType framerLinkType;
	private final DFEsmValueType headerSizeType;
	private int minHeaderSizeBytes = 0;
	private final int maxHeaderSizeBytes;
	private final TCPRawTypes rawTypes;

	// IO
	private final DFEsmPullInput rxEventsInput;
	private final DFEsmPushOutput rxRequestOutput;
	private final DFEsmPushInput rxResponseInput;

	private final DFEsmStateEnum<FramerStates> currentState;
	private final DFEsmStateValue eventReady;

	private final DFEsmSinglePortRAM connectionRecordRam;
	private final DFEsmStateValue connectionRecordWriteData;
	private final DFEsmStateValue connectionRecordWriteEnable;

	private final DFEsmStateValue bytesNeeded;
	private final DFEsmStateValue bytesCounter;
	private final DFEsmStateValue requestCmd;
	private final DFEsmStateValue requestCmdValid;
	private final DFEsmStateValue rxDataReg;
	private final DFEsmStateValue rxDataRegValid;
	private final DFEsmStateValue headerStagingRegister;
	private final DFEsmStateValue headerStagingPosition;
	private final DFEsmStateValue receivedEnoughHeaderData; // TODO: better name
	private final DFEsmStateValue decodedMessageLength;
	private final DFEsmStateValue payloadPosition;
	private final DFEsmStateValue leftoverBytes;
	private final DFEsmStateValue rightShiftAmount;
	private final DFEsmStateValue lengthGood;
	private final DFEsmStateValue headerSigGood;
	private final DFEsmStateValue levelReg;
	private final DFEsmStateValue totalMessageStringLength;
	private final DFEsmStateValue outputReg;
	private final DFEsmStateValue outputRegValid;
	private final CoalescingBuffer outputCoalescer;

	// request/response data path
	private final DFEsmPullOutput framedOutput;
	private final DFEsmStateValue rxBytesCounter;
	private final DFEsmStateEnum<HeaderPart> headerPartSelect;
	private final ByteLevelShift shifter;

	// FramerStates
	private final DFEsmStateValue recordAddress;
	private final DFEsmStateValue recordAddressLast;
	private final DFEsmStateValue recordAddressFirst;
	private final DFEsmStateValue eventSize;
	private final DFEsmStateValue headerSeen;
	private final DFEsmStateValue headerSize;
	private final DFEsmStateValue header;
	private final DFEsmStateValue bytesNeededAfterHeader;
	private final DFEsmStateValue lastRxPos;
	private final DFEsmStateValue nextRxMod;
	private final DFEsmStateValue errorCode;
	private final DFEsmOutput currentStateOutput;
	private final DFEsmStateValue errorNeedSof;

	// TCP event handling
	private final DFEsmPushInput rxConnStateEventsInput;
	private final DFEsmValue connStateChange;
	private final DFEsmPushInput rxDataEventsInput;
	private final DFEsmPushOutput rxEventsOutput;
	private final DFEsmStateValue connectionState;
	private final DFEsmStateValue isConnectionEvent;

	// handling timeouts
	private final DFEsmStateValue rxDataTimeout;
	private final DFEsmStateValue rxEventsReg;
	private final DFEsmValueType timeoutCounterType;
	private final DFEsmInput timeoutThresholdInput;
	private final DFEsmStateValue countTimeouts;
	private final DFEsmStateValue timeoutThreshold;
	private final DFEsmStateValue frameCounter;
	private final DFEsmStateValue cycleCounter;
	private final DFEsmFifo outputFifo;
	private final DFEsmStateValue stalling;
	private final DFEsmInput maxMessageSizeInput;
	private final DFEsmStateValue maxMessageSize;
	private final DFEsmStateValue outputBufferEmpty;

	private final DFEsmStateValue rxSimultaneousEvent;
	private final DFEsmStateValue countSimultaneousEvent;
	private final DFEsmStateValue rxConnStateEventReg;

	// debug state
	private final DFEsmPushOutput debugStreamOutput;
	private final DFEsmStateValue debugReg;
	private final DFEsmStateValue debugRegValid;
	private final DFEsmStateValue rxDebugEventRegValid;
	private final DFEsmStateValue rxSimultaneousEventDelayed;
	private final DFEsmStateValue seenConsecutiveSimultaneousEvents;

	// Protocol support stuff
	private final DFEsmSinglePortMappedROM protocolSelectRom;
	private final DFEsmStateValue connectionAddress;
	private final DFEsmStateValue protocolSelect;
	private final List<FramerProtocolSpec> protocolSpecs;

	// more state
	private DFEsmOutput seenConsecutiveSimultaneousEventsOutput;
	private DFEsmOutput countSimultaneousEventsOutput;
	private DFEsmOutput outputBufferEmptyOutput;
	private DFEsmOutput bytesNeededOutput;
	private DFEsmOutput rxBytesCounterOutput;
	private DFEsmOutput recordAddressOutput;
	private DFEsmOutput levelRegOutput;
	private DFEsmOutput totalMessageStringLengthOutput;
	private DFEsmOutput lengthGoodOutput;
	private DFEsmOutput headerSigGoodOutput;
	private DFEsmOutput stallingOutput;
	private final DFEsmOutput countTimeoutsOutput;
	private final DFEsmStateValue isPrevErrors;

	public TCPFramerSM(DFEManager owner, TCPRawTypes rawTypes, List<ProtoSpecFactory> protoFactories) {
		super(owner);

		// first make a list of protocols
		if (protoFactories.size() <= 0)
			throw new MaxCompilerAPIError("Framer needs at least 1 protocol specification.");

		protocolSpecs = new ArrayList<FramerProtocolSpec>(protoFactories.size());
		for (ProtoSpecFactory fact : protoFactories) {
			FramerProtocolSpec spec = fact.create(this);
			protocolSpecs.add(spec);

			minHeaderSizeBytes = Math.max(minHeaderSizeBytes,spec.getMinimumHeaderSizeBytes());
		}
		maxHeaderSizeBytes = MathUtils.nextMultiple(minHeaderSizeBytes, 8); // TODO: Think about minimum header size vs actual header size
		headerSizeType = dfeUInt(MathUtils.bitsToRepresent(maxHeaderSizeBytes));
		connectionRecordType = new TCPFramerTypes.ConnectionRecordType(maxHeaderSizeBytes);

		this.rawTypes = rawTypes;
		framerLinkType = new TCPFramerTypes.TCPFramerLinkType(this.rawTypes);
		eventStruct = new TCPFramerTypes.EventStruct(this.rawTypes);

		owner.addMaxFileConstant("framer_minHeaderSizeBytes", minHeaderSizeBytes);
		owner.addMaxFileConstant("framer_maxHeaderSizeBytes", maxHeaderSizeBytes);

		TCPFramerConstants.addMaxfileConstants(owner, protocolSpecs);

		rxConnStateEventsInput = io.pushInput(INPUT_RX_CONN_STATE_EVENTS, dfeUInt(this.rawTypes.getConnStateEventType().getTotalBits()), 16);
		rxDataEventsInput = io.pushInput(INPUT_RX_DATA_EVENTS, dfeUInt(this.rawTypes.getEventType().getTotalBits()), 16);
		connStateChange = rxConnStateEventsInput.valid.and(SMUtils.extractField(rxConnStateEventsInput, this.rawTypes.getConnStateEventType(), "state_change"));
		rxConnStateEventReg = _State.value(state, dfeUInt(this.rawTypes.getConnStateEventType().getTotalBits()), "rxConnStateEvent_r");
		rxSimultaneousEvent = _State.value(state, dfeBool(), false, "rxSimulatneousEvent_r");
		rxSimultaneousEventDelayed = _State.value(state, dfeBool(), false, "rxSimulatneousEvent_rr");
		countSimultaneousEvent = _State.value(state, dfeUInt(32), 0, "countSimultaneousEvent_r");
		seenConsecutiveSimultaneousEvents = _State.value(state, dfeBool(), false, "seenConsecutiveSimultaneousEvents_r");

		rxEventsOutput = io.pushOutput(OUTPUT_RX_EVENTS, dfeUInt(eventStruct.getTotalBits()), 16);
		rxEventsInput = io.pullInput(INPUT_RX_EVENTS, dfeUInt(eventStruct.getTotalBits()));

		if (TCPFramerConstants.enableDebugStreams) {
			debugStreamOutput = io.pushOutput("debugStream", dfeUInt(128), 64);
			debugReg = _State.value(state, dfeUInt(debugStruct.getTotalBits()), "debugReg");
			debugRegValid = _State.value(state, dfeBool(), "debugRegValid");
			rxDebugEventRegValid = _State.value(state, dfeBool(), "rxDebugEventRegValid");
		} else {
			debugStreamOutput = null;
			debugReg = null;
			debugRegValid = null;
			rxDebugEventRegValid = null;
		}

		rxRequestOutput = io.pushOutput(OUTPUT_RX_REQUEST, dfeUInt(this.rawTypes.getRxRequestType().getTotalBits()), 4);
		rxResponseInput = io.pushInput(INPUT_RX_RESPONSE, dfeUInt(this.rawTypes.getRxDataRespType().getTotalBits()), 64);

		framedOutput = io.pullOutput(OUTPUT_FRAMED, dfeUInt(framerLinkType.getTotalBits()), 16);

		currentState = _State.enumerated(state, FramerStates.class, FramerStates.Reset, "currentState");
		eventReady = _State.value(state, dfeBool(), false, "eventReady");
		rxDataReg = _State.value(state, dfeUInt(this.rawTypes.getRxDataRespType().getTotalBits()), "rxDataReg");
		rxDataRegValid = _State.value(state, dfeBool(), false, "rxDataRegValid");
		lastRxPos = _State.value(state, dfeUInt(3), 0, "lastRxPos");
		nextRxMod = _State.value(state, dfeUInt(4), 8, "nextRxMod");

		if (protocolSpecs.size() > 1) {
			protocolSelectRom = mem.romMapped("protocolSelect", dfeUInt(MathUtils.bitsToAddress(protocolSpecs.size())), this.rawTypes.getMaxNumConnections(), Latency.ONE_CYCLE);
			protocolSelect = _State.value(state, dfeUInt(MathUtils.bitsToAddress(protocolSpecs.size())), 0, "protocolSelect");
		} else {
			protocolSelectRom = null;
			protocolSelect = null;
		}

		connectionRecordRam = mem.ram(dfeUInt(connectionRecordType.getTotalBits()), this.rawTypes.getMaxNumConnections(), Mem.SinglePortRAMMode.WRITE_FIRST, Latency.ONE_CYCLE);
		connectionRecordWriteData = _State.value(state, dfeUInt(connectionRecordType.getTotalBits()), "connectionRecordWriteBack");
		connectionRecordWriteEnable = _State.value(state, dfeBool(), "connectionRecordWriteBack");

		bytesNeeded = _State.value(state, dfeUInt(TCPInterfaceTypes.windowLevelBytesType.getTotalBits()), "bytesNeeded");
		bytesCounter = _State.value(state, dfeUInt(TCPInterfaceTypes.windowLevelBytesType.getTotalBits()), "bytesCounter");
		rxBytesCounter = _State.value(state, dfeUInt(TCPInterfaceTypes.windowLevelBytesType.getTotalBits()), "rxBytesCounter");
		requestCmd = _State.value(state, dfeUInt(this.rawTypes.getRxRequestType().getTotalBits()), "requestCmd");
		requestCmdValid = _State.value(state, dfeBool(), false, "requestCmdValid");
		headerStagingRegister = _State.value(state, dfeUInt(SMUtils.B(maxHeaderSizeBytes)), "headerStagingRegister");
		headerStagingPosition = _State.value(state, dfeUInt(MathUtils.bitsToAddress(maxHeaderSizeBytes)), "headerStagingPosition"); // points to next byte to write
		payloadPosition = _State.value(state, dfeUInt(TCPInterfaceTypes.windowLevelBytesType.getTotalBits()), "payloadPosition");
		leftoverBytes = _State.value(state, dfeUInt(TCPInterfaceTypes.windowLevelBytesType.getTotalBits()), "leftoverBytes");
		rightShiftAmount = _State.value(state, dfeUInt(TCPFramerConstants.modWidth), "rightShiftAmount");
		receivedEnoughHeaderData = _State.value(state, dfeBool(), "receivedEnoughHeaderData");
		lengthGood = _State.value(state, dfeBool(), false, "lengthGood");
		headerSigGood = _State.value(state, dfeBool(), false, "headerSigGood");
		levelReg = _State.value(state, TCPFramerTypes.levelRegType, 0, "levelReg");
		decodedMessageLength = _State.value(state, TCPFramerTypes.lengthType, "decodedMessageLength");
		totalMessageStringLength = _State.value(state, dfeUInt(TCPInterfaceTypes.windowLevelBytesType.getTotalBits()), 0, "totalMessageStringLength");
		outputReg = _State.value(state, dfeUInt(framerLinkType.getTotalBits()), "outputReg");
		outputRegValid = _State.value(state, dfeBool(), false, "outputRegValid");

		headerPartSelect = _State.enumerated(state, HeaderPart.class, "headerPartSelect");

		shifter = new ByteLevelShift(this, "shifter", ByteLevelShift.ShiftDirection.Right, 8);

		connectionAddress = _State.value(state, dfeUInt(MathUtils.bitsToAddress(this.rawTypes.getMaxNumConnections())), 0, "connectionAddress");
		recordAddress = _State.value(state, dfeUInt(MathUtils.bitsToAddress(this.rawTypes.getMaxNumConnections())), 0, "recordAddress");
		recordAddressLast = _State.value(state, dfeUInt(MathUtils.bitsToAddress(this.rawTypes.getMaxNumConnections())), this.rawTypes.getMaxNumConnections() - 1, "recordAddressLast");
		recordAddressFirst = _State.value(state, dfeUInt(MathUtils.bitsToAddress(this.rawTypes.getMaxNumConnections())), 0, "recordAddressFirst");
		eventSize = _State.value(state, dfeUInt(((KernelType<?>) this.rawTypes.getEventType().getTypeForField("size")).getTotalBits()), "eventSize");
		headerSeen = _State.value(state, dfeBool(), false, "headerSeen");
		headerSize = _State.value(state, dfeUInt(((KernelType<?>) connectionRecordType.getTypeForField("headerSize")).getTotalBits()), "headerSize");
		header = _State.value(state, dfeUInt(((KernelType<?>) connectionRecordType.getTypeForField("header")).getTotalBits()), "header");
		bytesNeededAfterHeader = _State.value(state, dfeUInt(((KernelType<?>) connectionRecordType.getTypeForField("BytesNeededAfterHeader")).getTotalBits()), "bytesNeededAfterHeader");
		errorCode = _State.value(state, dfeUInt(((KernelType<?>) framerLinkType.getTypeForField("errorCode")).getTotalBits()), TCPFramerConstants.FramerErrorCodes.NoError.ordinal(), "errorCode");
		errorNeedSof = _State.value(state, dfeBool(), false, "errorNeedSof");
		isPrevErrors = _State.value(state, dfeBool(), false, "isPrevErrors");
		isConnectionEvent = _State.value(state, dfeBool(), "isConnectionEvent");
		connectionState = _State.value(state, dfeUInt(MathUtils.bitsToAddress(TCPInterfaceTypes.ConnectionStates.values().length)), "connectionState");

		if (owner.isTargetSimulation()) {
			timeoutCounterType = dfeUInt(MathUtils.bitsToAddress(1024L*1024*1024));
		} else {
			timeoutCounterType = dfeUInt(16);
		}

		rxDataTimeout = _State.value(state, timeoutCounterType, 0, "rxDataTimeout");
		rxEventsReg = _State.value(state, dfeUInt(eventStruct.getTotalBits()), "rxEventsReg");

		countTimeouts = _State.value(state, dfeUInt(32), 0, "countTimeouts");
		timeoutThreshold = _State.value(state, timeoutCounterType, 1024, "timeoutThreshold");

		maxMessageSize = _State.value(state, TCPFramerTypes.maxMessageLengthType, "maxMessageSize");

		timeoutThresholdInput = io.scalarInput("timeoutThreshold", timeoutCounterType);
		countTimeoutsOutput = io.scalarOutput("countTimeouts", dfeUInt(32));
		maxMessageSizeInput = io.scalarInput("maxMessageSize", TCPFramerTypes.maxMessageLengthType);

		outputCoalescer = new CoalescingBuffer(this, framerLinkType);

		currentStateOutput = io.scalarOutput("currentState", dfeUInt(MathUtils.bitsToAddress(FramerStates.values().length)));

		if (TCPFramerConstants.enableDebug) {
			bytesNeededOutput = io.scalarOutput("bytesNeeded", bytesNeeded.getType());
			rxBytesCounterOutput = io.scalarOutput("rxBytesCounter", rxBytesCounter.getType());
			recordAddressOutput = io.scalarOutput("recordAddress", recordAddress.getType());
			levelRegOutput = io.scalarOutput("levelReg", dfeUInt(levelReg.getType().getTotalBits()));
			totalMessageStringLengthOutput = io.scalarOutput("totalMessageStringLength", totalMessageStringLength.getType());
			lengthGoodOutput = io.scalarOutput("lengthGood", lengthGood.getType());
			headerSigGoodOutput = io.scalarOutput("headerSigGood", headerSigGood.getType());
			stallingOutput = io.scalarOutput("stalling", dfeBool());
			outputBufferEmptyOutput = io.scalarOutput("outputBufferEmpty", dfeBool());
			countSimultaneousEventsOutput = io.scalarOutput("countSimultaneousEvents", dfeUInt(32));
			seenConsecutiveSimultaneousEventsOutput = io.scalarOutput("seenConsecutiveSimultaneousEvents", dfeBool());
		}

		outputBufferEmpty = _State.value(state, dfeBool(), "outputBufferEmpty");
		cycleCounter = _State.value(state, dfeUInt(64), 0, "cycleCounter");
		frameCounter = _State.value(state, dfeUInt(64), 0, "frameCounter");

		Buffer.DFEsmFifoConfig fifoConfig = new Buffer.DFEsmFifoConfig();
		fifoConfig.setProgrammableFull(TCPFramerConstants.outputBufferProgrammableFull);
		fifoConfig.setProgrammableEmpty(16);
		fifoConfig.setBufferSpec(Buffer.BufferSpec.UseBlockRam);
		fifoConfig.setHasDataCount();

		outputFifo = buffer.fifo(dfeUInt(framerLinkType.getTotalBits()), TCPFramerConstants.outputBufferDepth, fifoConfig);
		stalling = _State.value(state, dfeBool(), true, "stalling"); // starts out stalling

	}

	@Override
	protected void nextState() {
		outputCoalescer.nextState(outputReg, outputRegValid);
		cycleCounter.next.connect(cycleCounter.add(1));
		outputRegValid.next.connect(false); // reset output register every clock cycle
		eventReady.next.connect(false);
		connectionRecordWriteEnable.next.connect(false);
		headerPartSelect.next.connect(HeaderPart.HeaderWord0);

		rxEventsReg.next.connect(rxEventsInput); // Output event buffer feeds directly into states.

		// Reset the request command on each clock cycle
		SMUtils.assignField(requestCmd.next, this.rawTypes.getRxRequestType(), "read", true);
		SMUtils.assignField(requestCmd.next, this.rawTypes.getRxRequestType(), "discard", true);

		if (TCPFramerConstants.enableDebugStreams) {
			rxDebugEventRegValid.next.connect(false);
			SMUtils.assignField(debugReg.next, debugStruct, "Data", SMUtils.extractField(rxEventsReg, eventStruct, "Data").cast(dfeUInt(16)));
			SMUtils.assignField(debugReg.next, debugStruct, "eventType", SMUtils.extractField(rxEventsReg, eventStruct, "eventType"));
			SMUtils.assignField(debugReg.next, debugStruct, "socketID", SMUtils.extractField(rxEventsReg, eventStruct, "socketID").cast(dfeUInt(16)));
			SMUtils.assignField(debugReg.next, debugStruct, "evValid", rxDebugEventRegValid);
			SMUtils.assignField(debugReg.next, debugStruct, "RqSize", SMUtils.extractField(requestCmd, this.rawTypes.getRxRequestType(), "size").cast(dfeUInt(16)));
			SMUtils.assignField(debugReg.next, debugStruct, "RqSocketID", SMUtils.extractField(requestCmd, this.rawTypes.getRxRequestType(), "socket").cast(dfeUInt(16)));
			SMUtils.assignField(debugReg.next, debugStruct, "rqValid", requestCmdValid);
			SMUtils.assignField(debugReg.next, debugStruct, "padding", 0);
			debugRegValid.next.connect(rxDebugEventRegValid.or(requestCmdValid));
		}

		rxDataReg.next.connect(rxResponseInput);
		rxDataRegValid.next.connect(rxResponseInput.valid);

		outputBufferEmpty.next.connect(outputFifo.output.empty);

		// send stuff into connection record rams
		connectionRecordRam.address.connect(recordAddress);
		connectionRecordRam.dataIn.connect(connectionRecordWriteData);
		connectionRecordRam.writeEnable.connect(connectionRecordWriteEnable);

		rxConnStateEventReg.next.connect(rxConnStateEventsInput);
		rxSimultaneousEvent.next.connect(connStateChange.and(rxDataEventsInput.valid));
		rxSimultaneousEventDelayed.next.connect(rxSimultaneousEvent);
		_IF(rxSimultaneousEvent);
		{
			countSimultaneousEvent.next.connect(countSimultaneousEvent.add(1));

			_IF(rxSimultaneousEventDelayed);
			{
				seenConsecutiveSimultaneousEvents.next.connect(true);
			}
			_END_IF();
		}
		_END_IF();

		// read values from the ram
		DFEsmValue level = SMUtils.extractField(connectionRecordRam.dataOut, connectionRecordType, "level");
		DFEsmValue seenHeader = SMUtils.extractField(connectionRecordRam.dataOut, connectionRecordType, "SeenHeader");
		DFEsmValue rHeaderSize = SMUtils.extractField(connectionRecordRam.dataOut, connectionRecordType, "headerSize");
		DFEsmValue rHeader = SMUtils.extractField(connectionRecordRam.dataOut, connectionRecordType, "header");
		DFEsmValue rBytesNeededAfterHeader = SMUtils.extractField(connectionRecordRam.dataOut, connectionRecordType, "BytesNeededAfterHeader");
		DFEsmValue rLastRxPos = SMUtils.extractField(connectionRecordRam.dataOut, connectionRecordType, "LastRxPos");
		DFEsmValue rConnError = SMUtils.extractField(connectionRecordRam.dataOut, connectionRecordType, "ConnectionError");

		// if there are different protocols, need to select the right one based select rom
		if (protocolSpecs.size() > 1) {
			protocolSelectRom.address.connect(connectionAddress);
			DFEsmValue id = protocolSelectRom.dataOut;
			protocolSelect.next.connect(id);
			SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "protocolID", id);
		}

		// extract the relevant things from the received data
		DFEsmValue rxMod = SMUtils.extractField(rxDataReg, this.rawTypes.getRxDataRespType(), "mod");
		DFEsmValue rxData = SMUtils.extractField(rxDataReg, this.rawTypes.getRxDataRespType(), "data");

		_IF(rxDataRegValid); {
			lastRxPos.next.connect(lastRxPos.add(rxMod));

			int modWidth = MathUtils.bitsToRepresent(8);
			nextRxMod.next.connect(constant.value(dfeUInt(modWidth), 8).sub(lastRxPos.add(rxMod).cast(dfeUInt(modWidth))));
		}
		_END_IF();

		// default rxMod to 8 if there's no valid data
		DFEsmAssignableValue modWordsInt = assignable.value(dfeUInt(4));
		{
			modWordsInt.connect(rxMod.cast(dfeUInt(4)));

			_IF(rxMod.eq(0));
			modWordsInt.connect(constant.value(dfeUInt(4), 8));
			_END_IF();
		}

		// calculate a few signals for each protocol
		for (FramerProtocolSpec spec: protocolSpecs) {
			if (protocolSpecs.size() > 1)
				_IF(protocolSelect.eq(protocolSpecs.indexOf(spec)));

			headerSigGood.next.connect(spec.verifySignature(headerStagingRegister));
			lengthGood.next.connect(spec.validateLength(headerStagingRegister));
			decodedMessageLength.next.connect(spec.decodeMessageLength(headerStagingRegister).cast(decodedMessageLength.getType()));

			if (protocolSpecs.size() > 1)
				_END_IF();
		}

		// write header bytes into the header register
		writeHeaderBytes(rxDataRegValid, rxData, headerStagingRegister, headerStagingPosition);

		// shift incoming data into line up with the framer format
		DFEsmValue rxDataAlignedSmall = shifter.nextSingleCycle(rxData, rightShiftAmount);

		SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "sof",false);
		SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "eof",false);
		SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "mod",0);
		SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "errorCode",errorCode);

		SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "connectionStateValid",false);
		SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "containsData",false);
		SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "level", levelReg.cast(dfeUInt(18)));

		for (FramerStates stateValue : FramerStates.values()) {
			_IF(((DFEsmEnum) currentState).eq(stateValue));
			SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "currentState", stateValue.ordinal());
			_END_IF();
		}

		DFEsmValue receivedAllRequestedData = rxBytesCounter.eq(bytesNeeded);
		DFEsmValue receivingLastData = rxBytesCounter.add(modWordsInt.cast(rxBytesCounter.getType())).eq(bytesNeeded);
		DFEsmAssignableValue timedOut = assignable.value(dfeBool());
		timedOut.connect(false);

		_IF(timeoutThreshold.gt(0));
		{
			// Detect whether the input has timed out.
			timedOut.connect(rxDataTimeout.eq(timeoutThreshold));
		}
		_END_IF();

		if (TCPFramerConstants.enableDebugStreams)
			stalling.next.connect(outputFifo.input.progFull.or(debugStreamOutput.stall));
		else
			stalling.next.connect(outputFifo.input.progFull);

		outputFifo.input.writeEnable.connect(outputCoalescer.getOutputDataValid());
		outputFifo.input.dataIn.connect(outputCoalescer.getOutputData());
		outputFifo.output.readEnable.connect(framedOutput.read);

		requestCmdValid.next.connect(false);

		_SWITCH(currentState);
		{
			_CASE (FramerStates.Reset);
			{
				timeoutThreshold.next.connect(timeoutThresholdInput);
				currentState.next.connect(FramerStates.ClearConnectionRecordsStart);
				recordAddressFirst.next.connect(0);
				recordAddressLast.next.connect(this.rawTypes.getMaxNumConnections() - 1);
				_IF(maxMessageSizeInput.eq(0));
				{
					maxMessageSize.next.connect(16383); // TODO: Communicate past max message size to harness
				}
				_ELSE();
				{
					maxMessageSize.next.connect(maxMessageSizeInput);
				}
				_END_IF();
				printf("recordAddressLast = %d, maxMessageSize = %d\n", recordAddressLast.next, maxMessageSize.next);
			}
			_CASE (FramerStates.ClearConnectionRecordsStart);
			{
				recordAddress.next.connect(recordAddressFirst);
				connectionRecordWriteData.next.connect(0);
				connectionRecordWriteEnable.next.connect(true);
				printf("Clearing address: %d\n", recordAddress.next);
				_IF(recordAddressFirst.eq(recordAddressLast));
				{
					currentState.next.connect(FramerStates.WaitEvent);
				}
				_ELSE();
				{
					currentState.next.connect(FramerStates.ClearConnectionRecords);
				}
				_END_IF();
				printf("currentState: %s -> %s\n", currentState, currentState.next);
			}
			_CASE (FramerStates.ClearConnectionRecords);
			{
				recordAddress.next.connect(recordAddress.add(1));
				connectionRecordWriteData.next.connect(0);

				_IF(recordAddress.eq(recordAddressLast));
				{
					currentState.next.connect(FramerStates.WaitEvent);
					printf("currentState: %s -> %s\n", currentState, currentState.next);
				}
				_ELSE();
				{
					connectionRecordWriteEnable.next.connect(true);
					printf("Clearing address: %d\n", recordAddress.next);
				}
				_END_IF();
			}
			_CASE (FramerStates.WaitEvent);
			{
				_IF(rxEventsInput.empty.complement());
				{
					// data waiting on the stream, read it.
					currentState.next.connect(FramerStates.ReadEventPipe);
					printf("currentState: %s -> %s\n", currentState, currentState.next);
				}
				_END_IF();
			}
			_CASE (FramerStates.ReadEventPipe);
			{
				_IF(stalling.complement());
				{
					if (TCPFramerConstants.enableDebugStreams) {
						rxDebugEventRegValid.next.connect(true);
					}
					currentState.next.connect(FramerStates.EventPipe);
					printf("currentState: %s -> %s\n", currentState, currentState.next);
				}
				_END_IF();
			}
			_CASE (FramerStates.EventPipe);
			{
				DFEsmValue socketId = SMUtils.extractField(rxEventsReg, eventStruct, "socketID");
				DFEsmValue evType = SMUtils.extractField(rxEventsReg, eventStruct, "eventType");
				eventSize.next.connect(SMUtils.extractField(rxEventsReg, eventStruct, "Data").cast(eventSize.getType()));
				connectionState.next.connect(SMUtils.extractField(rxEventsReg, eventStruct, "Data").cast(connectionState.getType()));
				isConnectionEvent.next.connect(evType);
				connectionAddress.next.connect(socketId);
				recordAddress.next.connect(socketId);
				SMUtils.assignField(requestCmd.next, this.rawTypes.getRxRequestType(), "socket", socketId);
				currentState.next.connect(FramerStates.EvalEvent);
				SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "socket", socketId);
				printf("currentState: %s -> %s\n", currentState, currentState.next);
			}
			_CASE (FramerStates.EvalEvent);
			{
				printf("Reading from address: %d\n", recordAddress);
				currentState.next.connect(FramerStates.ConnectionRecordPipe);
				printf("currentState: %s -> %s\n", currentState, currentState.next);
			}
			_CASE (FramerStates.ConnectionRecordPipe);
			{
				connectionRecordWriteData.next.connect(connectionRecordRam.dataOut);
				// existing buffer occupancy counter
				levelReg.next.connect(level.cast(levelReg.getType()).add(eventSize.cast(levelReg.getType())));
				// header related signals from ram
				header.next.connect(rHeader);
				headerSeen.next.connect(seenHeader);
				headerSize.next.connect(rHeaderSize);

				headerStagingPosition.next.connect(rHeaderSize);
				headerStagingRegister.next.connect(rHeader);

				bytesNeededAfterHeader.next.connect(rBytesNeededAfterHeader);
				lastRxPos.next.connect(rLastRxPos);
				rxDataTimeout.next.connect(0);

				int modWidth = MathUtils.bitsToRepresent(8);
				nextRxMod.next.connect(constant.value(dfeUInt(modWidth), 8).sub(rLastRxPos.cast(dfeUInt(modWidth))));

				// error related signals
				isPrevErrors.next.connect(rConnError);
				errorNeedSof.next.connect(false);

				// Connection Event related
				_IF(isConnectionEvent);
				{
					levelReg.next.connect(level.cast(levelReg.getType()));

					currentState.next.connect(FramerStates.EvalConnEvent);
				}
				_ELSE();
				{
					_IF(rConnError);
					{
						currentState.next.connect(FramerStates.PreErrorDrain);
					}
					_ELSE();
					{
						currentState.next.connect(FramerStates.EvalConnection);
					}
					_END_IF();
				}
				_END_IF();

				printf("ConnectionRecordPipe: isConnectionEvent = %d (state = %d), rConnError = %d, errorCode.next = %d\n", isConnectionEvent, connectionState, rConnError, errorCode.next);
				printf("currentState: %s -> %s\n", currentState, currentState.next);

			}
			_CASE (FramerStates.EvalConnection);
			{
				errorCode.next.connect(TCPFramerConstants.FramerErrorCodes.NoError.ordinal());
				bytesCounter.next.connect(0);
				currentState.next.connect(FramerStates.CommitBack);
				rxBytesCounter.next.connect(0);
				payloadPosition.next.connect(0);

				printf("EvalConnection: HeaderSeen = %d, HeaderSize = %d, BytesNeededAfterHeader=%d, levelReg = %d\n", headerSeen, headerSize, bytesNeededAfterHeader, levelReg);
				_IF(headerSeen);
				{
					// This case differs slightly if the header has been seen before, or not, and so it needs to be watched for separately.

					bytesNeeded.next.connect(bytesNeededAfterHeader);

					_IF(bytesNeededAfterHeader.cast(levelReg.getType()).lte(levelReg));
					{
						// if the message is already here, no need to go into process header.
						currentState.next.connect(FramerStates.HeaderFlush);
					}
					_END_IF();
				} _ELSE();
				{
					DFEsmValue headerBytesNeeded = constant.value(dfeUInt(headerSizeType.getTotalBits()), minHeaderSizeBytes).sub(headerSize);
					bytesNeeded.next.connect(headerBytesNeeded.cast(bytesNeeded.getType()));
					_IF(headerBytesNeeded.cast(levelReg.getType()).lte(levelReg));
					{
						currentState.next.connect(FramerStates.ProcessHeader);
					}
					_ELSE();
					{
						currentState.next.connect(FramerStates.CommitBack);
					}
					_END_IF();
				}
				_END_IF();
				printf("currentState: %s -> %s\n", currentState, currentState.next);
			}
			_CASE (FramerStates.ProcessHeader);
			{
				issueRequest();
				_IF(rxDataRegValid); {
					levelReg.next.connect(levelReg.sub(modWordsInt.cast(levelReg.getType())));
					headerStagingPosition.next.connect(headerStagingPosition.add(modWordsInt.cast(headerStagingPosition.getType())));
					rxBytesCounter.next.connect(rxBytesCounter.add(modWordsInt.cast(rxBytesCounter.getType())));

					printf("ProcessHeader: [ mod = %d ], rxBytesCounter = %d, headerStagingPosition = %d, headerStagingPosition.next = %d -- ", modWordsInt, rxBytesCounter, headerStagingPosition, headerStagingPosition.next);
					printString(rxDataReg);
				}
				_END_IF();
				_IF(receivedAllRequestedData);
				{
					currentState.next.connect(FramerStates.PipeMessageLengthDecode);
				}
				_END_IF();
			}
			_CASE (FramerStates.PipeMessageLengthDecode);
			{
				currentState.next.connect(FramerStates.MessageLengthDecoded);
				receivedEnoughHeaderData.next.connect(headerStagingPosition.gte(minHeaderSizeBytes)); // TODO: Make generic
			}
			_CASE (FramerStates.MessageLengthDecoded);
			{
				totalMessageStringLength.next.connect(decodedMessageLength);
				DFEsmValue messageLengthGood = decodedMessageLength.lte(maxMessageSize.cast(TCPFramerTypes.lengthType));

				_IF(receivedEnoughHeaderData);
				{
					_IF(headerSigGood.and(lengthGood).and(messageLengthGood));
					{
						currentState.next.connect(FramerStates.HeaderEval);
					} _ELSE ();
					{
						printf("Error! headerSigGood: %d, lengthSanityGood: %d, messageLengthGood: %d\n", headerSigGood, lengthGood, messageLengthGood);
						_IF (messageLengthGood.complement());
						{
							errorCode.next.connect(TCPFramerConstants.FramerErrorCodes.BodyLengthTooBig.ordinal());
						} _ELSE ();
						{
							errorCode.next.connect(TCPFramerConstants.FramerErrorCodes.HeaderCorrupt.ordinal());
						} _END_IF();
						currentState.next.connect(FramerStates.MessageDrainPipe);
					}
					_END_IF();
				}
				_ELSE();
				{
					// just carry on
					currentState.next.connect(FramerStates.CommitBack);
				}
				_END_IF();
				printf("currentState: %s -> %s\n", currentState, currentState.next);
			}
			_CASE (FramerStates.MessageDrainPipe);
			{
				headerSize.next.connect(headerStagingPosition);
				header.next.connect(headerStagingRegister);

				_IF(headerStagingPosition.neq(0));
				{
					errorNeedSof.next.connect(false);
					currentState.next.connect(FramerStates.HeaderFlush);
				} _ELSE();
				{
					errorNeedSof.next.connect(true);
					currentState.next.connect(FramerStates.PreErrorDrain);
				} _END_IF();
			}
			_CASE (FramerStates.HeaderEval);
			{
				DFEsmValue calcBytesNeededAfterHeader = totalMessageStringLength.sub(headerStagingPosition.cast(totalMessageStringLength.getType()));

				SMUtils.assignField(connectionRecordWriteData.next, connectionRecordType, "SeenHeader", true);
				SMUtils.assignField(connectionRecordWriteData.next, connectionRecordType, "BytesNeededAfterHeader", calcBytesNeededAfterHeader);
				printf("HeaderEval: calcBytesNeededAfterHeader = %d\n", calcBytesNeededAfterHeader);
				bytesNeededAfterHeader.next.connect(calcBytesNeededAfterHeader);
				headerSize.next.connect(headerStagingPosition);
				header.next.connect(headerStagingRegister);
				headerSeen.next.connect(true);

				_IF(calcBytesNeededAfterHeader.eq(0)); {
					// the payload is 0 length, and might not arrive.
					currentState.next.connect(FramerStates.EvalConnection);
				} _ELSE(); {
					// otherwise carry on, get the payload
					_IF(levelReg.gte(calcBytesNeededAfterHeader));
					{
						// If the payload is already fully here, then stash everything back
						currentState.next.connect(FramerStates.EvalConnection);
					} _ELSE();
					{
						currentState.next.connect(FramerStates.CommitBack);
					} _END_IF();
				} _END_IF();

				printf("dataHandlerState: %s -> %s\n", currentState, currentState.next);
			}
			_CASE (FramerStates.HeaderFlush);
			{
				_IF(errorCode.eq(TCPFramerConstants.FramerErrorCodes.NoError.ordinal())); // TODO: Remove?
				{
					issueRequest();
				}
				_END_IF();

				outputRegValid.next.connect(true);
				printf("HeaderFlush: Pushing output %s\n", headerPartSelect);

				DFEsmValue headerMod = headerSize.slice(0, 3);
				errorNeedSof.next.connect(false);

				_SWITCH(headerPartSelect);
				{
					_CASE (HeaderPart.HeaderWord0);
					{
						SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "data", SMUtils.extractBytes(header, 7, 0));
						SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "sof", true);
						SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "containsData", true); // always contains some part of the header
						frameCounter.next.connect(frameCounter.add(1));

						_IF(headerSize.lt(1 * 8)); {
							SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "mod", headerMod);
							SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "eof", bytesNeededAfterHeader.eq(0));
							_IF(errorCode.neq(TCPFramerConstants.FramerErrorCodes.NoError.ordinal())); {
								currentState.next.connect(FramerStates.PreErrorDrain);
							} _ELSE(); {
								currentState.next.connect(FramerStates.ProcessPayload);
							} _END_IF();
						} _ELSE(); {
							headerPartSelect.next.connect(HeaderPart.HeaderWord1);
						} _END_IF();
					}
					_CASE (HeaderPart.HeaderWord1);
					{
						SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "data", SMUtils.extractBytes(header, 15, 8));

						_IF(headerSize.lt(2 * 8)); {
							SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "mod", headerMod);
							SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "eof", bytesNeededAfterHeader.eq(0));
							_IF(errorCode.neq(TCPFramerConstants.FramerErrorCodes.NoError.ordinal())); {
								currentState.next.connect(FramerStates.PreErrorDrain);
							} _ELSE(); {
								currentState.next.connect(FramerStates.ProcessPayload);
							} _END_IF();
						} _ELSE(); {
							headerPartSelect.next.connect(HeaderPart.HeaderWord2);
						} _END_IF();
					}
					_CASE (HeaderPart.HeaderWord2);
					{
						SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "data", SMUtils.extractBytes(header, 23, 16));
						SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "mod", headerMod);
						SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "eof", bytesNeededAfterHeader.eq(0));
						_IF(errorCode.neq(TCPFramerConstants.FramerErrorCodes.NoError.ordinal())); {
							currentState.next.connect(FramerStates.PreErrorDrain);
						} _ELSE(); {
							currentState.next.connect(FramerStates.ProcessPayload);
						} _END_IF();
					}
				}
				_END_SWITCH();

				printf("currentState: %s -> %s\n", currentState, currentState.next);
			}
			_CASE (FramerStates.ProcessPayload);
			{
				issueRequest();

				printf("receivedAllRequestedData = %d, receivingLastData = %d, rxBytesCounter = %d, bytesNeeded = %d\n", receivedAllRequestedData, receivingLastData, rxBytesCounter, bytesNeeded);

				SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "mod", rxMod);
				SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "data", rxData);
				SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "eof", timedOut.or(receivingLastData));

				_IF(timedOut);
				{
					countTimeouts.next.connect(countTimeouts.add(1));
					SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "errorCode", TCPFramerConstants.FramerErrorCodes.PayloadCutShort.ordinal());
					outputRegValid.next.connect(true);
				}
				_END_IF();

				_IF(rxDataRegValid);
				{
					levelReg.next.connect(levelReg.sub(modWordsInt.cast(levelReg.getType())));
					payloadPosition.next.connect(payloadPosition.add(modWordsInt.cast(payloadPosition.getType())));
					rxBytesCounter.next.connect(rxBytesCounter.add(modWordsInt.cast(rxBytesCounter.getType())));

					_IF(payloadPosition.lt(bytesNeededAfterHeader));
					{
						outputRegValid.next.connect(true);
						printf("ProcessPayload: Pushing output %d of %d bytes, lastCycle=%d, rxBytesCounter=%d, bytesNeeded=%d, responseMod=%d\n", payloadPosition.next, bytesNeededAfterHeader, receivingLastData, rxBytesCounter, bytesNeeded, modWordsInt);
					}
					_END_IF();
					_IF(receivingLastData);
					{
						DFEsmValue payloadMod = bytesNeededAfterHeader.sub(payloadPosition).slice(0, 3);
						SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "mod", payloadMod);
					}
					_END_IF();
				}
				_END_IF();

				DFEsmValue payloadComplete = payloadPosition.gte(bytesNeededAfterHeader);
				DFEsmValue payloadOverrun = payloadPosition.sub(bytesNeededAfterHeader);

				leftoverBytes.next.connect(payloadOverrun); // Always useful to know how much was pulled in, even if no error.

				rightShiftAmount.next.connect(constant.value(dfeUInt(4), 8).sub(payloadOverrun.cast(dfeUInt(4))).slice(0, TCPFramerConstants.modWidth));

				_IF(receivedAllRequestedData.or(timedOut));
				{
					_IF(timedOut);
					{ // Check for a timeout first.
						printf("ERROR: Timeout in ProcessPayload (timeoutThreshold = %d).\n", timeoutThreshold);
						errorCode.next.connect(TCPFramerConstants.FramerErrorCodes.PayloadCutShort.ordinal());
					} _ELSE(); {
						_IF (payloadComplete.complement()); {
							// Something went wrong with calculation of wordsNeeded, don't know if there is remaining data
							printf("ERROR: Bug? wordsNeeded is wrong\n");
							errorCode.next.connect(TCPFramerConstants.FramerErrorCodes.PayloadError.ordinal());
						} _END_IF();
					} _END_IF();
					// If the payload is dealt with, in any way, go to PreEvaluation
					currentState.next.connect(FramerStates.PreEvaluate);
					printf("currentState: %s -> %s\n", currentState, currentState.next);
				}
				_END_IF();
			}
			_CASE (FramerStates.EvalConnEvent);
			{
				SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "connectionStateValid",true);
				SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "connectionState", connectionState);
				SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "sof", true);
				SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "eof", true);

				outputRegValid.next.connect(true);
				recordAddressFirst.next.connect(recordAddress);
				recordAddressLast.next.connect(recordAddress);

				DFEsmValue previousState = connectionState.eq(TCPInterfaceTypes.ConnectionStates.Closed.getValue());

				_IF(connectionState.eq(TCPInterfaceTypes.ConnectionStates.ClosedDataPending.getValue()).or(connectionState.eq(TCPInterfaceTypes.ConnectionStates.CloseWait.getValue())));
				{
					errorCode.next.connect(TCPFramerConstants.FramerErrorCodes.ShutdownDrain.ordinal());
					currentState.next.connect(FramerStates.MessageDrainPipe);
				}
				_ELSE();
				{
					_IF(previousState);
					{
						SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "errorCode", TCPFramerConstants.FramerErrorCodes.NoError.ordinal());
						errorCode.next.connect(TCPFramerConstants.FramerErrorCodes.NoError.ordinal());
						currentState.next.connect(FramerStates.ClearConnectionRecordsStart);
					} _ELSE ();
					{
						currentState.next.connect(FramerStates.WaitEvent);
					}
					_END_IF();
				}
				_END_IF();

				printf("currentState: %s -> %s\n", currentState, currentState.next);
			}
			_CASE (FramerStates.PreErrorDrain);
			{
				rightShiftAmount.next.connect(0);
				leftoverBytes.next.connect(0);
				bytesCounter.next.connect(0);
				rxBytesCounter.next.connect(0);

				_IF(levelReg.gte(maxMessageSize.cast(levelReg.getType())));
				{
					bytesNeeded.next.connect(maxMessageSize.cast(bytesNeeded.getType()));
				} _ELSE(); {
					_IF(levelReg.gt(0));
					{
						bytesNeeded.next.connect(levelReg.cast(bytesNeeded.getType()));
					} _ELSE(); {
						bytesNeeded.next.connect(0);
					} _END_IF();
				} _END_IF();

				_IF(isPrevErrors);
				{
					errorCode.next.connect(TCPFramerConstants.FramerErrorCodes.PreviousErrors.ordinal());
					errorNeedSof.next.connect(true);
				} _END_IF();

				currentState.next.connect(FramerStates.ErrorDrain);
				printf("currentState: %s -> %s\n", currentState, currentState.next);
			}
			_CASE (FramerStates.ErrorDrain);
			{
				issueRequest();

				headerStagingPosition.next.connect(0);
				headerStagingRegister.next.connect(0);

				SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "mod", rxMod);
				SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "data", rxData);
				SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "eof", timedOut.or(receivingLastData));
				SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "sof", errorNeedSof);
				SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "containsData", levelReg.gt(0));

				_IF(timedOut);
				{
					countTimeouts.next.connect(countTimeouts.add(1));
					SMUtils.assignField(outputReg.next, (DFEStructType) framerLinkType.getDFEStructType(), "errorCode", TCPFramerConstants.FramerErrorCodes.PayloadCutShort.ordinal());
					outputRegValid.next.connect(true);
				}
				_END_IF();

				_IF(rxDataRegValid); {
					errorNeedSof.next.connect(false);

					levelReg.next.connect(levelReg.sub(modWordsInt.cast(levelReg.getType())));
					rxBytesCounter.next.connect(rxBytesCounter.add(modWordsInt.cast(rxBytesCounter.getType())));
					outputRegValid.next.connect(true);
					printf("ErrorDrain: Pushing output (level = %d)\n", levelReg);
				}
				_END_IF();
				_IF(receivedAllRequestedData.or(timedOut));
				{
					_IF(receivedAllRequestedData);
					{
						_IF(levelReg.gt(0));
						{
							currentState.next.connect(FramerStates.MessageDrainPipe);
						} _ELSE(); {
							currentState.next.connect(FramerStates.CommitBack);
						} _END_IF();
					} _ELSE(); {
						currentState.next.connect(FramerStates.CommitBack);
					} _END_IF();
					printf("currentState: %s -> %s\n", currentState, currentState.next);
				} _END_IF();
			}
			_CASE (FramerStates.PreEvaluate);
			{
				SMUtils.assignField(connectionRecordWriteData.next, connectionRecordType, "SeenHeader", false);

				DFEsmValue newHeaderSize = leftoverBytes.cast(dfeUInt(headerSizeType.getTotalBits()));
				DFEsmValue newHeader = constant.value(dfeUInt(SMUtils.B(maxHeaderSizeBytes - 8)), 0).cat(rxDataAlignedSmall);
				DFEsmValue neededBytes = constant.value(dfeUInt(headerSizeType.getTotalBits()), minHeaderSizeBytes).sub(newHeaderSize);

				printf("PreEvaluate: newHeaderSize = %d, responseMod = %d, neededBytes = %d, levelReg = %d\n", newHeaderSize, modWordsInt, neededBytes, levelReg);
				header.next.connect(newHeader);
				headerSeen.next.connect(false);
				headerSize.next.connect(newHeaderSize);
				headerStagingPosition.next.connect(newHeaderSize);

				headerStagingRegister.next.connect(newHeader);
				bytesNeededAfterHeader.next.connect(0);

				_IF((errorCode.eq(TCPFramerConstants.FramerErrorCodes.NoError.ordinal())).and(neededBytes.cast(levelReg.getType()).lte(levelReg)));
				{ // there's more stuff already here which could be framed, as long as the header was passed.
					currentState.next.connect(FramerStates.EvalConnection);
				} _ELSE(); {
					currentState.next.connect(FramerStates.CommitBack);
				} _END_IF();
				printf("currentState: %s -> %s\n", currentState, currentState.next);
			}
			_CASE (FramerStates.CommitBack);
			{
				SMUtils.assignField(connectionRecordWriteData.next, connectionRecordType, "headerSize", headerStagingPosition);
				SMUtils.assignField(connectionRecordWriteData.next, connectionRecordType, "header", headerStagingRegister);
				SMUtils.assignField(connectionRecordWriteData.next, connectionRecordType, "LastRxPos", lastRxPos);
				SMUtils.assignField(connectionRecordWriteData.next, connectionRecordType, "ConnectionError", errorCode.neq(TCPFramerConstants.FramerErrorCodes.NoError.ordinal()));
				SMUtils.assignField(connectionRecordWriteData.next, connectionRecordType, "level", levelReg.cast(level.getType()));

				connectionRecordWriteEnable.next.connect(true);
				currentState.next.connect(FramerStates.WaitEvent);
				printf("currentState: %s -> %s\n", currentState, currentState.next);
			}
			_END_SWITCH();
		}
	}

	private void issueRequest() {
		int sizeWidth = ((KernelType<?>) this.rawTypes.getRxRequestType().getTypeForField("size")).getTotalBits();
		SMUtils.assignField(requestCmd.next, this.rawTypes.getRxRequestType(), "size", bytesNeeded.cast(dfeUInt(sizeWidth)));
		_IF(stalling.complement()); {
			rxDataTimeout.next.connect(rxDataTimeout.add(1));

			_IF(bytesCounter.lt(bytesNeeded)); {
				requestCmdValid.next.connect(true);
				bytesCounter.next.connect(bytesNeeded);
				printf ("doRequest: Pushing out request for %d bytes\n", bytesNeeded);
			} _END_IF();
		} _END_IF();

		// any received data resets the timeout counter
		_IF(rxDataRegValid);
		rxDataTimeout.next.connect(0);
		_END_IF();
	}

	private void writeHeaderBytes(DFEsmValue enable, DFEsmValue data, DFEsmStateValue target, DFEsmValue pos) {
		int dataWidth = data.getType().getTotalBits();
		int dataSize = dataWidth / 8;
		int targetWidth = target.getType().getTotalBits();
		int targetSize = targetWidth / 8;

		if ((targetSize % dataSize) != 0)
			throw new MaxCompilerAPIError("Target size in bytes (%d) must be an integer multiple of the data size (%d)\n", targetSize, dataSize);

		DFEsmValueType posType = pos.getType();

		int arrayMaxSize = Math.max(dataSize, targetSize);
		if (posType.getTotalBits() != MathUtils.bitsToAddress(arrayMaxSize))
			throw new MaxCompilerAPIError("pos type must be %d bits, to address %d bytes.", posType.getTotalBits(), arrayMaxSize);

		for (int index = 0; index < targetSize; index++) {
			_IF(enable.and(pos.eq(constant.value(posType, index))));
			{
				int topIndex = SMUtils.B(Math.min(index + dataSize, targetSize)) - 1;
				int dataTopIndex = SMUtils.B(Math.min(targetSize - index, dataSize)) - 1;
				target.next.get(topIndex, SMUtils.B(index)).connect(data.get(dataTopIndex, 0));
			}
			_END_IF();
		}
	}

	@Override
	protected void outputFunction() {
		rxEventsInput.read.connect(false);

		_SWITCH(currentState);
		{
			_CASE (FramerStates.WaitEvent);
			{
				_IF(rxEventsInput.empty.complement()); {
					// Pull input and clear signals for use in next state.
					rxEventsInput.read.connect(true);
				} _END_IF();
			}
			_END_SWITCH();
		}

		DFEsmAssignableValue socketId = assignable.value(dfeUInt(((KernelType<?>) eventStruct.getTypeForField("socketID")).getTotalBits()));
		DFEsmAssignableValue eventType = assignable.value(dfeUInt(((KernelType<?>) eventStruct.getTypeForField("eventType")).getTotalBits()));
		DFEsmAssignableValue data = assignable.value(dfeUInt(((KernelType<?>) eventStruct.getTypeForField("Data")).getTotalBits()));

		_IF (rxDataEventsInput.valid);
		{
			data.connect(SMUtils.extractField(rxDataEventsInput, this.rawTypes.getEventType(), "size").cast(data.getType()));
			socketId.connect(SMUtils.extractField(rxDataEventsInput, this.rawTypes.getEventType(), "socket"));
			eventType.connect(false);
		}
		_ELSE();
		{
			_IF (rxSimultaneousEvent);
			{
				data.connect(SMUtils.extractField(rxConnStateEventReg, this.rawTypes.getConnStateEventType(), "state").cast(data.getType()));
				socketId.connect(SMUtils.extractField(rxConnStateEventReg, this.rawTypes.getConnStateEventType(), "socket"));
				eventType.connect(true);
			}
			_ELSE();
			{
				data.connect(SMUtils.extractField(rxConnStateEventsInput, this.rawTypes.getConnStateEventType(), "state").cast(data.getType()));
				socketId.connect(SMUtils.extractField(rxConnStateEventsInput, this.rawTypes.getConnStateEventType(), "socket"));
				eventType.connect(true);
			}
			_END_IF();
		}
		_END_IF();

		rxEventsOutput.valid.connect(rxDataEventsInput.valid.or(connStateChange).or(rxSimultaneousEvent));
		rxEventsOutput.connect(data.cat(eventType).cat(socketId));
		if (TCPFramerConstants.enableDebugStreams) {
			debugStreamOutput.valid.connect(debugRegValid);
			debugStreamOutput.connect(debugReg);
		}

		rxRequestOutput.connect(requestCmd);
		rxRequestOutput.valid.connect(requestCmdValid);

		rxDataEventsInput.stall.connect(false);
		rxConnStateEventsInput.stall.connect(false);
		rxResponseInput.stall.connect(false);

		framedOutput.connect(outputFifo.output.dataOut);
		framedOutput.almostEmpty.connect(outputFifo.output.progEmpty);
		framedOutput.empty.connect(outputFifo.output.empty);

		_IF(outputRegValid);
		{
			printf("Output [sof=%d] [eof=%d] [mod = %d] [Error = %d] [state_valid=%d, state=%d] [contains_data=%d] data=0x%x -- ",
					SMUtils.extractField(outputReg, (DFEStructType) this.framerLinkType.getDFEStructType(), "sof"),
					SMUtils.extractField(outputReg, (DFEStructType) this.framerLinkType.getDFEStructType(), "eof"),
					SMUtils.extractField(outputReg, (DFEStructType) this.framerLinkType.getDFEStructType(), "mod"),
					SMUtils.extractField(outputReg, (DFEStructType) this.framerLinkType.getDFEStructType(), "errorCode"),
					SMUtils.extractField(outputReg, (DFEStructType) this.framerLinkType.getDFEStructType(), "connectionStateValid"),
					SMUtils.extractField(outputReg, (DFEStructType) this.framerLinkType.getDFEStructType(), "connectionState"),
					SMUtils.extractField(outputReg, (DFEStructType) this.framerLinkType.getDFEStructType(), "containsData"),
					SMUtils.extractField(outputReg, (DFEStructType) this.framerLinkType.getDFEStructType(), "data"));
			printString(SMUtils.extractField(outputReg, (DFEStructType) this.framerLinkType.getDFEStructType(), "data"));
		}
		_END_IF();

		DFEsmAssignableValue stateOutput = assignable.value(currentStateOutput.getType());
		stateOutput.connect(constant.value(currentStateOutput.getType(), 0));

		for (FramerStates state : FramerStates.values()) {
			_IF(((DFEsmEnum <?>) currentState).eq(state));
			stateOutput.connect(state.ordinal());
			_END_IF();
		}

		currentStateOutput.connect(stateOutput);

		countTimeoutsOutput.connect(countTimeouts);

		if (TCPFramerConstants.enableDebug) {
			bytesNeededOutput.connect(bytesNeeded);
			rxBytesCounterOutput.connect(rxBytesCounter);
			recordAddressOutput.connect(recordAddress);
			levelRegOutput.connect(levelReg.cast(dfeUInt(levelReg.getType().getTotalBits())));
			totalMessageStringLengthOutput.connect(totalMessageStringLength);
			lengthGoodOutput.connect(lengthGood);
			headerSigGoodOutput.connect(headerSigGood);
			stallingOutput.connect(stalling);
			outputBufferEmptyOutput.connect(outputBufferEmpty);
			countSimultaneousEventsOutput.connect(countSimultaneousEvent);
			seenConsecutiveSimultaneousEventsOutput.connect(seenConsecutiveSimultaneousEvents);
		}
	}

	@Override
	public void printString(DFEsmValue data) {
		if (!TCPFramerConstants.enableDebugPrints)
			return;

		for (int byteIndex = 0; byteIndex < (data.getType().getTotalBits() / 8); byteIndex++) {
			for (char c = '+'; c < 127; c++) {
				_IF(SMUtils.extractByte(data, byteIndex).eq(c));
				debug.simPrintf(String.valueOf(c));
				_END_IF();
			}

			_IF(SMUtils.extractByte(data, byteIndex).eq(1));
			debug.simPrintf("|");
			_ELSE();
			_IF(SMUtils.extractByte(data, byteIndex).lt(43).or(SMUtils.extractByte(data, byteIndex).gte(127)));
			debug.simPrintf(".");
			_END_IF();
			_END_IF();
		}

		debug.simPrintf("\n");
	}

	@Override
	public void printf(String format, DFEsmStateEnum<?> state, String ignore, Object... args) {
	}

	public void printf(String format, Object... args) {
		if (!TCPFramerConstants.enableDebugPrints)
			return;

		// prefix every line with cycle, timer, state and frame counters
		debug.simPrintf("%StateMachine%: [cycle %d] [timer %d] [%s] [frame %d]: ", cycleCounter, rxDataTimeout, currentState, frameCounter);
		debug.simPrintf(format, args);
	}

	@Override
	public StateMachineLib getOwner() {
		return this;
	}

	public DFEsmStateEnum<FramerStates> getCurrentState() { return currentState; }
}
