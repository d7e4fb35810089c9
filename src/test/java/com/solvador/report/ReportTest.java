/*
 * Tests exception and log reporting against a local HTTP server. setUp starts a fresh LocalServer
 * with a ReportServer on it, points the static destination at it, turns exception reporting on and
 * sets reportEnabled to false. Reporting therefore stays off until the app's start-up request to
 * "/reportable.rest" gets its answer. Each test waits for that request, lets the answer settle on
 * the main looper, then acts and reads what was posted to "/report.rest".
 */
package com.solvador.report;

import static com.solvador.AppTestSupport.startWithStorage;
import static com.solvador.AppTestSupport.awaitBodies;
import static com.solvador.AppTestSupport.call;
import static com.solvador.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.solvador.command.MxpBaseProperties;
import com.solvador.log.bridge.BLogger;
import com.wellevel.gmms.__Template__;

import localserver.LocalServer;
import localserver.ReportServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private LocalServer server;
    private ReportServer reports;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        reports = new ReportServer(server);
        // MxpBaseProperties fields are static and outlive each test, so they are set again for
        // every new server URL.
        MxpBaseProperties.destination = server.url();
        MxpBaseProperties.exceptionReport = true;
        // Reset so that only the server's answer can turn reporting on; otherwise an earlier
        // test's state would carry over.
        MXPReportHandler.reportEnabled = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Lets the answers in flight arrive. */
    private static void settle() throws Exception {
        // Thirty rounds of 10 ms sleep followed by a looper idle give about 300 ms for background
        // HTTP answers to arrive and for their main-thread callbacks to run.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theStartAsksWhetherToReportAndTheAnswerTurnsReportingOn() throws Exception {
        start(new Intent());

        JSONObject reportable = new JSONObject(awaitBodies(server, "/reportable.rest", 1).get(0));
        settle();

        assertEquals("com.wellevel.gmms", reportable.getString("appId"));
        assertEquals("1.0.0", reportable.getString("MXPVersion"));
        // With ReportServer's default answer, reporting ends up on with the log level at ERROR.
        assertTrue(MXPReportHandler.reportEnabled);
        assertEquals(MXPReportHandler.MXPReportLogLevel.ERROR, MXPReportHandler.logLevel);
    }

    @Test
    public void anUncaughtExceptionIsReportedAndHandedOn() throws Exception {
        start(new Intent());
        awaitBodies(server, "/reportable.rest", 1);
        settle();
        final Throwable[] handedOn = new Throwable[1];
        Application app = RuntimeEnvironment.getApplication();
        // Starting the app installs ExceptionReportingHandler as the default handler for uncaught
        // exceptions.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionReportingHandler);

        Thread worker = new Thread(() -> { throw new IllegalStateException("boom", new RuntimeException("root cause")); });
        // The worker gets its own handler, which wraps a lambda as the next handler, so the test
        // sees the exception passed on after the report without the JVM default handler running.
        worker.setUncaughtExceptionHandler(new ExceptionReportingHandler((t, e) -> handedOn[0] = e, app));
        worker.start();
        worker.join();

        String report = new JSONObject(awaitBodies(server, "/report.rest", 1).get(0)).getString("message");
        // The report message is "[Exception] " followed by the exception's toString, and it
        // includes the cause's message as well.
        assertTrue(report.startsWith("[Exception] java.lang.IllegalStateException: boom"));
        assertTrue(report.contains("root cause"));
        assertEquals("boom", handedOn[0].getMessage());
    }

    @Test
    public void aRuntimeLogAtTheServersLevelIsReported() throws Exception {
        // Runtime reporting is switched on before start, so it is already set when the reportable
        // answer arrives.
        MxpBaseProperties.runtimeReport = true;
        start(new Intent());
        awaitBodies(server, "/reportable.rest", 1);
        settle();

        ReportLogger.log(RuntimeEnvironment.getApplication(), "disk full", "ERROR");

        // A runtime log is sent as "<LEVEL> text".
        assertEquals("<ERROR> disk full", new JSONObject(awaitBodies(server, "/report.rest", 1).get(0)).getString("message"));
    }

    @Test
    public void withTheServerAnsweringFalseNothingIsSent() throws Exception {
        // With the server answering "false", reportEnabled stays false and reportException sends
        // nothing.
        reports.answer("false");
        start(new Intent());
        awaitBodies(server, "/reportable.rest", 1);
        settle();

        MXPReportHandler.getInstance().reportException(new IllegalStateException("quiet"));
        // No body is expected here; awaitBodies only gives a wrongly sent report time to arrive
        // before hits is checked for zero.
        awaitBodies(server, "/report.rest", 1);

        assertFalse(MXPReportHandler.reportEnabled);
        assertEquals(0, server.hits("/report.rest"));
    }

    @Test
    public void aLoggedLineGoesToTheLogFile() throws Exception {
        __Template__ activity = startWithStorage();
        // File logging is turned on after the activity starts; the bridge's BLogger log action
        // takes the message and the level.
        MxpBaseProperties.FileLogUse = true;

        assertTrue(call(activity, "BLogger", "log", "[\"page ready\",\"INFO\"]").startsWith("cordova.callbackSuccess("));

        String log = new String(Files.readAllBytes(new File(activity.getFilesDir(), BLogger.LOG_FILE).toPath()), StandardCharsets.UTF_8);
        // The log file's last line must end with "<INFO> page ready", the same "<LEVEL> text" form
        // used in reports.
        assertTrue(log.trim().endsWith("<INFO> page ready"));
    }
}
