/*
 * Runs the whole app under Robolectric and checks the cards on screen and the report file for four
 * device setups: no RootPA agent, a bound agent, an agent given only a version and a short suid,
 * and a bound agent with a local HTTPS enrollment server. Each test launches through
 * DeviceFixture, which clears the static RootPA connection and deletes the old report. It then
 * runs the main looper until a condition on both the screen and the report holds. titles pulls the
 * card titles back out of the text that Launcher.screen builds.
 */
package com.talnobex.ota.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;
import com.talnobex.ota.checker.host.EnrollmentServer;
import com.talnobex.ota.checker.host.Launcher;
import com.talnobex.ota.checker.host.RootPAAgent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The SUID the tests expect on screen and in the report once stubs/rootpa.properties is
     * installed; the enrollment test lists the same value as enrolled for one host.
     */
    static final String SUID = "00000000430000020000000000001234";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Collects, in screen order, the text between "== " and " ==" on each line, which is how
     * Launcher.screen frames a card title; for example, "== TEE ==\n...\n\n== Report ==" gives
     * [TEE, Report].
     */
    static List<String> titles(String screen) {
        List<String> titles = new ArrayList<>();
        Matcher m = Pattern.compile("== (.*) ==").matcher(screen);
        while (m.find()) {
            titles.add(m.group(1));
        }
        return titles;
    }

    @Test
    public void withoutAgentShowsCardsAndWritesReport() {
        // The wait ends only when the Report card is shown and the report records rootpa =
        // Missing, so the assertions below read a screen and a file that already hold these
        // entries.
        String screen = DeviceFixture.await(DeviceFixture.launch(),
                (shown, report) -> shown.contains("== Report ==") && report.contains("rootpa = Missing"));

        // Card order is checked too: exactly these seven titles in this order, with no API card
        // when there is no agent.
        assertEquals(List.of("TEE", "Connectivity", "Android", "SELinux", "TEE Files", "Normal World", "Report"),
                titles(screen));
        assertTrue(screen.contains("== TEE ==\n/!\\ no TEE found or unreachable\n"));
        assertTrue(screen.contains("Network = "));
        assertTrue(screen.contains("ota_checker_version = 1.0"));
        String report = DeviceFixture.report();
        assertTrue(report.startsWith("[global]\nota_checker_version = 1.0\n"));
        // The result flags are matched in order. Without the agent, the global, connectivity and
        // tbase results must be false, while nwd, files and selinux depend on this machine and may
        // be either value.
        assertTrue(report.matches("(?s).*\nglobal_result = false\nconnectivity_result = false\ntbase_result = false\n"
                + "nwd_result = (true|false)\nfiles_result = (true|false)\nselinux_result = (true|false)\n.*"));
        for (String section : new String[] {"[android]", "[connectivity]", "[t-base]", "[normal_world]", "[system_ta]",
                "[files_permissions]", "[selinux]", "apps_contexts = ", "files_contexts = "}) {
            assertTrue(section, report.contains(section));
        }
        // With no agent, no suid line may appear anywhere in the report.
        assertFalse(report.contains("suid = "));
    }

    @Test
    public void agentBoundShowsSuidAndVersion() throws Exception {
        RootPAAgent.load("stubs/rootpa.properties").install(RuntimeEnvironment.getApplication());
        // Waiting for the API card and for tbase_result = true means the agent has bound and
        // answered before the checks run.
        String screen = DeviceFixture.await(DeviceFixture.launch(),
                (shown, report) -> shown.contains("== API ==") && report.contains("tbase_result = true"));

        assertTrue(screen.contains("== TEE ==\nSUID = " + SUID + "\nproduct_id = TEE-STANDIN-A01\n"));
        assertTrue(screen.contains("mci = 1.5\nso = 2.2\n"));
        assertTrue(screen.contains("tl_api = 1.11\ndr_api = 1.2\ncmp = 3.0\nrootpa = 3.0.1\n"));
        assertTrue(DeviceFixture.report().contains("[t-base]\nsuid = " + SUID + "\nproduct_id = TEE-STANDIN-A01\nmci = 1.5\n"));
    }

    @Test
    public void failedSuidAndVersionReadsShowNoTee() throws Exception {
        // Only versionName and a suid far shorter than the 32 hex digits of SUID are supplied, and
        // the test expects no SUID or API lines from this setup.
        Properties values = new Properties();
        values.setProperty("versionName", "3.0.1");
        values.setProperty("suid", "12");
        new RootPAAgent(values).install(RuntimeEnvironment.getApplication());
        MainActivity activity = DeviceFixture.launch();
        String[] written = {""};
        // Keeps the report text that satisfied the wait, because a later read could differ; the
        // wait needs both tbase_result = true and the normal_world section.
        DeviceFixture.await(activity, (shown, report) -> (written[0] = report).contains("tbase_result = true")
                && report.contains("[normal_world]"));
        // The cards posted with that report are built after it is written.
        shadowOf(Looper.getMainLooper()).idle();
        String screen = Launcher.screen(activity.findViewById(R.id.cards));

        // rootpa = 3.0.1 directly after the [t-base] header shows that no suid, product_id or
        // interface version lines were written.
        assertTrue(written[0].contains("[t-base]\nrootpa = 3.0.1\n"));
        assertTrue(screen.contains("== TEE ==\n/!\\ no TEE found or unreachable\n"));
        assertFalse(titles(screen).contains("API"));
    }

    @Test
    public void enrollmentServersAnswerEnrolledAndNotEnrolled() throws Exception {
        // The server reads server.p12 and one list per host from this folder. Listing SUID only
        // for se.enroll.service.example makes that host answer 204, while any other host has no
        // list and answers 404.
        File lists = folder.getRoot();
        Files.copy(Paths.get("stubs/enrollment/server.p12"), lists.toPath().resolve("server.p12"));
        Files.write(lists.toPath().resolve("se.enroll.service.example.txt"), (SUID + "\n").getBytes());
        HttpsServer server = EnrollmentServer.start(lists.toPath());
        try {
            RootPAAgent.load("stubs/rootpa.properties").install(RuntimeEnvironment.getApplication());
            // The condition requires both statuses, so the wait lasts until both enrollment
            // answers have reached the screen and the report.
            String screen = DeviceFixture.await(DeviceFixture.launch(),
                    (shown, report) -> shown.contains("redswan_status = false")
                            && report.contains("tdirectory_status = true\nredswan_status = false\n"));

            assertTrue(screen.contains("tdirectory_status = true\nredswan_status = false\n"));
        } finally {
            // Stopping with no delay frees port 8443, which start binds on every call, so a later
            // run can bind it again.
            server.stop(0);
        }
    }
}
