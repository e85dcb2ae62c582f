/*
 * Reads SELinux state from selinuxfs and from fallback files to decide whether SELinux either
 * stays out of the way or is set up with the policy this checker looks for. Each reader tries its
 * paths in a fixed order, quietly skips any IOException and returns the first content read, or
 * null. call() combines whether SELinux is built in, whether it is enforcing and whether the
 * policy is present, then stores and returns that Boolean.
 */
package com.talnobex.ota.checker.validators;

import android.app.Activity;
import android.os.Build;

import com.talnobex.ota.checker.utils.CallableWithFutureTask;
import com.talnobex.ota.checker.utils.Utils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;

public class SELinuxValidator extends CallableWithFutureTask {

    public SELinuxValidator(Activity activity, ExecutorService executor) {
        super(activity, executor);
    }

    /**
     * Tries the selinuxfs mount first, then the older /selinux mount point.
     */
    protected String getSelinuxMode() {
        try {
            return Utils.readFile("/sys/fs/selinux/enforce");
        } catch (IOException e) {
        }
        try {
            return Utils.readFile("/selinux/enforce");
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * The kernel copy is read first, then /data/system, then the root file system; null means none
     * of the three could be read.
     */
    protected String getSelinuxPolicy() {
        try {
            return Utils.readFile("/sys/fs/selinux/policy");
        } catch (IOException e) {
        }
        try {
            return Utils.readFile("/data/system/sepolicy");
        } catch (IOException e) {
        }
        try {
            return Utils.readFile("/sepolicy");
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Same order as the policy lookup: kernel, /data/system, then root.
     */
    protected String getSelinuxAppContexts() {
        try {
            return Utils.readFile("/sys/fs/selinux/seapp_contexts");
        } catch (IOException e) {
        }
        try {
            return Utils.readFile("/data/system/seapp_contexts");
        } catch (IOException e) {
        }
        try {
            return Utils.readFile("/seapp_contexts");
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * There is a single path here. An EACCES failure becomes the non-null text "Permission
     * denied", which hasSELinuxTalnobexPolicy counts as the contexts being present.
     */
    protected String getSelinuxTalnobexAppContexts() {
        try {
            return Utils.readFile("/data/security/spota/seapp_contexts");
        } catch (IOException e) {
            String mess = e.getMessage();
            if (mess != null && mess.contains("EACCES"))
                return "Permission denied";
        }
        return null;
    }

    /**
     * Unlike the other readers, /system/selinux is tried before the selinuxfs copy.
     */
    protected String getSelinuxFilesContext() {
        try {
            return Utils.readFile("/system/selinux/file_contexts");
        } catch (IOException e) {
        }
        try {
            return Utils.readFile("/sys/fs/selinux/file_contexts");
        } catch (IOException e) {
        }
        try {
            return Utils.readFile("/data/system/file_contexts");
        } catch (IOException e) {
        }
        try {
            return Utils.readFile("/file_contexts");
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Reads ro.build.selinux through reflection because SystemProperties cannot be called
     * directly. Any failure leaves value empty. A non-empty value decides alone, so "1" gives true
     * and "0" gives false whatever the API level. An empty value falls back to the API level, so
     * API 18 (JELLY_BEAN_MR2) or later counts as built in.
     */
    public boolean hasSELinuxBuiltIn() {
        String value = "";
        try {
            Class<?> systemPropertyClass = Class.forName("android.os.SystemProperties");
            Method get = systemPropertyClass.getMethod("get", String.class);
            value = (String) get.invoke(systemPropertyClass, "ro.build.selinux");
        } catch (Exception e) {
        }
        if (value != null && value.length() > 0)
            return value.equals("1");
        else
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public boolean hasSELinuxEnforcing() {
        String mode = getSelinuxMode();
        // The enforce file holds "1" when enforcing, so "1\n" gives true and "0" gives false; an
        // unreadable file gives false.
        return hasSELinuxBuiltIn() && mode != null && mode.contains("1");
    }

    public boolean hasSELinuxPreventingTCI() {
        // Only counts as preventing when SELinux is enforcing and a write to /dev/mobicore-user
        // fails.
        return hasSELinuxEnforcing() && !Utils.dummyFileWrite("/dev/mobicore-user");
    }

    public boolean hasSELinuxTalnobexPolicy() {
        boolean hasSelinuxTalnobexAppContexts = (getSelinuxTalnobexAppContexts() != null);
        hasSELinuxPreventingTCI();
        // The non-short-circuit & makes both readability checks run even when the first one fails.
        boolean hasMcDriverDeviceAccess = Utils.isFileReadable("/dev/mobicore")
                & Utils.isFileReadable("/dev/mobicore-user");
        return hasSELinuxBuiltIn() && (hasSelinuxTalnobexAppContexts & hasMcDriverDeviceAccess);
    }

    /**
     * Keeps the first line of /sepolicy_version without its first three characters; for example,
     * "abc27" gives "27". An unreadable file leaves "Unknown".
     */
    public String getSELinuxVersion() {
        String version = "Unknown";
        try {
            String[] all = Utils.readFile("/sepolicy_version").split("[\r\n]+");
            version = all[0].substring(3);
        } catch (IOException e) {
        }
        return version;
    }

    @Override
    public Boolean call() throws Exception {
        // Passes when SELinux is not built in, or is built in but not enforcing. Only a built-in,
        // enforcing setup needs the policy check, so for example built in and enforcing without
        // readable device nodes gives false.
        Boolean success = !hasSELinuxBuiltIn()
                || !hasSELinuxEnforcing()
                || (hasSELinuxEnforcing() && hasSELinuxTalnobexPolicy());
        setResult(success);
        return success;
    }
}
