/*
 * Checks the Utils helpers on worked inputs: hex output with and without grouping, hex parsing of
 * a fixed length, version text from a packed int, non-overlapping substring counts, and ls-based
 * probes of a real temporary file and folder.
 */
package com.talnobex.ota.checker.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void hexFormatting() {
        byte[] bytes = {0, 1, 2, 3, 4, 5, 6, 7, (byte) 0xff};
        // With grouping, nine bytes are split into groups of five, two and two, joined by dashes:
        // 0001020304-0506-07ff. The byte 0xff prints as ff rather than as a negative value, and a
        // null array gives the text null.
        assertEquals("0001020304-0506-07ff", Utils.byteArrayToDisplayableString(bytes, true));
        assertEquals("0001020304050607ff", Utils.byteArrayToDisplayableString(bytes, false));
        assertEquals("null", Utils.byteArrayToDisplayableString(null, false));

        byte[] suid = Utils.convertHexStringToByteArray("000102030405060708090a0b0c0d0eff");
        assertEquals(16, suid.length);
        assertEquals(10, suid[10]);
        assertEquals(-1, suid[15]);
        // Parsing the 32-digit string gives 16 signed bytes, so ff reads back as -1; a four-digit
        // string gives null rather than a short array.
        assertNull(Utils.convertHexStringToByteArray("0001"));

        // 5 is padded to two digits, 05, while 4096 prints as 1000 with no padding added.
        assertEquals("05", Utils.intToHex(5));
        assertEquals("1000", Utils.intToHex(4096));
    }

    @Test
    public void versionFormatting() {
        // The high 16 bits are the major and the low 16 bits the minor, both in decimal:
        // 0x0001000B gives 1.11, 2 gives 0.2, and all bits set gives 65535.65535, with no sign.
        assertEquals("1.11", Utils.genMCVersion(0x0001000B));
        assertEquals("0.2", Utils.genMCVersion(2));
        assertEquals("65535.65535", Utils.genMCVersion(0xffffffff));
    }

    @Test
    public void countsNonOverlappingOccurrences() {
        // Counting resumes after each match, so aaaa holds aa twice, not three times; a null text
        // or an empty needle gives 0.
        assertEquals(2, Utils.countOccurences("aaaa", "aa"));
        assertEquals(3, Utils.countOccurences("drwxrwxrwx", "rw"));
        assertEquals(0, Utils.countOccurences(null, "rw"));
        assertEquals(0, Utils.countOccurences("rw", ""));
    }

    @Test
    public void fileProbesReadLsOutput() throws Exception {
        File lib = folder.newFile("libMcClient.so");
        assertTrue(Utils.checkFileAvailability(lib.getPath()));
        assertFalse(Utils.checkFileAvailability(lib.getPath() + ".missing"));
        // checkFilePermissions returns the ls line, which starts with -rw for a new file, and an
        // empty string for a missing path; the folder listing is expected to end with " .".
        assertTrue(Utils.checkFilePermissions(lib.getPath(), false).startsWith("-rw"));
        assertEquals("", Utils.checkFilePermissions(lib.getPath() + ".missing", false));
        assertTrue(Utils.checkFolderPermissions(folder.getRoot().getPath(), false).endsWith(" ."));
    }
}
