// Stand-in for MaxCompiler's memory controller configuration: the default settings, recorded by a manager.
package com.rentenex.maxcompiler.v2.managers.custom.stdlib;

public class MemoryControllerConfig {
}
