/*
 * Frames the inbound byte stream of a TCP stack into messages, one socket at a time, as a clocked
 * hardware state machine. Data events and connection-state events are merged and pushed out as one
 * event stream, and events are pulled one at a time from an event input. For each event the
 * socket's connection record is read from a RAM. The framer then either forwards a state change,
 * or requests buffered bytes and builds a header in a staging register, checking it with the
 * selected protocol specification. Header and payload words go through a coalescing buffer into an
 * output FIFO, with sof/eof, mod and an error code. nextState computes the registered next values
 * and outputFunction drives the ports each cycle, with Reset clearing every record before any
 * event is handled.
 */
package com.rentenex.maxjlibs.network;

import com.rentenex.maxblox.statemachine.SMUtils;
import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.kernelcompiler.types.KernelType;
import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmAssignableValue;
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

/** The TCPFramer, responsible for framing inbound data.
 * <p>
 * Data events and connection state events from the TCP stack are merged into one event stream.
 * For each event the connection record of the socket is read from RAM. Connection state events
 * are forwarded downstream; data events cause requests for received data, whose header is
 * checked with the configured {@link FramerProtocolSpec protocol specifications}. Framed words
 * are pushed out with start/end-of-frame markers and an error code, and the updated connection
 * record is written back to RAM.
 * </p>
 */
public class TCPFramerSM extends ManagerStateMachine implements SMPrinting {

	/** States of the Framer. */
	public static enum FramerStates {
		/** Load the scalar inputs and start clearing the connection records. */
		Reset, // state 0
		/** Clear the first connection record of the range. */
		ClearConnectionRecordsStart, // state 1
		/** Clear connection records up to recordAddressLast. */
		ClearConnectionRecords, // state 2
		/** Wait for an event. */
		WaitEvent, // state 3
		/** Wait until the output is not stalling. */
		ReadEventPipe, // state 4
		/** Decode the event and address the connection record of its socket. */
		EventPipe, // state 5
		/** Wait for the connection record RAM read. */
		EvalEvent, // state 6
		/** Load the connection record and decide how to handle the event. */
		ConnectionRecordPipe, // state 7
		/** Decide whether enough data is buffered for the header or the payload. */
		EvalConnection, // state 8
		/** Flush a partial header before draining the connection. */
		MessageDrainPipe, // state 9
		/** Output the header words. */
		HeaderFlush, // state 10
		/** Request and collect the header bytes. */
		ProcessHeader, // state 11
		/** Register the header checks. */
		PipeMessageLengthDecode, // state 12
		/** Check header signature, sanity length and message length. */
		MessageLengthDecoded, //state 13
		/** Record the header and compute the payload bytes still needed. */
		HeaderEval, // state 14
		/** Output the payload words. */
		ProcessPayload, // state 15
		/** Keep the bytes past the message end as the start of the next header. */
		PreEvaluate, // state 16
		/** Output a connection state event. */
		EvalConnEvent, // state 17
		/** Drain buffered data after an error. */
		ErrorDrain, // state 18
		/** Set up the number of bytes to drain. */
		PreErrorDrain,  // state 19
		/** Write the connection record back. */
		CommitBack; //state 20
	}
	
	/** Selects which 8-byte word of the header is output in HeaderFlush. */
	public enum DataSourceSelect { 
		/**
		 * The HeaderWord1 and HeaderWord2 cases of HeaderFlush are only generated when
		 * maxHeaderSizeBytes exceeds 8 and 16 respectively, so smaller headers never reach those
		 * values.
		 */
		HeaderWord0,
		HeaderWord1,
		HeaderWord2
	}

	/**
	 * Layout of one debug-stream word; it is only used when TCPFramerConstants.enableDebugStreams
	 * is set.
	 */
	private final TCPFramerTypes.DebugStructType		debugStruct;
	private final TCPFramerTypes.ConnectionRecordType 	connectionRecordType;
	private final TCPFramerTypes.EventStruct			eventStruct;
	private final TCPFramerTypes.TCPFramerLinkType 	framerLinkType;
	/**
	 * Unsigned type sized from maxHeaderSizeBytes, used for header-room arithmetic in
	 * EvalConnection and PreEvaluate.
	 */
	private final DFEsmValueType 		headerSizeType;
	/**
	 * Largest minimum header size over all protocol specs; it starts at 0, is raised in the
	 * constructor loop, and is the number of header bytes staged before any header check runs.
	 */
	private int 						minHeaderSizeBytes=0;
	/**
	 * minHeaderSizeBytes rounded up to a multiple of 8, so the staging register and the record's
	 * header field hold whole 8-byte words.
	 */
	private final int 					maxHeaderSizeBytes;
	private final DFEsmPullInput 		rxEventsPullInput;
	private final DFEsmPushOutput 		rxRequestPushOutput;
	private final DFEsmPushInput  		rxResponsePushInput;
	/**
	 * Current framer state, initialised to Reset; every branch of nextState sets its next value.
	 */
	private final DFEsmStateEnum<FramerStates> 	framerState;
	/**
	 * connectionRecordWriteData holds the record to store and connectionRecordWriteEnable enables
	 * the store; both are registers, so a write lands one cycle after a state sets them.
	 */
	private final DFEsmStateValue 		eventReady, connectionRecordWriteData, connectionRecordWriteEnable;
	private final DFEsmSinglePortRAM 	connectionRecordRam;
	/**
	 * bytesNeeded is the size of the current request, bytesCounter the bytes already requested (so
	 * doRequest issues one request per pass), and rxBytesCounter the bytes received so far for
	 * that request.
	 */
	private final DFEsmStateValue 		bytesNeeded, bytesCounter, requestCmd, requestCmdValid; 
	private final DFEsmStateValue 		rxDataReg, rxDataRegValid;
	/**
	 * headerStagingRegister collects header bytes at byte offset headerStagingPosition, levelReg
	 * tracks the bytes the framer believes are buffered for the socket, totalMessageStringLength
	 * holds the decoded message length, and payloadPosition counts payload bytes received.
	 */
	private final DFEsmStateValue 		headerStagingRegister, headerStagingPosition, rxBytesCounter, lengthGood, headerSigGood, levelReg, totalMessageStringLength, payloadPosition;
	private final DFEsmPullOutput 		framedPullOutput;
	private final DFEsmStateValue 		outputReg, outputRegValid;
	private final DFEsmStateEnum<DataSourceSelect> dataSourceSelect;
	/**
	 * Byte-granular right shifter over 8-byte words; PreEvaluate uses its output to move the bytes
	 * past a message end down to byte 0 of the next header.
	 */
	private final ByteLevelShift		shifter;
	/**
	 * recordAddress drives the RAM address; recordAddressFirst and recordAddressLast bound the
	 * range cleared in the clear states; the rest mirror connection-record fields while an event
	 * is processed.
	 */
	private final DFEsmStateValue 		recordAddress, recordAddressLast, recordAddressFirst, 
										eventSize, headerSeen, headerSize, headerBytes, bytesNeededAfterHeader, 
										leftoverBytes, lastRxPos, nextRxMod, rightShiftAmount, 
										errorCode;
	private final DFEsmOutput 			currentStateOutput;
	/**
	 * When set, the next word drained in ErrorDrain carries sof, because no header word was
	 * emitted to open the frame.
	 */
	private final DFEsmStateValue       errorNeedSof;
	private final DFEsmPushInput  		rxConnStateEventsPushInput;
	/**
	 * True only when a connection-state event is valid and its state_change field is set; events
	 * without it are not forwarded.
	 */
	private final DFEsmValue			connStateChange;
	private final DFEsmPushInput  		rxDataEventsPushInput;
	private final DFEsmPushOutput 		rxEventsPushOutput;
	/**
	 * rxDataTimeout counts non-stalled cycles spent waiting for response data in doRequest and is
	 * cleared whenever data arrives or a record is loaded.
	 */
	private final DFEsmStateValue       connectionState, isConnectionEvent, rxDataTimeout, rxEventsReg;
	/**
	 * Wide in simulation and 16 bits in hardware; the timeout scalar input and threshold register
	 * share this type.
	 */
	private final DFEsmValueType        timeoutType;
	private final DFEsmInput  	        timeoutThresholdInput;
	/**
	 * A timeoutThreshold of 0 disables the data timeout; countTimeouts is a running total exposed
	 * as a scalar output.
	 */
	private final DFEsmStateValue       countTimeouts, timeoutThreshold;
	private final DFEsmStateValue		frameCounter, cycleCounter;
	/**
	 * Takes outputReg while outputRegValid is set and feeds the output FIFO with its own data and
	 * valid signals.
	 */
	private final CoalescingBuffer  	outputCoalescer;
	private final TCPRawTypes 			rawTypes;
	/**
	 * Buffers framed words for the pull output; its programmable-full flag is what makes the
	 * framer stall.
	 */
	private final DFEsmFifo 			outputFifo;
	/**
	 * Registered, so it follows FIFO fullness and the debug stalls one cycle late.
	 */
	private final DFEsmStateValue 		stalling;
	private final DFEsmInput			maxMessageSizeInput;
	/**
	 * Upper bound on a decoded message length and on the bytes drained per error pass; loaded in
	 * Reset.
	 */
	private final DFEsmStateValue 		maxMessageSize;
	private final DFEsmStateValue 		outputBufferEmpty;
	/**
	 * rxSimultaneousEventReg is set the cycle after a state change and a data event arrive
	 * together; rxConnStateEventReg keeps the previous cycle's connection-state input so that
	 * event can be sent then.
	 */
	private final DFEsmStateValue 		rxSimultaneousEventReg,countSimultaneousEvent, rxConnStateEventReg;
	private final DFEsmPushOutput		debugStreamPushOutput;
	private final DFEsmStateValue		debugReg, debugRegValid, rxDebugEventRegValid;
	private final DFEsmStateValue		rxSimultaneousEventDelayed, seenConsecutiveSimultaneousEvents;
	/**
	 * Per-connection ROM selecting which protocol spec applies; it and protocolSelect exist only
	 * when more than one spec is configured.
	 */
	private final DFEsmSinglePortMappedROM	protocolSelectRom;
	/**
	 * connectionAddress addresses the protocol ROM and protocolSelect registers its output, which
	 * gates which spec's checks are used.
	 */
	private final DFEsmStateValue		connectionAddress, protocolSelect; 
	/**
	 * List order defines the protocol index compared against protocolSelect.
	 */
	private final List<FramerProtocolSpec> protocolSpecs;
	
	
	// debug outputs
	private DFEsmOutput seenConsecutiveSimultaneousEventsOutput,countSimultaneousEventsOutput,outputBufferEmptyOutput,bytesNeededOutput,rxBytesCounterOutput,recordAddressOutput,levelRegOutput,totalMessageStringLengthOutput,lengthGoodOutput,headerSigGoodOutput,stallingOutput;
	private final DFEsmOutput countTimeoutsOutput;
	/**
	 * ConnectionError flag from the loaded record; set when the socket failed on an earlier event.
	 */
	private final DFEsmStateValue isPrevErrors;
	/**
	 * receivedEnoughHeaderData is registered in PipeMessageLengthDecode; decodedMessageLength is
	 * the selected spec's length decode of the staging register.
	 */
	private final DFEsmStateValue receivedEnoughHeaderData, decodedMessageLength;
	/**
	 * Receives per-cycle values from the states and can add its own stall condition through
	 * shouldStall.
	 */
	private final FramerDebugger framerDebugger;
	
