/*
 * Supplies the FIX header parser to code that builds framer protocol specs through a factory.
 */
package com.rentenex.maxjlibs.network.proto;

import com.rentenex.maxjlibs.network.TCPFramerSM;

public class FIXProtoSpecFactory implements ProtoSpecFactory {

	@Override
	public FramerProtocolSpec create(TCPFramerSM sm) {
		return new FIXProtoSpec(sm);
	}
}
