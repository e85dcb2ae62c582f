package com.talnobex.ota.checker.validators;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnobex.ota.checker.DeviceFixture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NWdValidatorTest {

    private final DeviceFixture device = new DeviceFixture();

    @After
    public void removeDevicePaths() throws Exception {
        device.removeAll();
    }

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

        assertTrue(validator.hasLibMcClient());
        assertFalse(validator.hasLibMcRegistry());
        assertFalse(validator.hasValidNwd());
    }
}
