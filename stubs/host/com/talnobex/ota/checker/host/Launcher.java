/*
 * Stand-in for the device: the host's part of starting the app under Robolectric. It installs the
 * RootPA stand-in (unless -Drootpa=none), launches MainActivity, lets the validators' pool and the
 * main looper run until the cards stop changing (60 s at most), then prints the cards as the
 * screen shows them and the report file. JUnit only hosts the Robolectric sandbox: it is no test,
 * and the test command does not run it.
 */
package com.talnobex.ota.checker.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnobex.ota.checker.MainActivity;
import com.talnobex.ota.checker.R;
import com.talnobex.ota.checker.utils.Constants;
import com.talnobex.ota.checker.utils.Utils;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        setUpDevice(application);
        String rootpa = System.getProperty("rootpa", "none");
        if (!"none".equals(rootpa)) {
            RootPAAgent.load(rootpa).install(application);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup cards = activity.findViewById(R.id.cards);

        String shown = "";
        long start = System.currentTimeMillis();
        long changed = start;
        while (System.currentTimeMillis() - changed < 6000 && System.currentTimeMillis() - start < 60000) {
            shadowOf(Looper.getMainLooper()).idle();
            String screen = screen(cards);
            if (!screen.equals(shown)) {
                shown = screen;
                changed = System.currentTimeMillis();
            }
            Thread.sleep(200);
        }
        System.out.println(shown);
        System.out.println("Report file: " + Constants.DEFAULT_DUMP_FILE);
        System.out.println(Utils.readFile(Constants.DEFAULT_DUMP_FILE));
    }

    /** The device's part: a Wi-Fi network, a phone and its operator, and the phone permission its user grants. */
    static void setUpDevice(Application application) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        ReflectionHelpers.setField(wifi, "mSubtypeName", "");
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        TelephonyManager phone = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("356938035643809");
        shadowOf(phone).setNetworkOperatorName("Stand-in Mobile");
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /** The cards' titles and texts, as the screen shows them. */
    public static String screen(ViewGroup cards) {
        StringBuilder screen = new StringBuilder();
        for (int i = 0; i < cards.getChildCount(); i++) {
            ViewGroup card = (ViewGroup) cards.getChildAt(i);
            screen.append("== ").append(((TextView) card.findViewById(R.id.card_title)).getText()).append(" ==\n");
            screen.append(((TextView) card.findViewById(R.id.card_text)).getText()).append("\n\n");
        }
        return screen.toString();
    }
}
