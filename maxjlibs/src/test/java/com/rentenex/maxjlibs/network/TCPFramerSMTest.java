/*
 * Builds TCPFramerSM state machines and whole TCPFramer designs, then checks port widths, header
 * limits and the maxfile constants they emit. The Manager subclass records every maxfile constant,
 * so a test can read the constants after construction or build. protocol() gives a small spec
 * whose header size is chosen by the test, and frame() wires a raw TCP stream through
 * TCPFramer.create to a CPU stream and builds it.
 */
package com.rentenex.maxjlibs.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.rentenex.maxcompiler.v2.build.EngineParameters;
import com.rentenex.maxcompiler.v2.errors.MaxCompilerAPIError;
import com.rentenex.maxcompiler.v2.managers.DFEManager;
import com.rentenex.maxcompiler.v2.managers.DFEModel;
import com.rentenex.maxcompiler.v2.managers.custom._CustomManagers;
import com.rentenex.maxcompiler.v2.statemachine.DFEsmValue;
import com.rentenex.maxcompiler.v2.statemachine.manager._ManagerStateMachine;
import com.rentenex.maxcompiler.v2.statemachine.types.DFEsmValueType;
import com.rentenex.maxjlibs.network.proto.FIXProtoSpecFactory;
import com.rentenex.maxjlibs.network.proto.FramerProtocolSpec;
import com.rentenex.maxjlibs.network.proto.ProtoSpecFactory;
import com.rentenex.maxjlibs.network.tests.PCIeFixFramerTest;
import com.rentenex.maxjlibs.network.tests.TcpFixFramerTest;
import com.rentenex.networking.types.TCPRawTypes;
import com.rentenex.networking.v1.managers.NetworkManager;
import com.rentenex.networking.v1.managers.blocks.MaxTCPVersion;
import com.rentenex.networking.v1.managers.netlib.Max4NetworkConnection;
import com.rentenex.networking.v1.managers.netlib.TCPStreamRaw;
import com.rentenex.utils.MemoryManager;

public class TCPFramerSMTest {

	private static EngineParameters params(String name) {
		return new EngineParameters(name, DFEModel.ISCA, EngineParameters.Target.DFE_SIM);
	}

	/** A network manager that keeps the maxfile constants. */
	private static class Manager extends NetworkManager {
		/**
		 * Filled only by the override below; a second constant with the same name replaces the
		 * first value.
		 */
		final Map<String, Integer> constants = new HashMap<String, Integer>();

		Manager() {
			super(params("Framer"));
		}

		@Override
		public void addMaxFileConstant(String name, int value) {
			// The value is recorded before it is passed to NetworkManager, so the manager's own
			// handling is unchanged.
			constants.put(name, value);
			super.addMaxFileConstant(name, value);
		}
	}

	/** A protocol with a header of the given bytes, its first byte the signature and its second the length. */
	private static ProtoSpecFactory protocol(final int headerBytes) {
		return new ProtoSpecFactory() {
			@Override
			public FramerProtocolSpec create(TCPFramerSM framer) {
				return new FramerProtocolSpec(framer) {
					@Override
					public DFEsmValue verifySignature(DFEsmValue header) {
						// Bits 0 to 7 form the first header byte, which must equal the character
						// 'P'.
						return header.slice(0, 8).eq('P');
					}

					@Override
					public DFEsmValue validateLength(DFEsmValue header) {
						// A length byte of zero fails validation, so an empty message is refused.
						return header.slice(8, 8).gt(0);
					}

					@Override
					public DFEsmValue decodeMessageLength(DFEsmValue header) {
						// The message length is taken straight from the second byte, with no
						// offset or scaling.
						return header.slice(8, 8);
					}

					@Override
					public String getProtocolName() {
						// The header size is part of the name, so protocol(8) is "P8" and
						// protocol(16) is "P16".
						return "P" + headerBytes;
					}

					@Override
					public int getMinimumHeaderSizeBytes() {
						return headerBytes;
					}

					// No constants are added here, so any constant in Manager.constants comes from
					// the framer itself.
					@Override
					public void addMaxfileConstants(DFEManager manager) {
					}
				};
			}
		};
	}

	/** Frames a raw TCP stream with TCPFramer.create and sends the frames to the CPU. */
	private static Manager frame(long fifoDepth, ProtoSpecFactory... protocols) {
		// The caller receives any MaxCompilerAPIError raised by TCPFramer.create or by build; the
		// 25-byte header test relies on this.
		Manager m = new Manager();
		TCPStreamRaw tcp = m.addTCPStreamRaw("tcp", Max4NetworkConnection.QSFP_TOP_10G_PORT1, 64);
		// The framer reads both the raw TCP data and its connection-state events, and its frames
		// go to the CPU stream "frames".
		m.addStreamToCPU("frames").connect(TCPFramer.create(m, "f", Max4NetworkConnection.QSFP_TOP_10G_PORT1, tcp,
			tcp.getConnStateEventStream(), fifoDepth, new MemoryManager(m), Arrays.asList(protocols)));
		m.build();
		return m;
	}

