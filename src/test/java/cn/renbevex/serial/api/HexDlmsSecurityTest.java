/*
 * Reads one register through HexOpenApi under each security setting of ParaConfig. The right
 * secrets must give "12345", and wrong ones must fail with a specific errMsg. The StandInMeter is
 * set up once with an LLS password, an AES key, encryption and authentication keys, and a meter
 * number. read builds a fresh DLMS config on every call and lets each test adjust it through a
 * Consumer before getInstance.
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

import java.util.function.Consumer;

import standin.StandInMeter;

@RunWith(RobolectricTestRunner.class)
public class HexDlmsSecurityTest {
    /**
     * KEY is both the AES key and the encryption key on the meter's side; WRONG matches none of
     * the keys the meter holds.
     */
    private static final String KEY = "000102030405060708090A0B0C0D0E0F";
    private static final String AUTH_KEY = "D0E42BB73635FA2859C3EDC83EA74F97";
    private static final String WRONG = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
    private static StandInMeter meter;

    @BeforeClass
    public static void startMeter() throws Exception {
        meter = new StandInMeter();
        meter.setValue("3#1.0.1.8.0.255#2", "0600003039");
        meter.llsPassword = "12345678";
        meter.aesKey = KEY;
        meter.enKey = KEY;
        meter.auKey = AUTH_KEY;
        meter.meterNumber = "254455455";
    }

    @AfterClass
    public static void stopMeter() throws Exception {
        meter.close();
    }

    private static TranXADRAssist read(Consumer<ParaConfig> setup) {
        ParaConfig config = meter.tcpConfig(0);
        config.autoSerialPort = true;
        config.strMeterNo = "254455455";
        // The lambda runs after the defaults are set, so it can override strMeterNo or protocol as
        // well as the security fields.
        setup.accept(config);
        HexOpenApi api = HexOpenApi.getInstance(config);
        api.setContext(RuntimeEnvironment.getApplication());
        TranXADRAssist assist = new TranXADRAssist();
        assist.obis = "3#1.0.1.8.0.255#2";
        return api.read(assist);
    }

    private static void assertValue(TranXADRAssist read) {
        assertTrue(read.errMsg, read.aResult);
        assertEquals("12345", read.value);
    }

    @Test
    public void lowLevelSecurityChecksThePassword() {
        assertValue(read(c -> {
            // authMode 1 with the matching password succeeds; "00000000" is rejected at
            // association, with result 1 and diagnostic 13 in errMsg.
            c.authMode = 1;
            c.strMeterPwd = "12345678";
        }));
        TranXADRAssist wrong = read(c -> {
            c.authMode = 1;
            c.strMeterPwd = "00000000";
        });
        assertFalse(wrong.aResult);
        assertEquals("association rejected, result 1, diagnostic 13", wrong.errMsg);
    }

    @Test
    public void highLevelSecurityAnswersTheChallengeWithAes() {
        assertValue(read(c -> {
            // authMode 2 uses aesKey; a wrong key gives "HLS authentication failed" rather than an
            // association rejection.
            c.authMode = 2;
            c.aesKey = KEY;
        }));
        TranXADRAssist wrong = read(c -> {
            c.authMode = 2;
            c.aesKey = WRONG;
        });
        assertFalse(wrong.aResult);
        assertEquals("HLS authentication failed", wrong.errMsg);
    }

    @Test
    public void highLevelSecurityWithGmac() {
        assertValue(read(c -> {
            // authMode 5 uses both enKey and auKey, and changing only auKey is enough to fail.
            c.authMode = 5;
            c.enKey = KEY;
            c.auKey = AUTH_KEY;
        }));
        assertEquals("HLS authentication failed", read(c -> {
            c.authMode = 5;
            c.enKey = KEY;
            c.auKey = WRONG;
        }).errMsg);
    }

    @Test
    public void unknownMechanismIsRefused() {
        // An authMode with no mechanism behind it, here 3, is reported in errMsg rather than
        // thrown.
        TranXADRAssist read = read(c -> c.authMode = 3);
        assertFalse(read.aResult);
        assertEquals("authentication mechanism 3 not supported", read.errMsg);
    }

    @Test
    public void cipheredReadsGiveThePlainValue() {
        // Each level from 1 to 3 must still return the plain value, and the read must send some
        // request starting with "C8". The copy into enLevel makes the value effectively final for
        // the lambda.
        for (int level = 1; level <= 3; level++) {
            int enLevel = level;
            int before = meter.requests.size();
            assertValue(read(c -> {
                c.enLevel = enLevel;
                c.enKey = KEY;
                c.auKey = AUTH_KEY;
            }));
            assertTrue(meter.requests.subList(before, meter.requests.size()).stream()
                    .anyMatch(r -> r.startsWith("C8")));
        }
        // With the wrong encryption key at level 3, only the failure is checked, not its message.
        TranXADRAssist wrong = read(c -> {
            c.enLevel = 3;
            c.enKey = WRONG;
            c.auKey = AUTH_KEY;
        });
        assertFalse(wrong.aResult);
    }

    @Test
    public void modeEOpensBeforeTheLink() {
        // isEMode only has to leave the read returning the value.
        assertValue(read(c -> c.isEMode = true));
    }

    @Test
    public void gatewayReadsTheAddressedMeter() {
        // Protocol 5 with the configured meter number reads the value; with strMeterNo "111",
        // which the meter does not hold, the read fails.
        assertValue(read(c -> c.protocol = 5));
        assertFalse(read(c -> {
            c.protocol = 5;
            c.strMeterNo = "111";
        }).aResult);
    }
}
