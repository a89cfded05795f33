/*
 * Exercises HexOpenApi's 645 read and write path against a StandInMeter reached over TCP, for
 * protocols 2, 3 and 6. The meter holds one value under key "645#9010". Tests pass TranXADRAssist
 * items to action, then idle the main looper so that the listener's callbacks run before the
 * assertions. Each callback appends a "position:value" string to the values list. Tests that
 * change the stored value put it back afterwards, because the meter is static and shared by every
 * test in the class.
 */
package cn.renbevex.serial.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.renbevex.serial.IHexListener;
import cn.renbevex.serial.ParaConfig;
import cn.renbevex.serial.model.C645Bean;
import cn.renbevex.serial.model.TranXADRAssist;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInMeter;

@RunWith(RobolectricTestRunner.class)
public class Hex645ApiTest {
    /**
     * Started once for the class and closed after the last test, so every test works against the
     * same stored values.
     */
    private static StandInMeter meter;
    /**
     * Filled only by the listener; run clears it before each batch, so results from different
     * batches never mix.
     */
    private final List<String> values = new ArrayList<>();

    @BeforeClass
    public static void startMeter() throws Exception {
        meter = new StandInMeter();
        meter.setValue("645#9010", "56341200");
    }

    @AfterClass
    public static void stopMeter() throws Exception {
        meter.close();
    }

    /**
     * The listener records each successful item as its position in the batch, a colon, and the
     * bean's formatted value.
     */
    private HexOpenApi api(int protocol) {
        ParaConfig config = meter.tcpConfig(protocol);
        HexOpenApi api = HexOpenApi.getInstance(config);
        api.setContext(RuntimeEnvironment.getApplication());
        api.addListener(new IHexListener() {
            @Override
            public void onSuccess(TranXADRAssist data, int pos) {
                values.add(pos + ":" + data.c645Bean.value);
            }
        });
        return api;
    }

    /**
     * Every item targets meter number "000012345678" and data id 0x9010, so only the action type,
     * IdFormat and write data vary between items.
     */
    private static TranXADRAssist assist(int actionType, String format, String writeData) {
        TranXADRAssist assist = new TranXADRAssist();
        assist.actionType = actionType;
        assist.writeData = writeData;
        assist.c645Bean = new C645Bean();
        assist.c645Bean.meterNumberList.add("000012345678");
        assist.c645Bean.IdFormat = format;
        assist.c645Bean.meterDataType645Id = 0x9010;
        assist.c645Bean.password = new byte[]{0x02, 0x00, 0x00, 0x00};
        return assist;
    }

    /**
     * The returned list is the same object that the next call clears, so callers must check it
     * before running another batch.
     */
    private List<String> run(HexOpenApi api, TranXADRAssist... items) {
        values.clear();
        api.action(new ArrayList<>(Arrays.asList(items)));
        shadowOf(Looper.getMainLooper()).idle();
        return values;
    }

    @Test
    public void readReturnsTheValueInEachIdFormat() {
        // For each protocol the stored "56341200" formats as "1234.56", "123.456" and "001234.56",
        // so the format string alone sets the decimal point and zero padding.
        for (int protocol : new int[]{2, 3, 6}) {
            assertEquals("protocol " + protocol, Arrays.asList("0:1234.56", "1:123.456", "2:001234.56"),
                    run(api(protocol), assist(1, "NNNN.NN", ""), assist(1, "NNN.NNN", ""),
                            assist(1, "NNNNNN.NN", "")));
        }
        // With the shorter stored value "563412", the four-place format still gives "1234.56", but
        // the eight-digit format gives an empty value, "1:".
        meter.setValue("645#9010", "563412");
        // finally restores the shared value even when the assertion fails, so later tests still
        // read the original.
        try {
            assertEquals(Arrays.asList("0:1234.56", "1:"),
                    run(api(2), assist(1, "NNNN.NN", ""), assist(1, "NNNNNN.NN", "")));
        } finally {
            meter.setValue("645#9010", "56341200");
        }
    }

    @Test
    public void writeChangesTheNextRead() {
        for (int protocol : new int[]{2, 3, 6}) {
            // Protocol 2 writes "00000002", and the read at position 1 in the same batch must show
            // "020000.00".
            String value = "0000000" + protocol;
            assertEquals("1:0" + protocol + "0000.00",
                    run(api(protocol), assist(2, "NNNNNN.NN", value), assist(1, "NNNNNN.NN", "")).get(1));
        }
        // Puts back the value the other tests expect after this loop's writes.
        meter.setValue("645#9010", "56341200");
    }

    @Test
    public void executeReadsAndABadChecksumFails() {
        HexOpenApi api = api(2);
        // execute is synchronous, so the link is opened first and the result is checked on the
        // returned assist without idling the looper.
        assertTrue(api.openSerial());
        TranXADRAssist read = api.execute(assist(1, "NNNN.NN", ""));
        assertTrue(read.aResult);
        assertEquals("1234.56", read.c645Bean.value);
        // With badChecksum set, the second read must fail with errMsg "checksum error"; the flag
        // is cleared in finally so other tests get valid frames.
        meter.badChecksum = true;
        try {
            read = api.execute(assist(1, "NNNN.NN", ""));
            assertFalse(read.aResult);
            assertEquals("checksum error", read.errMsg);
        } finally {
            meter.badChecksum = false;
        }
    }

    @Test(expected = InvalidParameterException.class)
    public void missingIdFormatIsRefused() {
        // An empty IdFormat makes action itself throw InvalidParameterException.
        api(2).action(assist(1, "", ""));
    }
}
