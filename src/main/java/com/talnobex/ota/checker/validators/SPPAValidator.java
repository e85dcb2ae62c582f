/*
 * Checks for a provisioning agent package and binds to its provisioning service to read the
 * agent's version and the device SUID. call() fails fast when the package is absent. Otherwise
 * rootPAConnect registers one receiver for progress and error broadcasts and binds to the service.
 * When the binding completes, RootPAServiceConnection reads the version and SUID into instance
 * fields, disconnects, stores true through setResult and starts nextFT on executorService, which
 * is also started on every failure path. The binder, its interface, the bound flag, the
 * connection, the receiver and the request flag are static, so they are shared by every instance.
 */
package com.talnobex.ota.checker.validators;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.util.Log;

import com.gd.mobicore.pa.ifc.CommandResult;
import com.gd.mobicore.pa.ifc.RootPAServiceIfc;
import com.gd.mobicore.pa.ifc.SPID;
import com.gd.mobicore.pa.ifc.SUID;
import com.gd.mobicore.pa.ifc.Version;
import com.talnobex.ota.checker.utils.CallableWithFutureTask;
import com.talnobex.ota.checker.utils.Utils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

public class SPPAValidator extends CallableWithFutureTask {

    /**
     * This app's own uid, looked up in the constructor and passed to doProvisioning; it stays 0 if
     * the package lookup fails.
     */
    protected int uid = 0;

    protected UUID uuid = null;

    protected String productID = null;
    protected String suidStr = null;
    /**
     * Written only by the broadcast receiver: a 1000 status sets it, and any status not listed in
     * the switch clears it again.
     */
    protected boolean provisioningSuccess = false;
    protected Version version = null;
    protected SUID suid = null;

    protected final Object syncObj = new Object();
    protected final Object syncObj2 = new Object();

    // Service connection for the provisioningService service
    protected static RootPAServiceIfc provisioningServiceIfc;
    protected static IBinder provisioningService;
    /**
     * Set in onServiceConnected and cleared by onServiceDisconnected and by rootPADisconnect;
     * isRootPAServicesReady reports it.
     */
    protected static boolean provisioningServiceIsBound = false;
    protected static RootPAServiceConnection provisioningServiceConnection;

    protected static BroadcastReceiver globalBroadcastReceiver;
    /**
     * Set once binding has been requested without error. While it is set, rootPAConnect returns
     * true without doing anything, until rootPADisconnect clears it.
     */
    protected static boolean rootPAconnectionRequested = false;

    public SPPAValidator(Activity activity, ExecutorService executor) {
        super(activity, executor);

        try {
            uid = activity.getApplicationContext().getPackageManager().getApplicationInfo("com.talnobex.ota.checker", 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            uid = 0;
        }
    }

    /**
     * Binding needs an explicit component, so the implicit intent is resolved against the
     * installed services. Zero matches or several matches both give null, which the caller treats
     * as a failed bind.
     */
    protected Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        // Retrieve all services that can match the given intent
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentServices(implicitIntent, 0);

        // Make sure only one match was found
        if (resInfo == null || resInfo.size() != 1) {
            return null;
        }

        // Get component info and create ComponentName
        ResolveInfo serviceInfo = resInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        // Create a new intent. Use the old one for extras and such reuse
        Intent explicitIntent = new Intent(implicitIntent);

        // Set the component to be explicit
        explicitIntent.setComponent(component);

        return explicitIntent;
    }

    /**
     * A second call while a request is outstanding returns true without registering another
     * receiver or binding again. A false return means the next task has already been started here.
     */
    public boolean rootPAConnect() {
        if (rootPAconnectionRequested)
            return true;
        else {
            // Get notified of provisioning progress and errors
            globalBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // A missing extra reads as 0, which falls into the default branch and clears
                    // provisioningSuccess.
                    int status = intent.getIntExtra("com.gd.mobicore.pa.ifc.State", 0);
                    Log.d("TalnobexOTAChecker", "Received status intent for doProvisioning: " + status);

                    switch (status) {
                        case 100:
                            Log.d("TalnobexOTAChecker", "Connecting to service enabler");
                            break;
                        case 200:
                            Log.d("TalnobexOTAChecker", "Performing SoC authentication");
                            break;
                        case 400:
                            Log.d("TalnobexOTAChecker", "Performing Root authentication");
                            break;
                        case 300:
                            Log.d("TalnobexOTAChecker", "Creating root container");
                            break;
                        case 500:
                            Log.d("TalnobexOTAChecker", "Creating SP container");
                            break;
                        // Success is not final: a later unknown status, such as an error
                        // broadcast, sets provisioningSuccess back to false.
                        case 1000:

                            provisioningSuccess = true;
                            Log.d("TalnobexOTAChecker", "Provision was success!");
                            break;
                        case 3000:
                            Log.d("TalnobexOTAChecker", "Unregistering root container");
                            break;
                        default:
                            Log.e("TalnobexOTAChecker", "Error in provisionning status=" + status);
                            provisioningSuccess = false;
                            break;
                    }
                }
            };

