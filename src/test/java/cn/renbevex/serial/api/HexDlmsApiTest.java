/*
 * Drives HexOpenApi's DLMS path (config protocol 0) against a StandInMeter over TCP, with meter
 * number "254455455". Setup stores attribute values and one method answer, each keyed by a
 * "class#obis#attribute" string. Each test builds a TranXADRAssist with an obis and an action type
 * (1 read, 2 write, 3 method, as used here). It then calls read, write, execute or actionSync
 * directly and checks aResult, errMsg and value on the returned object. The listener records open
 * and close events, and meter.requests lets tests check the frames that were sent.
 */
package cn.renbevex.serial.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import cn.renbevex.serial.IHexListener;
import cn.renbevex.serial.ParaConfig;
import cn.renbevex.serial.model.CommPara;
import cn.renbevex.serial.model.TranXADRAssist;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import standin.StandInMeter;

@RunWith(RobolectricTestRunner.class)
public class HexDlmsApiTest {
    private static StandInMeter meter;
    /**
     * Open and close notices in arrival order; the last test checks the final entry.
     */
    private final List<String> events = new ArrayList<>();

    @BeforeClass
    public static void startMeter() throws Exception {
        meter = new StandInMeter();
        meter.setValue("3#1.0.1.8.0.255#2", "0600003039");
        meter.setValue("3#1.0.1.8.0.255#3", "02020FFE161E");
        meter.setValue("8#0.0.1.0.0.255#2", "090C07EA0C0C06080000FF800000");
        meter.setAction("70#0.0.96.3.10.255#1", "1101");
    }

    @AfterClass
    public static void stopMeter() throws Exception {
        meter.close();
    }

    private HexOpenApi api() {
        ParaConfig config = meter.tcpConfig(0);
        // autoSerialPort lets read and write be called without calling openSerial first.
        config.autoSerialPort = true;
        config.strMeterNo = "254455455";
        HexOpenApi api = HexOpenApi.getInstance(config);
        api.setContext(RuntimeEnvironment.getApplication());
        api.addListener(new IHexListener() {
            @Override
            public void onOpen(CommPara para, boolean isSuccess) {
                events.add("open " + isSuccess);
            }

            @Override
            public void onClose(CommPara para, boolean isSuccess) {
                events.add("close " + isSuccess);
            }
        });
        return api;
    }

    private static TranXADRAssist assist(String obis, int actionType) {
        TranXADRAssist assist = new TranXADRAssist();
        assist.obis = obis;
        assist.actionType = actionType;
        return assist;
    }

    @Test
    public void readScalesTheRegisterByItsScalerUnit() {
        HexOpenApi api = api();
        // Attribute 3 is read first; getObisScaleUnit turns its raw reply into a "scale,unit"
        // string, here "-2,Wh".
        TranXADRAssist scaler = api.read(assist("3#1.0.1.8.0.255#3", 1));
        assertTrue(scaler.aResult);
        String[] scaleUnit = api.getObisScaleUnit(scaler.recStrData).split(",");
        assertEquals("-2", scaleUnit[0]);
        assertEquals("Wh", scaleUnit[1]);

        TranXADRAssist energy = assist("3#1.0.1.8.0.255#2", 1);
        // Scale -2 applied to the stored count 12345 gives "123.45"; the unit "Wh" is carried
        // through unchanged.
        energy.scale = Integer.parseInt(scaleUnit[0]);
        energy.unit = scaleUnit[1];
        energy = api.read(energy);
        assertTrue(energy.errMsg, energy.aResult);
        assertEquals("123.45", energy.value);
        assertEquals("Wh", energy.unit);
    }

