/*
 * Robolectric tests that drive ScanService by passing intents straight to onHandleWork and then
 * running the main looper. The test plays the radio by handing made-up advertisements to the
 * callbacks registered on the shadow scanner. Broadcasts sent through LocalBroadcastManager are
 * stored in received, and errors() pulls out their error codes. The tests check de-duplication,
 * reporting to a listener, shared scans, error codes, timed cycles and restarts after a destroy.
 */
package com.dravanex.qnble.scanner;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleProfileService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanServiceTest {

    private Application app;
    private BluetoothAdapter adapter;
    private ScanService service;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Bluetooth starts switched on; the failure test switches it off itself.
        shadowOf(adapter).setEnabled(true);
        IntentFilter filter = new IntentFilter("action_device_appear");
        filter.addAction("action_scan_fail");
        filter.addAction(BleProfileService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The service is only created; tests call onHandleWork directly, so work runs on the test
        // thread in order.
        service = Robolectric.buildService(ScanService.class).create().get();
    }

    @After
    public void tearDown() {
        // Destroying the scan after each test stops the ScanManager singleton and unregisters its
        // receivers before the next test; the scan config is reset too.
        send(ScanService.ACTION_DESTROY_SCAN, null);
        ScanConfigManager.getInstance().setConfig(null);
    }

    private void send(String action, String listener) {
        Intent intent = new Intent(action);
        intent.putExtra(ScanService.EXTRA_LISTENER_NAME, listener);
        service.onHandleWork(intent);
        // Runs whatever the work posted to the main looper before any assertion.
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowBluetoothLeScanner leScanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    /** The radio sees one advertisement, handed to every scan the shadow holds. */
    private void advertise(String mac, byte[] record) {
        android.bluetooth.le.ScanResult result = new android.bluetooth.le.ScanResult(adapter.getRemoteDevice(mac),
                android.bluetooth.le.ScanRecord.parseFromBytes(record), -60, 0);
        // Iterates over a copy because a callback may stop a scan, which changes the shadow's
        // collection during the loop.
        for (android.bluetooth.le.ScanCallback callback : new ArrayList<>(leScanner().getScanCallbacks())) {
            callback.onScanResult(1, result);
        }
        idle();
    }

    private static byte[] named(String name) {
        // A single advertising structure: length (name plus type byte), type 0x09 for a complete
        // local name, then the name's bytes.
        byte[] record = new byte[name.length() + 2];
        record[0] = (byte) (name.length() + 1);
        record[1] = 0x09;
        System.arraycopy(name.getBytes(), 0, record, 2, name.length());
        return record;
    }

    private List<Integer> errors() {
        List<Integer> codes = new ArrayList<>();
        for (Intent intent : received) {
            if (BleProfileService.BROADCAST_ERROR.equals(intent.getAction())) {
                codes.add(intent.getIntExtra(BleProfileService.EXTRA_ERROR_CODE, 0));
            }
        }
        return codes;
    }

    @Test
    public void startScanReportsEachDeviceOnceByBroadcastThenToTheListener() throws Exception {
        send(ScanService.ACTION_START_SCAN, "home");
        advertise("00:11:22:33:44:55", named("QN-HS"));
        advertise("00:11:22:33:44:55", named("QN-HS"));

        // The second advertisement from the same MAC adds no broadcast.
        assertEquals(1, received.size());
        ScanResult result = received.get(0).getParcelableExtra("extra_device_appear");
        assertEquals("QN-HS", result.getLocalName());
        assertEquals("00:11:22:33:44:55", result.getMac());

        final CountDownLatch latch = new CountDownLatch(1);
        final ScanResult[] heard = new ScanResult[1];
        final Thread[] worker = new Thread[1];
        // Once a listener is set, results go to it on another thread instead of being broadcast,
        // so the test waits on a latch and checks that received did not grow.
        ScanManager.setScanListener(new ScanManager.ScanResultListener() {
            @Override
            public void onScanResult(ScanResult scanResult) {
                heard[0] = scanResult;
                worker[0] = Thread.currentThread();
                latch.countDown();
            }
        });
        advertise("00:11:22:33:44:66", named("QS2"));
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        assertEquals("QS2", heard[0].getLocalName());
        assertEquals(1, received.size());

        // Destroy lets the listener's pool thread end.
        send(ScanService.ACTION_DESTROY_SCAN, null);
        worker[0].join(5000);
        // The destroy has to let the listener's thread finish within five seconds.
        assertFalse(worker[0].isAlive());
    }

    @Test
    public void scanEndsWithItsLastListenerAndReportsNoScaleSeen() {
        // Two listeners share one scan; a non-scale advertisement is seen before either stops.
        send(ScanService.ACTION_START_SCAN, "first");
        send(ScanService.ACTION_START_SCAN, "second");
        advertise("00:11:22:33:44:77", named("Watch"));

        send(ScanService.ACTION_STOP_SCAN, "first");
        // Stopping "first" leaves the shared scan running with one callback and reports error 1211
        // once.
        assertEquals(1, leScanner().getScanCallbacks().size());
        assertEquals(1, errors().size());
        assertEquals(1211, (int) errors().get(0));

        send(ScanService.ACTION_STOP_SCAN, "second");
        // The scan stops only when its last listener leaves.
        assertTrue(leScanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void failuresReachTheAppAsErrorCodes() {
        shadowOf(adapter).setEnabled(false);
        send(ScanService.ACTION_START_SCAN, "home");
        // Starting with Bluetooth off reports error 1200, followed by a scan-fail broadcast of
        // type 1.
        assertEquals(1200, (int) errors().get(0));
        assertEquals("action_scan_fail", received.get(1).getAction());
        assertEquals(1, received.get(1).getIntExtra("extra_scan_fail_type", 0));

        shadowOf(adapter).setEnabled(true);
        // After scanOutTime of 3000 ms with no device, error 1210 is reported and the scan stops.
        ScanConfigManager.getInstance().setConfig(ScanConfig.builder().scanOutTime(3000).build());
        send(ScanService.ACTION_START_SCAN, "home");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(1210, (int) errors().get(1));
        assertTrue(leScanner().getScanCallbacks().isEmpty());

        send(ScanService.ACTION_START_SCAN, "home");
        // Scanner failure 5 is reported as error 1202.
        leScanner().getScanCallbacks().iterator().next().onScanFailed(5);
        idle();
        assertEquals(1202, (int) errors().get(2));

        send(ScanService.ACTION_START_SCAN, "home");
        // Failure 6 adds no error code; it gives a scan-fail broadcast of type 3 instead.
        leScanner().getScanCallbacks().iterator().next().onScanFailed(6);
        idle();
        assertEquals(3, errors().size());
        assertEquals(3, received.get(received.size() - 1).getIntExtra("extra_scan_fail_type", 0));
    }

    @Test
    public void scanRunsInCyclesAndRestartsWhenBluetoothComesOn() {
        // With a 10 s duration and a 2 s interval, the scan stops after 10 s and starts again 2 s
        // later.
        ScanConfigManager.getInstance().setConfig(ScanConfig.builder().duration(10000).interval(2000).build());
        send(ScanService.ACTION_START_SCAN, "home");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertTrue(leScanner().getScanCallbacks().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1, leScanner().getScanCallbacks().size());

        // With a 1 s duration and no interval, the scan stays stopped until a Bluetooth state
        // broadcast starts it again within 1.5 s.
        ScanConfigManager.getInstance().setConfig(ScanConfig.builder().duration(1000).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertTrue(leScanner().getScanCallbacks().isEmpty());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(1, leScanner().getScanCallbacks().size());
    }

    @Test
    public void destroyStopsTheScanAndALaterStartBuildsAFreshManager() {
        send(ScanService.ACTION_START_SCAN, "home");
        ScanManager first = ScanManager.getInstance(app);
        // The receiver count is taken while scanning, so the destroy can be seen to unregister
        // exactly one.
        int receivers = shadowOf(app).getRegisteredReceivers().size();

        send(ScanService.ACTION_DESTROY_SCAN, null);
        assertTrue(leScanner().getScanCallbacks().isEmpty());
        assertEquals(receivers - 1, shadowOf(app).getRegisteredReceivers().size());

        send(ScanService.ACTION_START_SCAN, "home");
        // A start after a destroy makes a new ScanManager instead of reusing the old one.
        assertNotSame(first, ScanManager.getInstance(app));
        assertEquals(1, leScanner().getScanCallbacks().size());
    }

    @Test
    public void namesComeFromTheRecordOrFromManufacturerBytes() {
        // In a 17-byte record, bytes 2–3 choose OKOK or KitchenScale; 0xAA, 0xCC at bytes 7–8 turn
        // the OKOK record into QS1, and an all-zero record has no name.
        byte[] okok = new byte[17];
        okok[2] = (byte) 0xAA;
        okok[3] = 0x75;
        assertEquals("OKOK", result(okok).getLocalName());
        byte[] kitchen = new byte[17];
        kitchen[2] = 0x7A;
        kitchen[3] = 0x5F;
        assertEquals("KitchenScale", result(kitchen).getLocalName());
        okok[7] = (byte) 0xAA;
        okok[8] = (byte) 0xCC;
        assertEquals("QS1", result(okok).getLocalName());
        assertNull(result(new byte[17]).getLocalName());

        byte[] shortened = named("QN-H");
        // Type 0x08, a shortened local name, is read as the device name as well.
        shortened[1] = 0x08;
        assertEquals("QN-H", new ScanRecord(shortened).getDeviceName());
        // A record with only a flags structure has no device name.
        assertNull(new ScanRecord(new byte[]{0x02, 0x01, 0x06}).getDeviceName());
        assertFalse(com.dravanex.qnble.utils.BleUtils.isQNScale(result(new byte[17])));
        // Results for one device are equal, so a set keeps one.
        assertEquals(1, new HashSet<>(Arrays.asList(result(okok), result(kitchen))).size());
    }

    private ScanResult result(byte[] record) {
        // Every result here uses the same MAC and an RSSI of -50, so only the record differs
        // between them.
        return new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:88"), new ScanRecord(record), -50);
    }
}
