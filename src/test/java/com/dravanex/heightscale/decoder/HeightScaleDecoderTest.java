/*
 * Robolectric tests that feed HeightScaleDecoder the frames a scale would send and check what it
 * writes back and reports. The listener stores every write, state change, result and battery value
 * in fields, and each test checks those fields after sending frames. Delayed work is posted to the
 * main looper, so tests move its clock forward with idleFor. Configuration and scale info go
 * through singleton managers, which setUp and tearDown set and reset so tests do not affect each
 * other.
 */
package com.dravanex.heightscale.decoder;

import android.os.Looper;

import com.dravanex.heightscale.config.HeightScaleDecoderManager;
import com.dravanex.heightscale.constant.HeightScaleConstant;
import com.dravanex.heightscale.model.HeightScaleWiFIInfo;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HeightScaleDecoderTest {

    private static final UUID SERVICE = HeightScaleConstant.UUID_HEIGHT_SCALE_SERVICES;

    /**
     * Every frame the decoder asks to send, in order; tests clear it to look only at later
     * replies.
     */
    private final List<byte[]> writes = new ArrayList<>();
    private final List<Integer> states = new ArrayList<>();
    private final List<ScaleMeasuredBean> results = new ArrayList<>();
    private final List<Double> realTime = new ArrayList<>();
    /**
     * Stays null until onGetStoreData runs, which lets a test check that nothing was delivered
     * yet.
     */
    private List<ScaleMeasuredBean> stored;
    /**
     * A Boolean so the tests can tell "never reported" (null) from false.
     */
    private Boolean heartRate;
    private int battery;
    private int batteryReads;
    private ScaleInfo scaleInfo;
    private HeightScaleDecoder decoder;

    private final HeightScaleListener app = new HeightScaleListener() {
        @Override
        public void onWriteScaleData(UUID serviceUUID, byte[] data) {
            writes.add(data);
        }

        @Override
        public void readBattery(UUID serviceUUID) {
            batteryReads++;
        }

        @Override
        public void onGetBatteryInfo(int level) {
            battery = level;
        }

        @Override
        public void isHeartRateScale(boolean isHeartRateScale) {
            heartRate = isHeartRateScale;
        }

        @Override
        public void onGetRealTimeWeight(double weight, double lowerWeight) {
            realTime.add(weight);
        }

        @Override
        public void getStableWeightData(double weight) {
        }

        @Override
        public void onGetData(ScaleMeasuredBean bean) {
            results.add(bean);
        }

        @Override
        public void onGetStoreData(List<ScaleMeasuredBean> list) {
            stored = new ArrayList<>(list);
        }

        @Override
        public void onMeasureStateChange(int state) {
            states.add(state);
        }
    };

    @Before
    public void setUp() {
        BleScale scale = new BleScale();
        scale.setMac("C8:00:00:00:00:01");
        BleUser user = new BleUser();
        user.setHeight(175);
        user.setGender(1);
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        // Thirty years and one day back, so the computed age is 30 on any run date; this matches
        // the 30 in the expected settings frame.
        birthday.add(Calendar.DAY_OF_YEAR, -1);
        user.setBirthday(birthday.getTime());
        decoder = new HeightScaleDecoder(scale, user, app);
        // Scale info reaches the test only through this singleton listener, which tearDown
        // removes.
        RealScaleInfoManager.getInstance().setRealScaleInfoListener(new RealScaleInfoListener() {
            @Override
            public void onScaleInfo(ScaleInfo info) {
                scaleInfo = info;
            }
        });
    }

    @After
    public void tearDown() {
        // Puts back a default config so a unit or light setting from one test does not reach the
        // next.
        ScaleConfigManager.getInstance().setScaleConfig(new BleScaleConfig());
        RealScaleInfoManager.getInstance().setRealScaleInfoListener(null);
    }

    private void receive(byte[] frame) {
        decoder.onDataReceived(SERVICE, frame);
    }

    /** The scale's 0x12 frame: versions, feature flags (byte 10) and stored record count (byte 13). */
    private void hello(int seq, int flags, int storedCount) {
        // Builds the scale's hello frame with the sequence number, the fixed version bytes 3 and
        // 7, the given feature flags and the stored record count.
        receive(CmdBuilder.buildCmd(0x12, seq, 0, 0, 0, 0, 0, 0, 3, flags, 7, 0, storedCount));
    }

    private byte[] lastWrite() {
        return writes.get(writes.size() - 1);
    }

    private static void idleFor(long ms) {
        // Moves the main looper's clock forward and runs every message that falls due, which is
        // how the decoder's timers fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void handshakeSendsSettingsAndTimeAndReportsTheScale() {
        BleScaleConfig config = new BleScaleConfig();
        config.setLightInterval(0x20);
        ScaleConfigManager.getInstance().setScaleConfig(config);
        long before = System.currentTimeMillis() / 1000;
        hello(0x42, 0x31, 0);

        // The hello is answered with two frames: settings (light interval 0x20, height 175, age
        // 30) and then the time, both with the hello's sequence 0x42.
        assertEquals(2, writes.size());
        assertArrayEquals(CmdBuilder.buildCmd(0x13, 0x42, 1, 0x20, 175, 30, 0), writes.get(0));
        byte[] time = writes.get(1);
        assertEquals(0x20, time[0]);
        assertEquals(0x42, time[2]);
        // The time is four little-endian bytes of epoch seconds starting at byte 3; the two-second
        // window allows for the clock moving during the test.
        long seconds = ((time[6] & 0xFFL) << 24) | ((time[5] & 0xFF) << 16) | ((time[4] & 0xFF) << 8) | (time[3] & 0xFF);
        assertTrue(seconds >= before && seconds <= before + 2);
        assertTrue(heartRate);
        assertEquals(3, scaleInfo.getScaleVersion());
        assertEquals(7, scaleInfo.getBleVersion());
        // Only state 5 is reported so far.
        assertEquals(Arrays.asList(5), states);
        assertEquals(0, batteryReads);
        // The battery is not read during the handshake; the read happens once 100 ms have passed.
        idleFor(100);
        assertEquals(1, batteryReads);

        // A 0x14 frame from the scale is answered with one more 0x20 frame.
        receive(CmdBuilder.buildCmd(0x14, 0x43));
        assertEquals(3, writes.size());
        assertEquals(0x20, lastWrite()[0]);

        // A second hello without flags switches heart rate off and leaves the battery reading at
        // -1.
        hello(0x44, 0x00, 0);
        assertFalse(heartRate);
        assertEquals(-1, battery);
    }

    @Test
    public void liveMeasurementGivesRealTimeWeightsThenOneResult() {
        hello(1, 0x01, 0);
        writes.clear();
        // weight 7000/100, mode, z100 500, z50 520, heart rate 72, height 1755/10, ..., height mode 0
        receive(CmdBuilder.buildCmd(0x10, 1, 0x1B, 0x58, 0, 0x01, 0xF4, 0x02, 0x08, 72, 0x06, 0xDB, 0, 0, 0));
        // 0x1B58 is 7000, which is 70.0 after dividing by 100.
        assertEquals(Arrays.asList(70.0), realTime);
        assertEquals(6, (int) states.get(states.size() - 1));
        // Once 1.5 s pass with no new frame, the state changes from 6 to 7.
        idleFor(1500);
        assertEquals(7, (int) states.get(states.size() - 1));

        // The same frame with 4 in the mode byte carries the final result. It is sent twice, and
        // only one result may come out.
        byte[] result = CmdBuilder.buildCmd(0x10, 1, 0x1B, 0x58, 4, 0x01, 0xF4, 0x02, 0x08, 72, 0x06, 0xDB, 0, 0, 0);
        receive(result);
        receive(result);
        assertEquals(1, results.size());
        BleScaleData data = results.get(0).getData();
        assertEquals(70.0, data.getWeight(), 0.001);
        // 0x01F4 = 500 and 0x0208 = 520; the height 0x06DB = 1755 becomes 175.5.
        assertEquals(500, data.getResistance100());
        assertEquals(520, data.getResistance50());
        assertEquals(175.5, data.getHeight(), 0.001);
        assertEquals(0, data.getHeightMode());
        assertEquals(72, data.getHeartRate());
        assertEquals(9, (int) states.get(states.size() - 1));
        // writes was cleared after the hello, so the first write is the acknowledgement of result
        // frame 0x10 with sequence 1.
        assertArrayEquals(CmdBuilder.buildResponse(1, 0x10), writes.get(0));
    }

    @Test
    public void storedRecordsAreAskedForAndDeliveredTogether() {
        // The hello says two records are stored; the 0x21 frame that follows is answered by a 0x22
        // request.
        hello(5, 0x01, 2);
        writes.clear();
        receive(CmdBuilder.buildCmd(0x21, 5));
        assertArrayEquals(CmdBuilder.buildCmd(0x22, 5), lastWrite());

        // index, time (LE seconds), weight, z100, z50, heart rate, height
        receive(CmdBuilder.buildCmd(0x23, 5, 1, 0x10, 0x20, 0x30, 0x40, 0x1B, 0x58, 0x01, 0xF4, 0x02, 0x08, 0, 0x06, 0xDB));
        // Records are gathered until the announced count arrives, so nothing is delivered after
        // the first one.
        assertEquals(null, stored);
        receive(CmdBuilder.buildCmd(0x23, 5, 2, 0x11, 0x20, 0x30, 0x40, 0x1C, 0x20, 0x01, 0xF4, 0x02, 0x08, 0, 0x06, 0xDB));
        assertEquals(2, stored.size());
        assertEquals(70.0, stored.get(0).getData().getWeight(), 0.001);
        // 0x1C20 is 7200, giving 72.0 for the second record.
        assertEquals(72.0, stored.get(1).getData().getWeight(), 0.001);
        // The four time bytes 0x10, 0x20, 0x30, 0x40 are little-endian seconds, giving 0x40302010
        // seconds, turned into milliseconds.
        assertEquals(0x40302010 * 1000L, stored.get(0).getData().getMeasureTime().getTime());
        assertEquals(0x40302011 * 1000L, stored.get(1).getData().getMeasureTime().getTime());
        assertEquals(500, stored.get(1).getData().getResistance100());
    }

    private static HeightScaleWiFIInfo wifi(String name, String password, String server, String fota, String key) {
        HeightScaleWiFIInfo info = new HeightScaleWiFIInfo();
        info.setWifiName(name);
        info.setWifiPassword(password);
        info.setServerUrl(server);
        info.setFotaUrl(fota);
        info.setEncryptionKey(key);
        return info;
    }

    @Test
    public void wifiSetUpRunsTheWholeExchange() {
        // The URLs and key are test values; the test only follows the order of the frames.
        sendWifi(wifi("HomeNet", "secret-password-1234", "http://scale.example/api",
                "http://scale.example/fota", "0123456789abcdef"));
        idleFor(0);
        List<Integer> sent = new ArrayList<>();
        int replies = 0;
        // Acts as the scale by answering the latest request with its command code plus one. It
        // stops at 0x72 or after 20 replies so a decoder that loops cannot hang the test.
        while (!writes.isEmpty() && replies++ < 20) {
            byte[] request = lastWrite();
            writes.clear();
            sent.add(request[0] & 0xFF);
            if (request[0] == 0x72) {
                break;
            }
            receive(CmdBuilder.buildCmd(request[0] + 1, 1));
        }
        // A code listed twice means the reply to that request was met by the same request again
        // before the next step.
        assertEquals(Arrays.asList(0x60, 0x62, 0x64, 0x66, 0x66, 0x68, 0x6A, 0x6A, 0x6E, 0x70, 0x70, 0x72), sent);
        receive(CmdBuilder.buildCmd(0x73, 1));
        // The scale's 0x73 answer to the last request sets state 32.
        assertEquals(32, (int) states.get(states.size() - 1));

        receive(CmdBuilder.buildCmd(0x74, 1));
        // A 0x74 frame from the scale is answered with two frames, 0x75 and then 0x76.
        assertEquals(0x75, writes.get(0)[0]);
        assertEquals(0x76, writes.get(1)[0]);
        receive(CmdBuilder.buildCmd(0x77, 1));
        // A 0x77 frame with data 1 gives state 34, and with data 0 gives 35.
        assertEquals(34, (int) states.get(states.size() - 1));
        receive(CmdBuilder.buildCmd(0x77, 0));
        assertEquals(35, (int) states.get(states.size() - 1));
    }

    @Test
    public void badWifiInfoIsRefusedAndAnUnansweredStartFails() {
        // The name is 33 characters and the password 66; each is refused, with state 201 or 202.
        String longName = "abcdefghijklmnopqrstuvwxyz0123456";
        String longPassword = longName + longName;
        // Each case pairs bad Wi-Fi details with the state the refusal must report.
        Object[][] cases = {
                {wifi(null, "p", "s", "f", "k"), 201},
                {wifi(longName, "p", "s", "f", "k"), 201},
                {wifi("n", longPassword, "s", "f", "k"), 202},
                {wifi("n", "p", "", "f", "k"), 26},
                {wifi("n", "p", "s", null, "k"), 28},
                {wifi("n", "p", "s", "f", ""), 29},
        };
        for (Object[] c : cases) {
            assertFalse(sendWifi((HeightScaleWiFIInfo) c[0]));
            assertEquals(c[1], states.get(states.size() - 1));
        }
        // A refused attempt writes nothing, even after queued work has run.
        idleFor(0);
        assertTrue(writes.isEmpty());

        // An empty password is accepted, unlike a null name or empty server or key.
        assertTrue(sendWifi(wifi("n", "", "s", "f", "k")));
        // With no reply, 0x60 is sent three times within 2 s and then state 21 reports the
        // failure.
        idleFor(2000);
        assertEquals(3, writes.size());
        for (byte[] frame : writes) {
            assertEquals(0x60, frame[0]);
        }
        assertEquals(21, (int) states.get(states.size() - 1));

        // A new attempt after the timeout starts again with three tries.
        writes.clear();
        assertTrue(sendWifi(wifi("n", "", "s", "f", "k")));
        idleFor(2000);
        assertEquals(3, writes.size());
    }

    @Test
    public void unitFallsBackWithoutTheScaleFeature() {
        int[][] cases = {
                // configured unit, scale flags, unit sent
                {4, 0x00, 1}, {4, 0x02, 4}, {8, 0x00, 2}, {8, 0x04, 8}, {2, 0x00, 2}, {3, 0x00, 1},
        };
        // A unit that needs a scale feature (4 or 8) is replaced by 1 or 2 when the hello's flags
        // lack that feature; unit 3 always becomes 1 and unit 2 is kept.
        for (int[] c : cases) {
            BleScaleConfig config = new BleScaleConfig();
            config.setScaleUnit(c[0]);
            ScaleConfigManager.getInstance().setScaleConfig(config);
            writes.clear();
            hello(1, c[1], 0);
            // The unit is byte 3 of the first write, the settings frame.
            assertEquals(c[2], writes.get(0)[3]);
        }
    }

    @Test
    public void framesCarryLengthSequenceAndChecksum() {
        // Frame layout: command, total length 6, sequence, data, then the low byte of the sum of
        // the bytes before it (0x13+0x06+0x02+0x01+0xFF = 0x11B, so 0x1B).
        assertArrayEquals(new byte[]{0x13, 0x06, 0x02, 0x01, (byte) 0xFF, 0x1B}, CmdBuilder.buildCmd(0x13, 2, 1, 0xFF));
        // The extended form has a two-byte big-endian length 0x0007; its checksum is
        // 0x72+0x07+0x01+0x41+0x42 = 0xFD.
        assertArrayEquals(new byte[]{0x72, 0x00, 0x07, 0x01, 0x41, 0x42, (byte) 0xFD},
                CmdBuilder.buildExtendedCmd(0x72, 1, new int[]{0x41, 0x42}));

        // With both sizes 16, 40 bytes split into pieces of 16, 16 and 8, and an empty array gives
        // no pieces.
        List<byte[]> chunks = ConvertUtils.splitArray(new byte[40], 16, 16);
        assertEquals(3, chunks.size());
        assertEquals(8, chunks.get(2).length);
        assertTrue(ConvertUtils.splitArray(new byte[0], 16, 16).isEmpty());
    }

    /** The app reaches the decoder's Wi-Fi set-up through the manager, where the decoder registered itself. */
    private static boolean sendWifi(HeightScaleWiFIInfo info) {
        return HeightScaleDecoderManager.getInstance().getHeightScaleWifiDecoder().sendWIFIInfo(info);
    }
}