	public static final String INPUT_RX_EVENTS = "rxEventsInput";
	public static final String OUTPUT_RX_EVENTS = "rxEventsOutput";
	public static final String INPUT_RX_DATA_EVENTS = "rxDataEvents";
	public static final String INPUT_RX_CONN_STATE_EVENTS = "rxConnStateEvents";
	public static final String INPUT_RX_RESPONSE = "rxResponse";
	public static final String OUTPUT_RX_REQUEST = "rxRequest";
	public static final String OUTPUT_FRAMED = "framed";
	

	/** Initialize the TCPFramerSM 
	 * @param manager - manager to attach the TCPFramer to
	 * @param rawTypes - the types used by the TCP stack
	 * @param protoSpecFactory - factories of the protocol specifications, at least one
	 **/
	public TCPFramerSM(DFEManager manager, TCPRawTypes rawTypes, List<ProtoSpecFactory> protoSpecFactory) {
		super(manager);

		// An empty list is rejected at build time, since the framer cannot validate headers
		// without a spec.
		if(protoSpecFactory.size()<=0)
			throw new MaxCompilerAPIError("Framer needs at least 1 protocol specification.");
		
		framerDebugger = new FramerDebugger(this, io);

		protocolSpecs = new ArrayList<FramerProtocolSpec>(protoSpecFactory.size());
		for (ProtoSpecFactory sf : protoSpecFactory) {
			// Each factory builds its spec against this state machine; the spec's position in
			// protocolSpecs becomes its protocol index.
			FramerProtocolSpec spec = sf.create(this);
			protocolSpecs.add(spec);
			// For specs with minimum headers of 12 and 20 bytes, minHeaderSizeBytes ends as 20.
			this.minHeaderSizeBytes = Math.max(this.minHeaderSizeBytes, spec.getMinimumHeaderSizeBytes());
		}
		
		// For example 20 rounds up to 24 and 8 stays 8; HeaderFlush rejects anything above 24.
		this.maxHeaderSizeBytes = MathUtils.nextMultiple(this.minHeaderSizeBytes, 8);
		this.headerSizeType = dfeUInt(MathUtils.bitsToRepresent(this.maxHeaderSizeBytes));

		this.debugStruct	 				= new TCPFramerTypes.DebugStructType();
		this.connectionRecordType = new TCPFramerTypes.ConnectionRecordType(maxHeaderSizeBytes);
		this.framerLinkType = new TCPFramerTypes.TCPFramerLinkType(rawTypes);
		this.rawTypes = rawTypes;
		this.eventStruct = new TCPFramerTypes.EventStruct(this.rawTypes);

		// Header sizes and the framer constants are exported as max-file constants so host code
		// can read them.
		manager.addMaxFileConstant("framer_minHeaderSizeBytes", minHeaderSizeBytes);
		manager.addMaxFileConstant("framer_maxHeaderSizeBytes", maxHeaderSizeBytes);
		
		TCPFramerConstants.addMaxfileConstants(manager, this.protocolSpecs);
		
		this.rxConnStateEventsPushInput = io.pushInput(INPUT_RX_CONN_STATE_EVENTS, dfeUInt(this.rawTypes.getConnStateEventType().getTotalBits()), 16);
		this.rxDataEventsPushInput  = io.pushInput(INPUT_RX_DATA_EVENTS, dfeUInt(this.rawTypes.getEventType().getTotalBits()), 16);
		// Combinational, used both for the merged event valid and to detect a state change
		// arriving with a data event.
		this.connStateChange = this.rxConnStateEventsPushInput.valid.and(SMUtils.extractField(this.rxConnStateEventsPushInput, this.rawTypes.getConnStateEventType(), "state_change"));

		this.rxConnStateEventReg = _State.value(state, dfeUInt(this.rawTypes.getConnStateEventType().getTotalBits()), "rxConnStateEvent_r");
		this.rxSimultaneousEventReg = _State.value(state, dfeBool(), false, "rxSimulatneousEvent_r");
		this.rxSimultaneousEventDelayed = _State.value(state, dfeBool(), false, "rxSimulatneousEvent_rr");
		this.countSimultaneousEvent = _State.value(state, dfeUInt(32), 0, "countSimultaneousEvent_r");
		this.seenConsecutiveSimultaneousEvents = _State.value(state, dfeBool(), false, "seenConsecutiveSimultaneousEvents_r");
		// The merged event stream is pushed out with the same width as the events pulled from
		// rxEventsInput.
		this.rxEventsPushOutput = io.pushOutput(OUTPUT_RX_EVENTS, dfeUInt(eventStruct.getTotalBits()),16);
		this.rxEventsPullInput = io.pullInput(INPUT_RX_EVENTS, dfeUInt(eventStruct.getTotalBits()));

		// Debug-stream members exist only when enabled; otherwise they are null and every use
		// below is guarded by the same flag.
		if(TCPFramerConstants.enableDebugStreams)
		{
			this.debugStreamPushOutput = io.pushOutput("debugStream", dfeUInt(128), 64);
			this.debugReg = _State.value(state, dfeUInt(debugStruct.getTotalBits()), "debugReg");
			this.debugRegValid = _State.value(state, dfeBool(), "debugRegValid");
			this.rxDebugEventRegValid = _State.value(state, dfeBool(), "rxDebugEventRegValid");
		}
		else
		{
			this.debugStreamPushOutput = null;
			this.debugReg = null;
			this.debugRegValid = null;
			this.rxDebugEventRegValid = null;
		}
		
		// Read requests go out to the TCP stack and its data responses come back on rxResponse.
		this.rxRequestPushOutput = io.pushOutput(OUTPUT_RX_REQUEST, dfeUInt(this.rawTypes.getRxRequestType().getTotalBits()), 4);
		this.rxResponsePushInput = io.pushInput(INPUT_RX_RESPONSE, dfeUInt(this.rawTypes.getRxDataRespType().getTotalBits()), 64);
		this.framedPullOutput = io.pullOutput(OUTPUT_FRAMED, dfeUInt(framerLinkType.getTotalBits()), 16);
		this.framerState = _State.enumerated(state, FramerStates.class, FramerStates.Reset,"currentState");

		this.eventReady	 		= _State.value(state, dfeBool(), false, "eventReady");
		this.rxDataReg  		= _State.value(state, dfeUInt(this.rawTypes.getRxDataRespType().getTotalBits()), "rxDataReg");
		this.rxDataRegValid     = _State.value(state, dfeBool(), false, "rxDataRegValid");
		this.lastRxPos = _State.value(state, dfeUInt(TCPFramerConstants.modWidth), 0, "lastRxPos");
		// nextRxMod starts at 8, a full word, matching lastRxPos of 0.
		this.nextRxMod = _State.value(state, dfeUInt(4), 8, "nextRxMod");
		// With a single spec no ROM is built, no protocolID is tagged on outputs, and that spec's
		// checks are wired unconditionally.
		if(this.protocolSpecs.size()>1) {
			this.protocolSelectRom = mem.romMapped("protocolSelect", dfeUInt(MathUtils.bitsToAddress(this.protocolSpecs.size())), rawTypes.getMaxNumConnections(), Latency.ONE_CYCLE);
			this.protocolSelect = _State.value(state, dfeUInt(MathUtils.bitsToAddress(this.protocolSpecs.size())), 0, "protocolSelect");
		} else {
			this.protocolSelectRom = null;
			this.protocolSelect = null;
		}
		
		// One record per connection, addressed by socket; the one-cycle read latency is why
		// EvalEvent waits a cycle before ConnectionRecordPipe uses dataOut.
		this.connectionRecordRam = mem.ram(dfeUInt(this.connectionRecordType.getTotalBits()), rawTypes.getMaxNumConnections(), Mem.SinglePortRAMMode.WRITE_FIRST, Latency.ONE_CYCLE);

		this.connectionRecordWriteData   	= _State.value(state, dfeUInt(this.connectionRecordType.getTotalBits()), "connectionRecordWriteBack");
		this.connectionRecordWriteEnable 	= _State.value(state, dfeBool(), "connectionRecordWriteBack");
		this.bytesNeeded		= _State.value(state, dfeUInt(TCPInterfaceTypes.windowLevelBytesType.getTotalBits()), "bytesNeeded");
		this.bytesCounter		= _State.value(state, dfeUInt(TCPInterfaceTypes.windowLevelBytesType.getTotalBits()), "bytesCounter");
		this.rxBytesCounter		= _State.value(state, dfeUInt(TCPInterfaceTypes.windowLevelBytesType.getTotalBits()), "rxBytesCounter");
		this.requestCmd 		= _State.value(state, dfeUInt(this.rawTypes.getRxRequestType().getTotalBits()), "requestCmd");
		this.requestCmdValid 	= _State.value(state, dfeBool(), false, "requestCmdValid");
		this.headerStagingRegister 		= _State.value(state, dfeUInt(SMUtils.B(maxHeaderSizeBytes)), "headerStagingRegister");
		this.headerStagingPosition 		= _State.value(state, dfeUInt(MathUtils.bitsToRepresent(maxHeaderSizeBytes)), "headerStagingPosition");
		this.payloadPosition			= _State.value(state, dfeUInt(TCPInterfaceTypes.windowLevelBytesType.getTotalBits()), "payloadPosition");
		this.leftoverBytes              = _State.value(state, dfeUInt(TCPInterfaceTypes.windowLevelBytesType.getTotalBits()), "leftoverBytes");
		this.rightShiftAmount           = _State.value(state, dfeUInt(TCPFramerConstants.modWidth), "rightShiftAmount");
		this.receivedEnoughHeaderData   = _State.value(state, dfeBool(), "receivedEnoughHeaderData");

		this.lengthGood		= _State.value(state, dfeBool(), false, "lengthGood");
		this.headerSigGood	= _State.value(state, dfeBool(), false, "headerSigGood");
		this.levelReg          	= _State.value(state, TCPFramerTypes.levelRegType, 0, "levelReg");
		this.decodedMessageLength= _State.value(state, TCPFramerTypes.lengthType, "decodedMessageLength");
		this.totalMessageStringLength	= _State.value(state, dfeUInt(TCPInterfaceTypes.windowLevelBytesType.getTotalBits()), 0, "totalMessageStringLength");

		this.outputReg			= _State.value(state, dfeUInt(this.framerLinkType.getTotalBits()), "outputReg");
		this.outputRegValid		= _State.value(state, dfeBool(), false, "outputRegValid");
		this.dataSourceSelect		= _State.enumerated(state, DataSourceSelect.class, "dataSourceSelect");

		// Configured to shift right over 8-byte data.
		this.shifter                = new ByteLevelShift(this, "shifter", ByteLevelShift.ShiftDirection.Right, 8);
		this.connectionAddress = _State.value(state, dfeUInt(MathUtils.bitsToAddress(this.rawTypes.getMaxNumConnections())), 0, "connectionAddress");
		this.recordAddress      = _State.value(state, dfeUInt(MathUtils.bitsToAddress(this.rawTypes.getMaxNumConnections())), 0, "recordAddress");
		// Defaults to the whole RAM; Reset sets the same range again and EvalConnEvent narrows it
		// to one socket.
		this.recordAddressLast  = _State.value(state, dfeUInt(MathUtils.bitsToAddress(this.rawTypes.getMaxNumConnections())), this.rawTypes.getMaxNumConnections()-1, "recordAddressLast");
		this.recordAddressFirst = _State.value(state, dfeUInt(MathUtils.bitsToAddress(this.rawTypes.getMaxNumConnections())), 0, "recordAddressFirst");
		this.eventSize      = _State.value(state, dfeUInt(((KernelType) this.rawTypes.getEventType().getTypeForField("size")).getTotalBits()), "eventSize");
		this.headerSeen  	= _State.value(state, dfeBool(), false, "headerSeen");
		this.headerSize     = _State.value(state, dfeUInt(((KernelType) connectionRecordType.getTypeForField("headerSize")).getTotalBits()), "headerSize");
		this.headerBytes    = _State.value(state, dfeUInt(((KernelType) connectionRecordType.getTypeForField("header")).getTotalBits()), "header");
		this.bytesNeededAfterHeader    = _State.value(state, dfeUInt(((KernelType) connectionRecordType.getTypeForField("BytesNeededAfterHeader")).getTotalBits()), "bytesNeededAfterHeader");
	
		// Starts as NoError; CommitBack stores any other value as the record's ConnectionError
		// flag.
		this.errorCode = _State.value(state, dfeUInt(((KernelType) framerLinkType.getTypeForField("errorCode")).getTotalBits()), TCPFramerConstants.FramerErrorCodes.NoError.ordinal(), "errorCode");
		this.errorNeedSof = _State.value(state, dfeBool(), false, "errorNeedSof");
		this.isPrevErrors = _State.value(state, dfeBool(), false, "isPrevErrors");
		this.isConnectionEvent = _State.value(state, dfeBool(), "isConnectionEvent");
		this.connectionState = _State.value(state, dfeUInt(MathUtils.bitsToAddress(TCPInterfaceTypes.ConnectionStates.values().length)), "connectionState");

		// A much wider timeout counter in simulation; hardware uses 16 bits, so the threshold
		// input must fit that width.
		if(manager.isTargetSimulation())
			this.timeoutType = dfeUInt(MathUtils.bitsToAddress(1024*1024*1024));
		else 
			this.timeoutType = dfeUInt(16);

		this.rxDataTimeout  = _State.value(state, timeoutType, 0, "rxDataTimeout");
		this.rxEventsReg 	= _State.value(state, dfeUInt(this.eventStruct.getTotalBits()), "rxEventsReg");
		this.countTimeouts    = _State.value(state, dfeUInt(32), 0, "countTimeouts");
		// The initial 1024 is replaced by the scalar input in Reset.
		this.timeoutThreshold = _State.value(state, timeoutType, 1024, "timeoutThreshold");
		this.maxMessageSize    = _State.value(state, TCPFramerTypes.maxMessageLengthType, "maxMessageSize");
		this.timeoutThresholdInput = io.scalarInput("timeoutThreshold", timeoutType);
		this.countTimeoutsOutput = io.scalarOutput("countTimeouts", dfeUInt(32));
		this.maxMessageSizeInput = io.scalarInput("maxMessageSize", TCPFramerTypes.maxMessageLengthType);
		this.outputCoalescer = new CoalescingBuffer(this, this.framerLinkType);
		this.currentStateOutput = io.scalarOutput("currentState", dfeUInt(MathUtils.bitsToAddress(FramerStates.values().length)));
		
		if(TCPFramerConstants.enableDebug)
		{
			this.bytesNeededOutput    					= io.scalarOutput("bytesNeeded", bytesNeeded.getType());
			this.rxBytesCounterOutput    				= io.scalarOutput("rxBytesCounter", rxBytesCounter.getType());
			this.recordAddressOutput    				= io.scalarOutput("recordAddress", recordAddress.getType());
			this.levelRegOutput							= io.scalarOutput("levelReg", dfeUInt(levelReg.getType().getTotalBits()));
			this.totalMessageStringLengthOutput			= io.scalarOutput("totalMessageStringLength", totalMessageStringLength.getType());
			this.lengthGoodOutput						= io.scalarOutput("lengthGood", lengthGood.getType());
			this.headerSigGoodOutput					= io.scalarOutput("headerSigGood", headerSigGood.getType());
			this.stallingOutput							= io.scalarOutput("stalling", dfeBool());
			this.outputBufferEmptyOutput 				= io.scalarOutput("outputBufferEmpty", dfeBool());
			this.countSimultaneousEventsOutput			= io.scalarOutput("countSimultaneousEvents", dfeUInt(32));
			this.seenConsecutiveSimultaneousEventsOutput= io.scalarOutput("seenConsecutiveSimultaneousEvents", dfeBool());
		}
		this.outputBufferEmpty = _State.value(state, dfeBool(), "outputBufferEmpty");
		this.cycleCounter = _State.value(state, dfeUInt(64), 0, "cycleCounter");
		
		this.frameCounter = _State.value(state, dfeUInt(64), 0, "frameCounter");
		// The programmable-full level drives stalling and the programmable-empty level of 16
		// drives the framed output's almostEmpty.
		Buffer.DFEsmFifoConfig confFifo = new Buffer.DFEsmFifoConfig();
		confFifo.setProgrammableFull(TCPFramerConstants.outputBufferProgrammableFull);
		confFifo.setProgrammableEmpty(16);
		confFifo.setBufferSpec(Buffer.BufferSpec.UseBlockRam);
		confFifo.setHasDataCount();
		this.outputFifo = buffer.fifo(dfeUInt(framerLinkType.getTotalBits()), TCPFramerConstants.outputBufferDepth,confFifo);
		// Starts true so no event is processed before the first FIFO status has been registered.
		this.stalling = _State.value(state, dfeBool(), true,"stalling");
	}