	@Test
	public void framesFixMessagesOfATcpStream() {
		// These two designs are built in full and are not checked further here; the state machine
		// below is built alone so that its ports and constants can be inspected.
		new TcpFixFramerTest(params("TcpFix"), false, 64).build();
		new PCIeFixFramerTest(params("PCIeFix")).build();

		Manager m = new Manager();
		TCPRawTypes raw = new TCPRawTypes(MaxTCPVersion.TCP_4KC_V2);
		TCPFramerSM framer = new TCPFramerSM(m, raw, Arrays.<ProtoSpecFactory>asList(new FIXProtoSpecFactory()));
		// The state machine is built alone, without a full manager build, so that its ports and
		// Manager.constants can be read straight after.
		_ManagerStateMachine.build(framer);
		// framed words carry the link type's fields; header checks and the FIX layout go to the maxfile
		assertEquals(new TCPFramerTypes.TCPFramerLinkType(raw).getTotalBits(),
			_ManagerStateMachine.getWidth(_ManagerStateMachine.getPorts(framer, _ManagerStateMachine.PULL_OUTPUT).get(TCPFramerSM.OUTPUT_FRAMED)));
		// These are the values the FIX specification reports as the header bounds and the length
		// offset.
		assertEquals(Integer.valueOf(21), m.constants.get("framer_minHeaderSizeBytes"));
		assertEquals(Integer.valueOf(24), m.constants.get("framer_maxHeaderSizeBytes"));
		assertEquals(Integer.valueOf(12), m.constants.get("FIX_lengthOffset"));
		// With a single protocol, there is no protocolSelect memory.
		assertNull(_ManagerStateMachine.getPorts(framer, _ManagerStateMachine.MAPPED_MEMORY).get("protocolSelect"));

		// the header that TcpFixFramerTest's kernel puts before a frame fills a data word
		assertEquals(64, new TcpFixFramerTest.InboundHeader(raw.getSocketSize()).getTotalBits());
		// FramerDebugger's fields fill its 128-bit debug word
		assertEquals(128, new FramerDebugger.DebugDataType().getTotalBits());
	}

	@Test
	public void headerSizesAndProtocolCountShapeTheFramer() throws ReflectiveOperationException {
		// the header staging position counts up to a whole header of 8 or 16 bytes, which it must hold
		Field position = TCPFramerSM.class.getDeclaredField("headerStagingPosition");
		position.setAccessible(true);
		for (int headerBytes : new int[] {8, 16}) {
			TCPFramerSM framer = new TCPFramerSM(new Manager(), new TCPRawTypes(MaxTCPVersion.TCP_4KC_V2), Arrays.asList(protocol(headerBytes)));
			_ManagerStateMachine.build(framer);
			// With 8 header bytes the counter needs at least 4 bits, because 1 << 3 = 8 is not
			// greater than 8; with 16 bytes it needs at least 5 bits.
			assertTrue(1L << ((DFEsmValue) position.get(framer)).getType().getTotalBits() > headerBytes);
		}
		// with several protocols, a mapped ROM selects a connection's protocol
		Manager m = new Manager();
		TCPFramerSM framer = new TCPFramerSM(m, new TCPRawTypes(MaxTCPVersion.TCP_4KC_V2),
			Arrays.asList(protocol(12), new FIXProtoSpecFactory()));
		// Two protocols need a 1-bit protocol number, so the select memory is one bit wide.
		assertEquals(DFEsmValueType.unsignedType(1), _ManagerStateMachine.getPorts(framer, _ManagerStateMachine.MAPPED_MEMORY).get("protocolSelect"));
		// The maximum header size is taken over all protocols: max(12, 24) = 24.
		assertEquals(Integer.valueOf(24), m.constants.get("framer_maxHeaderSizeBytes"));

		try {
			// 25 bytes is one more than the 24-byte limit, so the error must come out of frame().
			frame(16, protocol(25));
			fail("a 25-byte header");
		} catch (MaxCompilerAPIError e) {
			assertEquals("Framer supports headrs up to 24 bytes.\n", e.getMessage());
		}
		try {
			// An empty protocol list is refused in the constructor, before any build.
			new TCPFramerSM(new Manager(), new TCPRawTypes(MaxTCPVersion.TCP_4KC_V2), new ArrayList<ProtoSpecFactory>());
			fail("no protocol");
		} catch (MaxCompilerAPIError e) {
			assertEquals("Framer needs at least 1 protocol specification.", e.getMessage());
		}
	}

	@Test
	public void deepEventBuffersGoToASuperFifoInMemory() {
		// 131072 is the deepest event buffer kept out of the SuperFIFO; one entry more switches to
		// memory.
		assertFalse(TCPFramer.hasSuperFifo(131072));
		assertTrue(TCPFramer.hasSuperFifo(131073));
		// 1 << 20 = 1048576 is well past that threshold, so this framer uses a SuperFIFO.
		Manager m = frame(1 << 20, new FIXProtoSpecFactory());
		// A depth at or below the threshold uses no memory bursts.
		assertEquals(0, TCPFramer.getMemoryUsageBursts(m, 131072));
		// the events go through a 32-bit SuperFIFO named by the id
		assertEquals(32, _CustomManagers.streamToImp(_CustomManagers.port(m, "f", "write", true, null, _CustomManagers.PUSH)).getSink().getWidth());
	}
}
