// Stand-in for Photon's hardware hierarchy modes: how a block's hierarchy is kept in the netlist.
package com.rentenex.photon.hw;

public enum HWHierarchyMode {
	SOFT
}
