/*
 * Tests the device engine's loopback socket server by driving it from an R2Peer client while the
 * app activity runs under Robolectric. setUp starts the activity and waits until the engine's
 * server socket is bound before it opens the peer. tearDown closes the peer, pauses the activity
 * and clears the engine's static busy flag, so each test starts with an idle engine. The tests
 * cover status answers, stopping the engine, a port that is already taken, file adds split into
 * packets, cancels, a refused path, and the debug panel and loading overlay.
 */
package com.solvador.r2client.engine;

import static com.solvador.AppTestSupport.waitFor;
import static com.solvador.AppTestSupport.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.solvador.AppTestSupport;
import com.wellevel.gmms.__Template__;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import r2peer.R2Peer;

@RunWith(RobolectricTestRunner.class)
public class R2Test {
    private __Template__ activity;
    private R2Peer peer;

    @Before
    public void setUp() throws Exception {
        // The debuggable flag is set on the application before the activity starts, so start-up
        // code that reads the flags already sees it.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Gives the data directory 1000 total, free and available blocks, so any free-space check
        // under Robolectric has fixed numbers to read.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
        activity = start(new Intent());
        // The engine binds its socket on another thread, so this polls up to 300 times at 10 ms,
        // about three seconds; if the socket is never bound the loop just ends and the peer is
        // created anyway.
        for (int i = 0; i < 300; i++) {
            R2DeviceEngine engine = R2DeviceEngineStatus.getR2ClientManager();
            if (engine != null && engine.serverSocket != null && engine.serverSocket.isBound()) {
                break;
            }
            Thread.sleep(10);
        }
        // Port 50011 on loopback is the port the engine listens on; aPortInUseEndsTheEngineThread
        // takes the same port to force a bind failure.
        peer = new R2Peer("127.0.0.1", 50011);
    }

    @After
    public void tearDown() throws Exception {
        if (peer != null) {
            peer.close();
        }
        AppTestSupport.controller.pause();
        // The busy flag lives in static status, so clearing it here keeps one test's transfer from
        // leaking into the next.
        R2DeviceEngineStatus.setIsBusy(false);
    }

    @Test
    public void theAppStatusAnswersThePackageName() throws Exception {
        // Byte 3 must be 0x21; bytes 5 and 6 hold a big-endian length, ByteBuffer's default order,
        // and that many UTF-8 bytes follow from byte 7. For the 17-character package name, bytes 5
        // and 6 are 0x00 0x11.
        byte[] answer = peer.status();

        assertEquals(0x21, answer[3]);
        int length = ByteBuffer.wrap(answer, 5, 2).getShort();
        assertEquals("com.wellevel.gmms", new String(answer, 7, length, StandardCharsets.UTF_8));
        // The server socket must be bound to a loopback address, so only local peers can reach it.
        assertTrue(R2DeviceEngineStatus.getR2ClientManager().serverSocket.getInetAddress().isLoopbackAddress());
    }

    @Test
    public void stopClosesTheServerSocketWithAPeerConnected() throws Exception {
        // One status round trip makes sure a peer is connected and being served when stop runs.
        peer.status();
        R2DeviceEngine engine = R2DeviceEngineStatus.getR2ClientManager();

        engine.stop();

        assertTrue(engine.serverSocket.isClosed());
    }

    @Test
    public void aPortInUseEndsTheEngineThread() throws Exception {
        R2DeviceEngine stopped = R2DeviceEngineStatus.getR2ClientManager();
        // Pausing ends the current engine; waiting until its thread dies frees port 50011 before
        // the test holds it.
        AppTestSupport.controller.pause();
        waitFor(100, () -> !stopped.runningThread.isAlive());
        // The socket is bound to the same loopback address and port as the engine, so the new
        // engine's bind collides with it.
        try (ServerSocket taken = new ServerSocket(50011, 50, InetAddress.getLoopbackAddress())) {
            // Resuming creates a new engine, so getR2ClientManager is read again after this
            // instead of reusing the stopped engine.
            AppTestSupport.controller.resume();
            R2DeviceEngine engine = R2DeviceEngineStatus.getR2ClientManager();
            waitFor(100, () -> engine.runningThread != null && !engine.runningThread.isAlive());
            // waitFor does not fail on timeout (the reflect test uses it as a plain wait), so the
            // condition is asserted again here.
            assertTrue(!engine.runningThread.isAlive());
        }
    }

