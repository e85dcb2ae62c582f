package com.talnobex.ota.checker.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Static helpers for hex formatting, file probes and shell commands. The shell helpers capture
 * only standard output, so a command's error text never reaches callers.
 */
public class Utils {

    /**
     * Converts a byte array to a human readable string
     * 
     * @param b
     *            Input byte array
     * @param dash
     *            Include dashes after 5th and 7th bytes
     * @return The hexadecimal representation of the input bytes
     */
    public static String byteArrayToDisplayableString(byte[] b, boolean dash) {
        // A null array yields the literal text "null" rather than an exception.
        if (b == null) {
            return "null";
        }
        StringBuffer hex = new StringBuffer(b.length * 4);
        for (int i = 0; i < b.length; i++) {
            // Bytes below 0x10 get a leading zero so every byte is exactly two digits, e.g. 0x0a
            // becomes "0a".
            hex.append(((b[i] & 0xff) > 0xf) ? "" : "0");
            hex.append(Integer.toHexString(b[i] & 0xff));
            if (dash) {
                // Dashes follow indices 4 and 6, so bytes 00 to 07 give "0001020304-0506-07".
                if ((i == 4) || (i == 6)) {
                    hex.append("-");
                }
            }
        }
        return hex.toString();
    }

    /**
     * Converts a hexadecimal string to a byte array
     * 
     * @param hex
     *            The hex encoded string
     * @return The byte array represented by the string if hex encoded, null
     *         otherwise
     */
    public static byte[] convertHexStringToByteArray(String hex) {
        // Only a 32-digit string (16 bytes) is accepted; any other length returns null, and a null
        // argument throws. A non-hex pair makes parseInt throw NumberFormatException.
        if (hex.length() != 32) {
            return null;
        }
        byte[] tmp = new byte[hex.length() / 2];
        int j = 0;
        for (int i = 0; i < hex.length() / 2; i++) {
            String hs = hex.substring(j, j + 2);
            // parseInt gives 0 to 255 per pair; the cast keeps the low 8 bits, so "ff" is stored
            // as -1.
            tmp[i] = (byte) (Integer.parseInt(hs, 16));
            j += 2;
        }
        return tmp;
    }

    /**
     * Creates a hexadecimal representation
     * 
     * @param intVal
     *            The int to convert
     * @return The hexadecimal format of the given integer
     */
    public static String intToHex(int intVal) {
        StringBuilder hex = new StringBuilder();
        hex.append(Integer.toHexString(intVal));
        // Pads to two digits only: 5 gives "05", 255 gives "ff", 4096 gives "1000". Negative
        // values come out as eight digits.
        if (hex.length() < 2) {
            hex.insert(0, '0');
        }
        return hex.toString();
    }

    /**
     * Generate MobiCore version.
     * 
     * @param version
     *            MobiCore version
     */
    public static String genMCVersion(int version) {
        String hexVersion = intToHex(version);
        StringBuffer sb = new StringBuffer();
        // Filling with 0 hexVersion to have a correct split
        for (int i = 0; i < 8 - hexVersion.length(); i++) {
            sb.append("0");
        }
        sb.append(hexVersion);
        String major = sb.substring(0, 4);
        String minor = sb.substring(4);
        major = String.valueOf(Integer.parseInt(major, 16));
        minor = String.valueOf(Integer.parseInt(minor, 16));
        sb = new StringBuffer();
        sb.append(major);
        sb.append(".");
        sb.append(minor);
        return sb.toString();
    }

    /**
     * Sleeps the current thread
     * 
     * @param s
     *            Number of seconds to sleep for
     */
    public static void waitMe(int s) {
        try {
            // s * 1000 is int arithmetic, so s must stay at or below 2147483 for the milliseconds
            // to fit.
            Thread.sleep(s * 1000);
        } catch (InterruptedException e) {
            // An interrupt ends the sleep early and only prints the trace, so the caller cannot
            // tell a short wait from a full one.
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole content of a file and returns the read string
     * 
     * @param fileName
     *            The path of the file to read
     * @return Read file content as a string
     * @throws IOException
     *             In case of any error
     */
    public static String readFile(String fileName) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(fileName));
        StringBuilder sb = new StringBuilder();
        String line;
        // Every line, including the last, is followed by the platform separator. Original line
        // endings are normalised, and an empty file gives "".
        String lineSep = System.getProperty("line.separator");
        while ((line = br.readLine()) != null) {
            sb.append(line);
            sb.append(lineSep);
        }
        br.close();
        return sb.toString();
    }

