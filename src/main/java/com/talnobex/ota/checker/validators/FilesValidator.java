package com.talnobex.ota.checker.validators;

import android.app.Activity;

import com.talnobex.ota.checker.utils.CallableWithFutureTask;
import com.talnobex.ota.checker.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

/**
 * Checks paths and permissions by parsing ls output as text. Every count runs over the whole
 * listing line, including owner, group and name.
 */
public class FilesValidator extends CallableWithFutureTask {
    
    

    
    public FilesValidator(Activity activity, ExecutorService executorService) {
        super(activity, executorService);
    }
    
    /**
     * Looks for the mcRegistry folder
     * 
     * @return The location of the mcRegistry folder if found, and null otherwise
     */
    public String getMcRegistryLocation() {
        // Candidates are tried in this order and the first existing directory wins; the result is
        // null when none exists.
        File f = new File("/data/app/mcRegistry");

        if ((f != null) && (f.isDirectory())) {
            return "/data/app/mcRegistry";
        } else {
            f = new File("/data/misc/mcRegistry");
            if ((f != null) && (f.isDirectory())) {
                return "/data/misc/mcRegistry";
            } else {
                f = new File("/data/vendor/mcRegistry");
                if ((f != null) && (f.isDirectory())) {
                    return "/data/vendor/mcRegistry";
                }
            }
        }
        return null;
    }

    /**
     * Gets the permissions of the mcRegistry folder
     * 
     * @return The permissions of the mcRegistry folder
     */
    public String getMcRegistryPermissions() {
        // A null location makes ls list the app's working directory instead of the registry.
        return Utils.checkFolderPermissions(getMcRegistryLocation(), false);
    }

    /**
     * Checks if the permissions are proper
     * 
     * @return true if mcRegistry folder has proper permissions, and false otherwise
     */
    public boolean hasValidMcRegistryPermissions() {
        boolean res = false;
        String result = getMcRegistryPermissions();

        if (result != null) {
            // Accepts either a "drwxrwxr-x" line containing "system" at least twice, or any line
            // with exactly three "rw". "drwxrwxrwx" alone has three and passes; "drwxrwx--- system
            // system" has two and fails.
            if ((result.startsWith("drwxrwxr-x")) || (Utils.countOccurences(result, "rw") == 3)) {
                if ((Utils.countOccurences(result, "system") >= 2)
                        || (Utils.countOccurences(result, "rw") == 3)) {
                    res = true;
                }
            }
        }
        return res;
    }

    /**
     * Gets the content of a given folder (here mcRegistry)
     * 
     * @return A list of formated strings with the format "filename size date"
     */
    public List<String> getDataAppMcRegistryContent() {
        List<String> choices = new ArrayList<String>();
        // Locale.US keeps digits and separators fixed regardless of device locale; times are shown
        // in the device time zone.
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        File f;
        File content[];

        String filename = getMcRegistryLocation();
        if (filename == null) { return choices; }
        f = new File(filename);
        if ((f != null) && (f.isDirectory())) {
            content = f.listFiles();
            // listFiles() returns null when the folder cannot be read
            if (content == null) { return choices; }
            for (File file : content) {
                // Each entry is the name, the size in bytes and the modification time, separated
                // by single spaces.
                choices.add(file.getName() + " " + file.length() + " "
                        + formater.format(new Date(file.lastModified())));
            }
        }
        return choices;
    }

    /**
     * Looks for the mcRegistry folder in /system
     * 
     * @return The location of the mcRegistry folder if found, and null otherwise
     */
    public String getSystemMcRegistryLocation() {
        // The same first-match search, over the read-only partitions.
        File f = new File("/system/app/mcRegistry");

        if ((f != null) && (f.isDirectory())) {
            return "/system/app/mcRegistry";
        } else {
            f = new File("/vendor/app/mcRegistry");
            if ((f != null) && (f.isDirectory())) {
                return "/vendor/app/mcRegistry";
            } else {
                f = new File("/vendor/app/mcRegistry");
                if ((f != null) && (f.isDirectory())) { return "/vendor/app/mcRegistry"; }
            }
        }
        return null;
    }

