/*
 * Covers batch actions and block reads and writes on the DLMS path. Setup fills a StandInMeter
 * with a register and its scaler, and a four-row profile with its capture objects. It also stores
 * a day table, activation time, week table and display list. Tests either pass items to action,
 * where the listener tags each reported item with its batch position and collects failure strings,
 * or call executeBlock, which returns one TranXADRAssist per row or entry. Block writes change the
 * shared meter state, so later reads in the same test see what was written.
 */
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
public class HexDlmsBlockTest {
    /**
     * Keys in the same class#obis#attribute form that the setup and the tests share.
     */
    private static final String PROFILE = "7#1.0.99.1.0.255#2";
    private static final String DAY_TABLE = "20#0.0.13.0.0.255#9";
    private static final String DISPLAY = "7#0.0.21.0.1.255#3";
    private static StandInMeter meter;
    /**
     * JUnit makes a new instance for each test, so failures starts empty in every test even though
     * run never clears it.
     */
    private final List<TranXADRAssist> reported = new ArrayList<>();
    private final List<String> failures = new ArrayList<>();

    @BeforeClass
    public static void startMeter() throws Exception {
        meter = new StandInMeter();
        meter.meterNumber = "254455455";
        meter.setValue("3#1.0.1.8.0.255#2", "0600003039");
        meter.setValue("3#1.0.1.8.0.255#3", "02020FFE161E");
        meter.setValue("1#0.0.96.1.0.255#2", "0A023132");
        // Each row gets the day number in its date and day * 1000 as four hex digits; for example,
        // day 3 gives 0BB8, which is 3000.
        StringBuilder rows = new StringBuilder("0104");
        for (int day = 1; day <= 4; day++) {
            rows.append(String.format("0202090C07EA0C%02XFF000000FF800000060000%04X", day, day * 1000));
        }
        meter.setValue(PROFILE, rows.toString());
        meter.setValue("7#1.0.99.1.0.255#3", "0102020412000809060000010000FF0F02120000"
                + "020412000309060100010800FF0F02120000");
        meter.setValue(DAY_TABLE, "0100");
        meter.setValue("20#0.0.13.0.0.255#10", "090C07EA0C0C06080000FF800000");
        meter.setValue("20#0.0.13.0.0.255#8", "0101020809010111011101110111011101110111011101");
        meter.setValue(DISPLAY, "0100");
    }

    @AfterClass
    public static void stopMeter() throws Exception {
        meter.close();
    }

    private HexOpenApi api() {
        return api(0);
    }

    private HexOpenApi api(int protocol) {
        ParaConfig config = meter.tcpConfig(protocol);
        config.autoSerialPort = true;
        HexOpenApi api = HexOpenApi.getInstance(config);
        api.setContext(RuntimeEnvironment.getApplication());
        api.addListener(new IHexListener() {
            @Override
            public void onSuccess(TranXADRAssist data, int pos) {
                // name is overwritten with the batch position, so a test can check order and value
                // in one string.
                data.name = String.valueOf(pos);
                reported.add(data);
            }

            @Override
            public void onFailure(String rtn) {
                failures.add(rtn);
            }
        });
        return api;
    }

    private static TranXADRAssist assist(String obis, int actionType, int dataType) {
        TranXADRAssist assist = new TranXADRAssist();
        assist.obis = obis;
        assist.actionType = actionType;
        assist.dataType = dataType;
        return assist;
    }

    private static TranXADRAssist.StructBean bean(int dataType, String value) {
        TranXADRAssist.StructBean bean = new TranXADRAssist.StructBean();
        bean.dataType = dataType;
        bean.value = value;
        return bean;
    }

