/*
 * Drives a Bluetooth LE body-composition scale. After the GATT link is up, it enables
 * notifications on a vendor service's receive characteristic, and on a standard body
 * characteristic when one exists. It then sends the current user's sex, age, height and unit
 * choice in a 20-byte frame with an XOR checksum. characteristicReadProcessData decodes incoming
 * notifications by first byte and command code into weight, fat, water, muscle, basal metabolic
 * rate, visceral and bone values, and hands them to the listener. When a frame carries only
 * impedance and weight, the getXxxWithWeight formulas estimate the composition from that impedance
 * and the app's current user. Stored history arrives in two packets: the first writes weight and
 * fat into fields, and the second reads them.
 */
package es.zenravia.daga.model.BluetoothLeDevices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.util.Log;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Builds on DGBleDevice and uses its inherited mBluetoothGatt, mGattCallback, listener,
 * dbDeviceData, write and dividePacketsAndSendMessage.
 */
public class DGBleDeviceWeightScale extends DGBleDevice {
    private final static String TAG = DGBleDeviceWeightScale.class.getSimpleName();

    //Permite saber cuando la balanza es nueva o no
    private boolean isNewWeightScale = false;

    // CUSTOM
    public static String ISSC_SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    /**
     * FFF1 characteristic of the vendor service; enableDeviceNotification subscribes to it, and
     * its notifications carry the 0x06 and 0xCA frames parsed in characteristicReadProcessData.
     */
    public static String ISSC_CHAR_RX_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";
    /**
     * FFF2 characteristic; sendMessage writes every outgoing frame to it.
     */
    public static String ISSC_CHAR_TX_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";
    /**
     * 16-bit id 0x2A9C in Bluetooth base UUID form; it may sit in any service, so
     * enableDeviceNotification searches all discovered services for it.
     */
    public static String ISSC_CHAR_BODY_UUID = "00002a9c-0000-1000-8000-00805f9b34fb";

    private BluetoothGattCharacteristic RxChar = null;

    //Ultimo peso conocido
    private double lastWeight;

    //Ultimo grado de grasa conocido
    private double lastFat;

    //Users id
    private double userId;


    /**
     * First byte of the frames built with it and of the incoming frames routed to the command
     * parser; several builders also write 0xCA literally.
     */
    private static final byte HEADER = (byte)0xCA;
    /**
     * Written at byte 2 of the profile frame by syncUserInformation2.
     */
    private static final byte VERSION_NUMBER = 0x10;
    private static final byte COMMAND_SYNC_DATA = 0x01;


    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it makes the peripheral start sending notifications.
     */
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";


    /**
     * Fills the inherited dbDeviceData with the advertised name, the MAC address as its uuid and
     * type 6. It then replaces the reference with whatever addDevice returns, so later listener
     * calls carry the stored record.
     */
    public DGBleDeviceWeightScale(BluetoothDevice mBluetoothDevice) {
        this.mBluetoothDevice = mBluetoothDevice;

        dbDeviceData.setName(mBluetoothDevice.getName());
        dbDeviceData.setUuid(mBluetoothDevice.getAddress());
        dbDeviceData.setType(getDeviceType());


        dbDeviceData=DagaApplication.getInstance().getDbManager().addDevice(dbDeviceData);


    }

    /**
     * True only for a non-null name exactly equal, case included, to the single advertised name
     * checked here.
     */
    public static boolean isWeightScaleDevice(String deviceName){

        if (deviceName == null){
            return false;
        }else if("Chipsea-BLE".equals(deviceName)){
            return true;
        }

        return false;


    }

    /**
     * The result rests on the device name alone, with the same rule as the String overload; a null
     * name gives false.
     */
    public static boolean isWeightScaleDevice(BluetoothDevice mBluetoothDevice){
        List<ParcelUuid> parcelUuids;
        if(mBluetoothDevice.getUuids() != null && mBluetoothDevice.getUuids().length > 0){
            parcelUuids = new ArrayList<ParcelUuid>();
            parcelUuids.add(new ParcelUuid(UUID.fromString(ISSC_SERVICE_UUID)));

            parcelUuids.containsAll(Arrays.asList(mBluetoothDevice.getUuids()));
        }
        if(mBluetoothDevice.getName() == null) {
           return false;
        }else if("Chipsea-BLE".equals(mBluetoothDevice.getName())){
            return true;
        }

        return false;


    }

    /**
     * Returns a fresh one-element array holding the vendor service UUID on each call.
     */
    public static UUID[] getUUIDs(){

        UUID[] uuid = {
                UUID.fromString(ISSC_SERVICE_UUID),
        };

        return uuid;

    }


    /**
     * Type code 6; syncUserInformation2 uses the same number to pick this scale's settings subset,
     * so the two must change together.
     */
    @Override
    public int getDeviceType() {
        return 6;
    }

    /**
     * Opens the GATT link with autoConnect false, so the platform makes one direct connection
     * attempt; events go to the inherited mGattCallback.
     */
    @Override
    public void connectGatt(Context context, boolean firstTime) {
        Log.d(TAG, "[connection] CONNECT: " + mBluetoothDevice.getAddress());
        mBluetoothGatt =mBluetoothDevice.connectGatt(context, false, mGattCallback);
        mContext = context;
        mFirstTime = firstTime;
    }

