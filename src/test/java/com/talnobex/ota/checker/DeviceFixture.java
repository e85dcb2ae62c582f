package com.talnobex.ota.checker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talnobex.ota.checker.host.Launcher;
import com.talnobex.ota.checker.utils.Constants;
import com.talnobex.ota.checker.utils.Utils;
import com.talnobex.ota.checker.validators.SPPAValidator;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** This machine's paths as a device has them (created as root, removed after the test), and the app's run. */
public class DeviceFixture extends ExternalResource {

    private final Deque<File> created = new ArrayDeque<>();

    /** Creates a file, and the folders it needs, with the given content. */
    public void createFile(String path, String content) throws IOException {
        File file = new File(path);
        File top = file;
        while (top.getParentFile() != null && !top.getParentFile().exists()) {
            top = top.getParentFile();
        }
        if (!file.exists()) {
            created.push(top);
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
    }

    @Override
    protected void after() {
        while (!created.isEmpty()) {
            try (Stream<Path> paths = Files.walk(created.pop().toPath())) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** As in a new app process: no RootPA connection is left from an earlier run. */
    public static void forgetRootPAConnection() {
        ReflectionHelpers.setStaticField(SPPAValidator.class, "provisioningServiceIfc", null);
        ReflectionHelpers.setStaticField(SPPAValidator.class, "provisioningServiceIsBound", false);
        ReflectionHelpers.setStaticField(SPPAValidator.class, "rootPAconnectionRequested", false);
    }

    /** Starts MainActivity in a new app process, with a new report file. */
    public static MainActivity launch() {
        forgetRootPAConnection();
        new File(Constants.DEFAULT_DUMP_FILE).getParentFile().mkdirs();
        new File(Constants.DEFAULT_DUMP_FILE).delete();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the cards on the screen and the report file satisfy the condition. */
    public static String await(MainActivity activity, BiPredicate<String, String> screenAndReport) {
        String[] screen = {""};
        runMainLooperUntil(() -> {
            screen[0] = Launcher.screen(activity.findViewById(R.id.cards));
            return screenAndReport.test(screen[0], report());
        });
        return screen[0];
    }

    public static String report() {
        try {
            return Utils.readFile(Constants.DEFAULT_DUMP_FILE);
        } catch (IOException e) {
            return "";
        }
    }

    /** Runs the main looper until the condition holds; fails after 30 s. */
    public static void runMainLooperUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached in 30 s; report:\n" + report());
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
