/*
 * Checks SPPAValidator's binding to the RootPA agent. Each test first clears the validator's
 * static connection fields, because they outlive any one validator and would otherwise carry a
 * connection over from an earlier test.
 */
package com.talnobex.ota.checker.validators;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.talnobex.ota.checker.DeviceFixture;
import com.talnobex.ota.checker.host.RootPAAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class SPPAValidatorTest {

    @Test
    public void registerRootContainerNeedsTheConnectedAgent() throws Exception {
        DeviceFixture.forgetRootPAConnection();
        SPPAValidator validator = new SPPAValidator(Robolectric.buildActivity(Activity.class).setup().get(),
                Executors.newSingleThreadExecutor());
        validator.setNextFT(new FutureTask<Boolean>(() -> true));
        // Before any connection exists, registering the root container fails.
        assertFalse(validator.registerRootContainer());

        RootPAAgent.load("stubs/rootpa.properties").install(RuntimeEnvironment.getApplication());
        // Once the agent is installed, rootPAConnect starts the binding. The test runs the main
        // looper until getResult turns true, and only after that is registration expected to
        // succeed.
        validator.rootPAConnect();
        DeviceFixture.runMainLooperUntil(validator::getResult);

        assertTrue(validator.registerRootContainer());
    }

    @Test
    public void withoutTheProvisioningServiceTheNextTaskStillRuns() throws Exception {
        DeviceFixture.forgetRootPAConnection();
        // Installs a package with the agent's name but no provisioning service. call must return
        // false and the next task must still complete, and afterwards no receiver for the
        // progress-update broadcast may remain registered.
        PackageInfo agent = new PackageInfo();
        agent.packageName = RootPAAgent.PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(agent);
        SPPAValidator validator = new SPPAValidator(Robolectric.buildActivity(Activity.class).setup().get(),
                Executors.newSingleThreadExecutor());
        FutureTask<Boolean> next = new FutureTask<Boolean>(() -> true);
        validator.setNextFT(next);

        assertFalse(validator.call());
        DeviceFixture.runMainLooperUntil(next::isDone);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent("com.gd.mobicore.pa.service.PROVISIONING_PROGRESS_UPDATE")).isEmpty());
    }
}