            // Register for updates
            activity.registerReceiver(globalBroadcastReceiver,
                    new IntentFilter("com.gd.mobicore.pa.service.PROVISIONING_PROGRESS_UPDATE"));
            // The same receiver object is registered under two filters; the single
            // unregisterReceiver call in rootPADisconnect removes it from both.
            activity.registerReceiver(globalBroadcastReceiver,
                    new IntentFilter("com.gd.mobicore.pa.service.PROVISIONING_ERROR"));

            // The bytes of the enrollment address go to the service as the "SE" extra, with a log
            // level of 3 under "LOG".
            byte[] seUrl = "https://enabler.example:8443/service-enabler/enrollment/".getBytes();

            // When a binding already exists, no new bind is made, but the request is still marked
            // as made.
            if (!provisioningServiceIsBound) {
                if (provisioningServiceConnection == null)
                    provisioningServiceConnection = new RootPAServiceConnection();
                Log.d("TalnobexOTAChecker", "provisioningService binding");
                Intent intent = new Intent("com.gd.mobicore.pa.service.PROVISIONING_SERVICE");
                intent.putExtra("SE", seUrl);
                intent.putExtra("LOG", 3);

                Intent explicitIntent = createExplicitFromImplicitIntent(activity, intent);
                // Without exactly one provisioning service, or when the bind fails, no connection
                // will come: the receiver is dropped and the next task is started here.
                if ((explicitIntent == null) || !activity.bindService(explicitIntent, provisioningServiceConnection,
                        Context.BIND_AUTO_CREATE)) {
                    rootPADisconnect();
                    executorService.execute(nextFT);
                    return false;
                }
            }
            rootPAconnectionRequested = true;

