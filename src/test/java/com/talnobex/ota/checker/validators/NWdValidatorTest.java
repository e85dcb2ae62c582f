/*
 * Checks NWdValidator's daemon permission rule on fixed ls lines, and its library lookup against a
 * file that DeviceFixture creates and removes after the test.
 */
package com.talnobex.ota.checker.validators;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnobex.ota.checker.DeviceFixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NWdValidatorTest {

    @Rule
    public DeviceFixture device = new DeviceFixture();

    static boolean validDaemon(final String ls) {
        return new NWdValidator(null, null) {
            @Override
            public String getMcDrvDaemonPermissions() {
                return ls;
            }
        }.hasValidMcDrvDaemonPermissions();
    }

    @Test
    public void daemonPermissionPatterns() {
        // The daemon passes with owner read and write, owned by root with group shell, or by
        // system with group system. A missing owner write bit, a media owner or a null line fails.
        assertTrue(validDaemon("-rwxr-x--- root shell 12345 mcDriverDaemon"));
        assertTrue(validDaemon("-rw-r--r-- system system"));
        assertFalse(validDaemon("-r-xr-x--- root shell"));
        assertFalse(validDaemon("-rwxr-xr-x media media"));
        assertFalse(validDaemon(null));
    }

    @Test
    public void librariesAreFoundInAnyLibraryFolder() throws Exception {
        device.createFile("/vendor/lib64/libMcClient.so", "");
        NWdValidator validator = new NWdValidator(null, null);

        // A client library under /vendor/lib64 is found, but with no registry library the normal
        // world as a whole is not valid.
        assertTrue(validator.hasLibMcClient());
        assertFalse(validator.hasLibMcRegistry());
        assertFalse(validator.hasValidNwd());
    }
}
