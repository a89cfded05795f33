/*
 * Checks HexOpenApi's raw send paths. sendTest must deliver bytes unchanged for protocols 0, 1, 2
 * and 6. sendUpgrade must judge success by whether the meter's reply contains expectValue. Each
 * test opens the link with openSerial, clears meter.rawReceived and closes the link at the end.
 */
package cn.renbevex.serial.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.renbevex.serial.ParaConfig;
import cn.renbevex.serial.model.TranXADRAssist;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInMeter;

@RunWith(RobolectricTestRunner.class)
public class RawSendTest {
    private static StandInMeter meter;

    @BeforeClass
    public static void startMeter() throws Exception {
        meter = new StandInMeter();
    }

    @AfterClass
    public static void stopMeter() throws Exception {
        meter.close();
    }

    private static HexOpenApi open(int protocol) {
        ParaConfig config = meter.tcpConfig(protocol);
        HexOpenApi api = HexOpenApi.getInstance(config);
        api.setContext(RuntimeEnvironment.getApplication());
        assertTrue(api.openSerial());
        return api;
    }

    private static TranXADRAssist upgrade(HexOpenApi api, String data, String expect) {
        TranXADRAssist assist = new TranXADRAssist();
        assist.writeData = data;
        assist.expectValue = expect;
        return api.sendUpgrade(assist);
    }

    @Test
    public void sendTestBytesArriveUnchangedForEveryProtocol() {
        for (int protocol : new int[]{0, 1, 2, 6}) {
            HexOpenApi api = open(protocol);
            meter.rawReceived.clear();
            TranXADRAssist assist = new TranXADRAssist();
            assist.value = "55AABB0" + protocol;
            // The meter may receive the bytes after sendTest returns, so the loop below waits up
            // to 2 seconds for rawReceived to fill.
            assertTrue(api.sendTest(assist).aResult);
            long end = System.currentTimeMillis() + 2000;
            while (meter.rawReceived.isEmpty() && System.currentTimeMillis() < end) {
                Thread.yield();
            }
            // All received chunks, joined, must equal the hex string sent; for example, "55AABB02"
            // for protocol 2.
            assertEquals("55AABB0" + protocol, String.join("", meter.rawReceived));
            api.closeSerial();
        }
    }

    @Test
    public void upgradeFrameIsAcceptedWhenTheReplyHoldsTheExpectedValue() {
        HexOpenApi api = open(0);
        meter.rawReceived.clear();
        // The reply "00AA5500" contains "AA55" but not "BB66", so the first upgrade succeeds and
        // the second fails.
        meter.rawReply = "00AA5500";
        assertTrue(upgrade(api, "A102", "AA55").aResult);
        assertEquals("A102", meter.rawReceived.get(0));
        assertFalse(upgrade(api, "A102", "BB66").aResult);
        api.closeSerial();
    }

    @Test
    public void upgradeFrameIsDisplacedWithNeedMoveData() {
        HexOpenApi api = open(0);
        // With needMoveData on, every byte here is shifted by 0x33 in both directions. Outgoing,
        // 0xA1 + 0x33 = 0xD4, so "A102" arrives as "D435". Incoming, 0xDD - 0x33 = 0xAA, so the
        // reply "DD88" is stored as "AA55" and matches expectValue.
        api.setNeedMoveData(true);
        meter.rawReceived.clear();
        meter.rawReply = "DD88";
        TranXADRAssist assist = upgrade(api, "A102", "AA55");
        assertTrue(assist.aResult);
        assertEquals("AA55", assist.recStrData);
        assertEquals("D435", meter.rawReceived.get(0));
        api.closeSerial();
    }
}