    @Test
    public void settersChainOnTheFacadeTheyAreCalledOn() {
        ParaConfig config = meter.tcpConfig(0);
        config.strMeterNo = "254455455";
        HexOpenApi dlms = HexOpenApi.getInstance(config);
        dlms.setContext(RuntimeEnvironment.getApplication());
        // A second getInstance with protocol 1 happens between creating dlms and calling its
        // setter. The read still returns the DLMS value "12345", so setAutoSerialPort returns the
        // facade it was called on.
        HexOpenApi.getInstance(meter.tcpConfig(1));
        TranXADRAssist read = dlms.setAutoSerialPort(true).read(assist("3#1.0.1.8.0.255#2", 1));
        assertTrue(read.errMsg, read.aResult);
        assertEquals("12345", read.value);
    }

    @Test
    public void writtenClockIsReadBack() {
        HexOpenApi api = api();
        TranXADRAssist write = assist("8#0.0.1.0.0.255#2", 2);
        // With data type 25, writeData is a "yyyy-MM-dd HH:mm:ss" string; a successful write
        // returns value "00", and a read with the same type gives the string back.
        write.dataType = 25;
        write.writeData = "2027-01-02 03:04:05";
        write = api.write(write);
        assertTrue(write.errMsg, write.aResult);
        assertEquals("00", write.value);

        TranXADRAssist read = assist("8#0.0.1.0.0.255#2", 1);
        read.dataType = 25;
        assertEquals("2027-01-02 03:04:05", api.read(read).value);
    }

    @Test
    public void executeActionReturnsTheMeterAnswer() {
        HexOpenApi api = api();
        TranXADRAssist action = assist("70#0.0.96.3.10.255#1", 3);
        action.writeData = "0F00";
        action = api.execute(action);
        assertTrue(action.errMsg, action.aResult);
        // recBytes holds the raw method answer, and meter.requests shows that the request ended
        // with the writeData "0F00".
        assertEquals("0001001101", cn.renbevex.serial.HexStringUtil.bytesToHexString(action.recBytes));
        assertTrue(meter.requests.contains("C301C10046000060030AFF01010F00"));

        TranXADRAssist sync = assist("70#0.0.96.3.10.255#1", 3);
        // actionSync sends the same method with other data; the matching request ends with
        // "120009".
        sync.writeData = "120009";
        assertTrue(api.actionSync(sync).aResult);
        assertTrue(meter.requests.contains("C301C10046000060030AFF0101120009"));
    }

    @Test
    public void longReplyIsCollectedAcrossBlocksAndSegments() {
        StringBuilder data = new StringBuilder();
        // The expected value is exactly these 400 bytes, counting 00 to FF and wrapping, so any
        // block or segment framing must be stripped and the pieces joined in order.
        for (int i = 0; i < 400; i++) {
            data.append(String.format("%02X", i & 0xFF));
        }
        meter.setValue("1#0.0.99.98.0.255#2", "09820190" + data);
        // Only requests sent after this point are searched, because the list keeps every earlier
        // test's frames.
        int before = meter.requests.size();
        TranXADRAssist read = api().read(assist("1#0.0.99.98.0.255#2", 1));
        assertTrue(read.errMsg, read.aResult);
        assertEquals(data.toString(), read.value);
        // The given follow-up request must be among the frames this single read sent.
        assertTrue(meter.requests.subList(before, meter.requests.size()).contains("C002C100000001"));
    }

    @Test
    public void failedReadCarriesTheMeterError() {
        // No value is stored for this obis; the meter's refusal comes back as errMsg "data access
        // result 4" rather than as an exception.
        TranXADRAssist read = api().read(assist("1#0.0.96.1.9.255#2", 1));
        assertFalse(read.aResult);
        assertEquals("data access result 4", read.errMsg);
    }

    @Test(expected = InvalidParameterException.class)
    public void readWithoutObisIsRefused() {
        // An empty obis makes read throw InvalidParameterException.
        api().read(assist("", 1));
    }

    @Test
    public void openAndCloseReachTheListenerAndDestroyRuns() {
        HexOpenApi api = api();
        assertTrue(api.openSerial());
        api.closeSerial();
        // Listener callbacks are posted to the main looper, so they reach events only after idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("open true"));
        assertEquals("close true", events.get(events.size() - 1));
        // onDestroy runs last and only has to complete without throwing.
        api.onDestroy();
    }
}
