/*
 * Seeds three OBIS-keyed hex values into a StandInMeter, builds a HexOpenApi from the ParaConfig
 * that meter.tcpConfig(0) returns, and reads through that API. It first reads the attribute held
 * in `scaler`; getObisScaleUnit turns that reply text into a scale and a unit, which are copied
 * onto the energy request before it is sent. It then reads the clock. The meter is closed by
 * try-with-resources even if a step throws, but api.onDestroy runs only when every read returns
 * normally.
 */
import cn.renbevex.serial.ParaConfig;
import cn.renbevex.serial.api.HexOpenApi;
import cn.renbevex.serial.model.TranXADRAssist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInMeter;

/**
 * Reads the active energy register and the clock of the stand-in meter through HexOpenApi.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadMeterExample {

    @Test
    public void run() throws Exception {
        try (StandInMeter meter = new StandInMeter()) {
            meter.setValue("3#1.0.1.8.0.255#2", "060001E240");
            meter.setValue("3#1.0.1.8.0.255#3", "02020FFD161E");
            meter.setValue("8#0.0.1.0.0.255#2", "090C07EA0C0C06080000FF800000");

            ParaConfig config = meter.tcpConfig(0);
            config.autoSerialPort = true;
            HexOpenApi api = HexOpenApi.getInstance(config);
            api.setContext(RuntimeEnvironment.getApplication());

            TranXADRAssist scaler = read(api, "3#1.0.1.8.0.255#3", 0);
            // The getObisScaleUnit output is split on commas. Index 0 must parse as an int and
            // index 1 is used as the unit text, so output without a comma throws here.
            String[] scaleUnit = api.getObisScaleUnit(scaler.recStrData).split(",");
            TranXADRAssist energy = new TranXADRAssist();
            energy.obis = "3#1.0.1.8.0.255#2";
            energy.scale = Integer.parseInt(scaleUnit[0]);
            energy.unit = scaleUnit[1];
            energy = api.read(energy);
            System.out.println("Active energy: " + energy.value + " " + energy.unit);

            TranXADRAssist clock = read(api, "8#0.0.1.0.0.255#2", 25);
            System.out.println("Clock: " + clock.value);
            api.onDestroy();
        }
    }

    /**
     * Builds a request with only obis and dataType set; actionType keeps its default of 1, and the
     * rest keep their defaults.
     */
    private static TranXADRAssist read(HexOpenApi api, String obis, int dataType) {
        TranXADRAssist assist = new TranXADRAssist();
        assist.obis = obis;
        assist.dataType = dataType;
        return api.read(assist);
    }
}