    /**
     * Publishes the current status by broadcast and to BluetoothLeService. Only on STATE_CONNECTED
     * does it start the background wait that sends the user profile to the scale.
     */
    @Override
    public void sendDeviceStatus() {

        Intent localIntent = new Intent("es.zenravia.daga.BROADCAST_ACTION_GATT_STATUS_WEIGHT_SCALE");
        localIntent.putExtra("status",mDeviceStatus);
        localIntent.putExtra("deviceAddress",mBluetoothDevice.getAddress());


        sendBroadcast(localIntent);



        BluetoothLeService.getInstance().deviceOnConnectionChanged(getDeviceType(),mDeviceStatus,true);

        if(mDeviceStatus == BluetoothProfile.STATE_CONNECTED) {
            checkAndSendWeight();
        }

    }

    /**
     * Subscribes to scale data. If the vendor service is missing, it logs every discovered service
     * and characteristic and broadcasts the unsupported action. Otherwise it enables FFF1
     * notifications, then enables every characteristic with the body UUID across all services.
     */
    @Override
    public void enableDeviceNotification() {

        BluetoothGattService RxService = mBluetoothGatt.getService(UUID.fromString(ISSC_SERVICE_UUID));
        if (RxService == null) {
            Log.e(TAG, "Rx service not found!");

            List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();

            for (BluetoothGattService gattService : gattServices) {

                Log.e(TAG, "Service:" + gattService.getUuid().toString());
                List<BluetoothGattCharacteristic> gattCharacteristics =
                        gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    Log.e(TAG, "Characteristic:" + gattCharacteristic.getUuid().toString());
                }
            }
            broadcastUpdate("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA");
            return;
        }
        // Looks up the FFF1 characteristic (ISSC_CHAR_RX_UUID) under the local name TxChar.
        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(UUID.fromString(ISSC_CHAR_RX_UUID));
        if (TxChar == null) {
            Log.e(TAG, "Tx charateristic not found!");
            broadcastUpdate("es.zenravia.daga.BROADCAST_ACTION_DEVICE_DOES_NOT_SUPPORT_DAGA");
            return;
        }
        // setCharacteristicNotification only enables delivery on this side; the descriptor write
        // below is what asks the scale to start sending.
        mBluetoothGatt.setCharacteristicNotification(TxChar,true);
        // Requires the characteristic to expose the configuration descriptor, because the returned
        // value is used with no null check.
        BluetoothGattDescriptor descriptor = TxChar.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        write(descriptor);

        List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();


        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();


