/*
 * Checks SELinuxValidator against files created at /selinux/enforce and /sepolicy_version; the
 * policy check is overridden, so the result of call depends only on the enforce flag and the given
 * policy answer.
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
public class SELinuxValidatorTest {

    @Rule
    public DeviceFixture device = new DeviceFixture();

    static SELinuxValidator withPolicy(final boolean policy) {
        return new SELinuxValidator(null, null) {
            @Override
            public boolean hasSELinuxTalnobexPolicy() {
                return policy;
            }
        };
    }

    @Test
    public void onlyAnEnforcingDeviceNeedsThePolicy() throws Exception {
        // With enforce set to 0 no policy is needed and call passes; with 1, call passes only when
        // the policy is present.
        device.createFile("/selinux/enforce", "0\n");
        assertFalse(withPolicy(false).hasSELinuxEnforcing());
        assertTrue(withPolicy(false).call());

        device.createFile("/selinux/enforce", "1\n");
        assertTrue(withPolicy(false).hasSELinuxEnforcing());
        assertFalse(withPolicy(false).call());
        assertTrue(withPolicy(true).call());
    }

    @Test
    public void versionDropsTheFirstLinesPrefix() throws Exception {
        // Only the first line counts, and its SE_ prefix is dropped, so SE_24.0 gives 24.0.
        device.createFile("/sepolicy_version", "SE_24.0\nnext\n");
        assertTrue(new SELinuxValidator(null, null).getSELinuxVersion().equals("24.0"));
    }
}