	/**
	 * Main state machine: sets the default assignments for every cycle, then
	 * switches on the current framer state.
	 */
	@Override
	protected void nextState() {
		
		/* Default assignments */
		framerDebugger.next();
		// The coalescer sees the registered output word, so a word set up in one cycle enters it
		// the next.
		this.outputCoalescer.nextState(this.outputReg, this.outputRegValid);
		this.cycleCounter.next.connect(this.cycleCounter.add(1));
		// Defaults below hold for every state that does not override them: no output word, no RAM
		// write, and header flushing restarting at word 0.
		this.outputRegValid.next.connect(false);
		this.eventReady.next.connect(false);
		this.connectionRecordWriteEnable.next.connect(false);
		this.dataSourceSelect.next.connect(DataSourceSelect.HeaderWord0);
		framerDebugger.setDataSourceSelect(DataSourceSelect.HeaderWord0.ordinal());

		// Captured every cycle; EventPipe decodes socket, type and data from this register.
		this.rxEventsReg.next.connect(this.rxEventsPullInput);
		// Every request asks the stack to both read and discard the bytes, so the stack's buffer
		// level falls as levelReg is reduced.
		SMUtils.assignField(this.requestCmd.next, this.rawTypes.getRxRequestType(), "read", true);
		SMUtils.assignField(this.requestCmd.next, this.rawTypes.getRxRequestType(), "discard", true);
		framerDebugger.setCycle(this.cycleCounter);
		framerDebugger.setErrorCode(this.errorCode);
		framerDebugger.setLevelReg(this.levelReg);
		framerDebugger.setBytesNeededAfterHeader(this.bytesNeededAfterHeader);
		framerDebugger.setErrorNeedSof(this.errorNeedSof);
		
		if(TCPFramerConstants.enableDebugStreams)
		{
			this.rxDebugEventRegValid.next.connect(false);
			SMUtils.assignField(this.debugReg.next,this.debugStruct,"Data",SMUtils.extractField(this.rxEventsReg, this.eventStruct, "Data").cast(dfeUInt(16)));
			SMUtils.assignField(this.debugReg.next,this.debugStruct,"eventType",SMUtils.extractField(this.rxEventsReg, this.eventStruct, "eventType"));
			SMUtils.assignField(this.debugReg.next,this.debugStruct,"socketID",SMUtils.extractField(this.rxEventsReg, this.eventStruct, "socketID").cast(dfeUInt(16)));
			SMUtils.assignField(this.debugReg.next,this.debugStruct,"evValid",this.rxDebugEventRegValid);
			SMUtils.assignField(this.debugReg.next,this.debugStruct,"RqSize",SMUtils.extractField(this.requestCmd, this.rawTypes.getRxRequestType(), "size").cast(dfeUInt(16)));
			SMUtils.assignField(this.debugReg.next,this.debugStruct,"RqSocketID",SMUtils.extractField(this.requestCmd, this.rawTypes.getRxRequestType(), "socket").cast(dfeUInt(16)));
			SMUtils.assignField(this.debugReg.next,this.debugStruct,"rqValid",this.requestCmdValid);
			SMUtils.assignField(this.debugReg.next,this.debugStruct,"padding",0);
			this.debugRegValid.next.connect(this.rxDebugEventRegValid.or(this.requestCmdValid));
		}

		// Responses are registered; all data handling works on rxDataReg one cycle after arrival.
		this.rxDataReg.next.connect(this.rxResponsePushInput);
		this.rxDataRegValid.next.connect(this.rxResponsePushInput.valid);

		this.outputBufferEmpty.next.connect(this.outputFifo.output.empty);
		// RAM address, data and write enable come from registers, so reads and writes follow the
		// state that set them by one cycle.
		this.connectionRecordRam.address.connect(this.recordAddress);
		this.connectionRecordRam.dataIn.connect(this.connectionRecordWriteData);
		this.connectionRecordRam.writeEnable.connect(this.connectionRecordWriteEnable);
		
		this.rxConnStateEventReg.next.connect(this.rxConnStateEventsPushInput);
		// Marks a state change that arrived in the same cycle as a data event; outputFunction
		// sends the data event first and the registered state event one cycle later.
		this.rxSimultaneousEventReg.next.connect(this.connStateChange.and(this.rxDataEventsPushInput.valid));
		this.rxSimultaneousEventDelayed.next.connect(this.rxSimultaneousEventReg);
		// Debug counters: how often simultaneous events happen and whether two happened in
		// consecutive cycles.
		_IF(this.rxSimultaneousEventReg);
			this.countSimultaneousEvent.next.connect(this.countSimultaneousEvent.add(1));
			_IF(this.rxSimultaneousEventDelayed);
				this.seenConsecutiveSimultaneousEvents.next.connect(true);
			_END_IF();
		_END_IF();

		// Record fields decoded from the RAM output; they hold the socket's record only in
		// ConnectionRecordPipe, after the address set in EventPipe has been read.
		DFEsmValue connectionRecordLevel = SMUtils.extractField(connectionRecordRam.dataOut, connectionRecordType,"level");
		DFEsmValue connectionRecordHeaderSeen = SMUtils.extractField(connectionRecordRam.dataOut, connectionRecordType,"SeenHeader");
		DFEsmValue connectionRecordHeaderSize = SMUtils.extractField(connectionRecordRam.dataOut, connectionRecordType,"headerSize");
		DFEsmValue connectionRecordHeader = SMUtils.extractField(connectionRecordRam.dataOut, connectionRecordType,"header");
		DFEsmValue connectionRecordBytesNeededAfterHeader = SMUtils.extractField(connectionRecordRam.dataOut, connectionRecordType,"BytesNeededAfterHeader");
		DFEsmValue connectionRecordLastRxPos = SMUtils.extractField(connectionRecordRam.dataOut, connectionRecordType,"LastRxPos");
		DFEsmValue connectionRecordConnectionError = SMUtils.extractField(connectionRecordRam.dataOut, connectionRecordType,"ConnectionError");
		// The ROM is addressed by the socket set in EventPipe; its output is registered into
		// protocolSelect and tagged on every output word as protocolID.
		if(this.protocolSpecs.size()>1) {
			this.protocolSelectRom.address.connect(connectionAddress);
			DFEsmValue pSelect = protocolSelectRom.dataOut;
			this.protocolSelect.next.connect(pSelect);
			SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "protocolID", pSelect);
		}
		
