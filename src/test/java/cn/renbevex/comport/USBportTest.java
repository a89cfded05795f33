/*
 * Tests the USB serial path against Robolectric's UsbManager shadow. Setup builds an adapter with
 * one vendor-specific interface, a bulk IN endpoint 0x81 with 1-byte packets and a bulk OUT
 * endpoint 0x02 with 64-byte packets, registers it as attached with permission, and starts a
 * daemon bridge between the USB connection shadow and the StandInMeter socket. The single test
 * runs through a failed open with no device, two read sessions, a read after a baud-rate change, a
 * detach, and onDestroy.
 */
package cn.renbevex.comport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import cn.renbevex.serial.IHexListener;
import cn.renbevex.serial.ParaConfig;
import cn.renbevex.serial.api.HexOpenApi;
import cn.renbevex.serial.model.CommPara;
import cn.renbevex.serial.model.TranXADRAssist;

import com.cbl.usbserial.driver.UsbSerialPort;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInMeter;

/**
 * USB: Robolectric's USB shadows play the adapter, whose bytes a bridge carries to the stand-in meter.
 * The shadow's read request waits for its whole length, so the adapter's IN endpoint has 1-byte packets.
 */
@RunWith(RobolectricTestRunner.class)
public class USBportTest {
    private StandInMeter meter;
    private UsbDevice device;
    private Thread bridge;
    /**
     * Messages from onFailure, in arrival order.
     */
    private final List<String> failures = new ArrayList<>();

    @Before
    public void attach() throws Exception {
        meter = new StandInMeter();
        meter.setValue("3#1.0.1.8.0.255#2", "0600003039");
        UsbInterface usbInterface = new UsbInterface(0, 0, "serial", 255, 0, 0);
        // UsbEndpoint arguments are address, attributes (2 is bulk), max packet size and interval;
        // bit 7 of the address marks the IN direction.
        usbInterface.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 1, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "maker", "adapter", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // true grants permission, so opening needs no permission prompt.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        bridge = new Thread(this::carry);
        // Daemon, so a bridge stuck in a call can't keep the JVM alive after the tests.
        bridge.setDaemon(true);
        bridge.start();
    }

    @After
    public void stop() throws Exception {
        bridge.interrupt();
        meter.close();
    }

    /** Carries the adapter's bytes to the meter and the meter's answers back. */
    private void carry() {
        try (Socket socket = new Socket("127.0.0.1", meter.getPort())) {
            UsbDeviceConnection connection = null;
            InputStream fromApp = null;
            byte[] buf = new byte[2048];
            while (!Thread.currentThread().isInterrupted()) {
                UsbSerialPort port = USBport.serialPort;
                // The connection is read from the port's private field because the shadow's data
                // streams hang off it.
                UsbDeviceConnection now = port == null ? null : ReflectionHelpers.getField(port, "connection");
                // A new connection object means the port was reopened, so the bridge switches to
                // that connection's outgoing stream; otherwise writes from a second session would
                // go unread.
                if (now != null && now != connection) {
                    connection = now;
                    fromApp = shadowOf(connection).getOutgoingDataStream();
                }
                if (fromApp != null && fromApp.available() > 0) {
                    // read returns the count taken, so only those bytes go to the meter.
                    socket.getOutputStream().write(buf, 0, fromApp.read(buf));
                }
                if (socket.getInputStream().available() > 0) {
                    byte[] answer = Arrays.copyOf(buf, socket.getInputStream().read(buf));
                    // Answers go to the current connection as incoming data, where the port's read
                    // requests pick them up.
                    shadowOf(connection).writeIncomingData(answer);
                }
                Thread.sleep(2);
            }
        } catch (Exception ignored) {
            // the test is over
        }
    }

    /**
     * commMethod 1 with protocol 0; each call adds another onFailure listener to the instance
     * getInstance returns.
     */
    private HexOpenApi api() {
        ParaConfig config = new ParaConfig();
        config.protocol = 0;
        config.commMethod = 1;
        HexOpenApi api = HexOpenApi.getInstance(config);
        api.setContext(RuntimeEnvironment.getApplication());
        api.addListener(new IHexListener() {
            @Override
            public void onFailure(String rtn) {
                failures.add(rtn);
            }
        });
        return api;
    }

    @Test
    public void withoutListenerAMissingAdapterFailsThenDlmsReadsInTwoSessionsAndAfterAReopenAndADetachCloses() throws Exception {
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // Without the device attached, openDevice must return false.
        shadowOf(usbManager).removeUsbDevice(device);
        assertFalse(USBport.getComportHelper(new CommPara(), RuntimeEnvironment.getApplication()).openDevice());
        // This detach carries no EXTRA_DEVICE and comes before api() adds the listener, so
        // failures stays empty; the device is then attached again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);

        HexOpenApi api = api();
        // Session 1 opens, reads and closes; session 2 reopens and stays open for the steps below.
        for (int session = 1; session <= 2; session++) {
            assertTrue(api.openSerial());
            TranXADRAssist assist = new TranXADRAssist();
            assist.obis = "3#1.0.1.8.0.255#2";
            assist = api.read(assist);
            assertTrue(assist.errMsg, assist.aResult);
            assertEquals("12345", assist.value);
            if (session == 1) {
                api.closeSerial();
            }
        }

        // Changes the rate on the open port; the next read must still succeed.
        PortHelper.getPort(null, null).setBaudRate(9600, 'N', 8, 1);
        TranXADRAssist reopened = new TranXADRAssist();
        reopened.obis = "3#1.0.1.8.0.255#2";
        reopened = api.read(reopened);
        assertTrue(reopened.errMsg, reopened.aResult);

        Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
        RuntimeEnvironment.getApplication().sendBroadcast(detached);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // The detach with EXTRA_DEVICE must give exactly one failure with that message.
        assertEquals(Arrays.asList("USB DEVICE DETACHED"), failures);
        long end = System.currentTimeMillis() + 3000;
        // aOpenStatus can clear after the broadcast handling, so it is polled for up to three
        // seconds.
        while (USBport.aOpenStatus && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertFalse(USBport.aOpenStatus);

        api.onDestroy();
        // After onDestroy the same detach must add no failure, leaving the count at one.
        RuntimeEnvironment.getApplication().sendBroadcast(detached);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, failures.size());
    }
}
