/* Stand-in: part of the RootPA agent's client interface (see RootPAServiceIfc). */
package com.gd.mobicore.pa.ifc;

public class CommandResult {
    public static final int ROOTPA_OK = 0;
    public static final int ROOTPA_ERROR_INTERNAL = 7;

    private final int result;

    public CommandResult(int result) {
        this.result = result;
    }

    public boolean isOk() {
        return result == ROOTPA_OK;
    }
}
