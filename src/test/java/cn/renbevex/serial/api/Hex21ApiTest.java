package cn.renbevex.serial.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.renbevex.serial.IHexListener;
import cn.renbevex.serial.ParaConfig;
import cn.renbevex.serial.model.TranXADRAssist;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInMeter;

@RunWith(RobolectricTestRunner.class)
public class Hex21ApiTest {
    private static StandInMeter meter;

    @BeforeClass
    public static void startMeter() throws Exception {
        meter = new StandInMeter();
        meter.setValue("1.8.0", "001234.56*kWh");
        meter.setValue("0.9.1", "120000");
    }

    @AfterClass
    public static void stopMeter() throws Exception {
        meter.close();
    }

    private static HexOpenApi api(String password) {
        ParaConfig config = meter.tcpConfig(1);
        config.autoSerialPort = true;
        config.strMeterPwd = password;
        HexOpenApi api = HexOpenApi.getInstance(config);
        api.setContext(RuntimeEnvironment.getApplication());
        return api;
    }

    private static TranXADRAssist assist(String obis, int actionType, String writeData) {
        TranXADRAssist assist = new TranXADRAssist();
        assist.obis = obis;
        assist.actionType = actionType;
        assist.writeData = writeData;
        return assist;
    }

    @Test
    public void readReturnsValueAndUnit() {
        TranXADRAssist read = api("").read(assist("1.8.0", 1, ""));
        assertTrue(read.errMsg, read.aResult);
        assertEquals("001234.56", read.value);
        assertEquals("kWh", read.unit);
    }

    @Test
    public void writeChangesTheNextRead() {
        HexOpenApi api = api("");
        assertTrue(api.write(assist("0.9.1", 2, "130000")).aResult);
        assertEquals("130000", api.read(assist("0.9.1", 1, "")).value);
    }

    @Test
    public void batchReportsEveryItemAndTheEmptyObisOne() {
        HexOpenApi api = api("");
        List<TranXADRAssist> results = new ArrayList<>();
        api.addListener(new IHexListener() {
            @Override
            public void onSuccess(TranXADRAssist data, int pos) {
                results.add(data);
            }
        });
        TranXADRAssist write = assist("0.9.1", 2, "140000");
        write.dataType = 10;
        api.action(new ArrayList<>(Arrays.asList(write, assist("", 1, ""), assist("0.9.1", 1, ""))));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, results.size());
        assertTrue(results.get(0).aResult);
        assertTrue(meter.requests.stream().anyMatch(r -> r.startsWith("\u0001W1\u00020.9.1(140000)\u0003")));
        assertFalse(results.get(1).aResult);
        assertEquals("-1", results.get(1).value);
        assertEquals("obis is empty", results.get(1).errMsg);
        assertEquals("140000", results.get(2).value);
    }

    @Test
    public void passwordIsCheckedByTheMeter() {
        meter.iecPassword = "secret";
        try {
            TranXADRAssist wrong = api("wrong").read(assist("1.8.0", 1, ""));
            assertFalse(wrong.aResult);
            assertEquals("password refused", wrong.errMsg);
            assertTrue(api("secret").read(assist("1.8.0", 1, "")).aResult);
        } finally {
            meter.iecPassword = null;
        }
    }
}
