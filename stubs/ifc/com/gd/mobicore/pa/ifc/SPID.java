/* Stand-in: part of the RootPA agent's client interface (see RootPAServiceIfc). */
package com.gd.mobicore.pa.ifc;

public class SPID {
    private final int spid;

    public SPID(int spid) {
        this.spid = spid;
    }
}