    @Test
    public void dimmingTurnedOffRightAfterOnLeavesNoLoadingPopup() throws Exception {
        R2DeviceEngine engine = R2DeviceEngineStatus.getR2ClientManager();

        // Turning dimming on and then straight off queues the popup's show before the hide. Idling
        // the main looper runs both, and the popup field must still be null.
        engine.adjustDimming(true);
        engine.adjustDimming(false);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(null, engine.pwLoading);
    }

    @Test
    public void anAddThatCannotBeWrittenIsAnsweredWithAnError() throws Exception {
        // A directory already sits where the file would go, so writing the one-byte page fails,
        // and byte 2 of the answers must be 2.
        new File(activity.getFilesDir(), "www/folder").mkdirs();
        byte[] page = "x".getBytes(StandardCharsets.UTF_8);

        peer.request(R2Peer.ACTION_ADD, "www", "", "folder", page.length);
        byte[] answers = peer.data(page, 1);

        assertEquals(2, answers[2]);
    }

    @Test
    public void aCancelInTheMiddleOfATransferDropsItsData() throws Exception {
        shadowOf(activity).setCurrentFocus(activity.getAppView());    // as on a device
        // The 26-byte payload is meant to go in two packets, but only packet 0 is sent before the
        // cancel. Packet 1 then arrives late, and byte 4 of its answer must be 16.
        byte[] old = "old part one, old part two".getBytes(StandardCharsets.UTF_8);
        peer.request(R2Peer.ACTION_ADD, "www", "", "c.html", old.length);
        peer.send(peer.packet(old, 2, 0), 3000);
        peer.cancel();
        byte[] late = peer.send(peer.packet(old, 2, 1), 3000);
        assertEquals(16, late[4]);
        // Idling lets the dialog that the cancel posted appear before getLatestDialog reads it and
        // its positive button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        byte[] page = "<html>new</html>".getBytes(StandardCharsets.UTF_8);
        peer.request(R2Peer.ACTION_ADD, "www", "", "c.html", page.length);
        peer.data(page, 2);

        // The file must hold exactly the new page; if the first old packet had been kept, it would
        // start with "old part one".
        assertArrayEquals(page, Files.readAllBytes(new File(activity.getFilesDir(), "www/c.html").toPath()));
    }

    @Test
    public void anAddInTwoPacketsLandsInTheFilesFolder() throws Exception {
        byte[] page = "<html><body>reflected page</body></html>".getBytes(StandardCharsets.UTF_8);

        // The 40-byte page is announced with its full length and then sent in two packets.
        byte[] accepted = peer.request(R2Peer.ACTION_ADD, "www", "", "a.html", page.length);
        byte[] answers = peer.data(page, 2);

        // The accept answer has 0xC0 at byte 2 and zero at byte 4; the answers to the data packets
        // have 1 at byte 2 and 0xC0 four bytes before their end.
        assertEquals((byte) 0xC0, accepted[2]);
        assertEquals(0, accepted[4]);
        assertEquals(1, answers[2]);
        assertEquals((byte) 0xC0, answers[answers.length - 4]);
        assertArrayEquals(page, Files.readAllBytes(new File(activity.getFilesDir(), "www/a.html").toPath()));
        // A successful add also records an update time for the activity.
        assertTrue(R2DeviceEngineStatus.getUpdateTime(activity) != null);
    }