		DFEsmValue rxMod = SMUtils.extractField(this.rxDataReg, rawTypes.getRxDataRespType(),"mod");
		DFEsmValue rxData = SMUtils.extractField(this.rxDataReg, rawTypes.getRxDataRespType(), "data");

		// Track the receive position and the next mod
		_IF(this.rxDataRegValid);
			this.lastRxPos.next.connect(this.lastRxPos.add(rxMod));
			this.nextRxMod.next.connect(constant.value(dfeUInt(MathUtils.bitsToRepresent(8)), 8).sub(this.lastRxPos.add(rxMod).cast(dfeUInt(MathUtils.bitsToRepresent(8)))));
		_END_IF();
		// a mod of 0 means a full 8-byte word
		DFEsmAssignableValue responseMod = assignable.value(dfeUInt(4));
		responseMod.connect(rxMod.cast(dfeUInt(4)));
		_IF(rxMod.eq(0));
			responseMod.connect(constant.value(dfeUInt(4), 8));
		_END_IF();
		
		// set up some wiring related to handling incoming data
		for(FramerProtocolSpec spec: this.protocolSpecs) {
			if(this.protocolSpecs.size()>1)
				this._IF(this.protocolSelect.eq(this.protocolSpecs.indexOf(spec)));
			this.headerSigGood.next.connect(spec.verifySignature(this.headerStagingRegister));
			this.lengthGood.next.connect(spec.validateLength(this.headerStagingRegister));
			this.decodedMessageLength.next.connect(spec.decodeMessageLength(this.headerStagingRegister).cast(decodedMessageLength.getType()));
			if(this.protocolSpecs.size()>1)
				this._END_IF();
		}

		// Any valid response word is written into the staging register at headerStagingPosition;
		// only header states advance that position.
		assignBytesByLane(this.rxDataRegValid, rxData, this.headerStagingRegister , this.headerStagingPosition);
		// rxData shifted right by rightShiftAmount bytes, used by PreEvaluate to start the next
		// header with the leftover bytes.
		DFEsmValue shiftedData = shifter.nextSingleCycle(rxData, rightShiftAmount);

