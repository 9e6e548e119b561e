/*
 * Creates the protocol spec that a given TCP framer state machine will use.
 */
package com.rentenex.maxjlibs.network.proto;

import com.rentenex.maxjlibs.network.TCPFramerSM;

public interface ProtoSpecFactory {
	public FramerProtocolSpec create(TCPFramerSM tcpFramerSM);
}