    @Test
    public void aReflectAfterTheLoadingPopupClosedIsAnsweredToo() throws Exception {
        byte[] page = "<html><body>again</body></html>".getBytes(StandardCharsets.UTF_8);
        peer.request(R2Peer.ACTION_ADD, "www", "", "one.html", page.length);
        peer.data(page, 1);
        // A condition that never holds makes waitFor run out its whole limit, which gives the
        // first add's loading popup time to close before the second add.
        waitFor(20, () -> false);

        byte[] accepted = peer.request(R2Peer.ACTION_ADD, "www", "", "two.html", page.length);
        peer.data(page, 1);

        assertEquals((byte) 0xC0, accepted[2]);
        assertArrayEquals(page, Files.readAllBytes(new File(activity.getFilesDir(), "www/two.html").toPath()));
    }

    @Test
    public void aPathOutsideTheFilesFolderIsRefusedWithAnErrorFrame() throws Exception {
        byte[] page = "x".getBytes(StandardCharsets.UTF_8);

        // From the www folder, "../../" climbs to the parent of the files folder, so the test
        // checks that folder for the file afterwards.
        peer.request(R2Peer.ACTION_ADD, "www", "", "../../outside.html", page.length);
        byte[] answers = peer.data(page, 1);

        // The last 8 bytes of the answers are read as the closing frame: byte 3 must be 0x41 and
        // bytes 4 to 7 a non-zero big-endian int.
        byte[] frame = Arrays.copyOfRange(answers, answers.length - 8, answers.length);
        assertEquals(0x41, frame[3]);
        assertTrue(ByteBuffer.wrap(frame, 4, 4).getInt() != 0);
        assertTrue(!new File(activity.getFilesDir().getParentFile(), "outside.html").exists());
    }

    @Test
    public void cancelIsAnswered() throws Exception {
        byte[] answer = peer.cancel();

        // With no transfer running, a cancel still gets an answer of exactly 4 bytes.
        assertEquals(4, answer.length);
        assertEquals((byte) 0xC0, answer[2]);
        assertEquals(0x32, answer[3]);
    }

    /**
     * Sends the listener only an ACTION_UP at the current uptime, at 0,0 and with no meta state;
     * no ACTION_DOWN comes before it.
     */
    private static void tap(View.OnTouchListener listener, View view) {
        long now = SystemClock.uptimeMillis();
        listener.onTouch(view, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void thePanelRefreshesThePageAndInitializeRestoresTheWebFolder() throws Exception {
        DebugPopup.buildPopup(activity);
        tap(new RefreshTouchListener(), new View(activity));
        shadowOf(Looper.getMainLooper()).idle();
        // One tap of Refresh must reload the app view exactly once after the main looper runs.
        assertEquals(1, shadowOf(activity.getAppView()).getReloadInvocations());

        File index = new File(activity.getFilesDir(), "www/index.html");
        // index.html is deleted first, so its presence afterwards proves that Initialize restored
        // the web folder once its confirm dialog was accepted.
        index.delete();
        tap(new InitializeTouchListener(), new View(activity));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After restoring, Initialize finishes the activity; the wait allows for the restore
        // running off the main thread.
        waitFor(300, activity::isFinishing);

        assertTrue(index.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePanelDimsTheWindowAndADismissBeforeTheShowKeepsTheLoadingPopupHidden() throws Exception {
        DebugPopup.buildPopup(activity);
        DebugPopup.setDimmed(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the main looper runs, dimming sets the window alpha to exactly 0.5.
        assertEquals(0.5f, activity.getWindow().getAttributes().alpha, 0f);

        // Show, the UI-thread show and dismiss are called in that order before the looper runs;
        // the dismiss must win over the queued show, so the popup stays hidden.
        LoadingOverlay.show(activity);
        LoadingOverlay.showOnUiThread();
        LoadingOverlay.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!LoadingOverlay.getPopup().isShowing());
    }
}
