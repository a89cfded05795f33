/*
 * Tests the serial-port path. Before each test socat creates a raw pseudo-terminal, linked at a
 * temporary path and wired to the StandInMeter's TCP port; after it, socat is killed and the meter
 * closed. Tests cover a read with commMethod 3 and isEMode, refusal to open a missing node, and
 * powerOn's output for HHUType 1 and 2.
 */
package cn.renbevex.comport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.renbevex.serial.ParaConfig;
import cn.renbevex.serial.api.HexOpenApi;
import cn.renbevex.serial.model.CommPara;
import cn.renbevex.serial.model.TranXADRAssist;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import standin.StandInMeter;

/**
 * The serial port: a pty that socat bridges to the stand-in meter.
 */
@RunWith(RobolectricTestRunner.class)
public class ComportTest {
    private StandInMeter meter;
    private Process socat;
    private File tty;

    @Before
    public void bridge() throws Exception {
        meter = new StandInMeter();
        meter.setValue("3#1.0.1.8.0.255#2", "0600003039");
        // A fresh temporary directory keeps the link path unique; socat creates the file itself.
        tty = new File(Files.createTempDirectory("tty").toFile(), "ttyMETER");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + tty, "tcp:127.0.0.1:" + meter.getPort())
                .inheritIO().start();
        long end = System.currentTimeMillis() + 5000;
        // socat creates the link asynchronously, so setup waits up to five seconds for it to
        // appear.
        while (!tty.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @After
    public void stop() throws Exception {
        socat.destroy();
        meter.close();
    }

    @Test
    public void dlmsReadRunsOverTheSerialPortWithModeE() {
        ParaConfig config = new ParaConfig();
        config.protocol = 0;
        config.commMethod = 3;
        config.strComName = tty.getPath();
        config.autoSerialPort = true;
        config.isEMode = true;
        HexOpenApi api = HexOpenApi.getInstance(config);
        api.setContext(RuntimeEnvironment.getApplication());
        TranXADRAssist assist = new TranXADRAssist();
        assist.obis = "3#1.0.1.8.0.255#2";
        assist = api.read(assist);
        assertTrue(assist.errMsg, assist.aResult);
        assertEquals("12345", assist.value);
        // The helper's rate after the read must be 9600.
        assertEquals(9600, Comport.getComportHelper(null).para.BRate);
    }

    @Test
    public void aMissingDeviceIsNotOpened() {
        CommPara para = new CommPara();
        para.ComName = new File(tty.getParentFile(), "ttyNONE").getPath();
        assertFalse(new Comport(para).openDevice());
        // The failed open must not create the device file.
        assertFalse(new File(para.ComName).exists());
    }

    @Test
    public void powerControlReportsTheMissingNode() {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures System.err with autoflush; the finally block restores it even if powerOn
        // throws.
        System.setErr(new PrintStream(printed, true));
        try {
            for (int type = 1; type <= 2; type++) {
                CommPara para = new CommPara();
                para.HHUType = type;
                new Comport(para).powerOn();
            }
        } finally {
            System.setErr(err);
        }
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts
        // occurrences: two messages give three pieces and 2.
        assertEquals(2, printed.toString().split("/sys/class/misc/mtgpio/pin", -1).length - 1);
    }
}
