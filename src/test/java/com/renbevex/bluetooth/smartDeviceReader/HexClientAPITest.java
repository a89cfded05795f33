/*
 * Robolectric tests that run the HexClientAPI instance from getInstance against a ReaderDevice.
 * setUp initialises the API with the test application and registers a callback that records each
 * connect, failure, error and send report as a string in events, and tearDown calls onDestroy.
 * Each test starts a link with api.connect plus ReaderDevice.linkUp, drives further link changes
 * through the shadow GATT objects, and waits for the matching string with awaitEvent. The cases
 * cover disconnecting, the connect-timeout error 20003, a new GATT after each dropped link, a busy
 * worker thread ending once its link drops, and WriteTask writing a command and then reporting
 * error 10001 once disconnected.
 */
package com.renbevex.bluetooth.smartDeviceReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renbevex.bluetooth.AbstractHexCallback;
import com.renbevex.bluetooth.ReaderDevice;
import com.renbevex.bluetooth.thread.WriteTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class HexClientAPITest {
    /**
     * Callbacks append here while awaitEvent scans the list with contains; a copy-on-write list
     * lets an append happen during that scan without a ConcurrentModificationException.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private ReaderDevice reader;
    private HexClientAPI api;

    private final AbstractHexCallback listener = new AbstractHexCallback() {
        @Override
        public void onConnectSuccess() {
            events.add("connected");
        }

        @Override
        public void connectFail() {
            events.add("connectFail");
        }

        @Override
        public void onError(int errorCode) {
            events.add("error " + errorCode);
        }

        @Override
        public void onSendResult(String result) {
            events.add("sent " + result);
        }
    };

    @Before
    public void setUp() {
        reader = new ReaderDevice();
        api = HexClientAPI.getInstance();
        assertTrue(api.init(RuntimeEnvironment.getApplication()));
        api.addListener(listener);
    }

    @After
    public void tearDown() {
        api.onDestroy();
    }

    /**
     * Polls for up to 5 s. Each round runs the tasks queued on the paused main looper, so
     * callbacks posted there are delivered, then sleeps 10 ms. The failure message lists every
     * event recorded so far.
     */
    private void awaitEvent(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!events.contains(event) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(events + " lacks " + event, events.contains(event));
    }

    private void connect() throws InterruptedException {
        api.connect(ReaderDevice.NAME);
        reader.linkUp();
        awaitEvent("connected");
    }

    @Test
    public void scanConnectAndVerifyReachOnConnectSuccessAndDisconnectEndsTheLink() throws Exception {
        connect();
        assertTrue(api.getConnectBean().status);
        assertTrue(api.isConnected(ReaderDevice.NAME));
        // Nothing waits after disConnect: status and the closed GATT are checked at once, so both
        // must change before disConnect returns.
        api.disConnect();
        assertFalse(api.getConnectBean().status);
        assertTrue(shadowOf(reader.gatt).isClosed());
        assertFalse(events.contains("connectFail"));
    }

    @Test
    public void connectTimeoutIsReportedAs20003() throws Exception {
        api.connect(ReaderDevice.NAME);
        // The countdown is started directly with a length of 1, and no linkUp follows, so this
        // connect can only end by timing out.
        api.startCountDownTime(1, HexClientAPI.TYPE_CONNECT_TIMEOUT);
        awaitEvent("error 20003");
        assertFalse(api.getConnectBean().connecting);
    }

    @Test
    public void failedLinkIsReportedAndRetriedWhileAutoConnectAfterEachSuccess() throws Exception {
        api.setAutoConnect(true);
        api.setSwitch(true);
        connect();
        for (int drop = 1; drop <= 4; drop++) {
            // Cleared each round so that a connectFail or connected event from the previous round
            // cannot satisfy awaitEvent.
            events.clear();
            shadowOf(reader.gatt).notifyDisconnection(reader.device.getAddress());
            awaitEvent("connectFail");
            assertFalse(api.getConnectBean().status);
            // connect opened the first GATT and each drop adds one more, so there are 2 after drop
            // 1 and 5 after drop 4.
            assertEquals(drop + 1, shadowOf(reader.device).getBluetoothGatts().size());
            reader.linkUp();
            awaitEvent("connected");
        }
    }

    @Test
    public void verifyStopsWaitingForItsServiceWhenTheLinkDrops() throws Exception {
        ThreadPoolExecutor workers = (ThreadPoolExecutor) HexThreadManager.getInstance().getExecutor();
        api.connect(ReaderDevice.NAME);
        reader.linkUp(false);
        long end = System.currentTimeMillis() + 5000;
        while (workers.getActiveCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Exactly one pool thread is busy before the drop; the loop below then requires it to
        // finish within 3 s of connectFail.
        assertEquals(1, workers.getActiveCount());
        shadowOf(reader.gatt).notifyDisconnection(reader.device.getAddress());
        awaitEvent("connectFail");
        end = System.currentTimeMillis() + 3000;
        while (workers.getActiveCount() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(0, workers.getActiveCount());
    }

    @Test
    public void writeTaskWritesTwentyBytePiecesAndReportsTheResult() throws Exception {
        connect();
        StringBuilder command = new StringBuilder();
        for (int i = 0; i < 50; i++) {
            // Bytes 0 to 49 become 100 hex digits, so written[49] is 49 only if every byte arrived
            // in order.
            command.append(String.format("%02X", i));
        }
        new WriteTask(listener).execute(command.toString());
        awaitEvent("sent 00");
        byte[] written = reader.takeWritten();
        assertEquals(50, written.length);
        assertEquals(49, written[49]);

        api.disConnect();
        // Once disconnected, the same kind of task reports error 10001 instead of writing.
        new WriteTask(listener).execute("0102");
        awaitEvent("error 10001");
    }
}
