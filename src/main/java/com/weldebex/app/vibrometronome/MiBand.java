/*
 * Drives a Bluetooth LE band over GATT. startConnecting opens a connection to the MAC from
 * setMACclient, using the adapter from initializeBTAdapter. The shared callback answers each state
 * change by starting service discovery and posting STATUS_CONNECT or STATUS_DISCONNECT to
 * handlerMiBand. A successful discovery sets isConnectedToGatt, which getNotifications requires,
 * and button notifications then arrive as STATUS_BUTTON_CLICK. startVibrate, stopVibrate and
 * forceConnection write commands to characteristics of the discovered services. The handler,
 * adapter and MAC must be set before connecting, because the code reads each of them without a
 * null check.
 */
package com.weldebex.app.vibrometronome;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class MiBand {
    /**
     * Message codes posted to handlerMiBand: the first two follow the link state, and
     * STATUS_BUTTON_CLICK marks a notification from the button characteristic.
     */
    public static final int STATUS_DISCONNECT = 0;
    public static final int STATUS_CONNECT = 1;
    /**
     * Created lazily by getInstance and shared by all its callers; the public constructor does not
     * touch it.
     */
    private static MiBand instance;
    private static final String TAG = "MiBand";
    public static final int STATUS_BUTTON_CLICK = 2;
    /**
     * Receives the codes above from GATT callbacks, which use it without a null check, so set it
     * before startConnecting.
     */
    private Handler handlerMiBand;

    public void setHandlerMiBand(Handler handlerMiBand) {
        this.handlerMiBand = handlerMiBand;
    }

    private BluetoothDevice bluetoothDevice;
    private BluetoothGatt bluetoothGatt;
    private String mac;
    private BluetoothAdapter bluetoothAdapter;
    private Context context;
    private boolean worked = true;
    private boolean phoneVibrationOn;
    private int counter;
    private int sleeping;
    private int duration;

    /**
     * True only between a successful service discovery and the next disconnect; getNotifications
     * refuses to run without it.
     */
    private boolean isConnectedToGatt = false;
    /**
     * Set on STATE_CONNECTED, before discovery has finished, so services may not be available yet
     * while it is true.
     */
    public boolean isConnected;
    // one permit for each answered characteristic write
    private final Semaphore writeDone = new Semaphore(0);


    /**
     * Passed to connectGatt. Apart from the connection-state, discovery, write and change
     * handlers, every override here only logs.
     */
    final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.e("VibroBand", "onConnectionStateChange");
            // stateConnected starts service discovery first; its result comes later through
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                stateConnected();
                handlerMiBand.sendMessage(handlerMiBand.obtainMessage(STATUS_CONNECT));
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                stateDisconnected();
                handlerMiBand.sendMessage(handlerMiBand.obtainMessage(STATUS_DISCONNECT));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery leaves the flag false, so getNotifications keeps returning early.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                isConnectedToGatt = true;
            }
            Log.d(TAG, "Service discovered with status " + status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.e("VibroBand", "onCharacteristicRead");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Releases one permit whatever the status, which ends forceConnection's wait; writes
            // from startVibrate and stopVibrate also add permits here.
            writeDone.release();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Log.e("VibroBand", "onCharacteristicChanged");

            // Notifications from any other characteristic are only logged.
            if (characteristic.getUuid().equals(CustomBluetoothProfile.Basic.buttonAlertCharacteristic)){
                handlerMiBand.sendEmptyMessage(STATUS_BUTTON_CLICK);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);

            Log.e("VibroBand", "onDescriptorRead");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.e("vibroband", "onDescriptorWrite");
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            Log.e("vibroband", "onReliableWriteCompleted");
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Log.e("vibroband", "onReadRemoteRssi");
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.e("vibroband", "onMtuChanged");
        }
    };
    private MiBand(){

    }

    /**
     * Builds an object separate from the shared instance that getInstance returns.
     */
    public MiBand(Context context) {
        this.context = context;
    }

    /**
     * Each call swaps in the given context, so startConnecting uses the context of the most recent
     * caller.
     */
    public static MiBand getInstance(Context context) {
        if (instance == null) {
            instance = new MiBand();
        }
        instance.context = context;
        return instance;
    }

    /**
     * Turns each pair of hex digits into one byte, high digit first. For "1a3f", '1' gives 1<<4 =
     * 16, and adding 'a' = 10 gives 26 = 0x1a; the next pair gives 0x3f. The length must be even,
     * since an odd length makes the last pair read past the string and throw.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    /**
     * Shared by the disconnect callback and disconnected(). It asks the GATT to disconnect but
     * keeps the object, which startConnecting closes on the next attempt.
     */
    void stateDisconnected() {

        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
        isConnected = false;
        isConnectedToGatt = false;
    }

    /**
     * Needs bluetoothGatt, which connectGatt has already set by the time this callback arrives.
     */
    void stateConnected() {
        bluetoothGatt.discoverServices();
        isConnected = true;
    }

    public void disconnected() {
        stateDisconnected();
    }

    /**
     * Must run before startConnecting, which calls getRemoteDevice on this adapter.
     */
    void initializeBTAdapter() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    }

    /**
     * A missing GATT, service or characteristic throws NullPointerException, which is caught and
     * logged; a false return from writeCharacteristic means the write was not started.
     */
    public void startVibrate(int milliseconds) {

        try {
            BluetoothGattCharacteristic bluetoothGattCharacteristic =
                    bluetoothGatt.getService(CustomBluetoothProfile.AlertNotification.service).getCharacteristic(CustomBluetoothProfile.AlertNotification.alertCharacteristic);

            // Duration is sent little-endian between the 0xff header and the trailing 0x01
            byte bArray[] = ByteBuffer.allocate(4).putInt(milliseconds).array();
            // Worked example for 500 ms: 500 = 0x000001F4, and putInt gives the big-endian bytes
            // 00 00 01 F4, so the command sent is FF F4 01 00 00 01.
            byte commands[] = {(byte)0xff, bArray[3], bArray[2], bArray[1], bArray[0], 0x01};
            bluetoothGattCharacteristic.setValue(commands);
            boolean status = bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);

            if (!status) {
                System.err.println("Failed start vibrate");
            }
        }catch (NullPointerException e){
            Log.e("eroor", "Eroor BT send startVibrate(duration)");
        }

    }

    /**
     * Writes a single zero byte to the same alert characteristic. Unlike startVibrate it does not
     * catch NullPointerException, so calling it without discovered services throws.
     */
    void stopVibrate() {

        BluetoothGattCharacteristic bluetoothGattCharacteristic =
                bluetoothGatt.getService(CustomBluetoothProfile.AlertNotification.service).getCharacteristic(CustomBluetoothProfile.AlertNotification.alertCharacteristic);


        byte commands[] = {0};

        bluetoothGattCharacteristic.setValue(commands);
        boolean status = bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);

        if (!status) {
            System.err.println("Failed playerStop vibrate");
        }
    }


    /**
     * Returns false without connecting when the MAC has no colon. A true result only means the
     * connection was requested; the outcome arrives in onConnectionStateChange.
     */
    boolean startConnecting() {

        if (!mac.contains(":")) {
            return false;
        }

        bluetoothDevice = bluetoothAdapter.getRemoteDevice(mac);
        Log.e("eroor", "Connecting to " + mac);
        // Closes the previous GATT so its callback and resources are released before the field is
        // replaced.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        // With autoConnect set to true, Android connects whenever the device becomes available,
        // rather than failing after one direct attempt.
        bluetoothGatt = bluetoothDevice.connectGatt(context, true, bluetoothGattCallback);

        return true;
    }

    public void setMACclient(String mac) {
        this.mac = mac;
    }

    private void setWorked(boolean worked) {
        this.worked = worked;
    }

    public void stopVibroPlan() {
        setWorked(false);
    }

    /**
     * Only stores the values; nothing is sent to the band here.
     */
    void setParameterVibration(int duration, int sleeping, boolean phoneVibrationOn) {
        this.duration = duration;
        this.sleeping = sleeping;
        this.phoneVibrationOn = phoneVibrationOn;
    }

    /**
     * Returns silently when discovery has not succeeded, or when the service or characteristic is
     * missing.
     */
    public void getNotifications(UUID serviceUUID, UUID characteristicUUID) {
        if (!isConnectedToGatt || bluetoothGatt == null) {
            Log.d(TAG, "Cant get notifications from BLE, not initialized.");
            return;
        }
        Log.d(TAG, "* Getting gatt service, UUID:" + serviceUUID.toString());
        BluetoothGattService gattService = bluetoothGatt.getService(serviceUUID);
        if (gattService != null) {
            Log.d(TAG, "* Getting gatt Characteristic. UUID: " + characteristicUUID.toString());

            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(characteristicUUID);
            if (characteristic != null) {
                Log.d(TAG, "* Statring listening");
                // Turns on local delivery to onCharacteristicChanged for this characteristic.
                Log.d(TAG, "* Set notification status :" + bluetoothGatt.setCharacteristicNotification(characteristic, true));
                // the band sends notifications only once they are enabled in this descriptor
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CustomBluetoothProfile.clientConfigDescriptor);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    bluetoothGatt.writeDescriptor(descriptor);
                }
            }
        }
    }

     /**
      * Runs on a new thread because the semaphore wait below blocks for up to one second.
      */
     public void forceConnection(){
       new Thread(new Runnable() {
           @Override
           public void run() {
               try{
                   BluetoothGattCharacteristic bluetoothGattCharacteristic =
                           bluetoothGatt.getService(CustomBluetoothProfile.ForceConnection.service).getCharacteristic(CustomBluetoothProfile.ForceConnection.alertCharacteristic);


                   bluetoothGattCharacteristic.setValue(MiBand.hexStringToByteArray("0101e207010f132c000c"));
                   // Clears permits left by earlier writes, so that only this write's callback
                   // ends the wait below.
                   writeDone.drainPermits();
                   bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
                   // the band takes one write at a time: wait for this one's answer
                   writeDone.tryAcquire(1, TimeUnit.SECONDS);


                   // If the wait timed out, the false result of tryAcquire is ignored and the
                   // second command is still written. Nothing waits for this second write.
                   bluetoothGattCharacteristic =
                           bluetoothGatt.getService(CustomBluetoothProfile.ForceConnection.service).getCharacteristic(CustomBluetoothProfile.ForceConnection.alertCharacteristic);


                   bluetoothGattCharacteristic.setValue(MiBand.hexStringToByteArray("0102e1070c0f0637360c"));
                   bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
                   Log.e("info", "Info BT send forceConnection");
               }catch (NullPointerException | InterruptedException e){
                   Log.e("error", "Eroor BT send forceConnection");
               }
           }
       }).start();
    }

}
