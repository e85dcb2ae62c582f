/*
 * Stand-in: the client interface of the device's RootPA agent, which no registry serves. It holds
 * only the members that this app calls, and Stub.asInterface serves binders of this process.
 */
package com.gd.mobicore.pa.ifc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface RootPAServiceIfc extends IInterface {

    CommandResult getVersion(Version version) throws RemoteException;

    CommandResult getDeviceId(SUID suid) throws RemoteException;

    CommandResult doProvisioning(int uid, SPID spid) throws RemoteException;

    abstract class Stub extends Binder implements RootPAServiceIfc {
        static final String DESCRIPTOR = "com.gd.mobicore.pa.ifc.RootPAServiceIfc";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static RootPAServiceIfc asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return (local instanceof RootPAServiceIfc) ? (RootPAServiceIfc) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
