/*
 * Checks whether a device has the files, processes and libraries that a driver daemon, its
 * registry of trusted-application binaries and a TUI service need. Each check is a separate public
 * method built on path probes in Utils, and the two protected helpers search fixed lists of
 * directories for a given file name. call() runs the combined check hasValidNwd() on the calling
 * thread, stores the outcome through setResult and returns the same value.
 */
package com.talnobex.ota.checker.validators;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.talnobex.ota.checker.utils.CallableWithFutureTask;
import com.talnobex.ota.checker.utils.Utils;

import java.util.concurrent.ExecutorService;

public class NWdValidator extends CallableWithFutureTask {
    public NWdValidator(Activity activity, ExecutorService executor) {
        super(activity, executor);
    }

    /**
     * Returns null when Utils gives no permissions for the /system/bin binary. On Arndale, the
     * /data/app lookup runs only after the first lookup succeeded, and its result, which may
     * itself be null, replaces the first.
     */
    public String getMcDrvDaemonPermissions() {
        String eDrvPerms = Utils.checkFilePermissions("/system/bin/mcDriverDaemon", false);
        /* On Arndale, report the permissions of the copy in /data/app instead */
        if (eDrvPerms != null && Utils.checkArndale())
            eDrvPerms = Utils.checkFilePermissions("/data/app/mcDriverDaemon", false);
        return eDrvPerms;
    }

    /**
     * The text must contain "rw" and at least one of "root", "system" or "shell". For example, a
     * string holding "-rwxr-xr-x root shell" passes, while null fails at once without any
     * counting.
     */
    public boolean hasValidMcDrvDaemonPermissions() {
        String mcdaemonPermissions = getMcDrvDaemonPermissions();
        return (mcdaemonPermissions != null)
                && (Utils.countOccurences(mcdaemonPermissions, "rw") >= 1)
                && ((Utils.countOccurences(mcdaemonPermissions, "root") >= 1) ||
                    (Utils.countOccurences(mcdaemonPermissions, "system") >= 1) ||
                    (Utils.countOccurences(mcdaemonPermissions, "shell") >= 1));
    }

    public boolean isMcDrvDaemonRunning() {
        return Utils.checkRunningProcess("mcDriverDaemon");
    }

    /**
     * Both the permission test and the process check must hold; the process list is not read when
     * the permissions already fail.
     */
    public boolean hasValidMcDrvDaemon() {
        return hasValidMcDrvDaemonPermissions() && isMcDrvDaemonRunning();
    }

    /**
     * Probes five registry directories in order and stops at the first that holds fileName, so the
     * file counts as present in any one of them.
     */
    protected boolean hasTA(String fileName) {
        return Utils.checkFileAvailability("/system/app/mcRegistry/" + fileName)
                || Utils.checkFileAvailability("/vendor/app/mcRegistry/" + fileName)
                || Utils.checkFileAvailability("/data/app/mcRegistry/" + fileName)
                || Utils.checkFileAvailability("/data/misc/mcRegistry/" + fileName)
                || Utils.checkFileAvailability("/data/vendor/mcRegistry/" + fileName);
    }

    public boolean hasCMTL() {
        return hasTA("07010000000000000000000000000000" + ".tlbin");
    }

    public boolean hasDRMTA() {
        return hasTA("070b0000000000000000000000000000" + ".tlbin");
    }

    public boolean hasSecureStorageTA() {
        return hasTA("07050500000000000000000000000000" + ".tlbin");
    }

    /**
     * A missing package ends the check with false before the process list or the device node is
     * looked at; otherwise both must be present.
     */
    public boolean hasTUI() {
        try {
            activity.getPackageManager().getPackageInfo("com.talnobex.tuiservice", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return Utils.checkRunningProcess("com.talnobex.tuiservice")
                && Utils.checkFileAvailability("/dev/t-base-tui");
    }

    /**
     * Passes true as the second argument, where the daemon lookup passes false.
     */
    public String getTUIDriverPermissions() {
        return Utils.checkFilePermissions("/dev/t-base-tui", true);
    }

    public String getTUIDaemonProcessStatus() {
        return Utils.getRunningProcessLine("com.talnobex.tuiservice");
    }

    /**
     * Covers both the 32-bit and 64-bit library directories under /system and /vendor, in that
     * order.
     */
    protected boolean hasLib(String libName) {
        return Utils.checkFileAvailability("/system/lib/" + libName)
                || Utils.checkFileAvailability("/vendor/lib/" + libName)
                || Utils.checkFileAvailability("/system/lib64/" + libName)
                || Utils.checkFileAvailability("/vendor/lib64/" + libName);
    }

    public boolean hasLibTeeClient() {
        return hasLib("libTeeClient.so");
    }

    public boolean hasLibMcClient() {
        return hasLib("libMcClient.so");
    }

    public boolean hasLibMcRegistry() {
        return hasLib("libMcRegistry.so");
    }

    public boolean hasLibcurl() {
        return hasLib("libcurl.so");
    }

    public boolean hasLibcommonpawrapper() {
        return hasLib("libcommonpawrapper.so");
    }

    /**
     * Checks run in this order and stop at the first failure. hasLibTeeClient, hasDRMTA,
     * hasSecureStorageTA and hasTUI are not part of this result.
     */
    public boolean hasValidNwd() {
        return hasValidMcDrvDaemon()
                && hasCMTL()
                && hasLibcommonpawrapper()
                && hasLibcurl()
                && hasLibMcClient()
                && hasLibMcRegistry();
    }

    @Override
    public Boolean call() throws Exception {
        Boolean ret = hasValidNwd();
        setResult(ret);
        return ret;
    }
}
