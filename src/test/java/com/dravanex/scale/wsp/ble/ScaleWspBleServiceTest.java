/*
 * Drives ScaleWspBleService against a simulated scale. An interceptor on the shadowed device hands
 * each new BluetoothGatt to scaleAccepts, which builds the scale's service table and wraps the
 * library's callback so every write and read lands in ops. Tests send intents through onHandleWork
 * or as local broadcasts, feed the scale's replies with indicate, and check ops with assertOps and
 * the app-facing broadcasts gathered in received. Any step that posts to the main looper must be
 * followed by idle before asserting, because local broadcasts and the library's queued GATT work
 * run only when the looper is drained.
 */
package com.dravanex.scale.wsp.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.IndicateConfig;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.wsp.decoder.WspDataHandler;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.send.SyncTime;
import com.dravanex.scale.wsp.model.send.UserInfo;
import com.dravanex.scale.wsp.model.send.VisitUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.dravanex.scale.wsp.ble.WspBleManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The test plays the scale: Robolectric's GATT shadow answers the library, and the test indicates
 * the scale's values and records what the library wrote ("uuid hex") or read ("read uuid").
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleWspBleServiceTest {

    private static final String MAC = "C8:00:00:00:00:02";
    /**
     * The library needs this descriptor on every indicating or notifying characteristic so it has
     * something to write when it enables them; those descriptor writes are forwarded but never
     * recorded in ops.
     */
    private static final UUID CCCD = uuid16(0x2902);

    private Application app;
    private ScaleWspBleService service;
    /**
     * Set by scaleAccepts when the service opens a connection; it stays null until the first
     * connect and is replaced on each new one.
     */
    private BluetoothGatt gatt;
    /**
     * The library's own callback, captured before the recorder replaces it; indicate calls it
     * directly, so incoming values bypass the recorder.
     */
    private BluetoothGattCallback stack;
    /**
     * Each entry is a four-hex-digit short UUID followed by the written bytes in hex, or "read"
     * followed by the short UUID; assertOps checks the entries and then clears them.
     */
    private final List<String> ops = new ArrayList<>();
    /**
     * Every matching broadcast the service sends, in arrival order; it is never cleared, so last
     * and count see everything from the whole test.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The interceptor runs when the library connects to this address, and that is where the
        // fake scale's GATT table gets built.
        shadowOf(adapter.getRemoteDevice(MAC)).setGattConnectionInterceptor(this::scaleAccepts);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{BleProfileService.BROADCAST_CONNECTION_STATE, BleProfileService.BROADCAST_DEVICE_READY,
                BleProfileService.BROADCAST_ERROR, WspDataHandler.ACTION_MEASURE_STATE, WspDataHandler.ACTION_REAL_TIME_WEIGHT,
                WspDataHandler.ACTION_MEASURED_DATA, WspDataHandler.ACTION_STORED_DATA, WspDataHandler.ACTION_USER_REGISTER_RESULT,
                WspDataHandler.ACTION_USER_DELETE_RESULT, WspDataHandler.ACTION_USER_VISIT_RESULT,
                WspDataHandler.ACTION_USER_DEFINED_DELETE_RESULT, WspDataHandler.ACTION_STABLE_CHANGE,
                WspDataHandler.ACTION_VISITOR_WEIGHT, WspDataHandler.ACTION_REQUEST_MEASURE, WspDataHandler.ACTION_REQUEST_USER_ID}) {
            filter.addAction(action);
        }
        // Local broadcasts are delivered from the main looper, so received only fills after idle
        // runs.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The service is created but not started; tests call onHandleWork directly, so each intent
        // is handled on the test thread.
        service = Robolectric.buildService(ScaleWspBleService.class).create().get();
    }

    @After
    public void tearDown() {
        // Release ends any open link and unregisters the command receiver, as the error test
        // checks; the singletons are reset afterwards because they outlive the service instance.
        service.onHandleWork(new Intent(ScaleWspBleService.ACTION_RELEASE));
        WspUserDeleteConfig.getInstance().setDeleteUser(null);
        ScaleConfigManager.getInstance().setScaleConfig(new BleScaleConfig());
        // Drains whatever the release posted so it cannot run during the next test.
        idle();
    }

    /** The scale's GATT table, and a recorder between the shadow and the library's callback. */
    private void scaleAccepts(BluetoothGatt newGatt) {
        // This must be assigned first, because addService calls shadowOf(gatt) to register each
        // service.
        gatt = newGatt;
        int indicate = BluetoothGattCharacteristic.PROPERTY_INDICATE;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        // After each service UUID the arguments come as characteristic UUID and property pairs.
        // Only the user control point both indicates and accepts writes, because user commands go
        // out on it and their results come back on it.
        addService(WEIGHT_SCALE_SERVICE, WEIGHT_MEASUREMENT, indicate, WEIGHT_SCALE_FEATURE, read);
        addService(BODY_COMPOSITION_SERVICE, BODY_COMPOSITION_MEASUREMENT, indicate, BODY_COMPOSITION_FEATURE, read);
        addService(USER_DATA_SERVICE, USER_CONTROL_POINT, indicate | write, DATE_OF_BIRTH, write, GENDER, write,
                HEIGHT, write, DATABASE_CHANGE_INCREMENT, write);
        addService(CURRENT_TIME_SERVICE, CURRENT_TIME, write);
        addService(VENDOR_SERVICE, VENDOR_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, VENDOR_WRITE, write);
        // Captured before setGattCallback replaces it, so the wrapper below can forward every
        // event to the library.
        stack = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                stack.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                stack.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                stack.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // The write is recorded before it is forwarded, so the entry comes ahead of
                // whatever the library writes next in reaction to this completion, and ops keeps
                // completion order.
                ops.add(shortUuid(c) + " " + QNLogUtils.byte2hex(c.getValue()));
                stack.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Reads log only the UUID, because addService gives every readable characteristic
                // the same value.
                ops.add("read " + shortUuid(c));
                stack.onCharacteristicRead(g, c, status);
            }
        });
    }

    private void addService(UUID uuid, Object... characteristics) {
        BluetoothGattService gattService = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Walks the varargs two at a time; an odd count would throw when the missing properties
        // entry is read.
        for (int i = 0; i < characteristics.length; i += 2) {
            int properties = (Integer) characteristics[i + 1];
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic((UUID) characteristics[i], properties, 0);
            if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                // Readable characteristics get a four-byte value, so a read returns data rather
                // than nothing.
                c.setValue(new byte[]{0x06, 0x00, 0x00, 0x00});
            }
            if ((properties & (BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_NOTIFY)) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
                // Lets the shadow accept the library's request to enable notifications on this
                // characteristic.
                shadowOf(gatt).allowCharacteristicNotification(c);
            }
            gattService.addCharacteristic(c);
        }
        shadowOf(gatt).addDiscoverableService(gattService);
    }

    private static String shortUuid(BluetoothGattCharacteristic c) {
        // For a standard 128-bit form such as 00002a2b-0000-1000-8000-00805f9b34fb, characters 4
        // to 7 give "2a2b", the form every assertOps pattern uses.
        return c.getUuid().toString().substring(4, 8);
    }

    /**
     * Height 170, gender 1 and id "u1" are fixed. An index of -1 leads to a register write. The
     * key shows up little-endian in writes: 1234 is 0x04D2, giving D204.
     */
    private static BleUser user(int index, int key) {
        BleUser user = new BleUser();
        user.setUserIndex(index);
        user.setUserKey(key);
        user.setHeight(170);
        user.setGender(1);
        user.setUserId("u1");
        return user;
    }

    /**
     * The bow flag changes the setup sequence, as the first two tests show. The coordinates are
     * parsed during setup, and a non-numeric latitude cuts the setup short, as
     * userSyncFollowsWhatTheUserHas shows.
     */
    private static BleScale scale(boolean bow) {
        BleScale scale = new BleScale();
        scale.setMac(MAC);
        scale.setSupportBow(bow);
        scale.setLatitude("31.23");
        scale.setLongitude("121.47");
        return scale;
    }

    /** The app starts the service; the scale accepts, and the library discovers and sets up. */
    private void connect(BleScale scale, BleUser user) {
        Intent intent = new Intent(ScaleWspBleService.ACTION_CONNECT);
        intent.putExtra(ScaleWspBleService.EXTRA_SCALE, scale);
        intent.putExtra(ScaleWspBleService.EXTRA_USER, user);
        // Only when the interceptor fired does a new gatt exist whose connection the shadow must
        // report; a connect that reuses the existing link skips the notification.
        BluetoothGatt before = gatt;
        service.onHandleWork(intent);
        if (gatt != before) {
            // notifyConnection reaches onConnectionStateChange through the recorder, and the
            // library's discovery and setup writes then run during idle.
            shadowOf(gatt).notifyConnection(MAC);
        }
        idle();
    }

    private void indicate(UUID uuid, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // The arguments are ints so unsigned bytes such as 0xB0 need no casts; narrowing keeps
            // the low eight bits.
            value[i] = (byte) bytes[i];
        }
        // Every characteristic with that UUID, in any service, takes the value and fires the
        // library's change callback, as a real indication would.
        for (BluetoothGattService s : gatt.getServices()) {
            BluetoothGattCharacteristic c = s.getCharacteristic(uuid);
            if (c != null) {
                c.setValue(value);
                stack.onCharacteristicChanged(gatt, c);
            }
        }
        idle();
    }

    private void command(int type, Intent extras) {
        // setAction and putExtra return the same intent, so the caller's extras travel with the
        // command type; the command reaches the service only while it is registered for
        // ACTION_SEND_WSP_CMD.
        Intent intent = extras.setAction(ScaleWspBleService.ACTION_SEND_WSP_CMD).putExtra(ScaleWspBleService.EXTRA_WSP_CMD_TYPE, type);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper, including broadcast deliveries and anything
        // they post, until the queue is empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each op matches the expected pattern's start, in order ('.' any hex digit: the sequence byte). */
    private void assertOps(String... expected) {
        // The count must match exactly; the whole list is the failure message, so a mismatch shows
        // every recorded op.
        assertEquals(ops.toString(), expected.length, ops.size());
        for (int i = 0; i < expected.length; i++) {
            // Each pattern is a regular-expression prefix. For example, "fff2 3305..03" matches
            // "fff2 3305", then any two characters for the sequence byte, then "03", then anything
            // after it.
            assertTrue(ops.get(i) + " should start with " + expected[i], ops.get(i).matches(expected[i] + ".*"));
        }
        ops.clear();
    }

    private Intent last(String action) {
        // Searches from the end so the latest broadcast of that action wins; returns null when
        // none arrived.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (action.equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        return null;
    }

    /**
     * A bow scale with a known user: the time write comes first, then vendor frames and a consent
     * for index 3 with key D204, then a read, ending with a frame whose last byte is the index 03.
     */
    @Test
    public void connectSetsUpTheScaleInOrder() {
        BleScaleConfig config = new BleScaleConfig();
        config.setScaleUnit(8);
        ScaleConfigManager.getInstance().setScaleConfig(config);
        BleUser user = user(3, 1234);
        user.setIndicateConfig(new IndicateConfig());
        connect(scale(true), user);

        assertEquals(MAC, gatt.getDevice().getAddress());
        Intent state = last(BleProfileService.BROADCAST_CONNECTION_STATE);
        // The connection-state and device-ready broadcasts both carry the scale's address.
        assertEquals(BleProfileService.STATE_CONNECTED, state.getIntExtra(BleProfileService.EXTRA_CONNECTION_STATE, -1));
        assertEquals(MAC, state.getStringExtra(BleProfileService.EXTRA_DEVICE_ADDRESS));
        assertEquals(MAC, last(BleProfileService.BROADCAST_DEVICE_READY).getStringExtra(BleProfileService.EXTRA_DEVICE_ADDRESS));
        assertOps("2a2b", "fff2 300C", "2a9f 0203D204", "fff2 310", "fff2 320", "read 2a9b", "fff2 38", "fff2 3305..03");
    }

    @Test
    public void registerResultStoresTheIndexAndFinishesTheSync() {
        BleUser user = user(-1, 1234);
        connect(scale(false), user);
        // An unknown user is registered with only its key, and the sync waits for the scale's
        // answer.
        assertOps("2a2b", "2a9f 01D204", "fff2 3305..01");

        // Response opcode 0x20 answers request 0x01 (register) with success 0x01 and the new index
        // 5.
        indicate(USER_CONTROL_POINT, 0x20, 0x01, 0x01, 0x05);
        UserRegisterResult result = (UserRegisterResult) last(WspDataHandler.ACTION_USER_REGISTER_RESULT)
                .getSerializableExtra(WspDataHandler.EXTRA_RESULT);
        assertTrue(result.isSuccess());
        assertEquals(5, result.getUserIndex());
        // The index is written back into the very BleUser passed to connect, and the library then
        // consents with it: 0205D204 is index 5 with key 1234.
        assertEquals(5, user.getUserIndex());
        assertOps("2a9f 0205D204", "read 2a9b", "fff2 38");
    }

    @Test
    public void measurementsReachTheAppAndKeptRecordsComeOnDisconnect() {
        BleUser user = user(-1, -1);
        user.setVisitorMode(true);
        connect(scale(false), user);
        // A visitor with key -1 skips registration, so setup goes straight from the consent to the
        // read and vendor frames.
        assertOps("2a2b", "2a9f 02AA0F27", "read 2a9b", "fff2 38", "fff2 33");

        indicate(VENDOR_NOTIFY, 0x10, 0x06, 0x00, 0x1B, 0x58, 0x91);
        Intent weight = last(WspDataHandler.ACTION_REAL_TIME_WEIGHT);
        assertEquals(70.0, weight.getDoubleExtra(WspDataHandler.EXTRA_WEIGHT, 0), 0.001);
        // The service adds the device address to each measurement broadcast it sends to the app.
        assertEquals(MAC, weight.getStringExtra(BleProfileService.EXTRA_DEVICE_ADDRESS));
        indicate(VENDOR_NOTIFY, 0x11, 0x06, 0x01, 0x00, 0x18);
        assertFalse(last(WspDataHandler.ACTION_STABLE_CHANGE).getBooleanExtra(WspDataHandler.EXTRA_IS_MEASURING, true));

        // live weight of user 170 (14000 x 0.005 kg), then its body composition with 500.0 ohm
        indicate(WEIGHT_MEASUREMENT, 0x04, 0xB0, 0x36, 170);
        // A live weight measurement is answered by a single vendor frame.
        assertOps("fff2 39");
        // The impedance 0x1388 = 5000 in tenths of an ohm gives the 500 below; the weight comes
        // from the earlier measurement carrying the same user byte 170.
        indicate(BODY_COMPOSITION_MEASUREMENT, 0x04, 0x02, 0xC8, 0x00, 170, 0x88, 0x13);
        ScaleMeasuredBean bean = last(WspDataHandler.ACTION_MEASURED_DATA).getParcelableExtra(WspDataHandler.EXTRA_MEASURED_BEAN);
        assertEquals(70.0, bean.getData().getWeight(), 0.001);
        assertEquals(500, bean.getData().getResistance50());

        // Same layout with user byte 0xFF: 0x2710 = 10000 x 0.005 kg = 50.0, sent as a visitor
        // weight rather than as measured data.
        indicate(WEIGHT_MEASUREMENT, 0x04, 0x10, 0x27, 0xFF);
        assertEquals(50.0, last(WspDataHandler.ACTION_VISITOR_WEIGHT).getDoubleExtra(WspDataHandler.EXTRA_WEIGHT, 0), 0.001);

        // a weight from 2020, kept by the scale, with its body composition
        indicate(WEIGHT_MEASUREMENT, 0x06, 0xB0, 0x36, 0xE4, 0x07, 1, 2, 8, 30, 0, 170);
        // Flag 0x06 adds a timestamp: 0x07E4 = 2020, then month 1, day 2 and 08:30:00. A
        // timestamped record is held rather than broadcast at once.
        indicate(BODY_COMPOSITION_MEASUREMENT, 0x06, 0x02, 0xC8, 0x00, 0xE4, 0x07, 1, 2, 8, 30, 0, 170, 0x88, 0x13);
        assertNull(last(WspDataHandler.ACTION_STORED_DATA));
        // There is still one measured-data broadcast, so the held record did not go out as a live
        // measurement.
        assertEquals(1, count(WspDataHandler.ACTION_MEASURED_DATA));
        // Disconnecting flushes the held records in a single stored-data broadcast.
        shadowOf(gatt).notifyDisconnection(MAC);
        idle();
        List<ScaleMeasuredBean> stored = last(WspDataHandler.ACTION_STORED_DATA)
                .getParcelableArrayListExtra(WspDataHandler.EXTRA_STORED_BEANS);
        assertEquals(1, stored.size());
        // The deprecated Date constructor counts years from 1900 and months from zero, so (120, 0,
        // 2, 8, 30, 0) is 2 January 2020, 08:30:00, in the default time zone.
        assertEquals(new Date(120, 0, 2, 8, 30, 0), stored.get(0).getData().getMeasureTime());
        assertEquals(1, count(WspDataHandler.ACTION_STORED_DATA));
    }

    private int count(String action) {
        int n = 0;
        for (Intent intent : received) {
            n += action.equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void commandsFromTheAppAreWrittenToTheScale() {
        BleUser user = user(3, 1234);
        // This command is sent before any connection; anything it records is discarded by the
        // ops.clear below, together with the setup writes.
        command(815, new Intent());
        connect(scale(false), user);
        ops.clear();

        ArrayList<VisitUser> users = new ArrayList<>(Arrays.asList(new VisitUser(1, 11), new VisitUser(2, 22)));
        command(800, new Intent().putExtra("extra_type_sync_time", new SyncTime(new Date(120, 0, 2, 8, 30, 0))));
        command(801, new Intent().putExtra("extra_type_user_register", 99));
        command(802, new Intent().putExtra("extra_type_user_visit", new VisitUser(4, 44)));
        command(808, new Intent().putExtra("extra_type_user_delete", new VisitUser(4, 44)));
        command(809, new Intent());
        command(810, new Intent());
        command(813, new Intent().putParcelableArrayListExtra("extra_type_user_list_delete", users));
        command(814, new Intent().putExtra("extra_type_user_info_modify", new UserInfo(3, 1234, new Date(90, 4, 6), 0, 165, 7)));
        command(815, new Intent());
        command(816, new Intent().putParcelableArrayListExtra("EXTRA_TYPE_USER_DEFINED_LIST_DELETE", users));
        command(817, new Intent());
        command(818, new Intent().putExtra("EXTRA_TYPE_UPDATE_MEASURE_RECORD", 70.5));
        // Writes follow the commands in the order they were sent, with little-endian values taken
        // from the extras. The date becomes E407 (2020), then 01 02 08 and 1E (30). 99 becomes
        // 6300 and visitor key 44 becomes 2C00. Each list member gets a consent and then a delete
        // (keys 11 and 22 as 0B00 and 1600). The birth date becomes C607 (1990) with month 05,
        // from zero-based month 4, and day 06. Height 165 becomes A500.
        assertOps("2a2b E4070102081E0004", "2a9f 016300", "2a9f 02042C00", "2a9f 02042C00", "2a9f 03", "read 2a9e",
                "read 2a9b", "fff2 38", "2a9f 02010B00", "2a9f 03", "2a9f 02021600", "2a9f 03",
                "2a9f 0203D204", "2a85 C6070506", "2a8c 01", "2a8e A500", "2a99 07000000",
                "fff2 36", "fff2 3506..0102", "fff2 37", "fff2 3407..031B8A");

        // An empty list, a register without its extra, and an unknown type write nothing.
        command(813, new Intent().putParcelableArrayListExtra("extra_type_user_list_delete", new ArrayList<VisitUser>()));
        command(801, new Intent());
        command(0, new Intent());
        assertOps();
    }

    @Test
    public void pendingDeletesGoOnceThenTheUserIsRegistered() {
        // A pending delete held in the shared config, for index 2 with key 22.
        WspUserDeleteConfig.getInstance().setDeleteUser(new ArrayList<>(Arrays.asList(new VisitUser(2, 22))));
        connect(scale(false), user(-1, 1234));
        // The pending delete goes out first as a vendor frame ending in index 02, and the config
        // is then cleared so it is sent only once.
        assertOps("2a2b", "fff2 3505..02", "fff2 33");
        assertNull(WspUserDeleteConfig.getInstance().getDeleteUser());

        indicate(VENDOR_NOTIFY, 0x12, 0x06, 0x00, 0x01, 0x00, 0x19);
        assertTrue(last(WspDataHandler.ACTION_USER_DEFINED_DELETE_RESULT).getSerializableExtra(WspDataHandler.EXTRA_RESULT) != null);
        // The scale's answer to that delete lets registration of the unknown user go ahead.
        assertOps("2a9f 01D204");

        // Responses to requests 0x02 and 0x03 reach the app as visit and delete results.
        indicate(USER_CONTROL_POINT, 0x20, 0x02, 0x01);
        assertTrue(last(WspDataHandler.ACTION_USER_VISIT_RESULT).hasExtra(WspDataHandler.EXTRA_RESULT));
        indicate(USER_CONTROL_POINT, 0x20, 0x03, 0x01);
        assertTrue(last(WspDataHandler.ACTION_USER_DELETE_RESULT).hasExtra(WspDataHandler.EXTRA_RESULT));
    }

    @Test
    public void errorsReachTheAppAndReleaseEndsTheConnection() throws Exception {
        connect(scale(false), user(3, 1234));
        ops.clear();
        indicate(VENDOR_NOTIFY, 0x13, 0x06, 0x04, 0x07, 0x00, 0x24);
        // The scale's error frame reaches the app with its error code, 7.
        assertEquals(7, last(BleProfileService.BROADCAST_ERROR).getIntExtra(BleProfileService.EXTRA_ERROR_CODE, 0));
        // The last byte of the acknowledgement, 13, echoes the error frame's first byte, 0x13.
        assertOps("fff2 1F050413");

        connect(scale(false), null);
        // A connect without a user ends the existing link, and the service reports it as
        // disconnected.
        assertFalse(shadowOf(gatt).isConnected());
        assertEquals(BleProfileService.STATE_DISCONNECTED,
                last(BleProfileService.BROADCAST_CONNECTION_STATE).getIntExtra(BleProfileService.EXTRA_CONNECTION_STATE, -1));

        connect(scale(false), user(3, 1234));
        service.onHandleWork(new Intent(ScaleWspBleService.ACTION_RELEASE));
        idle();
        // Release closes the gatt, reports measure state 0 and unregisters the command receiver.
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(0, last(WspDataHandler.ACTION_MEASURE_STATE).getIntExtra(WspDataHandler.EXTRA_MEASURE_STATE, -1));
        // Reads LocalBroadcastManager's private action map by reflection, because no public call
        // tells whether a receiver is still registered.
        Map<?, ?> actions = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app), "mActions");
        assertFalse(actions.containsKey(ScaleWspBleService.ACTION_SEND_WSP_CMD));
    }

    @Test
    public void sigMeasurementFormatsAreRead() {
        connect(scale(false), user(3, 1234));
        // imperial weight, 15432 x 0.01 lb; then body fat, basal metabolism, muscle % and impedance
        indicate(WEIGHT_MEASUREMENT, 0x01, 0x48, 0x3C);
        indicate(BODY_COMPOSITION_MEASUREMENT, 0x18, 0x02, 0xC8, 0x00, 0x40, 0x06, 0x20, 0x03, 0x88, 0x13);
        ScaleMeasuredBean bean = last(WspDataHandler.ACTION_MEASURED_DATA).getParcelableExtra(WspDataHandler.EXTRA_MEASURED_BEAN);
        // 154.32 lb x 0.45359237 is 69.998 kg, so the weight is stored in kilograms.
        assertEquals(69.998, bean.getData().getWeight(), 0.001);
        assertEquals(500, bean.getData().getResistance50());
        // With body fat, basal metabolism, muscle and impedance all present, the record counts as
        // complete.
        assertTrue(bean.getData().isComplete());

        // body composition carrying its own weight, with no weight measurement before it
        indicate(BODY_COMPOSITION_MEASUREMENT, 0x00, 0x04, 0xC8, 0x00, 0xB0, 0x36);
        // The weight comes from the record's own field, 0x36B0 = 14000 x 0.005 kg = 70.0; without
        // the other fields the record is not complete.
        bean = last(WspDataHandler.ACTION_MEASURED_DATA).getParcelableExtra(WspDataHandler.EXTRA_MEASURED_BEAN);
        assertEquals(70.0, bean.getData().getWeight(), 0.001);
        assertFalse(bean.getData().isComplete());
        assertEquals(2, count(WspDataHandler.ACTION_MEASURED_DATA));
    }

    @Test
    public void userSyncFollowsWhatTheUserHas() {
        BleUser visitor = user(-1, -1);
        visitor.setVisitorMode(true);
        visitor.setNeedSyncUserInfo(true);
        connect(scale(false), visitor);
        // A visitor that needs a user-info sync also gets the gender, height (170 as AA00) and
        // database-increment writes after its consent.
        assertOps("2a2b", "2a9f 02AA0F27", "2a8c 00", "2a8e AA00", "2a99", "read 2a9b", "fff2 38", "fff2 33");
        // Released between cases so each connect opens a fresh gatt and records a clean sequence.
        service.onHandleWork(new Intent(ScaleWspBleService.ACTION_RELEASE));

        connect(scale(true), user(3, -1));
        // Key -1 with a known index writes no consent, only vendor frames.
        assertOps("2a2b", "fff2 300C", "fff2 3108..03027531", "read 2a9b", "fff2 38", "fff2 33");
        service.onHandleWork(new Intent(ScaleWspBleService.ACTION_RELEASE));

        BleScale badLocation = scale(true);
        badLocation.setLatitude("north");
        connect(badLocation, user(-1, -1));
        // An unparsable latitude leaves only the time write and the last vendor frame.
        assertOps("2a2b", "fff2 33");
    }
}
