package com.dalrelin.gunilamppro.activity;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Bound service that keeps one BluetoothGatt per connected device and reports connect, disconnect
 * and write results as broadcasts whose address travels in EXTRA_ADDRESS.
 */
public class LowEnergyService extends Service{

    private final static String TAG = "BLEtest";

    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_CONNECT_FAIL = "com.example.bluetooth.le.ACTION_GATT_CONNECT_FAIL";
    public final static String ACTION_GATT_WRITE = "com.example.bluetooth.le.ACTION_GATT_WRITE";
    public final static String ACTION_GATT_WRITE_FAIL = "com.example.bluetooth.le.ACTION_GATT_WRITE_FAIL";
    public final static String ACTION_GATT_DISCONNECT = "com.example.bluetooth.le.ACTION_GATT_DISCONNECT";
    public final static String EXTRA_ADDRESS = "com.example.bluetooth.le.EXTRA_ADDRESS";

    //GUNI TEST BLE SERVICE
    public static String GeneralService = "00001800-0000-1000-8000-00805f9b34fb";
    public static String PasswordChar = "00002a99-0000-1000-8000-00805f9b34fb";
    public static String GunilampService = "00001920-0000-1000-8000-00805f9b34fb";
    public static String GunilampChar = "00002b80-0000-1000-8000-00805f9b34fb";

    public static final UUID UUID_PasswordChar = UUID.fromString(PasswordChar);
    public static final UUID UUID_GeneralService = UUID.fromString(GeneralService);
    public static final UUID UUID_GunilampChar = UUID.fromString(GunilampChar);
    public static final UUID UUID_GunilampService = UUID.fromString(GunilampService);

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Single pending-operation slot: non-null while a connect, disconnect or write waits for its
     * callback, and connect and write are refused until the callback clears it.
     */
    private String bluetoothAddress = null; //儲存當前通訊藍芽位置

    private ArrayList<BluetoothGatt> bluetoothGattSet = null;
    private BluetoothManager bluetoothManager;
    private final IBinder connectBinder = new LocalBinder();

    BluetoothGattService gattService = null;
    BluetoothGattCharacteristic gattCharacteristic = null;


