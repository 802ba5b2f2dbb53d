/*
 * Runs one GATT connection per instance and sends every read, write and notification or indication
 * enable through one FIFO, so the Android stack only ever has one operation outstanding. enqueue
 * adds a request and nextRequest starts the head and sets busy. The matching gattCallback method
 * then clears busy through onRequestCompleted and starts the next request. On connect, services
 * are discovered, the subclass checks them and queues its subscriptions, and the first time the
 * queue drains afterwards onDeviceReady fires. The queue, busy and initializing are only touched
 * under this object's monitor, because both callers and GATT callbacks change them.
 */
package com.dravanex.qnble.blemanage.profile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * 一个设备的 GATT 连接。读、写和打开通知按顺序排队，同一时间只有一个在进行，上一个的回调到了才执行下一个。
 * 服务发现后先打开子类要求的通知/指示，队列第一次空了时设备就绪。
 */
public abstract class BleManager<E extends BleManagerCallbacks> {

    private static final String TAG = "BleManager";

    /**
     * The standard Client Characteristic Configuration descriptor. Writing it is what asks the
     * remote side to start sending notifications or indications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * execute treats every type other than read and write as a subscription; only the indication
     * type picks the indication value.
     */
    private static final int REQUEST_READ = 0;
    private static final int REQUEST_WRITE = 1;
    private static final int REQUEST_ENABLE_NOTIFICATION = 2;
    private static final int REQUEST_ENABLE_INDICATION = 3;

    protected final Context mContext;
    protected E mCallbacks;
    private BluetoothGatt mBluetoothGatt;
    private final Queue<Request> requests = new LinkedList<>();
    /**
     * True while a request is in flight. nextRequest starts nothing while it is set, so a second
     * GATT operation never begins before the first one's callback.
     */
    private boolean busy;
    /**
     * True from service discovery until the queue first runs dry.
     */
    private boolean initializing;

    public BleManager(Context context) {
        this.mContext = context;
    }

    public void setGattCallbacks(E callbacks) {
        this.mCallbacks = callbacks;
    }

    /**
     * 子类的必需服务是否存在，不存在时断开
     */
    protected abstract boolean isRequiredServiceSupported(BluetoothGatt gatt);

    /**
     * 服务发现后，子类在这里排队要打开的通知和指示
     */
    protected abstract void initGatt(BluetoothGatt gatt);

    /**
     * 收到通知、指示或读取的结果
     */
    protected abstract void onCharacteristicReceived(BluetoothGattCharacteristic characteristic, int status);

    public void connect(String address) {
        // Closing first drops any earlier GATT object and its pending queue, so reconnecting never
        // leaves two connections or stale requests.
        close();
        BluetoothAdapter adapter = BleUtils.getAdapter(mContext);
        if (adapter == null) {
            QNLogUtils.error(TAG, "没有蓝牙适配器，不能连接" + address);
            return;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        mBluetoothGatt = device.connectGatt(mContext, false, gattCallback);
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        reset();
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * 丢掉还在排队的请求
     */
    public synchronized void reset() {
        // busy must be cleared as well: after a disconnect the in-flight request's callback never
        // comes, and the queue would otherwise stay blocked.
        requests.clear();
        busy = false;
        initializing = false;
    }

    public void readCharacteristic(UUID service, UUID characteristic) {
        enqueue(new Request(REQUEST_READ, service, characteristic, null));
    }

    public void writeCharacteristic(UUID service, UUID characteristic, byte[] value) {
        enqueue(new Request(REQUEST_WRITE, service, characteristic, value));
    }

    protected void enableNotifications(UUID service, UUID characteristic) {
        enqueue(new Request(REQUEST_ENABLE_NOTIFICATION, service, characteristic, null));
    }

    protected void enableIndications(UUID service, UUID characteristic) {
        enqueue(new Request(REQUEST_ENABLE_INDICATION, service, characteristic, null));
    }

    private synchronized void enqueue(Request request) {
        requests.add(request);
        nextRequest();
    }

    private synchronized void nextRequest() {
        // The loop drops a request that fails to start and tries the next at once. For example, if
        // the first two of three fail, the third still runs. Finding the queue empty while
        // initializing is the ready signal, even if every subscription failed.
        while (!busy) {
            Request request = requests.poll();
            if (request == null) {
                if (initializing) {
                    initializing = false;
                    if (mCallbacks != null) {
                        mCallbacks.onDeviceReady();
                    }
                }
                return;
            }
            busy = true;
            // The shadowed or real stack may answer inside execute; busy is cleared there.
            if (!execute(request)) {
                QNLogUtils.error(TAG, "请求执行失败：" + request.type + " " + request.characteristic);
                busy = false;
            }
        }
    }

    /**
     * Returns false when there is no GATT object, the service or characteristic is absent, or the
     * stack refuses. True only means the operation started; its result arrives later in
     * gattCallback.
     */
    private boolean execute(Request request) {
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null) {
            return false;
        }
        BluetoothGattService service = gatt.getService(request.service);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(request.characteristic);
        if (characteristic == null) {
            return false;
        }
        switch (request.type) {
            case REQUEST_READ:
                return gatt.readCharacteristic(characteristic);
            case REQUEST_WRITE:
                characteristic.setValue(request.value);
                return gatt.writeCharacteristic(characteristic);
            default:
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                // Both local notification routing and the remote descriptor write are needed; if
                // either fails, the request is dropped.
                if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, true)) {
                    return false;
                }
                descriptor.setValue(request.type == REQUEST_ENABLE_INDICATION
                        ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Every completion callback calls this whatever its status, so a failed read or write still
     * moves the queue on.
     */
    private synchronized void onRequestCompleted() {
        busy = false;
        nextRequest();
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            QNLogUtils.logAndWrite(TAG, "连接状态变化 status=" + status + " newState=" + newState);
            // Discovery starts only after a successful connect; other state changes that are not
            // disconnects are only logged.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (mCallbacks != null) {
                    mCallbacks.onDeviceConnected();
                }
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Pending requests are dropped before listeners hear of the disconnect.
                reset();
                if (mCallbacks != null) {
                    mCallbacks.onDeviceDisconnected();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery or a missing required service ends the link, and that comes back
            // later as a disconnect callback.
            if (status != BluetoothGatt.GATT_SUCCESS || !isRequiredServiceSupported(gatt)) {
                QNLogUtils.error(TAG, "设备不支持所需的服务");
                gatt.disconnect();
                return;
            }
            // initializing is set before initGatt, so the requests it queues count as setup. If it
            // queues none, nextRequest finds the queue empty and reports ready at once.
            synchronized (BleManager.this) {
                initializing = true;
                initGatt(gatt);
                nextRequest();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The subclass sees the read result before the next request starts, so no later
            // operation can replace the characteristic value first.
            onCharacteristicReceived(characteristic, status);
            onRequestCompleted();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onRequestCompleted();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            onRequestCompleted();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications arrive unasked and are passed on as GATT_SUCCESS; they never complete
            // a queued request.
            onCharacteristicReceived(characteristic, BluetoothGatt.GATT_SUCCESS);
        }
    };

    /**
     * One queued operation, fixed at creation. value is used only by writes and is null for the
     * other types.
     */
    private static class Request {
        private final int type;
        private final UUID service;
        private final UUID characteristic;
        private final byte[] value;

        private Request(int type, UUID service, UUID characteristic, byte[] value) {
            this.type = type;
            this.service = service;
            this.characteristic = characteristic;
            this.value = value;
        }
    }
}