		// Default output word fields: no markers, mod 0, the current error code, no connection
		// state, no data, and the level in 18 bits.
		SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "sof", false);
		framerDebugger.setSof(constant.value(false));
		SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "eof", false);
		framerDebugger.setEof(constant.value(false));
		SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "mod", 0);
		SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "errorCode", this.errorCode);
		SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "connectionStateValid", false);
		SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "containsData", false);
		SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "level", this.levelReg.cast(dfeUInt(18)));
		// Tags each output word with the ordinal of the state that produced it.
		for (FramerStates s: FramerStates.values()) {
			_IF(this.framerState.eq(s));
				SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "currentState", s.ordinal());
			_END_IF();
		}
		
		// receivedAllRequestedData means the request is complete; receivingLastData means the
		// current response completes it, e.g. bytesNeeded 20, rxBytesCounter 16 and responseMod 4
		// give true.
		DFEsmValue receivedAllRequestedData = this.rxBytesCounter.eq(this.bytesNeeded); 
		DFEsmValue receivingLastData = ((this.rxBytesCounter.add(responseMod.cast(rxBytesCounter.getType()))).eq(this.bytesNeeded));

		// Fires only when the counter equals a nonzero threshold exactly; with a threshold of 0 it
		// never fires.
		DFEsmAssignableValue timeout = assignable.value(dfeBool()); timeout.connect(constant.value(false));
		_IF (this.timeoutThreshold.gt(0));
			timeout.connect(this.rxDataTimeout.eq(this.timeoutThreshold));
		_END_IF();
		
		framerDebugger.setTimeout(timeout);
		framerDebugger.setRxLastData(receivingLastData);
		framerDebugger.setRxAllReqData(receivedAllRequestedData);

		// Stalls on a nearly full output FIFO, a stalled debug stream when enabled, or a debugger
		// stall request.
		if(TCPFramerConstants.enableDebugStreams)
			this.stalling.next.connect(this.outputFifo.input.progFull.or(this.debugStreamPushOutput.stall).or(framerDebugger.shouldStall()));
		else
			this.stalling.next.connect(this.outputFifo.input.progFull.or(framerDebugger.shouldStall()));
		
		// The coalescer writes the FIFO and the framed pull output's read enable drains it.
		this.outputFifo.input.writeEnable.connect(this.outputCoalescer.getOutputDataValid());
		this.outputFifo.input.dataIn.connect(this.outputCoalescer.getOutputData());
		this.outputFifo.output.readEnable.connect(this.framedPullOutput.read);

		// A request is valid for one cycle only, the cycle after doRequest decides to send it.
		this.requestCmdValid.next.connect(false);
		_SWITCH(this.framerState);
		{
			_CASE(FramerStates.Reset);
				// Loads the scalar inputs and sets the clear range to every record before the
				// first clear.
				this.timeoutThreshold.next.connect(this.timeoutThresholdInput);
				framerState.next.connect(FramerStates.ClearConnectionRecordsStart);
				this.recordAddressFirst.next.connect(0);
				this.recordAddressLast.next.connect(this.rawTypes.getMaxNumConnections()-1);
				// A maxMessageSize input of 0 selects a default of 16383 bytes.
				_IF(this.maxMessageSizeInput.eq(0));
					this.maxMessageSize.next.connect(16383);
				_ELSE();
					this.maxMessageSize.next.connect(this.maxMessageSizeInput);
				_END_IF();
				printf("recordAddressLast = %d, maxMessageSize = %d\n", this.recordAddressLast.next, this.maxMessageSize.next);

			// Starts the clear at recordAddressFirst; when first equals last, as after a Closed
			// event, only that record is cleared and the write lands in the WaitEvent cycle.
			_CASE(FramerStates.ClearConnectionRecordsStart);
				this.recordAddress.next.connect(this.recordAddressFirst);
				this.connectionRecordWriteData.next.connect(0);
				this.connectionRecordWriteEnable.next.connect(true);
				printf("Clearing address: %d\n", this.recordAddress.next);
				_IF(this.recordAddressFirst.eq(this.recordAddressLast));
					framerState.next.connect(FramerStates.WaitEvent);
				_ELSE();
					framerState.next.connect(FramerStates.ClearConnectionRecords);
				_END_IF();
				printf("currentState: %s -> %s\n", framerState, framerState.next);

			// Each cycle writes zero at the current address and steps on; with first 0 and last 2
			// the writes hit 0, 1 and 2, and write enable drops when the address reaching last has
			// been written.
			_CASE(FramerStates.ClearConnectionRecords);
				this.recordAddress.next.connect(this.recordAddress.add(1));
				this.connectionRecordWriteData.next.connect(0);
				_IF(this.recordAddress.eq(this.recordAddressLast));
					framerState.next.connect(FramerStates.WaitEvent);
					printf("currentState: %s -> %s\n", framerState, framerState.next);
				_ELSE();
					this.connectionRecordWriteEnable.next.connect(true);
					printf("Clearing address: %d\n", this.recordAddress.next);
				_END_IF();
	
			// outputFunction asserts the pull read under the same condition, so exactly one event
			// is taken per pass.
			_CASE(FramerStates.WaitEvent);
				_IF(this.rxEventsPullInput.empty.complement());
					framerState.next.connect(FramerStates.ReadEventPipe);
					printf("currentState: %s -> %s\n", framerState, framerState.next);
				_END_IF();

			// Waits for room in the output FIFO before starting on an event.
			_CASE(FramerStates.ReadEventPipe);
				_IF(this.stalling.complement());
					if(TCPFramerConstants.enableDebugStreams)
						this.rxDebugEventRegValid.next.connect(true);
					framerState.next.connect(FramerStates.EventPipe);
					printf("currentState: %s -> %s\n", framerState, framerState.next);
				_END_IF();
			
			// Data holds a byte count for data events and a connection state for state events;
			// both are registered and isConnectionEvent decides which is used. The socket becomes
			// the RAM read address, the request socket and the output word's socket.
			_CASE(FramerStates.EventPipe);
			{
				DFEsmValue socket = SMUtils.extractField(rxEventsReg, this.eventStruct, "socketID");
				DFEsmValue evType = SMUtils.extractField(rxEventsReg, this.eventStruct, "eventType");
				this.eventSize.next.connect(SMUtils.extractField(rxEventsReg, this.eventStruct, "Data").cast(eventSize.getType()));
				this.connectionState.next.connect(SMUtils.extractField(rxEventsReg, this.eventStruct, "Data").cast(connectionState.getType()));
				this.isConnectionEvent.next.connect(evType);
				this.connectionAddress.next.connect(socket);
				this.recordAddress.next.connect(socket);
				SMUtils.assignField(this.requestCmd.next, this.rawTypes.getRxRequestType(), "socket", socket);
				framerState.next.connect(FramerStates.EvalEvent);
				SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "socket", socket);
				printf("currentState: %s -> %s\n", framerState, framerState.next);
			}

			// Spends one cycle for the RAM read latency so the record is valid in the next state.
			_CASE(FramerStates.EvalEvent);
				printf("Reading from address: %d\n",this.recordAddress);
				framerState.next.connect(FramerStates.ConnectionRecordPipe);
				printf("currentState: %s -> %s\n", framerState, framerState.next);
			
			// Copies the whole record into the write buffer so fields not changed later are
			// written back unchanged. For a data event levelReg becomes stored level plus event
			// size, e.g. 10 + 30 = 40; a connection event keeps the stored level. A socket with a
			// stored error goes straight to draining.
			_CASE(FramerStates.ConnectionRecordPipe);
				this.connectionRecordWriteData.next.connect(this.connectionRecordRam.dataOut);
				this.levelReg.next.connect((connectionRecordLevel.cast(levelReg.getType())).add(this.eventSize.cast(levelReg.getType())));
				this.headerBytes.next.connect(connectionRecordHeader);
				this.headerSeen.next.connect(connectionRecordHeaderSeen);
				this.headerSize.next.connect(connectionRecordHeaderSize);
				this.headerStagingPosition.next.connect(connectionRecordHeaderSize);
				this.headerStagingRegister.next.connect(connectionRecordHeader);
				this.bytesNeededAfterHeader.next.connect(connectionRecordBytesNeededAfterHeader);
				this.lastRxPos.next.connect(connectionRecordLastRxPos);
				this.rxDataTimeout.next.connect(0);
				this.nextRxMod.next.connect(constant.value(dfeUInt(MathUtils.bitsToRepresent(8)), 8).sub(connectionRecordLastRxPos.cast(dfeUInt(MathUtils.bitsToRepresent(8)))));
				this.isPrevErrors.next.connect(connectionRecordConnectionError);
				this.errorNeedSof.next.connect(false);
				_IF(this.isConnectionEvent);
					this.levelReg.next.connect(connectionRecordLevel.cast(levelReg.getType()));
					framerState.next.connect(FramerStates.EvalConnEvent);
				_ELSE();
					_IF(connectionRecordConnectionError);
						framerState.next.connect(FramerStates.PreErrorDrain);
					_ELSE();
						framerState.next.connect(FramerStates.EvalConnection);
					_END_IF();
				_END_IF();
				printf("ConnectionRecordPipe: isConnectionEvent = %d (state = %d), rConnError = %d, errorCode.next = %d\n",this.isConnectionEvent, this.connectionState, connectionRecordConnectionError, this.errorCode.next);
				printf("currentState: %s -> %s\n", framerState, framerState.next);
			
			// Clears counters and sizes the next request; when levelReg shows too few buffered
			// bytes it commits and waits for a later event.
			_CASE(FramerStates.EvalConnection);
				this.errorCode.next.connect(TCPFramerConstants.FramerErrorCodes.NoError.ordinal());
				this.bytesCounter.next.connect(0);
				framerState.next.connect(FramerStates.CommitBack);
				this.rxBytesCounter.next.connect(0);
				this.payloadPosition.next.connect(0);
				printf("EvalConnection: HeaderSeen = %d, HeaderSize = %d, BytesNeededAfterHeader=%d, levelReg = %d\n",this.headerSeen, this.headerSize, this.bytesNeededAfterHeader,this.levelReg);

				// With a header already seen, the payload still needed must be buffered in full
				// before HeaderFlush starts.
				_IF(this.headerSeen);
					this.bytesNeeded.next.connect(this.bytesNeededAfterHeader);
					_IF(this.bytesNeededAfterHeader.cast(levelReg.getType()).lte(this.levelReg));
						framerState.next.connect(FramerStates.HeaderFlush);
					_END_IF();
				_ELSE();
				{
					// Without a header, it needs the bytes that complete the minimum header; e.g.
					// minimum 16 with 6 staged needs 10, so ProcessHeader starts only when
					// levelReg is at least 10.
					DFEsmValue headerRoom = constant.value(dfeUInt(headerSizeType.getTotalBits()), minHeaderSizeBytes).sub(this.headerSize); 
					this.bytesNeeded.next.connect(headerRoom.cast(bytesNeeded.getType()));
					_IF(headerRoom.cast(levelReg.getType()).lte(this.levelReg));
						framerState.next.connect(FramerStates.ProcessHeader);
					_END_IF();
				}
				_END_IF();
				printf("currentState: %s -> %s\n", framerState, framerState.next);

			// Issues one request for bytesNeeded; each response lowers levelReg and advances the
			// staging position over the bytes assignBytesByLane has just placed.
			_CASE(FramerStates.ProcessHeader);
				this.doRequest();
				_IF(this.rxDataRegValid);
					this.levelReg.next.connect(this.levelReg.sub(responseMod.cast(levelReg.getType())));
					this.headerStagingPosition.next.connect(this.headerStagingPosition.add(responseMod.cast(headerStagingPosition.getType())));
					this.rxBytesCounter.next.connect(this.rxBytesCounter.add(responseMod.cast(rxBytesCounter.getType())));
					printf("ProcessHeader: [ mod = %d ], rxBytesCounter = %d, headerStagingPosition = %d, headerStagingPosition.next = %d -- ", responseMod, this.rxBytesCounter, this.headerStagingPosition, this.headerStagingPosition.next);
					printString(this.rxDataReg);
				_END_IF();
				_IF (receivedAllRequestedData);
					framerState.next.connect(FramerStates.PipeMessageLengthDecode);
				_END_IF();

			// Gives the spec checks one cycle to register from the completed staging register, and
			// records whether the minimum header is now staged.
			_CASE(FramerStates.PipeMessageLengthDecode);
				framerState.next.connect(FramerStates.MessageLengthDecoded);
				this.receivedEnoughHeaderData.next.connect(this.headerStagingPosition.gte(minHeaderSizeBytes));
				
			// A full header that passes signature, sanity-length and max-length checks goes to
			// HeaderEval; an oversize length sets BodyLengthTooBig, any other failure sets
			// HeaderCorrupt, and both drain; a short header is committed to wait for more data.
			_CASE(FramerStates.MessageLengthDecoded);
			{
				this.totalMessageStringLength.next.connect(this.decodedMessageLength);
				DFEsmValue messageLengthGood = this.decodedMessageLength.lte(this.maxMessageSize.cast(TCPFramerTypes.lengthType));

				_IF (this.receivedEnoughHeaderData);
					_IF (this.headerSigGood.and(this.lengthGood).and(messageLengthGood));
						framerState.next.connect(FramerStates.HeaderEval);
					_ELSE();
						printf("Error! headerSigGood: %d, lengthSanityGood: %d, messageLengthGood: %d\n", this.headerSigGood, this.lengthGood, messageLengthGood);
						
						_IF(messageLengthGood.complement()); 
							this.errorCode.next.connect(TCPFramerConstants.FramerErrorCodes.BodyLengthTooBig.ordinal());
						_ELSE();
							this.errorCode.next.connect(TCPFramerConstants.FramerErrorCodes.HeaderCorrupt.ordinal());
						_END_IF();
						
						framerState.next.connect(FramerStates.MessageDrainPipe);
					_END_IF();
				_ELSE();
					framerState.next.connect(FramerStates.CommitBack);
				_END_IF();
				printf("currentState: %s -> %s\n", framerState, framerState.next);
			}
			
			// Makes the staged bytes the header to emit; with any staged the drain opens with
			// those header words, otherwise the first drained word carries sof.
			_CASE(FramerStates.MessageDrainPipe);
				this.headerSize.next.connect(this.headerStagingPosition);
				this.headerBytes.next.connect(this.headerStagingRegister);
				_IF(this.headerStagingPosition.neq(0));
					this.errorNeedSof.next.connect(false);
					framerState.next.connect(FramerStates.HeaderFlush);
				_ELSE();
					this.errorNeedSof.next.connect(true);
					framerState.next.connect(FramerStates.PreErrorDrain);
				_END_IF();
			
			// The decoded length counts the header, so the payload still needed is total minus
			// staged header bytes, e.g. 100 - 16 = 84. The header is recorded as seen; processing
			// goes on now if nothing more is needed or enough is buffered, otherwise it commits
			// and waits.
			_CASE(FramerStates.HeaderEval);
			{
				DFEsmValue calcBytesNeededAfterHeader = this.totalMessageStringLength.sub(this.headerStagingPosition.cast(totalMessageStringLength.getType())); 
				SMUtils.assignField(this.connectionRecordWriteData.next, this.connectionRecordType, "SeenHeader", true);
				SMUtils.assignField(this.connectionRecordWriteData.next, this.connectionRecordType, "BytesNeededAfterHeader", calcBytesNeededAfterHeader); 
				printf("HeaderEval: calcBytesNeededAfterHeader = %d\n",calcBytesNeededAfterHeader);
				this.bytesNeededAfterHeader.next.connect(calcBytesNeededAfterHeader);
				this.headerSize.next.connect(this.headerStagingPosition);
				this.headerBytes.next.connect(this.headerStagingRegister);
				this.headerSeen.next.connect(true);
				framerState.next.connect(FramerStates.CommitBack);
					_IF(calcBytesNeededAfterHeader.eq(0));
						framerState.next.connect(FramerStates.EvalConnection);
					_ELSE();
						_IF (this.levelReg.gte(calcBytesNeededAfterHeader.cast(levelReg.getType())));
							framerState.next.connect(FramerStates.EvalConnection);
						_END_IF();
					_END_IF();
				printf("dataHandlerState: %s -> %s\n", framerState, framerState.next);
			}

			// Emits one header word per cycle; on the normal path the payload request is sent here
			// through doRequest, and error paths send none.
			_CASE(FramerStates.HeaderFlush);
			{
				_IF (this.errorCode.eq(TCPFramerConstants.FramerErrorCodes.NoError.ordinal()));
					this.doRequest();
				_END_IF();
					
				this.framerDebugger.setFramerState(FramerStates.HeaderFlush.ordinal());
				this.outputRegValid.next.connect(true);
				this.framerDebugger.pushDebugWord();
				printf("HeaderFlush: Pushing output %s\n", this.dataSourceSelect);
				
				// Low bits of headerSize are the mod of the last header word; e.g. 20 bytes gives
				// three words, the last with mod 4, and a multiple of 8 gives mod 0, a full word.
				DFEsmValue headerWordMod = this.headerSize.slice(0, TCPFramerConstants.modWidth);
				this.errorNeedSof.next.connect(false);
				DFEsmAssignableValue sof = assignable.value(dfeBool());
				sof.connect(false);
				DFEsmAssignableValue eof = assignable.value(dfeBool());
				eof.connect(false);
				
				_SWITCH(this.dataSourceSelect);
				{
					_CASE(DataSourceSelect.HeaderWord0);
						this.framerDebugger.setDataSourceSelect(DataSourceSelect.HeaderWord0.ordinal());
						SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "data", 
								SMUtils.extractBytes(this.headerBytes, 7, 0));
						sof.connect(true);
						SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "containsData", true);
						this.frameCounter.next.connect(frameCounter.add(1));
						// A header of at most 8 bytes ends here; eof is set now only when no
						// payload follows.
						_IF (this.headerSize.lte(8));
							SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "mod", headerWordMod);
							eof.connect(this.bytesNeededAfterHeader.eq(0));
							// On an error path the header is followed by a drain, and eof is set
							// only if levelReg shows nothing left to drain.
							_IF (this.errorCode.neq(TCPFramerConstants.FramerErrorCodes.NoError.ordinal()));
								framerState.next.connect(FramerStates.PreErrorDrain);
								eof.connect(levelReg.lte(0));
							_ELSE();
								framerState.next.connect(FramerStates.ProcessPayload);
							_END_IF();
							
						_ELSE();
							this.dataSourceSelect.next.connect(DataSourceSelect.HeaderWord1);
						_END_IF();
					// These cases are generated only when a header can span them, chosen at build
					// time from maxHeaderSizeBytes.
					if (maxHeaderSizeBytes > 8) {
						_CASE(DataSourceSelect.HeaderWord1);
							this.framerDebugger.setDataSourceSelect(DataSourceSelect.HeaderWord1.ordinal());
							SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "data",
									SMUtils.extractBytes(this.headerBytes, 15, 8));
							_IF (this.headerSize.lte(16));
								SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "mod", headerWordMod);
								eof.connect(this.bytesNeededAfterHeader.eq(0));
								_IF (this.errorCode.neq(TCPFramerConstants.FramerErrorCodes.NoError.ordinal()));
									framerState.next.connect(FramerStates.PreErrorDrain);
									eof.connect(levelReg.lte(0));
								_ELSE();
									framerState.next.connect(FramerStates.ProcessPayload);
								_END_IF();
							_ELSE();
								this.dataSourceSelect.next.connect(DataSourceSelect.HeaderWord2);
							_END_IF();
					}
					if (maxHeaderSizeBytes > 16) {
						_CASE(DataSourceSelect.HeaderWord2);
							this.framerDebugger.setDataSourceSelect(DataSourceSelect.HeaderWord2.ordinal());
							SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "data",
									SMUtils.extractBytes(this.headerBytes, 23, 16));
							SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "mod", headerWordMod);
							eof.connect(this.bytesNeededAfterHeader.eq(0));
							_IF (this.errorCode.neq(TCPFramerConstants.FramerErrorCodes.NoError.ordinal()));
								framerState.next.connect(FramerStates.PreErrorDrain);
								eof.connect(levelReg.lte(0));
							_ELSE();
								framerState.next.connect(FramerStates.ProcessPayload);
							_END_IF();
					}
					// Headers above three words are rejected at build time.
					if (maxHeaderSizeBytes > 24) {
						throw new MaxCompilerAPIError("Framer supports headrs up to 24 bytes.\n");
					}
				}
				_END_SWITCH();
				
				// sof and eof are applied after the switch so every word case sets them in one
				// place.
				SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "sof", sof);
				SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "eof", eof);
				this.framerDebugger.setSof(sof);
				this.framerDebugger.setEof(eof);
				
				printf("currentState: %s -> %s\n", framerState, framerState.next);
			}

			// Forwards each payload response as an output word; the word carrying the message end
			// has its mod cut to the payload bytes it holds.
			_CASE(FramerStates.ProcessPayload);
			{
				this.doRequest();
				printf("receivedAllRequestedData = %d, receivingLastData = %d, rxBytesCounter = %d, bytesNeeded = %d\n", receivedAllRequestedData, receivingLastData, this.rxBytesCounter, this.bytesNeeded);

				SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "mod", rxMod);
				SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "data", rxData);
				SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "eof", timeout.or(receivingLastData));
				this.framerDebugger.setEof(timeout.or(receivingLastData));
				this.framerDebugger.setFramerState(FramerStates.ProcessPayload.ordinal());
				
				// On timeout an extra word is pushed with eof and PayloadCutShort, so the frame is
				// still closed downstream.
				_IF(timeout);
					this.countTimeouts.next.connect(this.countTimeouts.add(1));
					SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "errorCode", TCPFramerConstants.FramerErrorCodes.PayloadCutShort.ordinal());
					this.outputRegValid.next.connect(true);
					this.framerDebugger.pushDebugWord();
				_END_IF();
				
				_IF (this.rxDataRegValid);
					this.levelReg.next.connect(this.levelReg.sub(responseMod.cast(levelReg.getType())));
					this.payloadPosition.next.connect(this.payloadPosition.add(responseMod.cast(payloadPosition.getType())));
					this.rxBytesCounter.next.connect(this.rxBytesCounter.add(responseMod.cast(rxBytesCounter.getType())));
					
					// Compares the position before this response, so a word is pushed only if it
					// holds at least one payload byte.
					_IF(this.payloadPosition.lt(this.bytesNeededAfterHeader));
						this.outputRegValid.next.connect(true);
						this.framerDebugger.pushDebugWord();
						printf("ProcessPayload: Pushing output %d of %d bytes, lastCycle=%d, rxBytesCounter=%d, bytesNeeded=%d, responseMod=%d\n",this.payloadPosition.next, this.bytesNeededAfterHeader, receivingLastData, this.rxBytesCounter, this.bytesNeeded, responseMod);
					_END_IF();
					_IF (receivingLastData);
						// Bytes of this word that belong to the message, e.g. 84 needed with 80
						// already received gives mod 4.
						DFEsmValue lastMod = (this.bytesNeededAfterHeader.sub(this.payloadPosition)).slice(0, TCPFramerConstants.modWidth);
						SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "mod", lastMod);
					_END_IF();
				_END_IF();
				
				DFEsmValue payloadDone = this.payloadPosition.gte(this.bytesNeededAfterHeader);
				// Bytes received past the message end; rightShiftAmount is 8 minus that count
				// within modWidth bits, e.g. 3 leftover gives a shift of 5.
				DFEsmValue leftover = (this.payloadPosition.sub(this.bytesNeededAfterHeader));
				
				this.leftoverBytes.next.connect(leftover);
				this.rightShiftAmount.next.connect( (this.constant.value(dfeUInt(4), 8).sub(leftover.cast(dfeUInt(4)))).slice(0, TCPFramerConstants.modWidth) );
				
				// The request ends on completion or timeout; timeout sets PayloadCutShort and a
				// request that ended short of the payload sets PayloadError before PreEvaluate.
				_IF(receivedAllRequestedData.or(timeout));
					_IF(timeout);
						printf("ERROR: Timeout in ProcessPayload (timeoutThreshold = %d).\n", this.timeoutThreshold);
						this.errorCode.next.connect(TCPFramerConstants.FramerErrorCodes.PayloadCutShort.ordinal());
					_ELSE();
						_IF (payloadDone.complement());
							printf("ERROR: Bug? wordsNeeded is wrong\n");
							this.errorCode.next.connect(TCPFramerConstants.FramerErrorCodes.PayloadError.ordinal());
						_END_IF();
					_END_IF();
					framerState.next.connect(FramerStates.PreEvaluate);
					printf("currentState: %s -> %s\n", framerState, framerState.next);
				_END_IF();
			}

			// Emits one word with sof and eof carrying the new connection state, and narrows the
			// clear range to this socket.
			_CASE(FramerStates.EvalConnEvent);
			{
				SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "connectionStateValid", true);
				SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "connectionState", this.connectionState);
				SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "sof", true);
				SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "eof", true);
				this.framerDebugger.setSof(constant.value(true));
				this.framerDebugger.setEof(constant.value(true));
				this.framerDebugger.setFramerState(FramerStates.EvalConnEvent.ordinal());
				this.outputRegValid.next.connect(true);
				this.framerDebugger.pushDebugWord();
				this.recordAddressFirst.next.connect(this.recordAddress);
				this.recordAddressLast.next.connect(this.recordAddress);
				DFEsmValue connClosed = this.connectionState.eq(TCPInterfaceTypes.ConnectionStates.Closed.getValue());
				// A connection closing with data pending is drained with ShutdownDrain, a fully
				// closed one has only its record cleared, and any other state just returns to
				// waiting.
				_IF (this.connectionState.eq(TCPInterfaceTypes.ConnectionStates.ClosedDataPending.getValue()).or(this.connectionState.eq(TCPInterfaceTypes.ConnectionStates.CloseWait.getValue())));
					this.errorCode.next.connect(TCPFramerConstants.FramerErrorCodes.ShutdownDrain.ordinal());
					framerState.next.connect(FramerStates.MessageDrainPipe);
				_ELSE();
					_IF (connClosed);
						SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "errorCode", TCPFramerConstants.FramerErrorCodes.NoError.ordinal());
						this.errorCode.next.connect(TCPFramerConstants.FramerErrorCodes.NoError.ordinal());
						framerState.next.connect(FramerStates.ClearConnectionRecordsStart);
					_ELSE();
						framerState.next.connect(FramerStates.WaitEvent);
					_END_IF();
				_END_IF();
				printf("currentState: %s -> %s\n", framerState, framerState.next);
			}
			
			// Limits one drain pass to maxMessageSize bytes, e.g. level 40000 with limit 16383
			// drains 16383 now and the rest in later passes; a level of 0 requests nothing and
			// ends at once.
			_CASE(FramerStates.PreErrorDrain);
				this.rightShiftAmount.next.connect(0);
				this.leftoverBytes.next.connect(0);
				this.bytesCounter.next.connect(0);
				this.rxBytesCounter.next.connect(0);
				_IF(this.levelReg.gte(this.maxMessageSize.cast(this.levelReg.getType())));
					this.bytesNeeded.next.connect(this.maxMessageSize.cast(bytesNeeded.getType()));
				_ELSE();
					_IF(this.levelReg.gt(0));
						this.bytesNeeded.next.connect(this.levelReg.cast(bytesNeeded.getType()));
					_ELSE();
						this.bytesNeeded.next.connect(0);
					_END_IF();
				_END_IF();
				
				// A socket that failed before marks its drained data with PreviousErrors and opens
				// the frame with sof.
				_IF (this.isPrevErrors);
					this.errorCode.next.connect(TCPFramerConstants.FramerErrorCodes.PreviousErrors.ordinal());
					this.errorNeedSof.next.connect(true);
				_END_IF();
				
				framerState.next.connect(FramerStates.ErrorDrain);
				printf("currentState: %s -> %s\n", framerState, framerState.next);
		
			// Clears the staging register so the record written back carries no stale header, then
			// forwards raw response words with the current error code, sof only on the first word.
			_CASE(FramerStates.ErrorDrain);
				doRequest();

				this.headerStagingPosition.next.connect(0);
				this.headerStagingRegister.next.connect(0);
				SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "mod", rxMod);
				SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "data", rxData);
				SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "eof", timeout.or(receivingLastData));
				this.framerDebugger.setEof(timeout.or(receivingLastData));
				SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "sof", errorNeedSof);
				this.framerDebugger.setSof(errorNeedSof);
				
				SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "containsData", this.levelReg.gt(0));
				this.framerDebugger.setFramerState(FramerStates.ErrorDrain.ordinal());
				
				_IF(timeout);
					this.countTimeouts.next.connect(this.countTimeouts.add(1));
					SMUtils.assignField(this.outputReg.next, this.framerLinkType.getDFEStructType(), "errorCode", TCPFramerConstants.FramerErrorCodes.PayloadCutShort.ordinal());
					this.outputRegValid.next.connect(true);
					this.framerDebugger.pushDebugWord();
				_END_IF();
				
				_IF(this.rxDataRegValid);
					this.errorNeedSof.next.connect(false);
					this.levelReg.next.connect(this.levelReg.sub(responseMod.cast(levelReg.getType())));
					this.rxBytesCounter.next.connect(this.rxBytesCounter.add(responseMod.cast(rxBytesCounter.getType())));
					this.outputRegValid.next.connect(true);
					this.framerDebugger.pushDebugWord();
					printf("ErrorDrain: Pushing output (level = %d)\n",this.levelReg);
				_END_IF();

				// When the pass ends, more buffered data loops back through MessageDrainPipe,
				// which opens a new sof-marked pass since staging was cleared; otherwise the error
				// is committed to the record.
				this._IF(receivedAllRequestedData.or(timeout));
					framerState.next.connect(FramerStates.CommitBack);
					_IF (receivedAllRequestedData);
						this._IF(this.levelReg.gt(0));
							framerState.next.connect(FramerStates.MessageDrainPipe);
						_END_IF();
					_END_IF();
					printf("currentState: %s -> %s\n", framerState, framerState.next);
				_END_IF();

			// Clears SeenHeader and starts the next header from the leftover bytes; e.g. minimum
			// 16 with 3 leftover needs 13 more, so it continues only with no error and levelReg at
			// least 13.
			_CASE(FramerStates.PreEvaluate);
			{
				SMUtils.assignField(this.connectionRecordWriteData.next, this.connectionRecordType, "SeenHeader", false);
				DFEsmValue newHeaderSize = this.leftoverBytes.cast(dfeUInt(this.headerSizeType.getTotalBits()));
				DFEsmValue newHeader = zeroExtend(shiftedData, SMUtils.B(maxHeaderSizeBytes));
				DFEsmValue neededBytes = constant.value(dfeUInt(headerSizeType.getTotalBits()), minHeaderSizeBytes).sub(newHeaderSize);
				printf("PreEvaluate: newHeaderSize = %d, responseMod = %d, neededBytes = %d, levelReg = %d\n", newHeaderSize, responseMod, neededBytes, this.levelReg);
				this.headerBytes.next.connect(newHeader);
				this.headerSeen.next.connect(false);
				this.headerSize.next.connect(newHeaderSize);
				this.headerStagingPosition.next.connect(newHeaderSize);
				this.headerStagingRegister.next.connect(newHeader);
				this.bytesNeededAfterHeader.next.connect(0);
				_IF((this.errorCode.eq(TCPFramerConstants.FramerErrorCodes.NoError.ordinal())).and( 
					neededBytes.cast(levelReg.getType()).lte(this.levelReg)) );
					framerState.next.connect(FramerStates.EvalConnection);
				_ELSE();
					framerState.next.connect(FramerStates.CommitBack);
				_END_IF();
				printf("currentState: %s -> %s\n", framerState, framerState.next);
			}
			
			// Writes the staged header, receive position, error flag and level into the record
			// copy and stores it at the socket's address one cycle later.
			_CASE(FramerStates.CommitBack);
				SMUtils.assignField(this.connectionRecordWriteData.next, this.connectionRecordType, "headerSize", headerStagingPosition);
				SMUtils.assignField(this.connectionRecordWriteData.next, this.connectionRecordType, "header", headerStagingRegister);
				SMUtils.assignField(this.connectionRecordWriteData.next, this.connectionRecordType, "LastRxPos", lastRxPos);
				SMUtils.assignField(this.connectionRecordWriteData.next, this.connectionRecordType, "ConnectionError", this.errorCode.neq(TCPFramerConstants.FramerErrorCodes.NoError.ordinal()));
				SMUtils.assignField(this.connectionRecordWriteData.next, this.connectionRecordType, "level", this.levelReg.cast(connectionRecordLevel.getType()));
				this.connectionRecordWriteEnable.next.connect(true);
				framerState.next.connect(FramerStates.WaitEvent);
				printf("currentState: %s -> %s\n", framerState, framerState.next);
		}
		_END_SWITCH();
	}
	
	// Pads value with leading zero bits up to width bits.
	private DFEsmValue zeroExtend(DFEsmValue value, int width) {
		int wd = value.getType().getTotalBits();
		// Widths at or above the target are returned unchanged; the value is never truncated.
		if(wd < width) {
			return ( constant.value(dfeUInt(width - wd), 0).cat(value) );
		}
		return value;
	}
	
	/**
	 * Sets the request size every cycle; a request is sent only when not stalling and less than
	 * bytesNeeded has been requested, and bytesCounter then jumps to bytesNeeded so one pass sends
	 * one request.
	 */
	private void doRequest() {
		// fill out what the request would be first
		int sizeBits = ((KernelType)rawTypes.getRxRequestType().getTypeForField("size")).getTotalBits();
		SMUtils.assignField(this.requestCmd.next, this.rawTypes.getRxRequestType(), "size", this.bytesNeeded.cast(dfeUInt(sizeBits)));
		_IF(this.stalling.complement());
			// Counts waiting cycles only while not stalled; the reset on valid data comes after,
			// so it wins when both apply.
			this.rxDataTimeout.next.connect(this.rxDataTimeout.add(1));
			_IF (this.bytesCounter.lt(this.bytesNeeded));
				this.requestCmdValid.next.connect(true);
				this.bytesCounter.next.connect(this.bytesNeeded);
				printf("doRequest: Pushing out request for %d bytes\n",this.bytesNeeded);
			_END_IF();
		_END_IF();
		_IF(this.rxDataRegValid);
			this.rxDataTimeout.next.connect(0);
		_END_IF();
	}
	
	// When enable is set, writes the bytes of value into sink starting at the byte given by offset.
	private void assignBytesByLane(DFEsmValue enable, DFEsmValue value, DFEsmStateValue sink, DFEsmValue offset) {
		int i,wd = value.getType().getTotalBits(), fillBytes = wd / 8,
				sinkBytes = sink.getType().getTotalBits() / 8;
		DFEsmValueType offsetType = offset.getType();
		
		// The sink must hold a whole number of data words, e.g. 8-byte data into a 24-byte sink.
		if ( sinkBytes % fillBytes != 0) {			
			throw new MaxCompilerAPIError("Target size in bytes (%d) must be an integer multiple of the data size (%d)\n",sinkBytes, fillBytes);
		}
		// The offset must be wide enough to reach every sink byte.
		if ( offsetType.getTotalBits() < MathUtils.bitsToAddress(Math.max(fillBytes, sinkBytes))) {
			throw new MaxCompilerAPIError("offset type must be at least %d bits, to address %d bytes.", MathUtils.bitsToAddress(Math.max(fillBytes, sinkBytes)), Math.max(fillBytes, sinkBytes));
		}
		// For each possible offset i, writes the low min(data bytes, sink bytes - i) bytes of
		// value into the sink from byte i; e.g. offset 20 in a 24-byte sink takes the low 4 bytes
		// of an 8-byte word, and the rest is dropped.
		for (i=0; i<sinkBytes; i++) {
			_IF(enable.and(offset.eq(constant.value(offsetType, i))));
			sink.next.get(SMUtils.B(Math.min(fillBytes+i,sinkBytes))-1,SMUtils.B(i)).connect
				(value.get(SMUtils.B(Math.min(sinkBytes-i, fillBytes))-1, 0));
			_END_IF();
		}
	}

	@Override
	protected void outputFunction()
	{
		// Reads one event only in WaitEvent with input available, the same condition that moves
		// nextState on to ReadEventPipe.
		this.rxEventsPullInput.read.connect(false);
		_SWITCH(this.framerState);
		{
			_CASE(FramerStates.WaitEvent);
				_IF(this.rxEventsPullInput.empty.complement());
					this.rxEventsPullInput.read.connect(true);
				_END_IF();
		}
		_END_SWITCH();

		// Fields of the merged event, packed below as Data, eventType, then socketID.
		DFEsmAssignableValue socket = assignable.value(dfeUInt(((KernelType)this.eventStruct.getTypeForField("socketID")).getTotalBits()));
		DFEsmAssignableValue evType = assignable.value(dfeUInt(((KernelType)this.eventStruct.getTypeForField("eventType")).getTotalBits()));
		DFEsmAssignableValue rxEventsData = assignable.value(dfeUInt(((KernelType)this.eventStruct.getTypeForField("Data")).getTotalBits()));

		// Data events take priority; a connection state event arriving together with one is taken from the register a cycle later
		_IF(this.rxDataEventsPushInput.valid);
			rxEventsData.connect(SMUtils.extractField(this.rxDataEventsPushInput, this.rawTypes.getEventType(), "size").cast(rxEventsData.getType()));
			socket.connect(SMUtils.extractField(this.rxDataEventsPushInput, this.rawTypes.getEventType(), "socket"));
			evType.connect(false);
		_ELSE();
			_IF(rxSimultaneousEventReg);
				rxEventsData.connect(SMUtils.extractField(this.rxConnStateEventReg, this.rawTypes.getConnStateEventType(), "state").cast(rxEventsData.getType()));
				socket.connect(SMUtils.extractField(this.rxConnStateEventReg, this.rawTypes.getConnStateEventType(), "socket"));
				evType.connect(true);
			_ELSE();
				rxEventsData.connect(SMUtils.extractField(this.rxConnStateEventsPushInput, this.rawTypes.getConnStateEventType(), "state").cast(rxEventsData.getType()));
				socket.connect(SMUtils.extractField(this.rxConnStateEventsPushInput, this.rawTypes.getConnStateEventType(), "socket"));
				evType.connect(true);
			_END_IF();
		_END_IF();

		// Valid for any data event, any state change, or a state change deferred from the previous
		// cycle; eventType is false for data events and true for state events.
		this.rxEventsPushOutput.valid.connect(this.rxDataEventsPushInput.valid.or(this.connStateChange).or(this.rxSimultaneousEventReg));
		this.rxEventsPushOutput.connect(rxEventsData.cat(evType).cat(socket));
		
		if (TCPFramerConstants.enableDebugStreams) {
			this.debugStreamPushOutput.valid.connect(this.debugRegValid);
			this.debugStreamPushOutput.connect(this.debugReg);
		}
			
		this.rxRequestPushOutput.connect(this.requestCmd);
		this.rxRequestPushOutput.valid.connect(this.requestCmdValid);
		// The inputs are never back-pressured; pacing comes from stalling, which limits when
		// events are processed and requests are sent.
		this.rxDataEventsPushInput.stall.connect(false);
		this.rxConnStateEventsPushInput.stall.connect(false);
		this.rxResponsePushInput.stall.connect(false);
		// The framed output reads straight from the FIFO, with almostEmpty from its
		// programmable-empty level.
		this.framedPullOutput.connect(this.outputFifo.output.dataOut);
		this.framedPullOutput.almostEmpty.connect(this.outputFifo.output.progEmpty);
		this.framedPullOutput.empty.connect(this.outputFifo.output.empty);
		this.framerDebugger.output();
		
		_IF(this.outputRegValid);
			this.printf("Output [sof=%d] [eof=%d] [mod = %d] [Error = %d] [state_valid=%d, state=%d] [contains_data=%d] data=0x%x -- ",
					SMUtils.extractField(this.outputReg, this.framerLinkType.getDFEStructType(),"sof"),
					SMUtils.extractField(this.outputReg, this.framerLinkType.getDFEStructType(),"eof"),
					SMUtils.extractField(this.outputReg, this.framerLinkType.getDFEStructType(),"mod"), 
					SMUtils.extractField(this.outputReg, this.framerLinkType.getDFEStructType(),"errorCode"), 
					SMUtils.extractField(this.outputReg, this.framerLinkType.getDFEStructType(),"connectionStateValid"), 
					SMUtils.extractField(this.outputReg, this.framerLinkType.getDFEStructType(),"connectionState"), 
					SMUtils.extractField(this.outputReg, this.framerLinkType.getDFEStructType(),"containsData"),
					SMUtils.extractField(this.outputReg, this.framerLinkType.getDFEStructType(),"data")
					);
			this.printString(SMUtils.extractField(this.outputReg, this.framerLinkType.getDFEStructType(),"data"));
		_END_IF();

		// Encodes the state ordinal on a scalar output, defaulting to 0.
		DFEsmAssignableValue stateOutputValue = assignable.value(this.currentStateOutput.getType());
		stateOutputValue.connect(constant.value(this.currentStateOutput.getType(), 0));

		for (FramerStates s: FramerStates.values()) {
			_IF(this.framerState.eq(s));
				stateOutputValue.connect(s.ordinal());
			_END_IF();
		}
		this.currentStateOutput.connect(stateOutputValue);
		this.countTimeoutsOutput.connect(this.countTimeouts);
		
		if(TCPFramerConstants.enableDebug)
		{
			this.bytesNeededOutput.connect(this.bytesNeeded);
			this.rxBytesCounterOutput.connect(this.rxBytesCounter);
			this.recordAddressOutput.connect(this.recordAddress);
			this.levelRegOutput.connect(this.levelReg.cast(dfeUInt(this.levelReg.getType().getTotalBits())));
			this.totalMessageStringLengthOutput.connect(this.totalMessageStringLength);
			this.lengthGoodOutput.connect(this.lengthGood);
			this.headerSigGoodOutput.connect(this.headerSigGood);
			this.stallingOutput.connect(this.stalling);
			this.outputBufferEmptyOutput.connect(this.outputBufferEmpty);
			this.countSimultaneousEventsOutput.connect(this.countSimultaneousEvent);
			this.seenConsecutiveSimultaneousEventsOutput.connect(this.seenConsecutiveSimultaneousEvents);
		}
	}

	@Override
	public void printString(DFEsmValue data) {
		// Prints one character per byte from byte 0 up: bytes from '+' to '~' as themselves, byte
		// 1 as '|', and all others as '.', only when debug prints are enabled.
		int i,wd = data.getType().getTotalBits();
		char s;
		if(TCPFramerConstants.enableDebugPrints) {
			for( i = 0; i < wd/8; i++ ) {
				for(s='+'; s<0x7F; s++) {
					_IF(SMUtils.extractByte(data, i).eq(s));
						debug.simPrintf(String.valueOf(s));
					_END_IF();
				}
				_IF(SMUtils.extractByte(data, i).eq(1));
					debug.simPrintf("|");
				_ELSE();
					_IF ( SMUtils.extractByte(data, i).lt(0x2B).or(SMUtils.extractByte(data, i).gte(0x7F)));
						debug.simPrintf(".");
					_END_IF();
				_END_IF();
			}
		debug.simPrintf("\n");
		}
	}
	
	/**
	 * The named-state variant of SMPrinting is overridden with an empty body and prints nothing.
	 */
	@Override
	public void printf(String name, DFEsmStateEnum<?> newState, String format,
			Object... args) {
	}

	public void printf(String format, Object... args) {
		// Prefixes each message with the cycle count, the data-wait counter, the current state and
		// the frame count.
		if(TCPFramerConstants.enableDebugPrints) {
			this.debug.simPrintf("%StateMachine%: [cycle %d] [timer %d] [%s] [frame %d]: ", cycleCounter, rxDataTimeout, framerState, frameCounter);
				this.debug.simPrintf(format, args);
		}
	}

	@Override
	public StateMachineLib getOwner() {
		// The framer is its own state-machine library owner.
		return this;
	}

	/**
	 * @return the currentState
	 */
	public DFEsmStateEnum<FramerStates> getCurrentState() {
		// The enumerated state register, for code outside the class that needs the framer's state.
		return this.framerState;
	}

}
