// Stand-in for Photon's input arbitration strategies: PRIORITY serves the first named input that has data.
package com.rentenex.photon.input_arbitration;

public enum Strategy {
	PRIORITY
}