            return true;
        }
    }

    public boolean isRootPAServicesReady() {
        if (provisioningServiceIsBound)
            return true;
        return false;
    }

    /**
     * Unbinds only while bound and holding a connection, then nulls the connection so the next
     * rootPAConnect creates a fresh one. The receiver is removed separately, so it is also removed
     * after a bind that never connected. The request flag is cleared on both the success and the
     * exception path, so a new connect is always possible afterwards.
     */
    public boolean rootPADisconnect() {
        try {
            // unbind from service
            if (provisioningServiceIsBound && (provisioningServiceConnection != null)) {
                activity.unbindService(provisioningServiceConnection);
                provisioningServiceConnection = null;
                provisioningServiceIsBound = false;
            }
            if (globalBroadcastReceiver != null) {
                activity.unregisterReceiver(globalBroadcastReceiver);
                globalBroadcastReceiver = null;
            }
        } catch (Exception e) {
            Log.e("TalnobexOTAChecker", "an exception received in unbinding " + e);
            rootPAconnectionRequested = false;
            return false;
        }
        rootPAconnectionRequested = false;
        return true;
    }

    /**
     * Perform Root registration with the SP backend
     *
     * @return success of the operation
     */
    public boolean registerRootContainer() {
        // Needs the interface that onServiceConnected stores. A missing interface, any Throwable
        // from the call, a null result or a result that is not OK all give false.
        CommandResult result;

        if (provisioningServiceIfc == null) {
            Log.e("TalnobexOTAChecker", "No provisioningServiceIfc");
            return false;
        }

        try {
            result = provisioningServiceIfc.doProvisioning(uid, new SPID(0));
        } catch (Throwable e) {
            Log.e("TalnobexOTAChecker", "doProvisioning failed due to exception " + e);

            return false;
        }
        if (result != null && result.isOk()) {
            return true;
        } else {
            Log.e("TalnobexOTAChecker", "doProvisioning failed: " + result);
            return false;
        }
    }

    /**
     * Whether provisioning was reported as successful by the status broadcasts
     *
     * @return true once a successful provisioning status was received
     */
    public boolean hasRootRegistration() {
        // Reflects only the status broadcasts seen so far, not the return of
        // registerRootContainer.
        return provisioningSuccess;
    }

    /**
     * Get RootPA version
     *
     * @return RootPA version or null
     */
    public Version getVersion() {

        // A successful read is cached in the field, and the service is queried only while it is null.
        if (version == null) {

            // Returning here without caching leaves version null, so a later call queries the
            // service again.
            if (provisioningServiceIfc == null) {
                Log.e("TalnobexOTAChecker", "FAILURE: getVersion: no provisioningServiceIfc or not ready");
                return null;
            }

            Version read = new Version();

            CommandResult result = null;
            try {
                result = provisioningServiceIfc.getVersion(read);
            } catch (Exception e) {
                Log.e("TalnobexOTAChecker", "Failed to read version " + e);
                return null;
            }

            if (!result.isOk()) {
                Log.e("TalnobexOTAChecker", "FAILURE: getVersion failed.");
                return null;
            }
            version = read;
        }

        return version;
    }

    /**
     * Get the device SUID from RootPA
     *
     * @return the SUID or null
     */
    public SUID getSuid() {
        // Same caching as getVersion: a successful read is kept in suid, and failures leave it
        // null so a later call retries.
        if (suid == null) {

            if (provisioningServiceIfc == null) {
                Log.e("TalnobexOTAChecker", "FAILURE: getSuid: no provisioningServiceIfc or not ready");
                return null;
            }

            SUID read = new SUID();

            CommandResult result = null;
            try {
                result = provisioningServiceIfc.getDeviceId(read);
            } catch (Exception e) {
                Log.e("TalnobexOTAChecker", "Failed to read suid " + e);
                return null;
            }

            if (!result.isOk()) {
                Log.e("TalnobexOTAChecker", "FAILURE: getSuid, getDeviceId failed.");
                return null;
            }
            suid = read;
        }

        return suid;
    }

    /**
     * Gives the installed agent's versionName, or "Missing" when the package is not installed.
     */
    public String getRootPAVersion() {
        StringBuffer buff = new StringBuffer();

        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo("com.gd.mobicore.pa", 0);
            buff.append(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            buff.append("Missing");
        }

        return buff.toString();
    }

    /**
     * The result depends only on whether the package lookup throws; the process check does not
     * change it.
     */
    public boolean hasRootPA() {
        try {
            activity.getPackageManager().getPackageInfo("com.gd.mobicore.pa", 0);
            isRootPARunning();
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public boolean isRootPARunning() {
        return Utils.checkRunningProcess("com.gd.mobicore.pa");
    }

    /**
     * A true return only means binding was requested: the stored result comes later from
     * onServiceConnected. When the package is missing, no result is stored here and the next task
     * is started at once.
     */
    @Override
    public Boolean call() throws Exception {
        if (!hasRootPA()) {
            Log.e("TalnobexOTAChecker", "FAILURE: missing rootPA");
            executorService.execute(nextFT);
            return false;
        }

        return rootPAConnect();
    }

    /**
     * As an inner class it writes both the shared static binding fields and the version, suid,
     * productID and suidStr of the validator that created it. It is kept statically, so it stays
     * tied to that validator until rootPADisconnect drops it.
     */
    class RootPAServiceConnection implements ServiceConnection {
        private boolean connected = false;
        private final Object lock = new Object();

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the shared interface so registerRootContainer, getVersion and getSuid fail
            // cleanly after the service goes away.
            provisioningServiceIsBound = false;
            provisioningService = null;
            provisioningServiceIfc = null;
            Log.d("TalnobexOTAChecker", "provisioningService disconnected");
            connected = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            provisioningService = service;
            provisioningServiceIfc = RootPAServiceIfc.Stub.asInterface(service);
            // The interface and the bound flag are set before getVersion and getSuid run, because
            // both return null without an interface.
            provisioningServiceIsBound = true;
            Log.d("TalnobexOTAChecker", "provisioningService connected");

            // Returns the cached version if one was read earlier; productID stays null when no
            // version is available.
            version = getVersion();
            if (version != null)
                productID = version.productId();
            Log.d("TalnobexOTAChecker", "PRODUCT_ID = " + productID);

            suid = getSuid();
            if (suid != null)
                suidStr = Utils.byteArrayToDisplayableString(suid.suid(), false);
            Log.d("TalnobexOTAChecker", "SUID = " + suidStr);

            connected = true;

            // Unbinds as soon as the two values are read, so this check holds no connection open
            // afterwards. The result is stored before nextFT starts, so it is already set when the
            // next task begins.
            rootPADisconnect();

            setResult(true);
            executorService.execute(nextFT);
        }
    }
}
