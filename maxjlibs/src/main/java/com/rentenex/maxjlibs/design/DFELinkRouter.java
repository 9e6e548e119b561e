/*
 * Declares three package-private operations on DFE links and engine interfaces, with no behaviour
 * of its own.
 */
package com.rentenex.maxjlibs.design;

import com.rentenex.maxcompiler.v2.managers.custom.DFELink;
import com.rentenex.maxcompiler.v2.managers.engine_interfaces.EngineInterface;

interface DFELinkRouter
{
	void connect(DFELink link);
	void interfaceRoute(EngineInterface ei);
	DFELink getNextOutput(String baseName);
}