    //用來回呼bluetoothGatt
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            if(newState == BluetoothProfile.STATE_CONNECTED){
                Log.i(TAG, "Connected to GATT server. " + Integer.toString(status));


                if(status == BluetoothGatt.GATT_SUCCESS){
                    String gattAddress = gatt.getDevice().getAddress();
                    // A connection from any device other than the one in the pending slot counts
                    // as a failure, so a stray autoConnect reconnect never starts service
                    // discovery.
                    if(gattAddress.equals(bluetoothAddress)){
                        Log.i(TAG, "GATT SUCCESS ");
                        gatt.discoverServices();
                    }
                    else{
                        updateGattState(ACTION_GATT_CONNECT_FAIL);
                    }

                }
                else{
                    releaseSlot(gatt);
                    updateGattState(ACTION_GATT_CONNECT_FAIL);
                }
            }
            else if(newState == BluetoothProfile.STATE_DISCONNECTED){
                // A link that is down is closed and forgotten, so it doesn't auto-reconnect, and
                // the connect, disconnect or write waiting on it releases the slot.
                gatt.close();
                bluetoothGattSet.remove(gatt);
                releaseSlot(gatt);
                if(status == BluetoothGatt.GATT_SUCCESS){
                    String gattAddress = gatt.getDevice().getAddress();
                    Log.i(TAG, "Disconnected from GATT server. " + gattAddress);

                    updateGattStateAddress(ACTION_GATT_DISCONNECTED, gattAddress);

                }
                else{
                    // Failed connections and failed disconnects both surface as
                    // ACTION_GATT_CONNECT_FAIL, with no address attached.
                    updateGattState(ACTION_GATT_CONNECT_FAIL);
                }
            }
        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) { //onServicesDiscovered在onConnectionStateChange完成之後發生
            if (status == BluetoothGatt.GATT_SUCCESS){
                Log.i(TAG, "Discovered to GATT server.");

                String discoverAddress = gatt.getDevice().getAddress();
                if(discoverAddress.equals(bluetoothAddress)){
                    // Releasing the slot only after discovery means the client sees
                    // ACTION_GATT_CONNECTED once services can be looked up, and a new connect or
                    // write may start from here on.
                    bluetoothAddress = null;
                    updateGattStateAddress(ACTION_GATT_CONNECTED, discoverAddress);
                }
                else{
                    updateGattState(ACTION_GATT_CONNECT_FAIL);
                }
            }
            else{
                releaseSlot(gatt);
                updateGattState(ACTION_GATT_CONNECT_FAIL);
            }
        }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status){
            Log.d(TAG, "service onCharacteristicRead");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic){
            Log.d(TAG, "service onCharacteristicChanged");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status){

            if(status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "onCharacteristicWrite");
                String gattAddress = gatt.getDevice().getAddress();
                // Only a write to the device in the slot releases it.
                if(gattAddress.equals(bluetoothAddress)){
                	bluetoothAddress = null;
                    updateGattStateAddress(ACTION_GATT_WRITE, gattAddress);
                }
                else{
                    updateGattState(ACTION_GATT_WRITE_FAIL);
                }

            }
            else{
                releaseSlot(gatt);
                updateGattState(ACTION_GATT_WRITE_FAIL);
            }


        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt,int status){
            Log.d(TAG, "service onReliableWriteCompleted");
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "service onBind");
        return connectBinder;
    }



    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that close() is called to ensure that the app closes and frees any other resources
        Log.d(TAG, "service onUnbind");
        // The gatt list is null until initialize has run.
        if(contain == false && bluetoothGattSet != null){
            for (BluetoothGatt gatt : bluetoothGattSet)
                gatt.close();
        }

        return super.onUnbind(intent);
    }




    public class LocalBinder extends Binder {
        /**
         * Hands bound clients this instance so they can call connect, disconnect and write
         * directly.
         */
        LowEnergyService getService() {
            // Return this instance of LowEnergyService so clients can call public methods
            Log.d(TAG, "service LocalBinder");
            return LowEnergyService.this;
        }
    }

    public boolean contain;

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        Log.d(TAG, "service initialize");

        // For API level 18 and above, get a reference to BluetoothAdapter through BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        gattService = null;
        gattCharacteristic = null;
        bluetoothAddress = null;
        bluetoothGattSet = new ArrayList<BluetoothGatt>();

        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE
     *
     * @param address The device address of the destination device.
     *
     * @return Return true if the connection is initiated successfully. The connection result
     *         is reported asynchronously through the callback.
     */
    public boolean connectBluetoothDevice(String address) {

        Log.e(TAG, "connectBluetoothDevice");

        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }


        // Only one operation may be in flight at a time; a second connect is refused while the
        // slot is held.
        if(bluetoothAddress != null){
            Log.w(TAG, "Device address not null ");
            return false;
        }

        bluetoothAddress = address;

        // Connect with the autoConnect parameter set to true.
        final BluetoothGatt bluetoothGatt = device.connectGatt(this, true, mGattCallback);
        // A missing gatt object, or one already in the list, makes the call return false and frees
        // the slot.
        if(bluetoothGatt != null && !bluetoothGattSet.contains(bluetoothGatt)){
            bluetoothGattSet.add(bluetoothGatt);
            return true;
        }
        else {
            bluetoothAddress = null;
            return false;
        }

    }



    /**
     * disconnect to the GATT server hosted on the Bluetooth LE
     *
     *
     * @param address The device address of the destination device.
     *
     * @return Return true if the disconnection is initiated successfully. The connection result
     *         is reported asynchronously through the callback.
     */


    public boolean disconnectBluetoothDevice(String address) {
        Log.d(TAG, "Service disconnectBluetoothDevice");

        BluetoothGatt bluetoothGatt = null;
        // If several gatts share the address, the last one in the list wins.
        for(BluetoothGatt gatt : bluetoothGattSet){
            if(gatt.getDevice().getAddress().equals(address)){
                bluetoothGatt = gatt;
            }
        }

        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        // Takes the slot only when it is free, so an operation still pending keeps it.
        if(bluetoothAddress == null)
            bluetoothAddress = address;
        bluetoothGatt.disconnect();
        return true;
    }

    public void reliableWriteStart(String address){

    }


    public void reliableWriteControl(Boolean control, String address){

    }



    /**
     * writes the Bluetooth LE
     *
     * @param address The device address of the destination device.
     * @param gunilCharWrite true to write the Gunilamp characteristic, false for the password characteristic
     * @param bluetoothCommand The data to write.
     *
     * @return Return true if the write is initiated successfully. The write result
     *         is reported asynchronously through the callback.
     */

    byte[] bluetoothCommand;
    public boolean writeBluetoothDevice(String address,Boolean gunilCharWrite, byte[] bluetoothCommand){
        boolean result = false;
        Log.d(TAG, "Service writeBluetoothCommand" + address);
        BluetoothGatt bluetoothGatt = null;
        for(BluetoothGatt gatt : bluetoothGattSet){
            if(gatt.getDevice().getAddress().equals(address)){
                bluetoothGatt = gatt;
            }
        }

        if (bluetoothAdapter == null || bluetoothGatt == null || bluetoothCommand == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return result;
        }

        UUID UUID_comandService;
        UUID UUID_comandChar;

        // true selects the Gunilamp service and characteristic; false selects the password
        // characteristic under the general service.
        if(gunilCharWrite == true){
        	UUID_comandService = UUID_GunilampService;
        	UUID_comandChar = UUID_GunilampChar;
        }
        else{
        	UUID_comandService = UUID_GeneralService;
        	UUID_comandChar = UUID_PasswordChar;
        }

        gattService = bluetoothGatt.getService(UUID_comandService);
        gattCharacteristic = (gattService == null) ? null : gattService.getCharacteristic(UUID_comandChar);

        // Returns false when the device has not finished service discovery or does not expose the
        // requested characteristic.
        if(gattService == null ||gattCharacteristic == null)
            return result;

        // A busy slot makes this return false without writing anything.
        if(bluetoothAddress != null){
            Log.w(TAG, "Device address not null ");
        }
        else{
            //initiate write Command
            gattCharacteristic.setValue(bluetoothCommand);
            // With no-response writes, onCharacteristicWrite reports local completion and is the
            // only thing that frees the slot.
            gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            bluetoothAddress = address;
            result = bluetoothGatt.writeCharacteristic(gattCharacteristic);
            // A write the stack refuses gets no callback, so it frees the slot here.
            if(!result)
                bluetoothAddress = null;
        }
        return result;
    }

    /** Frees the pending-operation slot when it is held for this gatt's device. */
    private void releaseSlot(BluetoothGatt gatt){
        if(gatt.getDevice().getAddress().equals(bluetoothAddress))
            bluetoothAddress = null;
    }

    private void updateGattState(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    private void updateGattStateAddress(final String action, String address) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_ADDRESS, address);
        sendBroadcast(intent);
    }

}
