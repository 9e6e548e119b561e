/*
 * Command-line engine parameters that declare, derive and check nothing extra; the build name
 * joins the maxfile name, DFE model and target with underscores.
 */
package com.rentenex.maxjlibs.io.maxringtransfer;

import com.rentenex.maxcompiler.v2.build.EngineParameters;

public class MaxRingTransferEngineParameters extends EngineParameters {
    public MaxRingTransferEngineParameters(String[] args) {
        super(args);
    }

    protected void declarations() {}

    protected void deriveParameters() {}

    protected void validate() {}
    @Override public String getBuildName() {
        return getMaxFileName() + "_" + getDFEModel() + "_" + getTarget();
    }
}
