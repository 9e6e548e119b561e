/*
 * Command-line entry that parses the engine parameters, builds the router design and generates its
 * output.
 */
package com.rentenex.maxjlibs.io.maxringtransfer.router;

import com.rentenex.maxjlibs.io.maxringtransfer.MaxRingTransferEngineParameters;

public class RouterBuilder {

	public static void main(String[] args) {

		MaxRingTransferEngineParameters params = new MaxRingTransferEngineParameters(args);

		RouterManager manager = new RouterManager(params);

		//Generate output.
		manager.build();
	}
}