    private void run(HexOpenApi api, TranXADRAssist... items) {
        reported.clear();
        api.action(new ArrayList<>(Arrays.asList(items)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void batchReportsEachItemInOrderAndDropsAnItemWithoutObis() {
        // The fourth item has no obis: it fails with "dlms obis is null" and is not reported,
        // while the other three report at positions 0 to 2. The scaler item gives "-2,30", and the
        // data type 10 item gives "12".
        run(api(), assist("3#1.0.1.8.0.255#2", 1, 0), assist("3#1.0.1.8.0.255#3", 1, 0),
                assist("1#0.0.96.1.0.255#2", 1, 10), assist("", 1, 0));
        assertEquals(3, reported.size());
        assertEquals(Arrays.asList("dlms obis is null"), failures);
        assertEquals("0:12345", reported.get(0).name + ":" + reported.get(0).value);
        assertEquals("1:-2,30", reported.get(1).name + ":" + reported.get(1).value);
        assertEquals("2:12", reported.get(2).name + ":" + reported.get(2).value);
    }

    @Test
    public void eachFailedItemIsRetriedThenReported() {
        int before = meter.requests.size();
        // The first two obis have no stored value and fail, while the third still succeeds.
        run(api(), assist("3#1.0.2.8.0.255#2", 1, 0), assist("3#1.0.3.8.0.255#2", 1, 0),
                assist("3#1.0.1.8.0.255#2", 1, 0));
        List<String> sent = meter.requests.subList(before, meter.requests.size());
        for (String request : new String[]{"C001C100030100020800FF02", "C001C100030100030800FF02"}) {
            // Each failing read's request prefix must appear exactly three times among the frames
            // this batch sent.
            assertEquals(request, 3, sent.stream().filter(r -> r.startsWith(request)).count());
        }
        // Failed items are still passed to onSuccess, with aResult false and the meter's error in
        // errMsg.
        assertEquals(3, reported.size());
        assertFalse(reported.get(0).aResult);
        assertEquals("data access result 4", reported.get(0).errMsg);
    }

    @Test
    public void rangeReadReturnsTheRowsInRangeNamedAndScaledAlsoThroughTheGateway() {
        // Protocol 0 reads directly and protocol 5 through the gateway; both must give the same
        // rows.
        for (int protocol : new int[]{0, 5}) {
            TranXADRAssist assist = assist(PROFILE, 4, 0);
            assist.startTime = "2026-12-02 00:00:00";
            assist.endTime = "2026-12-03 00:00:00";
            // With both flags set, each column is named by its capture obis and scaled by that
            // register's scaler.
            assist.isAutoReadCapture = true;
            assist.isAutoReadScale = true;
            List<TranXADRAssist> rows = api(protocol).executeBlock(assist);
            // Only days 2 and 3 fall between the start and end times, so both ends are inclusive.
            // Day 3's counter, 3000, with scale -2 gives "30.00 Wh".
            assertEquals(2, rows.size());
            TranXADRAssist.StructBean clock = rows.get(0).structList.get(0);
            TranXADRAssist.StructBean energy = rows.get(1).structList.get(1);
            assertEquals("8#0.0.1.0.0.255#2 2026-12-02 00:00:00", clock.name + " " + clock.value);
            assertEquals("3#1.0.1.8.0.255#2 30.00 Wh", energy.name + " " + energy.value + " " + energy.unit);
        }
    }

    @Test
    public void tariffTableWrittenAsBlockReadsBackAndIsActivated() {
        // Only the first day item has autoNext and an activation time in writeData; the two items
        // in one batch make a two-entry table and change the stored attribute 10.
        TranXADRAssist day1 = assist(DAY_TABLE, 2, 600);
        day1.autoNext = true;
        day1.writeData = "2027-01-01 00:00:00";
        day1.structList.add(bean(17, "1"));
        day1.structList.add(bean(0, "01010203090406000000090600000A0064FF120001"));
        TranXADRAssist day2 = assist(DAY_TABLE, 2, 600);
        day2.structList.add(bean(17, "2"));
        day2.structList.add(bean(0, "01010203090400000000090600000A0064FF120002"));
        run(api(), day1, day2);
        assertTrue(reported.get(0).aResult);
        assertEquals("090C07EB0101FF000000FF800000", meter.getValue("20#0.0.13.0.0.255#10"));

        // Read back with the same data type 600, each day becomes one item with its id in value.
        // Day 1's first entry splits into name "06:00:00", obis "00000A0064FF" and value "1".
        List<TranXADRAssist> days = api().executeBlock(assist(DAY_TABLE, 4, 600));
        assertEquals(2, days.size());
        assertEquals("1", days.get(0).value);
        TranXADRAssist.StructBean action = days.get(0).structList.get(0);
        assertEquals("06:00:00 00000A0064FF 1", action.name + " " + action.obis + " " + action.value);
        assertEquals("2", days.get(1).structList.get(0).value);
    }

    @Test
    public void displayListWrittenAsBlockReadsBack() {
        // With data type 900, each item describes one display entry as four beans; two items
        // written in one batch give a two-entry list.
        TranXADRAssist energy = assist(DISPLAY, 2, 900);
        energy.structList.addAll(Arrays.asList(bean(18, "3"), bean(9, "0100010800FF"), bean(15, "2"),
                bean(18, "0")));
        TranXADRAssist clock = assist(DISPLAY, 2, 900);
        clock.structList.addAll(Arrays.asList(bean(18, "8"), bean(9, "0000010000FF"), bean(15, "2"),
                bean(18, "0")));
        run(api(), energy, clock);
        assertTrue(reported.get(0).aResult);

        // When read back, each entry's obis is rebuilt from its first three beans; for example, 3,
        // 0100010800FF and 2 give "3#1.0.1.8.0.255#2".
        List<TranXADRAssist> list = api().executeBlock(assist(DISPLAY, 4, 900));
        assertEquals(2, list.size());
        assertEquals("3#1.0.1.8.0.255#2", list.get(0).obis);
        assertEquals("8#0.0.1.0.0.255#2", list.get(1).obis);
        assertEquals("0100010800FF", list.get(0).structList.get(1).value);
    }

    @Test
    public void weekProfileTableIsReadAsEntries() {
        // Data type 601 reads the week table as one item with eight beans; the first keeps the raw
        // "01", while the eighth comes back as "1".
        List<TranXADRAssist> weeks = api().executeBlock(assist("20#0.0.13.0.0.255#8", 4, 601));
        assertEquals(1, weeks.size());
        assertEquals(8, weeks.get(0).structList.size());
        assertEquals("01", weeks.get(0).structList.get(0).value);
        assertEquals("1", weeks.get(0).structList.get(7).value);
    }
}