    /**
     * Gets the permissions of the mcRegistry folder
     * 
     * @return The permissions of the mcRegistry folder
     */
    public String getMcSystemRegistryPermissions() {
        return Utils.checkFolderPermissions(getSystemMcRegistryLocation(), false);
    }

    /**
     * Checks if the permissions are proper.
     * 
     * @return true if mcRegistry folder has proper permissions, and false otherwise
     */
    public boolean hasValidMcSystemRegistryPermissions() {
        boolean res = false;
        String result = getMcSystemRegistryPermissions();

        // looking for directory permissions
        if (result != null) {
            // Requires at least one "rw" plus either two "root", two "system" or exactly three
            // "rw". "drwxr-xr-x root root" has one "rw" and two "root", so it passes.
            if (Utils.countOccurences(result, "rw") >= 1) {
                if ((Utils.countOccurences(result, "root") >= 2)
                        || (Utils.countOccurences(result, "system") >= 2)
                        || (Utils.countOccurences(result, "rw") == 3)) {
                    res = true;
                }
            }
        }
        return res;
    }

    /**
     * Gets the content of a given folder (here mcRegistry)
     * 
     * @return A list of formated strings with the format "filename size date"
     */
    public List<String> getSystemMcRegistryContent() {
        List<String> choices = new ArrayList<String>();
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        File f;
        File content[];

        String filename = getSystemMcRegistryLocation();
        if (filename == null) { return choices; }
        f = new File(filename);
        if ((f != null) && (f.isDirectory())) {
            content = f.listFiles();
            // listFiles() returns null when the folder cannot be read
            if (content == null) { return choices; }
            for (File file : content) {
                choices.add(file.getName() + " " + file.length() + " "
                        + formater.format(new Date(file.lastModified())));
            }
        }
        return choices;
    }

    /**
     * Gives the permissions of mobicore sockets
     * 
     * @param html
     *            If set to true, the string will be generated flat (one line).
     * @return The permissions of mobicore sockets
     */
    public String getMcSocketsPermissions(boolean html) {
        StringBuffer sb = new StringBuffer();

        // A failed ls leaves an empty string, and a process that cannot start appends the text
        // "null".
        sb.append(Utils.checkFilePermissions("/dev/mobicore", false));
        if (html) {
            // html joins the two listings with ";" instead of a line break.
            sb.append(";");
        } else {
            sb.append(System.getProperty("line.separator"));
        }
        sb.append(Utils.checkFilePermissions("/dev/mobicore-user", false));
        return sb.toString();
    }

    /**
     * Gives the validity of the permissions of mobicore sockets
     * 
     * @return true if the permissions of mobicore sockets are proper, and false otherwise
     */
    public boolean hasValidMcSocketsPermissions() {
        // A missing device makes ls write only to standard error, giving "", which fails every
        // count below. null comes only when ls cannot start.
        String mobicore = Utils.checkFilePermissions("/dev/mobicore", false);
        String mobicoreUser = Utils.checkFilePermissions("/dev/mobicore-user", false);
        boolean res = false;

        // Handles the case where the sockets are not available
        if ((mobicore == null) || (mobicoreUser == null)) { return res; }
        // /dev/mobicore
        if ((Utils.countOccurences(mobicore, "rw") >= 3)
                || (mobicore.startsWith("crwx") && (Utils.countOccurences(mobicore, "system") >= 2))) {
            // /dev/mobicore-user
            if ((Utils.countOccurences(mobicoreUser, "rw") >= 3)
                    || (mobicoreUser.startsWith("crw-rw-rw-") && (Utils.countOccurences(
                            mobicoreUser, "system") >= 1))
                    || ((Utils.countOccurences(mobicoreUser, "rw") >= 2) && (Utils
                            .countOccurences(mobicoreUser, "system") >= 1))) {
                res = true;
            }
        }
        return res;
    }

    @Override
    public Boolean call() throws Exception {
        // Registry permissions are checked first. The system registry may fail on an ARNDALE
        // board, and checkArndale runs only in that case.
        boolean status = hasValidMcRegistryPermissions();
        status = status && (hasValidMcSystemRegistryPermissions() || Utils.checkArndale());
        status = status && hasValidMcSocketsPermissions();
        setResult(status);
        return status;
    }
}
