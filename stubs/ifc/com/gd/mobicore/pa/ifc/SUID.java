/* Stand-in: part of the RootPA agent's client interface (see RootPAServiceIfc). */
package com.gd.mobicore.pa.ifc;

public class SUID {
    private byte[] suid = new byte[16];

    public byte[] suid() {
        return suid;
    }

    public void setSuid(byte[] suid) {
        this.suid = suid;
    }
}
