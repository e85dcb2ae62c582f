/*
 * Checks FilesValidator's permission rules on fixed ls lines, its socket check on real files under
 * /dev, and, through a full app launch, how the registry folders are reported on screen and in the
 * report. DeviceFixture creates device paths on this machine, which needs root, and deletes them
 * after each test. listing overrides both registry getters so that the pattern checks see one
 * fixed line.
 */
package com.talnobex.ota.checker.validators;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnobex.ota.checker.DeviceFixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class FilesValidatorTest {

    @Rule
    public DeviceFixture device = new DeviceFixture();

    /** A validator that reads the given ls line for both registry folders. */
    static FilesValidator listing(final String ls) {
        return new FilesValidator(null, null) {
            @Override
            public String getMcRegistryPermissions() {
                return ls;
            }

            @Override
            public String getMcSystemRegistryPermissions() {
                return ls;
            }
        };
    }

    /**
     * Returns the line that follows "key = " and its newline, for values written on their own next
     * line, and fails the test with the key as message when that line is absent. Prefixing the key
     * with \n, as below, keeps mcregistry_content from matching inside system_mcregistry_content.
     */
    static String valueAfter(String text, String key) {
        Matcher m = Pattern.compile(Pattern.quote(key) + " = \n(.*)\n").matcher(text);
        assertTrue(key, m.find());
        return m.group(1);
    }

    @Test
    public void registryPermissionPatterns() {
        // A registry folder passes with rwxrwxr-x owned by system, or with rwxrwxrwx owned by
        // root. Group-only access, rwxrwxr-x owned by root, and a null line all fail.
        assertTrue(listing("drwxrwxr-x system system 2014-01-01 00:00 mcRegistry").hasValidMcRegistryPermissions());
        assertTrue(listing("drwxrwxrwx root root").hasValidMcRegistryPermissions());
        assertFalse(listing("drwxrwx--- system system").hasValidMcRegistryPermissions());
        assertFalse(listing("drwxrwxr-x root root").hasValidMcRegistryPermissions());
        assertFalse(listing(null).hasValidMcRegistryPermissions());

        // The system registry needs rwxr-xr-x with an owner of root or system; a read-only owner
        // or a media owner fails.
        assertTrue(listing("drwxr-xr-x root root").hasValidMcSystemRegistryPermissions());
        assertTrue(listing("drwxr-xr-x system system").hasValidMcSystemRegistryPermissions());
        assertFalse(listing("dr-xr-xr-x root root").hasValidMcSystemRegistryPermissions());
        assertFalse(listing("drwxr-xr-x media media").hasValidMcSystemRegistryPermissions());
    }

    @Test
    public void eachSocketNeedsItsOwnPermissions() throws Exception {
        // Both socket nodes must allow access: the check fails while /dev/mobicore is rw-------
        // even though mobicore-user is rw-rw-rw-, and it passes once both are rw-rw-rw-.
        device.createFile("/dev/mobicore", "");
        device.createFile("/dev/mobicore-user", "");
        Files.setPosixFilePermissions(Paths.get("/dev/mobicore-user"), PosixFilePermissions.fromString("rw-rw-rw-"));
        Files.setPosixFilePermissions(Paths.get("/dev/mobicore"), PosixFilePermissions.fromString("rw-------"));
        assertFalse(new FilesValidator(null, null).hasValidMcSocketsPermissions());

        Files.setPosixFilePermissions(Paths.get("/dev/mobicore"), PosixFilePermissions.fromString("rw-rw-rw-"));
        assertTrue(new FilesValidator(null, null).hasValidMcSocketsPermissions());
    }

    @Test
    public void eachRegistryShowsItsOwnFirstMatchingFolder() throws Exception {
        // Each of the three registries gets one file. The misc file holds two bytes, so its
        // content line shows size 2, while the other files show size 0.
        device.createFile("/data/misc/mcRegistry/07010000000000000000000000000000.tlbin", "ta");
        device.createFile("/data/vendor/mcRegistry/vendor.tlbin", "");
        device.createFile("/system/app/mcRegistry/system.tlbin", "");

        // Waiting until system.tlbin appears in both the screen and the report ensures that the
        // files card and its report section are present.
        String screen = DeviceFixture.await(DeviceFixture.launch(),
                (shown, report) -> shown.contains("system.tlbin") && report.contains("system.tlbin"));

        for (String shown : new String[] {screen, DeviceFixture.report()}) {
            assertTrue(shown.contains("mcregistry_location = /data/misc/mcRegistry\n"));
            assertTrue(shown.contains("system_mcregistry_location = /system/app/mcRegistry\n"));
            // Each content value starts with the file name and its byte size, and the system
            // registry must not list the data registry's file.
            assertTrue(valueAfter(shown, "\nmcregistry_content").startsWith("07010000000000000000000000000000.tlbin 2 "));
            assertTrue(valueAfter(shown, "system_mcregistry_content").startsWith("system.tlbin 0 "));
            assertFalse(valueAfter(shown, "system_mcregistry_content").contains("07010000000000000000000000000000.tlbin"));
            // One presence flag per TA file name: the file created here is true and the other is
            // false.
            assertTrue(shown.contains("07010000000000000000000000000000 = true\n070b0000000000000000000000000000 = false\n"));
        }
    }
}