    /**
     * Checks whether the given file exists and is readable, by reading its first byte.
     * 
     * @param fileName
     *            The path of the file to check
     * @return True if the file exists and is readable, and false otherwise
     */
    public static boolean isFileReadable(String fileName) {
        // Any failure, including a missing file, gives false. An empty file still gives true,
        // because read() returns -1 at end of file instead of throwing. The reader is closed on
        // every path.
        try (BufferedReader brtest = new BufferedReader(new FileReader(fileName))) {
            // tries to read the first character
            brtest.read();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Checks whether the given file exists and writeable, by writing a dummy
     * character in it.
     * 
     * @param fileName
     *            The path of the file to check
     * @return True if the file exists and is writeable, false otherwise
     */
    public static boolean dummyFileWrite(String fileName) {
        try {
            // Opening the stream creates or truncates the file, so an existing file's content is
            // replaced by the single character "0". A missing file that can be created also
            // returns true.
            OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(new File(fileName)));
            osw.write("0");
            osw.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Writes a given string in a file
     * 
     * @param fileName
     *            The path of the file to write into
     * @param txt
     *            The string to be written
     * @return True in case of successful write, and false otherwise
     */
    public static boolean stringToFile(String fileName, String txt) {
        try {
            // Replaces any existing content, written in the platform default charset.
            OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(new File(fileName)));
            osw.write(txt);
            osw.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Executes a given command and returns the result as string
     * 
     * @param workingDir
     *            The directory from which the command will be executed
     * @param newLine
     *            If true, a new line will be added after every line
     *            (returns)
     * @param cmd
     *            The command which will be executed
     * @return The output of the executed process if it exists, and null
     *         otherwise
     */
    public static String executeProcess(String workingDir, boolean newLine, String... cmd) {
        Process process = null;
        BufferedReader in;
        PrintWriter out;
        String line;
        ProcessBuilder pb;
        StringBuffer b = new StringBuffer();

        // With a null directory the child inherits the working directory of the app process.
        if (workingDir != null) {
            pb = new ProcessBuilder(cmd).directory(new File(workingDir));
        } else {
            pb = new ProcessBuilder(cmd);
        }
        try {
            process = pb.start();
            // Nothing is written to the child's input; only standard output is read, until end of
            // stream.
            out = new PrintWriter(new OutputStreamWriter(process.getOutputStream()));
            in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            out.flush();
            do {
                line = in.readLine();
                if (line != null) {
                    b.append(line);
                    // Without newLine the lines are joined with no separator, so text from
                    // adjacent lines runs together.
                    if (newLine) {
                        b.append(System.getProperty("line.separator"));
                    }
                }
            } while (line != null);
        } catch (Exception e) {
            // Any failure, such as a command that cannot be started, returns null. A command that
            // writes only to standard error returns "".
            return null;
        } finally {
            // The child's three streams are closed and the child ended on every path, so no
            // descriptor is kept.
            if (process != null) {
                try {
                    process.getOutputStream().close();
                    process.getInputStream().close();
                    process.getErrorStream().close();
                } catch (IOException e) {
                    // ignore
                }
                process.destroy();
            }
        }
        return b.toString();
    }

    /**
     * Gives the permissions of a given folder
     * 
     * @param folder
     *            The path of the folder to check
     * @param displayContext
     *            If true, the context will be displayed
     * @return The permissions of the given folder
     */
    public static String checkFolderPermissions(String folder, boolean displayContext) {
        // The folder becomes the working directory and ls gets no path argument, so it lists "."
        // itself. A null folder therefore reports the working directory of the app process. -Z
        // adds the SELinux context.
        return executeProcess(folder, false, "ls", (displayContext) ? "-ldZ" : "-ld");
    }

    /**
     * Gives the permissions of a given file
     * 
     * @param file
     *            The path of the file to check
     * @param displayContext
     *            If true, the context will be displayed
     * @return The permissions of the given file
     */
    public static String checkFilePermissions(String file, boolean displayContext) {
        return executeProcess(null, false, "ls", (displayContext) ? "-ldZ" : "-ld", file);
    }

    /**
     * Checks the availability of a given file, by searching for its name in the
     * result of a 'ls' command
     * 
     * @param path
     *            Path of the file we seek for
     * @return True if the file can be found, false otherwise
     */
    public static boolean checkFileAvailability(String path) {
        boolean res = false;

        if (path != null) {
            String result = executeProcess(null, false, "ls", "-l", path);
            if (result != null) {
                try {
                    // Without a "/", lastIndexOf returns -1 and the whole path is taken as the
                    // name. A path ending in "/" gives an empty name, which any output contains.
                    int pos = path.lastIndexOf("/");
                    String filename = path.substring(pos + 1, path.length());
                    // This is a substring match. For a missing file ls writes only to standard
                    // error, so the result is "" and the check fails.
                    if (result.contains(filename)) {
                        res = true;
                    }
                } catch (Exception e) {
                }
            }
        }
        return res;
    }

    /**
     * Checks whether a given process is running or not, by searching for its
     * name in the result of a 'ps' command
     * 
     * @param process
     *            The process we seek for
     * @return True if the process can be found, false otherwise
     */
    public static boolean checkRunningProcess(String process) {
        boolean res = false;
        // Output is joined without separators, so the match runs over the whole listing and may
        // span two lines.
        String result = executeProcess(null, false, "ps");

        if (result != null && result.contains(process)) {
            res = true;
        }
        return res;
    }

    /**
     * Checks whether a given process is running or not, by searching for its
     * name in the result of a 'ps' command. It gives the line containing the
     * process if it is found, and null otherwise.
     * 
     * @param process
     *            The process we seek for
     * @return The line of the process in case it is found, and null otherwise
     */
    public static String getRunningProcessLine(String process) {
        String res = null;
        // newLine is true here so the output can be split back into the lines ps printed; the
        // first matching line wins.
        String result = executeProcess(null, true, "ps");
        String array[];

        if (result != null) {
            array = result.split(System.getProperty("line.separator"));
            for (int i = 0; i < array.length; i++) {
                if (array[i] != null) {
                    if (array[i].contains(process)) {
                        res = array[i];
                        break;
                    }
                }
            }
        }
        return res;
    }

    /**
     * Checks whether the current machine is an ARNDALE board, by searching for
     * 'ARNDALE' in /proc/cpuinfo
     * 
     * @return True if ARNDALE is detected, false otherwise
     */
    public static boolean checkArndale() {
        boolean res = false;
        String result = executeProcess(null, false, "cat", "/proc/cpuinfo");

        // The match is case-sensitive and may occur anywhere in /proc/cpuinfo.
        if (result != null && result.contains("ARNDALE")) {
            res = true;
        }
        return res;
    }

    /**
     * Counts the number of times a given string can be found in another string
     * 
     * @param stringToSearch
     *            The string in which we try to find the occurrences
     * @param stringToCount
     *            The string whose occurrences are searched
     * @return The number of time the second string can be found in the first
     *         one
     */
    public static int countOccurences(String stringToSearch, String stringToCount) {
        // Null or empty input on either side counts as zero occurrences.
        if (stringToSearch == null || stringToSearch.length() < 1 || stringToCount == null || stringToCount.length() < 1) {
            return 0;
        }
        int totalCount = 0;
        int fromIndex = 0;
        while ((fromIndex = stringToSearch.indexOf(stringToCount, fromIndex)) != -1) {
            totalCount++;
            // Skipping past the whole match counts non-overlapping occurrences: "aaaa" holds "aa"
            // twice, not three times.
            fromIndex += stringToCount.length();
        }
        return totalCount;
    }

    /**
     * @return The kernel version if /proc/version is readable, and "unknown" otherwise
     */
    public static String checkKernelInformation() {
        String version = "unknown";
        try {
            // The result keeps the trailing line separator that readFile adds.
            version = readFile("/proc/version");
        } catch (IOException e) {

        }
        return version;
    }

    public static String getOTACheckerVersion(Activity activity) {
        String version = "unknown";
        try {
            // Falls back to the running app's own package name; if both lookups fail, the result
            // stays "unknown".
            version = activity.getPackageManager().getPackageInfo("com.talnobex.ota.checker", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            try {
                version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e1) {
            }
        }
        return version;
    }

}
