/*
 * Calls ConnectivityValidator.call directly, in one case with no enrollment server running and in
 * the other with no active network. Both cases return false yet still let the queued next task
 * complete, which the test detects by running the main looper until that FutureTask is done.
 */
package com.talnobex.ota.checker.validators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.talnobex.ota.checker.DeviceFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityValidatorTest {

    @Test
    public void unreachableServersLeaveTheStatusUnknown() throws Exception {
        ConnectivityValidator validator = new ConnectivityValidator(
                Robolectric.buildActivity(Activity.class).setup().get(), Executors.newSingleThreadExecutor());
        // The next task only returns true; whether it is done is all the test waits for.
        FutureTask<Boolean> next = new FutureTask<Boolean>(() -> true);
        validator.setNextFT(next);
        validator.setSuid("00000000430000020000000000001234");

        assertFalse(validator.call());
        // The test idles the main looper rather than the executor, because the next task is
        // expected to finish through that looper.
        DeviceFixture.runMainLooperUntil(next::isDone);

        // With no server answering, both enrollment statuses stay "unknown" rather than becoming
        // true or false.
        assertEquals("unknown", validator.getCGBEDeviceStatus());
        assertEquals("unknown", validator.getRedswanDeviceStatus());
    }

    @Test
    public void withoutNetworkTheNextTaskStillRuns() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A null active network is how the device reports being offline, and the next task must
        // still run.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ConnectivityValidator validator = new ConnectivityValidator(activity, Executors.newSingleThreadExecutor());
        FutureTask<Boolean> next = new FutureTask<Boolean>(() -> true);
        validator.setNextFT(next);
        validator.setSuid("00000000430000020000000000001234");

        assertFalse(validator.call());
        DeviceFixture.runMainLooperUntil(next::isDone);
    }
}
