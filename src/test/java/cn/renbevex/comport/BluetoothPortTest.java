/*
 * Runs a read with HexOpenApi set to protocol 0 and commMethod 2 over the Bluetooth reader path,
 * with a StandInMeter on a local TCP socket as the far end. HexClientAPI connects to a
 * ReaderDevice, a bridge thread moves bytes between the reader and the socket, and the test checks
 * the read value and the single close event.
 */
package cn.renbevex.comport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.renbevex.serial.IHexListener;
import cn.renbevex.serial.ParaConfig;
import cn.renbevex.serial.api.HexOpenApi;
import cn.renbevex.serial.model.CommPara;
import cn.renbevex.serial.model.TranXADRAssist;

import com.renbevex.bluetooth.ReaderDevice;
import com.renbevex.bluetooth.smartDeviceReader.HexClientAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInMeter;

/**
 * Bluetooth: the reader's written bytes go to the stand-in meter, whose answers come back as the
 * reader's notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPortTest {

    @Test
    public void dlmsReadRunsOverTheBluetoothLink() throws Exception {
        try (StandInMeter meter = new StandInMeter(); Socket socket = new Socket("127.0.0.1", meter.getPort())) {
            // The meter answers this OBIS with the stored data, which the read must return as
            // "12345".
            meter.setValue("3#1.0.1.8.0.255#2", "0600003039");
            ReaderDevice reader = new ReaderDevice();
            HexClientAPI client = HexClientAPI.getInstance();
            client.init(RuntimeEnvironment.getApplication());
            client.connect(ReaderDevice.NAME);
            reader.linkUp();
            long end = System.currentTimeMillis() + 5000;
            // Waits up to five seconds for the connection flag; on timeout the test goes on and
            // the read assertions report the problem.
            while (!client.getConnectBean().status && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            Thread bridge = new Thread(() -> {
                byte[] buf = new byte[2048];
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        // Each pass sends what the client wrote to the meter, then relays any
                        // waiting reply back as a reader notification.
                        byte[] written = reader.takeWritten();
                        socket.getOutputStream().write(written);
                        if (socket.getInputStream().available() > 0) {
                            // read returns the byte count and copyOf trims the buffer to it, so 17
                            // bytes read become a 17-byte notification.
                            reader.notifyClient(Arrays.copyOf(buf, socket.getInputStream().read(buf)));
                        }
                        Thread.sleep(2);
                    }
                } catch (Exception ignored) {
                    // the test is over
                }
            });
            bridge.start();

            ParaConfig config = new ParaConfig();
            config.protocol = 0;
            config.commMethod = 2;
            config.autoSerialPort = true;
            HexOpenApi api = HexOpenApi.getInstance(config);
            api.setContext(RuntimeEnvironment.getApplication());
            List<String> events = new ArrayList<>();
            api.addListener(new IHexListener() {
                @Override
                public void onClose(CommPara para, boolean isSuccess) {
                    events.add("close " + isSuccess);
                }
            });
            TranXADRAssist assist = new TranXADRAssist();
            assist.obis = "3#1.0.1.8.0.255#2";
            assist = api.read(assist);
            // Stopped once the read is done; the sleep or socket then throws and the catch ends
            // the thread.
            bridge.interrupt();
            assertTrue(assist.errMsg, assist.aResult);
            assertEquals("12345", assist.value);
            // Drains tasks queued on the main looper, so a close callback posted there is counted
            // before the check.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("close true"), events);
        }
    }
}