            for (final BluetoothGattCharacteristic characteristic : gattCharacteristics) {

                // A match sets isNewWeightScale and writes ENABLE_NOTIFICATION_VALUE to every
                // descriptor of the characteristic, not only the configuration descriptor.
                if(UUID.fromString(ISSC_CHAR_BODY_UUID).equals(characteristic.getUuid())){
                    mBluetoothGatt.setCharacteristicNotification(characteristic,true);

                    isNewWeightScale = true;
                    List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                    for (BluetoothGattDescriptor descriptor2 : descriptors) {
                        descriptor2.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        write(descriptor2);

                    }
                }
            }

        }

    }

    @Override
    public void startReceiver(String intentAction, Intent intent) {

    }

    /**
     * Writes an outgoing frame to FFF2. A missing service or characteristic only logs and drops
     * the message; splitting and writing are left to the inherited dividePacketsAndSendMessage.
     */
    @Override
    public void sendMessage(byte[] message){

        BluetoothGattService TxService = mBluetoothGatt.getService(UUID.fromString(ISSC_SERVICE_UUID));

        Log.d(TAG, "mBluetoothGatt: " + mBluetoothGatt);

        if (TxService == null) {
            Log.e(TAG, "Rx service not found!");
            return;
        }
        BluetoothGattCharacteristic RxChar = TxService.getCharacteristic(UUID.fromString(ISSC_CHAR_TX_UUID));
        if (RxChar == null) {
            Log.e(TAG, "Rx charateristic not found!");
            return;
        }
        dividePacketsAndSendMessage(RxChar,message,1);


    }

    /**
     * Broadcasts an intent that carries only the action string.
     */
    private void broadcastUpdate(final String action) {


        sendBroadcast(new Intent(action));
    }



    /**
     * Entry point for notified values. Frames are routed first by characteristic UUID, then by
     * first byte: 0x06 carries impedance and/or weight, while 0xCA carries a command code at byte
     * 1 and an action at byte 3. Every decoded result goes to listener; the index reads assume
     * frames long enough for each field.
     */
    @Override
    protected void characteristicReadProcessData(BluetoothGattCharacteristic characteristic) {
        final byte[] data = characteristic.getValue();

        if(UUID.fromString(ISSC_CHAR_BODY_UUID).equals(characteristic.getUuid())){
            // Impedance at bytes 9-10 and weight at 11-12 are copied higher index first, the
            // reverse of the 0xCA frames, which copy fields in stream order.
            if (data[0] == 0x06) {

                byte[] bailBIA= new byte[4];
                bailBIA[0]=0x0;

                bailBIA[1]=0x0;
                bailBIA[2]=data[10];
                bailBIA[3]=data[9];

                byte[] weightBIA= new byte[4];
                weightBIA[0]=0x0;

                weightBIA[1]=0x0;
                weightBIA[2]=data[12];
                weightBIA[3]=data[11];

                // Both raw fields are in tenths: raw 725 becomes 72.5 and raw 5000 becomes an
                // impedance of 500.
                double bia=Utils.bytesToInt(bailBIA)/10.0d;
                double weight=Utils.bytesToInt(weightBIA)/10.0d;
                // This frame has no composition fields, so they are estimated from weight,
                // impedance and the current user; with impedance 0 each estimate returns 0.
                double fat=getPercentageFatWithWeight(weight,bia);
                double water=getPercentageWaterWithWeight(weight,bia);
                double muscle=getPercentageMuscleWithWeight(weight,bia);
                double visceral=getVisceralWithWeight(weight,bia);
                double bone=getBoneWithWeight(weight,bia);
                double bmr=getBMRWithWeight(weight,bia);


                Log.d(TAG, ">>>> bia: "+bia+" ["+data[10]+"]["+data[9]+"]");

                // Passes 0 where the 0xCA path passes its max_min bits.
                listener.onScaleMeasurementAllValues(dbDeviceData,weight,0,fat,water,muscle,bmr,visceral,bone);
            }
        }else if(UUID.fromString(ISSC_CHAR_RX_UUID).equals(characteristic.getUuid())){
            if(data!=null){

                // On FFF1 a 0x06 frame yields weight only; no impedance is read from it.
                if (data[0] == 0x06) {

                    byte[] weightBIA= new byte[4];
                    weightBIA[0]=0x0;

                    weightBIA[1]=0x0;
                    weightBIA[2]=data[12];
                    weightBIA[3]=data[11];

                    double weight=Utils.bytesToInt(weightBIA)/10.0d;
                    listener.onScaleMeasurementOnlyWeight(dbDeviceData,weight,0);

                }else if (data[0] == (byte)0xCA) {

                    // Byte 1 selects the command family (0x10 live measurement, 0x11 stored
                    // history) and byte 3 the action within it.
                    byte command=data[1];
                    byte command_version=data[2];
                    byte command_action=data[3];
                    switch (command){
                        case 0x10:
                            switch (command_action){
                                case 0x01:{
                                    byte measurement=data[4];

                                    // Byte 4 is a bit field: bit 0 picks weight-only or full
                                    // composition, bits 1-2 the unit, and bits 3-4 are max/min
                                    // flags kept in place, unshifted. For 0x0B: data_type 1, unit
                                    // 0x02, max_min 0x08.
                                    byte data_type= (byte) (measurement&0x01);
                                    byte measurement_unit= (byte) (measurement&0x06);

                                    byte max_min=(byte) (measurement&(0x01<<3|0x01<<4));

                                    byte[] weightBytes= new byte[4];
                                    weightBytes[0]=0;
                                    weightBytes[1]=0;
                                    weightBytes[2]=data[5];
                                    weightBytes[3]=data[6];

                                    // multiply stays 0 for any unit value without a case, so
                                    // weight and bone then come out 0. Example: raw 725 with unit
                                    // 0x02 gives 725/10*2 = 145.0.
                                    double multiply=0;
                                    switch (measurement_unit){
                                        case 0x00:
                                            //Kg
                                            multiply=1;
                                            break;
                                        case 0x01:
                                            //Sin identificar
                                            break;
                                        case 0x02:
                                            multiply=2;
                                            //lb
                                            break;
                                    }

                                    double weight=Utils.bytesToInt(weightBytes)/10.0d*multiply;
                                    // After the mask data_type can only be 0 or 1, so exactly one
                                    // branch runs.
                                    if(data_type==0){

                                        listener.onScaleMeasurementOnlyWeight(dbDeviceData,weight,max_min);


                                    }else if(data_type==1) {

                                        // Full-frame layout after weight: fat 7-8, water 9-10,
                                        // muscle 11-12, BMR 13-14, visceral 15-16, bone 17. All of
                                        // these except BMR are in tenths.
                                        byte[] fatByte = new byte[4];
                                        fatByte[0] = 0x0;

                                        fatByte[1] = 0x0;
                                        fatByte[2] = data[7];
                                        fatByte[3] = data[8];

                                        double fat = Utils.bytesToInt(fatByte) / 10.0d;

                                        byte[] waterByte = new byte[4];
                                        waterByte[0] = 0x0;

                                        waterByte[1] = 0x0;
                                        waterByte[2] = data[9];
                                        waterByte[3] = data[10];

                                        double water = Utils.bytesToInt(waterByte) / 10.0d;

                                        byte[] muscleByte = new byte[4];
                                        muscleByte[0] = 0x0;

                                        muscleByte[1] = 0x0;
                                        muscleByte[2] = data[11];
                                        muscleByte[3] = data[12];

                                        double muscle = Utils.bytesToInt(muscleByte) / 10.0d;

                                        byte[] bmrByte = new byte[4];
                                        bmrByte[0] = 0x0;

                                        bmrByte[1] = 0x0;
                                        bmrByte[2] = data[13];
                                        bmrByte[3] = data[14];

                                        // BMR is used as the raw integer, with no division by 10.
                                        double bmr = Utils.bytesToInt(bmrByte);

                                        byte[] visceralByte = new byte[4];
                                        visceralByte[0] = 0x0;

                                        visceralByte[1] = 0x0;
                                        visceralByte[2] = data[15];
                                        visceralByte[3] = data[16];

                                        double visceral = Utils.bytesToInt(visceralByte) / 10.0d;

                                        byte[] boneByte = new byte[4];
                                        boneByte[0] = 0x0;

                                        boneByte[1] = 0x0;
                                        boneByte[2] = 0x0;
                                        boneByte[3] = data[17];

                                        // Bone comes from one byte and, like weight, is scaled by
                                        // the unit factor.
                                        double bone = Utils.bytesToInt(boneByte) / 10.0d*multiply;

                                        listener.onScaleMeasurementAllValues(dbDeviceData, weight, max_min, fat, water, muscle, bmr, visceral, bone);

                                   }

                                    break;
                                }
                            }
                            break;
                        case 0x11:

                            switch (command_action){
                                // History action 0x00 reports the last stored weight and then
                                // sends the user profile again through getWeight.
                                case 0x00:{
                                    //get info from last loggedd user
                                    byte[] weightByte = new byte[4];
                                    weightByte[0] = 0x0;

                                    weightByte[1] = 0x0;
                                    weightByte[2] = data[5];
                                    weightByte[3] = data[6];

                                    double weight = Utils.bytesToInt(weightByte) / 10.0d;
                                    listener.onScaleMeasurementOnlyWeight(dbDeviceData,weight,0);
                                    getWeight();
                                    break;
                                }
                                // History action 0x12 arrives as two packets, told apart by the
                                // high nibble of byte 4. Nibble 1 stores id, weight and fat in
                                // fields. Any other value reads the rest of the composition and
                                // combines it with those stored values, so the nibble-1 packet
                                // must come first.
                                case 0x12:{

                                    // Shifting the signed byte sign-extends: 0x11 gives 1, but
                                    // 0x91 gives -7 and lands in the else branch.
                                    byte high=(byte)(data[4]>>4);
                                    byte low=(byte)data[4];
                                    if(high==0x01){

                                        //Proporciona datos relativos al ususario de los almacenados en la balanza

                                        byte[] userIdByytes= new byte[4];

                                        // The id takes all four bytes 11-14, unlike the two-byte
                                        // fields, which pad the top with zeros.
                                        userIdByytes[0]=data[11];
                                        userIdByytes[1]=data[12];
                                        userIdByytes[2]=data[13];
                                        userIdByytes[3]=data[14];

                                        userId=Utils.bytesToInt(userIdByytes);

                                        byte[] weightByte = new byte[4];
                                        weightByte[0] = 0x0;

                                        weightByte[1] = 0x0;
                                        weightByte[2] = data[15];
                                        weightByte[3] = data[16];

                                        // Kept in lastWeight, and fat in lastFat, until the second
                                        // packet of the pair reads them.
                                        lastWeight = Utils.bytesToInt(weightByte) / 10.0d;

                                        byte[] fatByte = new byte[4];
                                        fatByte[0] = 0x0;

                                        fatByte[1] = 0x0;
                                        fatByte[2] = data[17];
                                        fatByte[3] = data[18];

                                        lastFat = Utils.bytesToInt(fatByte) / 10.0d;


                                    }else{
                                        byte[] waterByte = new byte[4];
                                        waterByte[0] = 0x0;

                                        waterByte[1] = 0x0;
                                        waterByte[2] = data[5];
                                        waterByte[3] = data[6];

                                        double water = Utils.bytesToInt(waterByte) / 10.0d;

                                        byte[] muscleByte = new byte[4];
                                        muscleByte[0] = 0x0;

                                        muscleByte[1] = 0x0;
                                        muscleByte[2] = data[7];
                                        muscleByte[3] = data[8];

                                        //% Muscle = (Muscle Mass/Weight)*100
                                        //Aqui el dato que manda es masa muscuscular. El que interesa es el procentaje de masa muscular
                                        double muscle = Utils.bytesToInt(muscleByte) / 10.0d;

                                        byte[] bmrByte = new byte[4];
                                        bmrByte[0] = 0x0;

                                        bmrByte[1] = 0x0;
                                        bmrByte[2] = data[9];
                                        bmrByte[3] = data[10];

                                        // Raw integer, as in the live frame.
                                        double bmr = Utils.bytesToInt(bmrByte);

                                        byte[] visceralByte = new byte[4];
                                        visceralByte[0] = 0x0;

                                        visceralByte[1] = 0x0;
                                        visceralByte[2] = data[11];
                                        visceralByte[3] = data[12];

                                        double visceral = Utils.bytesToInt(visceralByte) / 10.0d;

                                        byte[] boneByte = new byte[4];
                                        boneByte[0] = 0x0;

                                        boneByte[1] = 0x0;
                                        boneByte[2] = 0x0;
                                        boneByte[3] = data[13];

                                        double bone = Utils.bytesToInt(boneByte) / 10.0d;

                                        // Turns muscle mass into a percentage of lastWeight: 30.0
                                        // with lastWeight 75.0 gives 40.0. lastWeight is set only
                                        // by a nibble-1 packet, so it is 0 until one arrives.
                                        muscle=muscle*100.0d/lastWeight;

                                        // Weight and fat come from the stored first packet, and
                                        // max_min is passed as 0.
                                        listener.onScaleMeasurementAllValues(dbDeviceData, lastWeight, 0, lastFat, water, muscle, bmr, visceral, bone);
                                    }
                                    break;
                                }
                            }
                    }
                }

            }

        }


    }

     // Metodo para comprobar si se pueden enviar los datos a la balanza.
       public void checkAndSendWeight(){

        // Polls on a new thread. With no GATT it stops. While the vendor service is not yet
        // discovered, it sleeps 100 ms and calls checkAndSendWeight again, which starts a fresh
        // thread while the current one returns, so each chain has one waiter at a time. Once the
        // service appears, the profile is sent.
        Thread checkAndSendWeight = new Thread(new Runnable() {

            @Override
            public void run() {

                if(mBluetoothGatt==null){
                    return;

                }

                BluetoothGattService TxService = mBluetoothGatt.getService(UUID.fromString(ISSC_SERVICE_UUID));
                Log.d(TAG, "mBluetoothGatt: " + mBluetoothGatt);
                if (TxService == null) {
                    Log.e(TAG, "Rx service not found!");
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupt only prints the trace; the retry still happens.
                        e.printStackTrace();
                    }
                    checkAndSendWeight();

                    return;
                }
                getWeight();

            }
        });
        checkAndSendWeight.start();

    }

    /**
     * Metodo que envia los datos necesarios a la báscula para que pueda leer el peso.
     */
    public void getWeight(){
        // Sends syncUserInformation2 through sendMessage on whatever thread calls it, which
        // includes the polling thread and the notification path.
        Log.e("Daga-LifeVit", "SENDING USER INFO TO THE WEIGHT SCALE");

            byte[] mensaje3 = syncUserInformation2();
            sendMessage(mensaje3);
    }



    /**
     * Builds a frame with a different leading layout: bytes 0-3 fixed, mode and state at 4-5,
     * weight big-endian at 6-7, and no checksum. Weight 725 (0x02D5) is stored as 0x02, 0xD5.
     */
    public static byte[] syncUserInformation(byte mode, byte currentState, short weight) {
        byte[] hybridUserInfoMessage = new byte[20];
        hybridUserInfoMessage[0] = 0x00;
        hybridUserInfoMessage[1] = (byte) 0xf1;
        hybridUserInfoMessage[2] = 0x05;
        hybridUserInfoMessage[3] = 0x01;
        hybridUserInfoMessage[4] = mode;
        hybridUserInfoMessage[5] = currentState;
        byte[] weightbyte = shortToByteArray(weight);
        hybridUserInfoMessage[6] = weightbyte[0];
        hybridUserInfoMessage[7] = weightbyte[1];
        // New Java arrays are already zero-filled, so this loop only makes the padding explicit.
        for (int i = 8; i < 20; i++) {
            hybridUserInfoMessage[i] = 0x00;
        }
        return hybridUserInfoMessage;
    }

    /**
     * Returns a fixed 20-byte frame; no byte depends on input or state.
     */
    public static byte[] mensajeGenerico() {
        byte[] shtr005msg = new byte[20];
        shtr005msg[0] = (byte)0xCA;
        shtr005msg[1] = 0x10;
        shtr005msg[2] = 0x0E;
        shtr005msg[3] = (byte)0x01;

        shtr005msg[4] = 0x0E;
        shtr005msg[5] = 0x0C;
        shtr005msg[6] = 0x0C;
        shtr005msg[7] = 0x0C;

        shtr005msg[8] = 0x00;
        shtr005msg[9] = 0x00;
        shtr005msg[10] = 0x00;
        shtr005msg[11] = 0x00;

        shtr005msg[12] = 0x00;
        shtr005msg[13] = 0x00;
        shtr005msg[14] = 0x01;
        shtr005msg[15] = 0x0C;

        shtr005msg[16] = 0x02;
        shtr005msg[17] = (byte)0x01;
        shtr005msg[18] = 0x00;
        shtr005msg[19] = 0x00;

        return shtr005msg;
    }

    /**
     * Sets only the first four bytes; the other sixteen keep Java's default of zero, and no
     * checksum is added.
     */
    public static byte[] mensajeGenerico2() {
        byte[] shtr005msg = new byte[20];
        shtr005msg[0] = (byte)0xCA;
        shtr005msg[1] = 0x10;
        shtr005msg[2] = 0x0F;
        shtr005msg[3] = (byte)0x01;

        return shtr005msg;
    }

    /**
     * Profile frame sent by getWeight: header, command 0x0A, version, action 0x01, four zero
     * bytes, sex flag at 8 (0x80 for male), age at 9, height in cm at 10, unit flag at 11, XOR
     * checksum at 12. It reads the current user, so a user must be set.
     */
    public static byte[] syncUserInformation2() {
        byte[] message=new byte[20];
        message[0]=HEADER;
        message[1]=0x0A;
        message[2]=VERSION_NUMBER;
        message[3]=0x01;

        long unixTime= System.currentTimeMillis()/1000L;

        message[4]=0x00;
        message[5]=0x00;
        message[6]=0x00;
        message[7]=0x00;

        DGUser mUser = DagaApplication.getInstance().getActualUser();

        if(mUser.isMale()) {
            message[8] = (byte)0x80;
        }else{
            message[8] = 0;
        }

        // Each cast keeps the low 8 bits, so height 175 is stored as 0xAF.
        message[9]= (byte) (Utils.getAge(mUser.getBirthDate()));
        message[10]= (byte) mUser.getCms();

        // Settings subset 6 matches getDeviceType; a stored value of 2 writes the pound flag 0x01,
        // and any other value writes 0x00.
        int unit=DagaApplication.getInstance().getActualUser().getSettingList().getSubsetForDevice(6).getIntSetting("config_scale_unit");

        if(unit==2){
            //Lib
            message[11]=0x01;
        }else{
            message[11]=0x00;
        }

        // XOR of bytes 0-12 inclusive. Byte 12 is still 0 here, so the result equals the XOR of
        // bytes 0-11; the first four bytes alone give 0xCA^0x0A^0x10^0x01 = 0xD1.
        message[12]=getDatasXor(message,0,12);
        message[13]=0x00;
        message[14]=0x00;
        message[15]=0x00;
        message[16]=0x00;
        message[17]=0x00;
        message[18]=0x00;
        message[19]=0x00;

        return message;
    }

    /**
     * Fixed frame with command byte 0x11; its checksum covers bytes 1-19, leaving out the header,
     * and byte 19 is still 0 when computed.
     */
    public static byte[] syncUserInformation3() {
        byte[] message=new byte[20];
        message[0]=HEADER;
        message[1]=0x11;
        message[2]=0x10;
        message[3]=0x10;
        message[4]=0x11;
        message[5]=0x10;

        message[6]=11;

        message[7]=9;

        message[8]=15;

        message[9]=25;

        message[10]=0x0;
        message[11]=0x0;

        message[12]=0x0;
        message[13]=0x0;

        message[14]=0x1;

        message[15]=-96;

        message[16]=-86;

        message[17]=0x00;

        message[18]=0x46;
        message[19]=getDatasXor(message,1,19);

        return message;
    }



    /**
     * History request: bytes 0-4 fixed, byte 5 the XOR of bytes 1-4, 0x11^0x02^0x11^0x01 = 0x03,
     * and the rest zero.
     */
    public static byte[] sycnRetrieveHistoryData_v11() {
        byte[] hybridRetrieveHistoryMessage = new byte[20];
        hybridRetrieveHistoryMessage[0] = (byte) 0xCA;
        hybridRetrieveHistoryMessage[1] = (byte) 0x11;
        hybridRetrieveHistoryMessage[2] = 0x02;
        hybridRetrieveHistoryMessage[3] = (byte) 0x11;
        hybridRetrieveHistoryMessage[4] = (byte) 0x01;
        hybridRetrieveHistoryMessage[5] = getDatasXor(
                hybridRetrieveHistoryMessage, 1, 4);

        for (int i = 6; i < hybridRetrieveHistoryMessage.length; i++) {
            hybridRetrieveHistoryMessage[i] = (byte) 0x00;
        }
        return hybridRetrieveHistoryMessage;
    }

    /**
     * Role frame: the current time as six two-digit fields (yy, MM, dd, HH, mm, ss) in bytes 4-9,
     * uid big-endian in 10-13, sex, role and age in 14-16, and the XOR of bytes 1-16 in 17.
     */
    public static byte[] syncRoleInfo_v10(int uid, byte sex, byte age,
                                           byte role) {
        byte[] hybridRoleInfoMessage = new byte[20];

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yy:MM:dd:HH:mm:ss", Locale.getDefault());
        String curDateAndTime = simpleDateFormat.format(new Date(System
                .currentTimeMillis()));
        // The pattern always yields six colon-separated fields, so datas[0] to datas[5] exist;
        // each parses to its number, minute "07" becoming 0x07.
        String[] datas = curDateAndTime.split(":");

        hybridRoleInfoMessage[0] = (byte) 0xCA;
        hybridRoleInfoMessage[1] = (byte) 0x10;
        hybridRoleInfoMessage[2] = (byte) 0x0E;
        hybridRoleInfoMessage[3] = (byte) 0x01;
        hybridRoleInfoMessage[4] = (byte) (Integer.parseInt(datas[0]) & 0xFF);
        hybridRoleInfoMessage[5] = (byte) (Integer.parseInt(datas[1]) & 0xFF);
        hybridRoleInfoMessage[6] = (byte) (Integer.parseInt(datas[2]) & 0xFF);
        hybridRoleInfoMessage[7] = (byte) (Integer.parseInt(datas[3]) & 0xFF);
        hybridRoleInfoMessage[8] = (byte) (Integer.parseInt(datas[4]) & 0xFF);
        hybridRoleInfoMessage[9] = (byte) (Integer.parseInt(datas[5]) & 0xFF);
        putInt(hybridRoleInfoMessage, uid, 10);
        hybridRoleInfoMessage[14] = (byte) (sex & 0xFF);
        hybridRoleInfoMessage[15] = role;
        hybridRoleInfoMessage[16] = (byte) (age & 0xFF);
        hybridRoleInfoMessage[17] = getDatasXor(hybridRoleInfoMessage, 1, 16);
        hybridRoleInfoMessage[18] = 0x00;
        hybridRoleInfoMessage[19] = 0x00;

        return hybridRoleInfoMessage;
    }

    /**
     * Profile frame for command 0x11: package byte 0x11 (package 1 of 1), Unix seconds at 5-8, two
     * zero bytes, uid at 11-14, merged sex and age at 15, role at 16, height big-endian at 17-18,
     * and the XOR of bytes 1-18 at 19.
     */
    public static byte[] sycnAllRoleInfo_v11(int uid, byte sex, byte age,
                                              byte role, short height) {

        // Seconds since the epoch, narrowed to int; putInt writes its four bytes high first.
        int curTime = (int) (System.currentTimeMillis() / 1000L);
        byte[] hybridRoleInfoMessage_All = new byte[20];
        hybridRoleInfoMessage_All[0] = (byte) 0xCA;
        hybridRoleInfoMessage_All[1] = (byte) 0x11;
        hybridRoleInfoMessage_All[2] = (byte) 0x10;
        hybridRoleInfoMessage_All[3] = 0x10;
        hybridRoleInfoMessage_All[4] = mergePackageField((byte) 1, (byte) 1);
        putInt(hybridRoleInfoMessage_All, curTime, 5);
        hybridRoleInfoMessage_All[9] = (byte) 0;
        hybridRoleInfoMessage_All[10] = (byte) 0;
        putInt(hybridRoleInfoMessage_All, uid, 11);
        hybridRoleInfoMessage_All[15] = mergeSexAndAge(sex, age);
        hybridRoleInfoMessage_All[16] = role;
        putShort(hybridRoleInfoMessage_All, height, 17);
        hybridRoleInfoMessage_All[19] = getDatasXor(
                hybridRoleInfoMessage_All, 1, 18);
        return hybridRoleInfoMessage_All;
    }

    /**
     * Big-endian write of four bytes starting at index: 0x01020304 at index 5 fills bytes 5-8 with
     * 01, 02, 03, 04. index+3 must lie inside the array.
     */
    public static void putInt(byte[] bArr, int data, int index) {
        bArr[(index + 0)] = (byte) (data >> 24);
        bArr[(index + 1)] = (byte) (data >> 16);
        bArr[(index + 2)] = (byte) (data >> 8);
        bArr[(index + 3)] = (byte) (data >> 0);
    }

    /**
     * Big-endian write of two bytes: height 175 (0x00AF) becomes 0x00, 0xAF.
     */
    public static void putShort(byte[] bArr, short data, int index) {
        bArr[(index + 0)] = (byte) (data >> 8);
        bArr[(index + 1)] = (byte) (data >> 0);
    }

    /**
     * XOR of data[start] through data[end], inclusive. The loop counter is a byte, so end must
     * stay below 127 for the loop to finish; the 20-byte frames here stay well below that.
     */
    public static byte getDatasXor(byte[] data, int start, int end) {

        byte xor = data[start];


        for (byte i = (byte) (start + 1); i <= end; i++) {
            xor = (byte) (xor ^ data[i]);
        }
        return xor;
    }

    /**
     * Estimates fat percentage with a linear formula in age, height, weight and impedance, using
     * sex-specific coefficients. Male aged 30, 175 cm, 70 kg, impedance 500:
     * 24.1911+1.389-80.655+44.391+28.326 ≈ 17.64.
     */
    public double getPercentageFatWithWeight(double weight,double bia){
        if(bia==0){
            return 0;
        }

        double fat;
        double a,b,c,d,e;

        DGUser mUser = DagaApplication.getInstance().getActualUser();

        int age = Utils.getAge(mUser.getBirthDate());
        double height=mUser.getCms();
        boolean isMale=mUser.isMale();

        if(isMale) {
            a=24.1911d;
            b=0.0463d;
            c=0.460888d;
            d=0.6341581d;
            e=0.0566524d;
            fat=a+age*b-height*c+weight*d+bia*e;

        }else{
            a=43.1912d;
            b=0.0443d;
            c=0.5008d;
            d=0.7042d;
            e=0.0449d;
            fat=a+age*b-height*c+weight*d+bia*e;
        }

        return fat;

    }

    /**
     * Water is 80 minus the fat estimate, multiplied by 0.96 for women; the male example above
     * gives 80-17.64 = 62.36.
     */
    public double getPercentageWaterWithWeight(double weight,double bia){
        if(bia==0){
            return 0;
        }

        double water;
        double a,b,c;

        DGUser mUser = DagaApplication.getInstance().getActualUser();

        int age = Utils.getAge(mUser.getBirthDate());
        double height=mUser.getCms();
        boolean isMale=mUser.isMale();

        if(isMale) {
            a = 80;
            water=a-getPercentageFatWithWeight(weight,bia);

        }else{
            a = 80;
            c=0.96d;
            water=(a-getPercentageFatWithWeight(weight,bia))*c;
        }

        return water;

    }

  /**
   * Linear muscle estimate; the male example from the fat formula gives
   * 66.4907-5.757+39.8825-28.14-25.7 ≈ 46.78.
   */
  public double getPercentageMuscleWithWeight(double weight,double bia){
        if(bia==0){
            return 0;
        }

      double a,c,d;

      DGUser mUser = DagaApplication.getInstance().getActualUser();

      int age = Utils.getAge(mUser.getBirthDate());
      double height=mUser.getCms();
      boolean isMale=mUser.isMale();



      if(isMale) {
              a=66.4907d;
              c=0.1919d;
              d=0.2279d;
      }else{
              a=58.4907d;
              c=0.1919d;
              d=0.2278d;
      }
      return a-age*c+height*d-weight*0.402d-bia*0.0514d;
    }

    /**
     * Male example, aged 30, 175 cm, 70 kg, impedance 500:
     * 180.3347-73.242+1189.9475+881.818-503.65 ≈ 1675.2.
     */
    public double getBMRWithWeight(double weight,double bia){
        if(bia==0){
            return 0;
        }

        double bmr,a,b,c,d,e;

        DGUser mUser = DagaApplication.getInstance().getActualUser();

        int age = Utils.getAge(mUser.getBirthDate());
        double height=mUser.getCms();
        boolean isMale=mUser.isMale();

        if(isMale) {
            a=180.3347d;
            b=2.4414d;
            c=6.7997d;
            d=12.5974d;
            e=1.0073d;
            bmr=a-age*b+height*c+weight*d-bia*e;

        }else{
            a=382.3347d;
            b=2.441487d;
            c=4.5998d;
            d=14.5974d;
            e=1.197371d;
            bmr=a-age*b+height*c+weight*d-bia*e;
        }

        return bmr;

    }

    /**
     * Linear bone estimate; like the other estimates it returns 0 when impedance is 0.
     */
    public double getBoneWithWeight(double weight,double bia){
        if(bia==0){
            return 0;
        }

        double bone,a,b,c,d,e;

        DGUser mUser = DagaApplication.getInstance().getActualUser();

        int age = Utils.getAge(mUser.getBirthDate());
        double height=mUser.getCms();
        boolean isMale=mUser.isMale();

        if(isMale) {
            a=1.3991d;
            b=0.00213d;
            c=0.0105d;
            d=0.0205d;
            e=0.0026d;
            bone=a-age*b+height*c+weight*d-bia*e;

        }else{
            a=2.1191d;
            b=0.00213d;
            c=0.0059d;
            d=0.010501d;
            e=0.001599d;
            bone=a-age*b+height*c+weight*d-bia*e;
        }

        return bone;

    }

    /**
     * Built on BMI, with impedance used only for the zero check. Male example, BMI 22.857 and age
     * 30: (578.09*22.857*10+507+934.18-328.7)/10000-6 ≈ 7.32. The female branch divides by 3
     * instead of subtracting 6.
     */
    public double getVisceralWithWeight(double weight,double bia){
        if(bia==0){
            return 0;
        }

        double visceral,c,d,e,f;

        DGUser mUser = DagaApplication.getInstance().getActualUser();

        int age = Utils.getAge(mUser.getBirthDate());
        double height=mUser.getCms();
        boolean isMale=mUser.isMale();

        if(isMale) {
            c=16.9d;
            d=578.09d;
            e=10d;
            f=934.18d;
            visceral=(d*getBMIWithWeight(weight,bia)*e+age*c+f-328.7)/(10000d);
            visceral=visceral-6d;

        }else{
            c=16.9d;
            d=578.09d;
            e=10d;
            f=1868.36d;
            visceral=(d*getBMIWithWeight(weight,bia)*e+age*c+f-328.7)/(10000d)/3d;
        }

        return visceral;

    }

    /**
     * Weight over the square of height in metres: 70 kg at 175 cm gives 70/3.0625 ≈ 22.86. The bia
     * argument plays no part, and a height of 0 gives infinity.
     */
    public double getBMIWithWeight(double weight,double bia){
        double height;
        DGUser mUser = DagaApplication.getInstance().getActualUser();
        height=mUser.getCms();

        return weight/Math.pow((height/100d),2d);
    }

    /**
     * Half the muscle estimate minus 3, so 46.78 gives about 20.39. With impedance 0 the muscle
     * estimate is 0, so this returns -3.
     */
    public double getProteinWithWeight(double weight,double bia){

        return getPercentageMuscleWithWeight(weight,bia)/2.0-3.0;
    }

    /**
     * Big-endian split: i=0 shifts by 8 and i=1 by 0, so 0x1234 gives {0x12, 0x34}.
     */
    public static byte[] shortToByteArray(short s) {
        byte[] targets = new byte[2];
        for (int i = 0; i < 2; i++) {
            int offset = (targets.length - 1 - i) * 8;
            targets[i] = (byte) (s >>> offset);
        }
        return targets;

    }

    /**
     * The high nibble holds the current package and the low nibble the total, so (1, 1) gives
     * 0x11; each value must fit in four bits.
     */
    private static byte mergePackageField(byte cur_package, byte total_package) {
        byte merge = (byte) (cur_package << 4);
        merge = (byte) (merge | total_package);
        return merge;
    }

    private static byte mergeSexAndAge(byte sex, byte age) {
        // merge sex & age, sex pos 8, age pos 1-7
        byte merge = age;
        // Sex 1 sets bit 7 and any other sex clears it: age 30 (0x1E) gives 0x9E for sex 1 and
        // 0x1E otherwise.
        if (sex == 1)
            merge = (byte) (age | 0x80);
        else
            merge = (byte) (age & 0x7f);
        return merge;
    }
}
