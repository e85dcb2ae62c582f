/* Stand-in: part of the RootPA agent's client interface (see RootPAServiceIfc). */
package com.gd.mobicore.pa.ifc;

import android.os.Bundle;

public class Version {
    private String productId;
    private Bundle version = new Bundle();

    public String productId() {
        return productId;
    }

    public Bundle version() {
        return version;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setVersion(Bundle version) {
        this.version = version;
    }
}
