/*
 * Wraps the Android Bluetooth LE APIs in one shared instance that answers each request through a
 * callback with a JSONObject carrying flag, code and errMsg. openBluetoothAdapter stores the
 * system adapter in myBluetoothAdapter. Most other public calls first run check(), which fails
 * with code 10000 until that has happened. Discovery starts a delayed scan whose callbacks feed
 * onFoundDeviceCallback; it records each device in foundDevices and posts a message to BLEHandler,
 * which filters and throttles before calling the found-device listener. createBLEConnection
 * connects to a device taken from foundDevices, gattCallback keeps connectedDevices in step with
 * link state, and the read, write, notify and service queries find their BluetoothGatt there by
 * address.
 */
package com.ixbetia.wfiot.persenter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import com.ixbetia.wfiot.utils.BluetoothUtil;
import com.ixbetia.wfiot.utils.HexUtils;
import com.ixbetia.wfiot.utils.ScanRecordUtil;
import com.ixbetia.wfiot.utils.UUIDUtil;
import com.ixbetia.wfiot.utils.WFTimeDelayUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLEManager {
    private static String TAG= BLEManager.class.getSimpleName();
    /**
     * True from the moment startFoundDevice is called, before the delayed scan actually begins,
     * and false again after stopScan. getAdaperStatus reports it, and the start, stop and close
     * paths call stopScan only while it is true.
     */
    private Boolean discovering=false;
    /**
     * Read from the discovery options. When false, BLEHandler drops every repeat sighting, so a
     * device is reported only on its first sighting. When true, repeats are passed on subject to
     * the interval throttle.
     */
    private Boolean allowDuplicatesKey=true;
    /**
     * Throttle period in milliseconds for repeat sightings, read from the discovery options. Zero
     * means no throttling, and resetTimer sets it back to zero before each discovery reads it
     * again.
     */
    private int interval=0;
    /**
     * Milliseconds credited since the last delivery to the found-device listener. Each throttle
     * timer tick adds interval, and BLEHandler resets it to 0 after every delivery. With interval
     * 500, a repeat is dropped while this is 0 and delivered once a tick has raised it to 500,
     * since 500 > 500 is false.
     */
    private int lastInterval=0;
    /**
     * Connection timeout taken from the "timeout" option of createBLEConnection. delayCheck uses
     * it as its delay, and resetConnectorTimer sets it to zero.
     */
    private int timeoutInterval = 0;
    /**
     * Throttle timer made by setTimer and canceled by resetTimer. A canceled java.util.Timer
     * cannot take new tasks, so setTimer always builds a fresh one.
     */
    private Timer myTimer;
    private Timer connectorTimer;
    // The timer of the scan start pending in startFoundDevice; stopScan clears it.
    private Timer scanTimer;
    /**
     * Last BluetoothGatt returned by connectGatt; it joins connectedDevices only when gattCallback
     * reports the link as connected.
     */
    private BluetoothGatt connectingGatt;
    /**
     * Created together with the singleton, so it binds to the Looper of the thread that first
     * calls getInstance. Found-device messages posted from scan threads are handled on that
     * thread.
     */
    private BLEHandler handler=new BLEHandler(this);
    private WFTimeDelayUtil connectTimeoutTimer;


    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built manager.
     */
    private static volatile BLEManager manager;

    /**
     * Holds one JSONObject per scanned device, matched by its "deviceId" address. Each entry
     * carries the BluetoothDevice under "device", which createBLEConnection reads back, and a
     * "status" of 0 or 1 used by BLEHandler's batching. It is null until the first discovery and
     * again after closeBluetoothAdapter.
     */
    private ArrayList<JSONObject> foundDevices=null;
    /**
     * Gatt objects whose link gattCallback has reported as connected. createBLEConnection creates
     * the list empty, because gattCallback adds nothing while it is null. closeBluetoothAdapter
     * sets it to null after requesting a disconnect for every entry.
     */
    private ArrayList<BluetoothGatt> connectedDevices;


    /**
     * Set only by initBluetoothAdapter during openBluetoothAdapter; while it is null, check()
     * answers code 10000 "not init". closeBluetooth and closeBluetoothAdapter set it back to null.
     */
    private BluetoothAdapter myBluetoothAdapter;
    /**
     * Adapter state receiver, registered at most once by listenBluetoothAdapter on the application
     * context and unregistered by closeBluetoothAdapter. After that, a new registration creates a
     * fresh receiver.
     */
    private BluetoothStateReceiver myReceive;
    // The receiver holds its listener only weakly, so it is kept here.
    private IBluetoothStatusListener myReceiveListener;
    /**
     * These listeners are stored by their register or connect methods, each new one replacing the
     * last, and closeBluetoothAdapter sets them all to null. Where the GATT, scan and receiver
     * callbacks use them, they test for null first.
     */
    private BLEAdapterStateChangeCallback adapterStateChangeCallback;
    private BLEFoundDeviceCallback foundDeviceCallback;
    private BLEOnBLEConnectionStateChangeCallback onBLEConnectionStateChangeCallback;
    private BLECreateBLEConnectionCallback createBLEConnectionCallback;
    private BLERegisterOnBLECharacteristicValueChangeCallback onBLECharacteristicValueChangeCallback;




    /**
     * Private, so the only instance is the one getInstance creates.
     */
    private BLEManager() {
    }
    /**
     * The unsynchronized test skips the lock once the instance exists, and the second test inside
     * the lock stops two racing threads from each creating one. Because the BLEHandler is built
     * here, the first call must come from a thread with a Looper, or the Handler constructor
     * throws.
     */
    public static BLEManager getInstance() {
        if (manager == null) {
            synchronized (BLEManager.class) {
                if (manager == null) {
                    manager = new BLEManager();
                }
            }
        }
        return manager;
    }

    /*
    * 适配器（本机蓝牙）
    */
    public void getBluetoothAdapterState(Context context,BLEAdapterStateCallback adapterStateCallback) throws JSONException {
        if(adapterStateCallback==null){
            return;
        }
        adapterStateCallback.callResponse(getAdaperStatus(context));
    }
    /**
     * 监听蓝牙适配器状态
     * */
    public void registerOnBluetoothAdapterStateChange(Context context,BLEAdapterStateChangeCallback adapterStateChangeCallback) throws JSONException {
        if(adapterStateChangeCallback==null){
            return;
        }
        JSONObject res=check(context);
        boolean flag=(Boolean)res.get("flag");
        if(!flag){
            adapterStateChangeCallback.callResponse(res);
            return;
        }
        // The receiver's listener looks up adapterStateChangeCallback at each broadcast rather
        // than capturing it, so replacing the callback later takes effect without registering
        // again.
        listenBluetoothAdapter(context);
        this.adapterStateChangeCallback=adapterStateChangeCallback;
        adapterStateChangeCallback.callResponse(res);
    }
    /**
     * 判断本机蓝牙是否可用
     * */
    public void isBluetoothAdapterAvaiable(Context context,BLEAdapterSwitchCallback adapterSwitchCallback) {
        Boolean flag=isAdapterAvailable(context);
        JSONObject res=new JSONObject();
        try {
            res.put("code", 1);
            res.put("isAvaiable",flag);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        adapterSwitchCallback.availableResponse(res);

    }
    /**
     * 关闭本机蓝牙
     * */
    public void closeBluetooth(Context context,BLEAdapterSwitchCallback adapterSwitchCallback){
        if(myBluetoothAdapter!=null){
            myBluetoothAdapter.disable();
            this.myBluetoothAdapter=null;
        }

    }
    // 开启蓝牙
    public void openBluetoothAdapter(Context context,BLEAdapterSwitchCallback adapterSwitchCallback) throws JSONException {
        if(adapterSwitchCallback==null){
            return;
        }
        JSONObject res=check(context);


        // check() ran before the adapter was stored, so its result describes the state before
        // opening, and it is sent unchanged on this early return.
        if(!systemVersionAvailable() || !isAdapterAvailable(context)){
            adapterSwitchCallback.openResponse(res);
            return;
        }
        initBluetoothAdapter();
        if(myBluetoothAdapter!=null){
            boolean enableRes=myBluetoothAdapter.enable();
            res.put("code", enableRes?0:10000);
            res.put("errMsg", enableRes?"ok":"not init");
            res.put("flag",enableRes);
            adapterSwitchCallback.openResponse(res);
            return;
        }
        // Reached only when no adapter is stored after initBluetoothAdapter, that is when
        // getDefaultAdapter gave null and none was stored before. The pre-open check() result is
        // sent unchanged.
        adapterSwitchCallback.openResponse(res);

    }
    // 关闭蓝牙模块
    public void closeBluetoothAdapter(Context context,BLEAdapterSwitchCallback adapterSwitchCallback) throws JSONException {
        if(adapterSwitchCallback==null){
            return;
        }
        JSONObject res=check(context);
        Boolean flag=(Boolean)res.get("flag");
        if(!flag){
            adapterSwitchCallback.openResponse(res);
            return;
        }
        freeFoundDevices();
        // Each gatt gets disconnect(). The asynchronous disconnect callback still closes it, then
        // returns early because the list is null by then.
        freeConnectedDevices();
        resetTimer();
        resetConnectorTimer();
        if(discovering== true){
            stopScan();
        }
        myBluetoothAdapter=null;
        myTimer=null;
        // Unregistered on the application context, the same context listenBluetoothAdapter
        // registered it on. Unregistering a receiver that is not registered throws
        // IllegalArgumentException, so the null test keeps a second close from doing that.
        if(myReceive!=null) context.getApplicationContext().unregisterReceiver(myReceive);
        myReceive=null;
        adapterStateChangeCallback=null;
        foundDeviceCallback=null;
        onBLEConnectionStateChangeCallback=null;
        createBLEConnectionCallback=null;
        onBLECharacteristicValueChangeCallback=null;

        adapterSwitchCallback.closeResponse(res);
    }

    /*
    * 搜索设备
    */
    public synchronized void startBluetoothDevicesDiscovery(Context context, JSONObject opts,  BLEStartDevicesDiscoveryCallback devicesDiscoveryCallback) throws JSONException {
        if(devicesDiscoveryCallback==null){
            return;
        }
        JSONObject res=check(context);
        Boolean flag=(Boolean)res.get("flag");
        if(!flag){
            devicesDiscoveryCallback.callResponse(res);
            return;
        }
        // resetTimer cancels the previous throttle timer and zeroes interval and lastInterval, so
        // the values read next come only from these options.
        resetTimer();
        try {
            // Both keys share one try. If "allowDuplicatesKey" is missing, the exception skips the
            // interval read, leaving interval at 0 and allowDuplicatesKey at its earlier value.
            allowDuplicatesKey=opts.getBoolean("allowDuplicatesKey");
            interval=opts.getInt("interval");
        } catch (JSONException e) {
            e.printStackTrace();

        }

        // Stays null when "services" is missing or empty, which makes both scan paths run without
        // a service filter.
        List uuids =null;
        try {
            JSONArray jsonArray=opts.getJSONArray("services");
            if(jsonArray.length()>0) {
                uuids = new ArrayList();
                for (int i = 0; i < jsonArray.length(); i++) {
                    uuids.add(jsonArray.getString(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The throttle timer runs only for duplicate-allowing scans with a positive interval.
        // Otherwise lastInterval stays 0 and the interval rule in BLEHandler.handleMessage never applies.
        if(allowDuplicatesKey && interval > 0){
            setTimer();
        }
        // The running scan is stopped before a new one is scheduled, so the platform never gets a
        // second start with the same scan callback.
        if(discovering== true){
            stopScan();
        }
        // initFoundDevices keeps an existing list, so devices from earlier discoveries stay. A new
        // sighting of one of them becomes an update rather than a new entry.
        initFoundDevices();
        startFoundDevice(uuids);
        devicesDiscoveryCallback.callResponse(res);
    }
    /**
     * When no discovery is active, this only answers with check()'s result.
     */
    public  void stopBluetoothDevicesDiscovery(Context context,BLEStopDevicesDiscoveryCallbacck stopDevicesDiscoveryCallbacck) throws JSONException {
        if(stopDevicesDiscoveryCallbacck==null){
            return;
        }
        JSONObject res=check(context);
        Boolean flag=(Boolean)res.get("flag");
        if(!flag){
            stopDevicesDiscoveryCallbacck.callResponse(res);
            return;
        }
        if(discovering== true){
            stopScan();
        }
        stopDevicesDiscoveryCallbacck.callResponse(res);
    }
    /**
     * The stored callback receives foundDevice lists from BLEHandler. Sightings that arrive while
     * no callback is stored are still recorded in foundDevices but are not delivered.
     */
    public void registerOnBluetoothDeviceFound(Context context,BLEFoundDeviceCallback foundDeviceCallback) throws JSONException {
        if(foundDeviceCallback==null){
            return;
        }
        JSONObject res=check(context);
        Boolean flag=(Boolean)res.get("flag");
        if(!flag){
            foundDeviceCallback.callResponse(res);
            return;
        }
        this.foundDeviceCallback=foundDeviceCallback;
        foundDeviceCallback.callResponse(res);
    }
    /**
     * Returns the live foundDevices list, with each entry's BluetoothDevice under "device". Before
     * any discovery the list is null, and org.json's put then leaves "devices" out of the
     * response.
     */
    public void getBluetoothDevices(Context context,BLEGetBluetoothDevicesCallback bluetoothDevicesCallback) throws JSONException {
        JSONObject res=check(context);
        Boolean flag=(Boolean)res.get("flag");
        if(!flag){
            bluetoothDevicesCallback.callResponse(res);
            return;
        }
        res.put("devices",foundDevices);
        bluetoothDevicesCallback.callResponse(res);
    }
    /**
     * With a service filter, each requested UUID is formatted by UUIDUtil.uuidFormat and compared
     * with every service of every connected gatt, adding one device entry per match. A device
     * offering two requested services is listed twice. gatt.getServices() stays empty until
     * service discovery finishes, so a freshly connected device can be missing from a filtered
     * answer.
     */
    public void getConnectedBluetoothDevices(Context context,List services,BLEGetConnectedBluetoothDevicesCallback connectedBluetoothDevicesCallback) throws JSONException {
        JSONObject res=check(context);
        Boolean flag=(Boolean)res.get("flag");
        if(!flag){
            connectedBluetoothDevicesCallback.callResponse(res);
            return;
        }
        ArrayList m=new ArrayList();
        if(services!=null && services.size()>0 && connectedDevices!=null && connectedDevices.size()>0) {
            for (int s = 0; s < services.size(); s++) {
                String service = UUIDUtil.uuidFormat((String) services.get(s));
                for (int i = 0; i < connectedDevices.size(); i++) {
                    BluetoothGatt gatt = connectedDevices.get(i);
                    List<BluetoothGattService> gattServices = gatt.getServices();
                    for (int j = 0; j < gattServices.size(); j++) {
                        BluetoothGattService gattService = gattServices.get(j);
                        if (service.equals(gattService.getUuid().toString())) {

                            JSONObject obj = new JSONObject();
                            obj.put("name", gatt.getDevice().getName());
                            obj.put("deviceId", gatt.getDevice().getAddress());
                            m.add(obj);
                        }
                    }

                }
            }
        }else{
            if(connectedDevices!=null && connectedDevices.size()>0){
                for (int i = 0; i < connectedDevices.size(); i++) {
                    BluetoothGatt gatt = connectedDevices.get(i);

                            JSONObject obj = new JSONObject();
                            obj.put("name", gatt.getDevice().getName());
                            obj.put("deviceId", gatt.getDevice().getAddress());
                            m.add(obj);
                }
            }
        }
        res.put("devices",m);
        connectedBluetoothDevicesCallback.callResponse(res);
    }

    /*
    * 连接
    * */
    public void registerOnBLEConnectionStateChange(Context context,BLEOnBLEConnectionStateChangeCallback onBLEConnectionStateChangeCallback) throws JSONException {
        JSONObject res=check(context);
        Boolean flag=(Boolean)res.get("flag");
        if(!flag){
            onBLEConnectionStateChangeCallback.callResponse(res);
            return;
        }
        this.onBLEConnectionStateChangeCallback=onBLEConnectionStateChangeCallback;
        onBLEConnectionStateChangeCallback.callResponse(res);
    }
    /**
     * Only devices recorded by a discovery can be connected, because deviceId is looked up in
     * foundDevices to get the stored BluetoothDevice. A device already in connectedDevices is
     * answered as success without a new connection. Otherwise the answer is sent as soon as
     * connectGatt returns, and the link itself is reported later through connectionStateChanged.
     */
    public void createBLEConnection(Context context,JSONObject opts, BLECreateBLEConnectionCallback createBLEConnectionCallback) throws JSONException {
        if(opts==null){
            return;
        }
        JSONObject res=check(context);
        Boolean flag=(Boolean)res.get("flag");
        if(!flag){
            createBLEConnectionCallback.callResponse(res);
            return;
        }
        // A missing "deviceId" key throws JSONException out of this method before any response is
        // sent.
        String deviceId=opts.get("deviceId").toString();
        if(foundDevices==null || foundDevices.size()==0 || deviceId==null || deviceId.equals("")){
            res.put("code", 10002);
            res.put("errMsg", "no device");
            res.put("flag",false);
            createBLEConnectionCallback.callResponse(res);
            return;
        }
        boolean d=false;
        BluetoothDevice device=null;
        for(int i=0;i<foundDevices.size();i++){
            JSONObject o=foundDevices.get(i);
            String foundId=o.getString("deviceId");
            if(foundId.equals(deviceId)){
                device=(BluetoothDevice)o.get("device");
                d=true;
                break;
            }
        }
        if(!d || device==null){
            res.put("code", 10002);
            res.put("errMsg", "no device");
            res.put("flag",false);
            createBLEConnectionCallback.callResponse(res);
            return;
        }

        if(connectedDevices!=null && connectedDevices.size()>0){
            for(int i=0;i< connectedDevices.size();i++){
                BluetoothGatt gatt=connectedDevices.get(i);
                String address=gatt.getDevice().getAddress();
                if(address.equals(deviceId)){
                    createBLEConnectionCallback.callResponse(res);
                    return;
                }
            }
        }
        // The list must exist before connectGatt, because gattCallback adds a connected gatt only
        // to a non-null list.
        initConnectedDevices();
        // "timeout" is optional. When it is missing, timeoutInterval keeps the value left by an
        // earlier call or by resetConnectorTimer.
        try {
            timeoutInterval = opts.getInt("timeout");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(timeoutInterval==0) {
            // autoConnect true asks the platform to connect whenever the device becomes available
            // instead of making a single direct attempt. Only a nonzero timeout also stores the
            // callback in the field.
            connectingGatt =  device.connectGatt(context, true, gattCallback);
        }else{
            connectingGatt =  device.connectGatt(context, true, gattCallback);
            this.createBLEConnectionCallback=createBLEConnectionCallback;
        }
        createBLEConnectionCallback.callResponse(res);

    }
    /**
     * Success means disconnect() was requested on the first gatt whose address matches. The gatt
     * is closed and removed from connectedDevices only when gattCallback later sees
     * STATE_DISCONNECTED.
     */
    public void closeBLEConnection(Context context,JSONObject opts, BLECloseBLEConnectionCallback closeBLEConnectionCallback) throws JSONException {
        if(opts==null){
            return;
        }
        JSONObject res=check(context);
        Boolean flag=(Boolean)res.get("flag");
        if(!flag){
            closeBLEConnectionCallback.callResponse(res);
            return;
        }
        String deviceId=opts.getString("deviceId");
        if(connectedDevices==null || connectedDevices.size()==0 || deviceId==null || deviceId.equals("")){
            res.put("code", 10002);
            res.put("errMsg", "no device");
            res.put("flag",false);
            closeBLEConnectionCallback.callResponse(res);
            return;
        }
        boolean d=false;
        for(int i=0;i< connectedDevices.size();i++){
            BluetoothGatt gatt=connectedDevices.get(i);
            String address=gatt.getDevice().getAddress();
            if(address.equals(deviceId)){
                gatt.disconnect();
                d=true;
                break;
            }
        }
        res.put("flag",d);
        res.put("code", d?0:10002);
        res.put("errMsg", d?"ok":"no device");
        closeBLEConnectionCallback.callResponse(res);
    }

    /**
     * Looks only at the first connected gatt with the given address. Services appear after
     * discoverServices completes, so a query made right after connecting can answer 10004 "no
     * service", the same answer as for an unknown address.
     */
    public void getBLEDeviceServices(Context context,JSONObject opts, BLEGetBLEDeviceServicesCallback deviceServicesCallback) throws JSONException {
        if(opts==null){
            return;
        }
        JSONObject res=check(context);
        Boolean flag=(Boolean)res.get("flag");
        if(!flag){
            deviceServicesCallback.callResponse(res);
            return;
        }
        String deviceId=opts.getString("deviceId");
        if(connectedDevices==null || connectedDevices.size()==0 || deviceId==null || deviceId.equals("")) {
            res.put("code", 10002);
            res.put("errMsg", "no device");
            res.put("flag", false);
            deviceServicesCallback.callResponse(res);
            return;
        }
        List m=new ArrayList();
        for(int i=0;i<connectedDevices.size();i++){
            BluetoothGatt gatt=connectedDevices.get(i);
            String address=gatt.getDevice().getAddress();
            if(!address.equals(deviceId)){
                continue;
            }
            List<android.bluetooth.BluetoothGattService> services=gatt.getServices();
            for(BluetoothGattService service:services){
                String uuid=service.getUuid().toString();
                // Any type other than SERVICE_TYPE_PRIMARY is reported as not primary.
                Boolean isPrimary = service.getType()==BluetoothGattService.SERVICE_TYPE_PRIMARY;
                JSONObject obj=new JSONObject();
                obj.put("uuid",uuid);
                obj.put("isPrimary",isPrimary);
                m.add(obj);
            }
            break;
        }
        res.put("services",m);
        res.put("code",m.size()>0?0:10004);
        res.put("flag",m.size()>0?true:false);
        res.put("errMsg",m.size()>0?"ok":"no service");
        deviceServicesCallback.callResponse(res);
    }

    /**
     * "serviceId" is required, and each characteristic's property bits become booleans. For
     * example, properties 0x12 (READ 0x02 plus NOTIFY 0x10) give read and notify true and the rest
     * false. An unknown device or service, or a service without characteristics, answers 10004 "no
     * characteristic".
     */
    public void getBLEDeviceCharacteristics(Context context,JSONObject opts, BLEGetBLEDeviceCharacteristicsCallback bleDeviceCharacteristicsCallback) throws JSONException {
        if(opts==null){
            return;
        }
        JSONObject res=check(context);
        Boolean flag=(Boolean)res.get("flag");
        if(!flag){
            bleDeviceCharacteristicsCallback.callResponse(res);
            return;
        }
        String deviceId=opts.getString("deviceId");
        if(connectedDevices==null || connectedDevices.size()==0 || deviceId==null || deviceId.equals("")) {
            res.put("code", 10002);
            res.put("errMsg", "no device");
            res.put("flag", false);
            bleDeviceCharacteristicsCallback.callResponse(res);
            return;
        }

        String serviceId=opts.getString("serviceId");
        List m=new ArrayList();
        for(int i=0;i<connectedDevices.size();i++){
            BluetoothGatt gatt=connectedDevices.get(i);
            String address=gatt.getDevice().getAddress();
            if(!address.equals(deviceId)){
                continue;
            }
            List<android.bluetooth.BluetoothGattService> services=gatt.getServices();
            for(BluetoothGattService service:services) {
                // serviceId goes through UUIDUtil.uuidFormat, as in the notify, read and write paths.
                if(!service.getUuid().toString().equals(UUIDUtil.uuidFormat(serviceId))){
                    continue;
                }
                List<BluetoothGattCharacteristic> characteristics=service.getCharacteristics();
                for(int j=0;j<characteristics.size();j++){
                    BluetoothGattCharacteristic character=characteristics.get(j);
                    String uuid=character.getUuid().toString();
                    int cProperty=character.getProperties();
                    Boolean canBroadcast = (cProperty & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0;
                    Boolean canRead = (cProperty & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
                    Boolean canWrite = ((cProperty & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) || ((cProperty & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0);
                    Boolean canNotify = (cProperty & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
                    Boolean canIndicate = (cProperty & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
                    // Together with the assignment of canWrite above, "write" is true when any of
                    // WRITE, WRITE_NO_RESPONSE or SIGNED_WRITE is set, so properties 0x04 alone
                    // report write true.
                    if (((cProperty & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) || ((cProperty & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0)) {
                        canWrite = true;
                    }
                    JSONObject o=new JSONObject();
                    o.put("broadcast",canBroadcast);
                    o.put("read",canRead);
                    o.put("write",canWrite);
                    o.put("notify",canNotify);
                    o.put("indicate",canIndicate);

                    JSONObject obj=new JSONObject();
                    obj.put("uuid",uuid);
                    obj.put("properties",o);
                    m.add(obj);
                }
            }
            break;
        }
        res.put("characteristics",m);
        res.put("code",m.size()>0?0:10004);
        res.put("flag",m.size()>0?true:false);
        res.put("errMsg",m.size()>0?"ok":"no characteristic");
        bleDeviceCharacteristicsCallback.callResponse(res);
    }

    /**
     * opts must be non-null, since it is logged before any test. Device, service and
     * characteristic are matched by address and by UUIDUtil.uuidFormat strings, and the descriptor
     * is written only if the characteristic can notify or indicate. Success means the requests
     * were issued; the descriptor write result only reaches onDescriptorWrite's log.
     */
    public void notifyBLECharacteristicValueChange(Context context,JSONObject opts, BLENotifyBLECharacteristicValueChangeCallback notifyCharacteristicValueChangeCallback) throws JSONException {
        Log.i(TAG,opts.toString());
        if(notifyCharacteristicValueChangeCallback==null){
            return;
        }
        JSONObject res=check(context);
        Boolean flag=(Boolean)res.get("flag");
        if(!flag){
            notifyCharacteristicValueChangeCallback.callResponse(res);
            return;
        }
        if(connectedDevices==null || connectedDevices.size()==0) {
            res.put("code", 10002);
            res.put("errMsg", "no device");
            res.put("flag", false);
            notifyCharacteristicValueChangeCallback.callResponse(res);
            return;
        }
        String deviceId=opts.getString("deviceId");

        String serviceId= UUIDUtil.uuidFormat(opts.getString("serviceId"));
        String characteristicId=UUIDUtil.uuidFormat(opts.getString("characteristicId"));
        // "state" chooses between enabling (true) and disabling (false); a missing key throws
        // JSONException out of this method.
        boolean enable=opts.getBoolean("state");
        boolean p=false;
        for(int i=0;i<connectedDevices.size();i++){
            BluetoothGatt gatt=connectedDevices.get(i);
            String address=gatt.getDevice().getAddress();
            if(!address.equals(deviceId)){
                continue;
            }
            List<android.bluetooth.BluetoothGattService> services=gatt.getServices();
            for(int j=0;j<services.size();j++) {
                BluetoothGattService service=services.get(j);
                if(!service.getUuid().toString().equals(serviceId)){
                    continue;
                }
                List<BluetoothGattCharacteristic> characteristics=service.getCharacteristics();
                for(int k=0;k<characteristics.size();k++){
                    BluetoothGattCharacteristic character=characteristics.get(k);
                    if(!character.getUuid().toString().equals(characteristicId)){
                        continue;
                    }

                        Log.i(TAG,"--------------service-----------------"+service.getUuid().toString());
                        Log.i(TAG,"--------------enable characteritic-----------------"+character.getUuid().toString());

                         // A match without NOTIFY or INDICATE leaves p false, so the answer is
                         // code 10002 "no device", the same as when nothing matches.
                         if(((character.getProperties()&BluetoothGattCharacteristic.PROPERTY_NOTIFY)!=0)
                                 ||((character.getProperties()&BluetoothGattCharacteristic.PROPERTY_INDICATE)!=0)){
                             enableNotificationCharacteristic(enable,gatt,character);
                             p=true;
                             // The break leaves only the characteristic loop. The service and
                             // device loops keep going but find nothing further unless a UUID
                             // repeats.
                             break;
                         }
                }
            }
        }

        res.put("flag",p);
        res.put("code",p?0:10002);
        res.put("errMsg",p?"ok":"no device");
        notifyCharacteristicValueChangeCallback.callResponse(res);
    }
    /**
     * The stored callback's characteristicValueChange receives both read results from
     * onCharacteristicRead and notified values from onCharacteristicChanged.
     */
    public void registerOnBLECharacteristicValueChange(Context context,BLERegisterOnBLECharacteristicValueChangeCallback characteristicValueChangeCallback) throws JSONException {
        JSONObject res=check(context);
        Boolean flag=(Boolean)res.get("flag");
        if(!flag){
            characteristicValueChangeCallback.callResponse(res);
            return;
        }
        this.onBLECharacteristicValueChangeCallback=characteristicValueChangeCallback;
        characteristicValueChangeCallback.callResponse(res);
    }
    /**
     * Only starts an asynchronous read, so the answer carries an empty "value". The data arrives
     * later through the callback stored by registerOnBLECharacteristicValueChange. A
     * characteristic that cannot be read, or no match at all, answers 10007 "property not
     * support".
     */
    public void readBLECharacteristicValue(Context context,JSONObject opts, BLEReadBLECharacteristicValueCallback characteristicValueCallback) throws JSONException {
        if(opts == null || characteristicValueCallback==null){
            return;
        }
        JSONObject res=check(context);
        Boolean flag=(Boolean)res.get("flag");
        if(!flag){
            characteristicValueCallback.callResponse(res);
            return;
        }
        if(connectedDevices==null || connectedDevices.size()==0) {
            res.put("code", 10002);
            res.put("errMsg", "no device");
            res.put("flag", false);
            characteristicValueCallback.callResponse(res);
            return;
        }
        String deviceId=opts.getString("deviceId");
        String serviceId=UUIDUtil.uuidFormat(opts.getString("serviceId"));
        String characteristicId=UUIDUtil.uuidFormat(opts.getString("characteristicId"));
        boolean p=false;
        for(int i=0;i<connectedDevices.size();i++){
            BluetoothGatt gatt=connectedDevices.get(i);
            String address=gatt.getDevice().getAddress();
            if(!address.equals(deviceId)){
                continue;
            }
            List<android.bluetooth.BluetoothGattService> services=gatt.getServices();
            for(int j=0;j<services.size();j++) {
                android.bluetooth.BluetoothGattService service=services.get(j);
                if(!service.getUuid().toString().equals(serviceId)){
                    continue;
                }
                List<BluetoothGattCharacteristic> characteristics=service.getCharacteristics();
                for(int k=0;k<characteristics.size();k++){
                    android.bluetooth.BluetoothGattCharacteristic character=characteristics.get(k);
                    if(!character.getUuid().toString().equals(characteristicId)){
                        continue;
                    }
                    if((character.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                        Log.i(TAG,"readCharacteristic");
                        gatt.readCharacteristic(character);
                        p=true;
                        break;
                    }
                }
            }
        }
        res.put("flag",p);
        res.put("code",p?0:10007);
        res.put("errMsg",p?"ok":"property not support");
        res.put("value","");
        characteristicValueCallback.callResponse(res);

    }
    /**
     * "value" is a hex string converted by HexUtils.hexStrToByteArr. An empty string, or one the
     * converter rejects by returning null or by throwing, answers code 10002. Success means
     * writeCharacteristic was called; its boolean result and the later onCharacteristicWrite
     * status are only logged.
     */
    public void writeBLECharacteristicValue(Context context,JSONObject opts, BLEWriteBLECharacteristicValueCallback characteristicValueCallback) throws JSONException {
        if(opts == null || characteristicValueCallback==null){
            return;
        }
        JSONObject res=check(context);
        Boolean flag=(Boolean)res.get("flag");
        if(!flag){
            characteristicValueCallback.callResponse(res);
            return;
        }
        if(connectedDevices==null || connectedDevices.size()==0) {
            res.put("code", 10002);
            res.put("errMsg", "no device");
            res.put("flag", false);
            characteristicValueCallback.callResponse(res);
            return;
        }
        String deviceId=opts.getString("deviceId");
        String serviceId=UUIDUtil.uuidFormat(opts.getString("serviceId"));
        String characteristicId=UUIDUtil.uuidFormat(opts.getString("characteristicId"));
        String value=opts.getString("value");
        if(value==null || value.equals("")){
            res.put("code", 10002);
            res.put("errMsg", "no device");
            res.put("flag",false);
            characteristicValueCallback.callResponse(res);
            return;
        }
        byte[] newdata=null;
        try {
            newdata=HexUtils.hexStrToByteArr(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A hex string that cannot be parsed is answered like an empty value.
        if(newdata==null){
            res.put("code", 10002);
            res.put("errMsg", "no device");
            res.put("flag",false);
            characteristicValueCallback.callResponse(res);
            return;
        }
        Log.i(TAG,"发送数据到:serviceId:"+serviceId+"   characteristicId:"+characteristicId);
        boolean p=false;
        for(int i=0;i<connectedDevices.size();i++){
            BluetoothGatt gatt=connectedDevices.get(i);
            String address=gatt.getDevice().getAddress();
            if(!address.equals(deviceId)){
                continue;
            }
            List<android.bluetooth.BluetoothGattService> services=gatt.getServices();
            for(int j=0;j<services.size();j++) {
                android.bluetooth.BluetoothGattService service=services.get(j);
                if(!service.getUuid().toString().equals(serviceId)){
                    continue;
                }
                List<BluetoothGattCharacteristic> characteristics=service.getCharacteristics();
                for(int k=0;k<characteristics.size();k++) {
                    BluetoothGattCharacteristic characteristic = characteristics.get(k);
                    if (!characteristic.getUuid().toString().equals(characteristicId)) {
                        continue;
                    }
                    // The first matching write property picks the write type, and one write is
                    // issued: a second would be refused while the first is pending.
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                        characteristic.setValue(newdata);
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        boolean r=gatt.writeCharacteristic(characteristic);
                        Log.e(TAG,"WRITE_TYPE_NO_RESPONSE:writeCharacteristic:"+r+"  value:"+value);
                        p=true;
                    } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0) {
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_SIGNED);
                        characteristic.setValue(newdata);

                        boolean r=gatt.writeCharacteristic(characteristic);
                        Log.e(TAG,"WRITE_TYPE_SIGNED:writeCharacteristic:"+r+"  value:"+value);
                        p=true;
                    } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                        characteristic.setValue(newdata);
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        boolean r=gatt.writeCharacteristic(characteristic);

                        Log.e(TAG,"WRITE_TYPE_DEFAULT writeCharacteristic:"+r+"  value:"+value);
                        p=true;
                    }
                    // The search stops at the first characteristic with a matching UUID even when
                    // it has no write property. In that case p stays false and the answer is
                    // 10002.
                    break;
                }
            }
        }
        res.put("flag",p);
        res.put("code",p?0:10002);
        res.put("errMsg",p?"ok":"no device");
        characteristicValueCallback.callResponse(res);
    }
    /*
    * 私有方法
    */

    private void listenBluetoothAdapter(final Context context){
        if(myReceive==null) {
            myReceiveListener = new IBluetoothStatusListener() {
                @Override
                public void onChange(int state) {
                   if(adapterStateChangeCallback!=null){
                       try {
                           JSONObject res=getAdaperStatus(context);
                           res.put("code", state==5?0:10001);
                           res.put("errMsg",state==5?"ok":"not available");
                           adapterStateChangeCallback.stateDidChanged(res);
                       } catch (JSONException e) {
                           e.printStackTrace();
                       }
                   }
                }
            };
            myReceive = new BluetoothStateReceiver(myReceiveListener);
            context.getApplicationContext().registerReceiver(myReceive, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }
    /**
     * Turns the adapter on if it is off and stores it. On hardware without Bluetooth,
     * getDefaultAdapter gives null and myBluetoothAdapter is left as it was.
     */
    private void initBluetoothAdapter(){
        BluetoothAdapter adapter=BluetoothAdapter.getDefaultAdapter();
        if(adapter!=null){
            if(!adapter.isEnabled()){
                adapter.enable();
            }
            myBluetoothAdapter=adapter;
        }

    }
    // 查找
    private void initFoundDevices(){
        if(foundDevices==null) {
            foundDevices = new ArrayList<>();
        }
    }
    private void freeFoundDevices(){
        foundDevices=null;
    }

    private  void initConnectedDevices(){
        if(connectedDevices==null) {
            connectedDevices = new ArrayList<>();
        }
    }
    /**
     * Requests disconnection of each gatt before dropping the list; closing happens later in
     * gattCallback.
     */
    private void freeConnectedDevices(){
        if(connectedDevices!=null){
            for(int i=0;i<connectedDevices.size();i++){
                connectedDevices.get(i).disconnect();
            }
        }
        connectedDevices=null;
    }


    /**
     * Builds the base of most responses, and the first failing test wins in the order system,
     * init, availability. For example, with the adapter never opened and the radio off, the answer
     * is 10000 "not init", not 10001.
     */
    private JSONObject check(Context context) throws JSONException {

        boolean flag=true;
        int code=0;
        String msg="ok";
        boolean s=systemVersionAvailable();
        boolean m1=myBluetoothAdapter!=null;
        boolean m2=isAdapterAvailable(context);
        if(!s){
            msg="system not support";
            code =10009;
            flag=false;
        }else if(!m1){
            msg="not init";
            code=10000;
            flag=false;
        }else if(!m2){
            msg="not available";
            code=10001;
            flag=false;
        }
        JSONObject res=new JSONObject();
        res.put("flag",flag);
        res.put("code",code);
        res.put("errMsg",msg);
        return res;
    }
    /**
     * Adds "discovering" and "available" to check()'s result. "available" reads the system adapter
     * directly, so it can be true while flag is false because the manager was not opened.
     */
    private JSONObject getAdaperStatus(Context context) throws JSONException {
        JSONObject res=check(context);

        Boolean isOn=isAdapterAvailable(context);
        res.put("discovering",discovering);
        res.put("available",isOn);
        return res;
    }
    /**
     * Uses the system default adapter, not myBluetoothAdapter, so it gives the same answer before
     * and after openBluetoothAdapter. It needs both the classic and LE features and an enabled
     * adapter.
     */
    private boolean isAdapterAvailable(Context context){
        boolean m1=context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
        boolean m2=context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        BluetoothAdapter adapter=BluetoothAdapter.getDefaultAdapter();
        return (m1 && m2 && adapter!=null && adapter.isEnabled());
    }
    /**
     * discovering becomes true at once, but the scan itself starts about one second later on a
     * Timer thread. Each discovery start has its own Timer, which ends after its one task; the
     * scan is not started if stopScan ran or another start came in the meantime.
     */
    private void startFoundDevice(List uuids){
        // Set before the delay so that stop and restart calls made during the wait see a discovery
        // in progress and call stopScan.
        discovering=true;
        Timer timer=new Timer();
        scanTimer=timer;
        // The extra thread only schedules the task; the scan is started later on the Timer's own
        // thread, not the caller's.
        Thread t=new Thread(new Runnable() {
            @Override
            public void run() {
                TimerTask task=new TimerTask() {
                    @Override
                    public void run() {
                        // Canceling inside the task ends the Timer thread after this one run,
                        // since no other task is ever scheduled on it.
                        timer.cancel();
                        // Taking the manager's lock makes the scanTimer test and the scan start
                        // atomic with respect to stopScan and startBluetoothDevicesDiscovery,
                        // which are synchronized on the same object.
                        synchronized (BLEManager.this) {
                            if(scanTimer!=timer){
                                return;
                            }
                            // SDK 21 and later use BluetoothLeScanner; older systems fall back to
                            // the deprecated adapter startLeScan.
                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                                startScanLollipop(uuids);
                            }else{
                                startLeScanLegacy(uuids);
                            }
                        }
                    }
                };
                timer.schedule(task,1000);
            }
        });
        t.start();


    }

    /**
     * A null array, used when no services were given, starts the scan without a service filter.
     * Each given string is passed through UUIDUtil.uuidFormat before UUID.fromString parses it.
     */
    private void startLeScanLegacy(List services){
        UUID[] uuids=null;
        if(services!=null && services.size()>0) {
            uuids = new UUID[services.size()];
            for (int i = 0; i < services.size(); i++) {
                String uuidStr = (String) services.get(i);
                uuidStr=UUIDUtil.uuidFormat(uuidStr);
                UUID uuid = UUID.fromString(uuidStr);
                uuids[i] = uuid;
            }
        }
        myBluetoothAdapter.startLeScan(uuids, leScanCallback);
    }
    /**
     * Builds one ScanFilter per service UUID after UUIDUtil.uuidFormat. With no services the
     * filter list stays empty, so every advertiser is reported, and the scan runs in low-latency
     * mode.
     */
    private void startScanLollipop(List services){
        BluetoothLeScanner scanner=myBluetoothAdapter.getBluetoothLeScanner();
        List<ScanFilter> filters=new ArrayList<>();
        if(services!=null && services.size()>0) {
            for (int i = 0; i < services.size(); i++) {
                String uuid = (String) services.get(i);
                uuid = UUIDUtil.uuidFormat(uuid);

                ParcelUuid p = ParcelUuid.fromString(uuid);
                ScanFilter f = new ScanFilter.Builder().setServiceUuid(p).build();
                filters.add(f);
            }
        }
        ScanSettings setting=new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(filters,setting,scanCallback);
    }
    /**
     * Uses the same SDK test as startFoundDevice, so the stop call matches the API the scan was
     * started with. myBluetoothAdapter must still be set.
     */
    private synchronized void stopScan(){
        discovering=false;
        scanTimer=null;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner scanner = myBluetoothAdapter.getBluetoothLeScanner();
            scanner.stopScan(scanCallback);
        }else{
            myBluetoothAdapter.stopLeScan(leScanCallback);
        }
    }
    /**
     * Turns one sighting into a device JSONObject with status 0 and replaces any old entry in
     * foundDevices. It posts the object to BLEHandler as {"new": obj} for an unknown address or
     * {"update": obj} for a known one. Any exception, including the one a null foundDevices
     * causes, is logged and the sighting is dropped.
     */
    private void onFoundDeviceCallback(final String name, final int RSSI, final String deviceId, final String localName, final BluetoothDevice device, final List serviceUUIDs, final byte[] advertisData, final Map serviceData){
               try{
                   JSONObject obj=new JSONObject();
                   obj.put("name",name);
                   obj.put("rssi",RSSI);
                   obj.put("deviceId",deviceId);
                   obj.put("localName",localName);
                   obj.put("device",device);
                   // Status 0 marks an entry not yet sent in an update batch, and because each
                   // sighting replaces the entry, a re-seen device returns to 0. Example: A and B
                   // arrive as new and are sent singly, still at 0. A later update of A that
                   // passes the filters sends [A, B] and sets both to 1, and the next update of B
                   // sends just [B].
                   obj.put("status",0);

                   obj.put("advertisData",HexUtils.byteArrToHexStr(advertisData));
                   if(serviceData!=null){
                       obj.put("serviceData",serviceData);
                   }

                   if(serviceUUIDs!=null){
                       ArrayList uuids=new ArrayList();
                       for(int i=0;i<serviceUUIDs.size();i++){
                           ParcelUuid uuid=(ParcelUuid) serviceUUIDs.get(i);
                           String uid=uuid.getUuid().toString();
                           uuids.add(uid);
                       }
                       obj.put("advertisServiceUUIDs",uuids);
                   }

                   // what 0 is the only message BLEHandler acts on; any other value is ignored.
                   Message msg=new Message();
                   msg.what=0;
                   boolean have=false;
                   for(int i=0;i<foundDevices.size();i++){
                       JSONObject o=foundDevices.get(i);

                       String id=(String)o.get("deviceId");
                       if(id.equals(deviceId)){
                           JSONObject obj2= new JSONObject();
                           obj2.put("update",obj);
                           msg.obj=obj2;
                           foundDevices.set(i,obj);
                           have=true;
                           break;
                       }
                   }
                   if(!have){
                       JSONObject obj2= new JSONObject();
                       obj2.put("new",obj);
                       msg.obj=obj2;
                       foundDevices.add(obj);
                   }
                   // The handler runs on its Looper thread, so the found-device listener is called
                   // there, not on the scan callback thread.
                   handler.sendMessage(msg);

                   Log.d(TAG,obj.toString());
               }catch (Exception e){
                   Log.e(TAG,e.toString());
               }

    }

    /**
     * setCharacteristicNotification only enables delivery inside the local stack; the remote
     * device starts sending after the descriptor write below. A null gatt or characteristic
     * returns without action.
     */
    private void enableNotificationCharacteristic(boolean enable,BluetoothGatt gatt,BluetoothGattCharacteristic characteristic){
        if(gatt == null || characteristic ==null){
            return;
        }
        gatt.setCharacteristicNotification(characteristic, enable);

         List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
         // Only the client configuration descriptor (2902) is written, once, with the notify value
         // or, when enabling an indicate-capable characteristic, the indication value. When both
         // properties are present and enable is true, indication wins.
         for(BluetoothGattDescriptor dp: descriptors){
             if(!dp.getUuid().toString().equals(UUIDUtil.uuidFormat("2902"))){
                 continue;
             }
             if((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0){
                  boolean r=dp.setValue(enable? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                 Log.i(TAG,"***************setCharacteristicNotification ENABLE_NOTIFICATION_VALUE ****************"+r);
                 Log.i(TAG,"***************PROPERTY_NOTIFY characteristic:"+characteristic.getUuid().toString());
             }
             if(enable && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0){
                 boolean r=dp.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                 Log.i(TAG,"***************setCharacteristicNotification ****************"+r);
                 Log.i(TAG,"***************PROPERTY_INDICATE characteristic:"+characteristic.getUuid().toString());
             }


             // The write is asynchronous, and its outcome is only logged in onDescriptorWrite.
             boolean m=gatt.writeDescriptor(dp);
             Log.i(TAG,"***************set notification writeDescriptor ****************"+m);
         }


    }

    /**
     * Called after each delivery to the found-device listener, starting a new throttle window.
     */
    private synchronized void resetInterval(){
        lastInterval=0;
    }
    /**
     * Zeroes interval as well, so the caller must read the new interval afterwards. The canceled
     * Timer stays in myTimer until setTimer replaces it.
     */
    private synchronized void resetTimer(){
        interval=0;
        lastInterval=0;
        if(myTimer!=null){
            myTimer.cancel();
        }
    }
    /**
     * Timer.schedule rejects a period that is not positive, which is why the caller runs this only
     * for interval > 0. The first tick comes after interval ms and then every interval ms, each
     * adding interval to lastInterval.
     */
    private synchronized void setTimer(){
        myTimer=new Timer();
        TimerTask task=new TimerTask() {
            @Override
            public void run() {
                Log.i(TAG,"setTimer");
                // Runs on the Timer thread, while BLEHandler reads and resets lastInterval on its
                // own thread.
                lastInterval+=interval;
            }
        };
        myTimer.schedule(task,interval,interval);
    }

    /**
     * Zeroes the connection timeout and cancels connectorTimer when one is set.
     */
    private void resetConnectorTimer() {
        timeoutInterval = 0;
        if(connectorTimer!=null){
            connectorTimer.cancel();
        }
    }

    /**
     * Always true, so check() never reports code 10009 "system not support".
     */
    private boolean systemVersionAvailable(){
        return true;
    }
    /**
     * Holds the manager through a WeakReference and does nothing once it is gone. It filters and
     * batches found-device messages before calling the listener.
     */
    private static class BLEHandler extends Handler {
        private WeakReference<BLEManager> holder;
        BLEHandler(BLEManager manager){
            holder=new WeakReference<BLEManager>(manager);
        }
        @Override
        public void handleMessage(Message msg) {
            try {
                BLEManager manager = holder.get();
                if (manager == null) {
                    return;
                }
                    switch (msg.what) {
                        case 0: {
                            if (manager.foundDeviceCallback == null) {
                                return;
                            }
                            // A "new" message has no "update" key, so get throws and update stays
                            // null; a null update therefore means a first sighting.
                            JSONObject dataObj = (JSONObject) msg.obj;
                            JSONObject update=null;
                            try {
                                update = (JSONObject)dataObj.get("update");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Without duplicates allowed, repeat sightings are dropped and only
                            // first sightings are delivered.
                            if(!manager.allowDuplicatesKey && update!=null){
                                return;
                            }
                            // Repeats are dropped while fewer than interval ms have been credited
                            // since the last delivery. With interval 1000 and a tick that has just
                            // raised lastInterval to 1000, the test 1000 > 1000 fails and the
                            // repeat goes through.
                            if (manager.allowDuplicatesKey && update!=null && manager.interval > 0 && manager.interval > manager.lastInterval) {
                                return;
                            }
                            ArrayList devices = new ArrayList();
                            JSONObject newDevice = null;
                            try {
                                newDevice = dataObj.getJSONObject("new");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // A first sighting is delivered alone. A repeat that passed the
                            // filters delivers every entry still at status 0 and marks each one as
                            // sent.
                            if (newDevice != null) {
                                devices.add(newDevice);
                            } else {
                                if(update!=null && manager.foundDevices!=null) {
                                    for (int j = 0; j < manager.foundDevices.size(); j++) {
                                        JSONObject d = manager.foundDevices.get(j);
                                        int status = (Integer) d.get("status");
                                        if (status == 0) {
                                            devices.add(d);
                                            d.put("status", 1);
                                            manager.foundDevices.set(j, d);

                                        }
                                    }
                                }
                            }

                            Log.e("connect",devices.toString());
                            // Resetting after first-sighting deliveries too means that any
                            // delivery restarts the throttle window.
                            manager.resetInterval();
                            // The listener receives an ArrayList of device JSONObjects on the
                            // handler's thread.
                            manager.foundDeviceCallback.foundDevice(devices);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
            }catch (JSONException e){
                e.printStackTrace();
            }

            super.handleMessage(msg);
        }
    }
    /**
     * Builds a new WFTimeDelayUtil on each call, replacing the field, and starts it with
     * timeoutInterval; when it fires it only logs.
     */
    public void delayCheck(){
        connectTimeoutTimer = new WFTimeDelayUtil();
        connectTimeoutTimer.start(timeoutInterval, new WFTimeDelayUtil.delayCallback() {
            @Override
            public void callResponse() {
                Log.e(TAG,"timeout");

            }
        });
    }
    /*
    * 回调定义
    */
    public interface BLEAdapterStateCallback{
        void callResponse(Object res);
    }

    /**
     * openResponse answers openBluetoothAdapter and also a failed check() in
     * closeBluetoothAdapter. closeResponse answers a successful closeBluetoothAdapter, and
     * availableResponse answers isBluetoothAdapterAvaiable.
     */
    public interface BLEAdapterSwitchCallback{
        void openResponse(Object res);
        void closeResponse(Object res);
        void availableResponse(Object res);

    }

    /**
     * callResponse answers the registration; stateDidChanged then fires on each adapter state
     * broadcast with the fresh status.
     */
    public interface BLEAdapterStateChangeCallback{
        void stateDidChanged(Object res);
        void callResponse(Object res);
    }

    public interface BLEStartDevicesDiscoveryCallback{
        void callResponse(Object res);
    }

    public interface  BLEStopDevicesDiscoveryCallbacck{
        void callResponse(Object res);
    }

    /**
     * callResponse answers the registration; foundDevice receives device lists from BLEHandler.
     */
    public interface BLEFoundDeviceCallback{
        void foundDevice(Object res);
        void callResponse(Object res);
    }

    public interface BLEGetBluetoothDevicesCallback{
        void callResponse(Object res);
    }

    public interface  BLEGetConnectedBluetoothDevicesCallback{
        void callResponse(Object res);
    }

    /**
     * connectionStateChanged gets "deviceId" and "connected" from gattCallback for each link
     * change.
     */
    public interface BLEOnBLEConnectionStateChangeCallback{
        void connectionStateChanged(Object res);
        void callResponse(Object res);
    }

    public interface BLECreateBLEConnectionCallback{
        void callResponse(Object res);
    }

    public interface BLECloseBLEConnectionCallback{
        void callResponse(Object res);
    }

    public interface  BLEGetBLEDeviceServicesCallback{
        void callResponse(Object res);
    }

    public interface BLEGetBLEDeviceCharacteristicsCallback{
        void callResponse(Object res);
    }

    public interface BLENotifyBLECharacteristicValueChangeCallback{
        void callResponse(Object res);
    }

    /**
     * characteristicValueChange receives code, deviceId, serviceId, characteristicId and a hex
     * "value"; read results also carry "flag" true.
     */
    public interface  BLERegisterOnBLECharacteristicValueChangeCallback{
        void callResponse(Object res);
        void characteristicValueChange(Object res);
    }

    /**
     * callResponse only confirms that the read was issued; the value itself arrives through the
     * characteristic-change listener.
     */
    public interface  BLEReadBLECharacteristicValueCallback{
        void callResponse(Object res);
    }

    public interface BLEWriteBLECharacteristicValueCallback{
        void callResponse(Object res);
    }

    /*
* BLE回调
* */
    private BluetoothAdapter.LeScanCallback leScanCallback=new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if(foundDevices==null){
                return;
            }

            ScanRecordUtil  record=ScanRecordUtil.parseFromBytes(scanRecord);
            // name and localName both come from the remote device.
            String name=device.getName()==null?"":device.getName();
            String localName=device.getName()==null?"":device.getName();
            String deviceId=device.getAddress();
            List serviceUUIDs=record.getServiceUuids();
            byte[] advertisData=BluetoothUtil.getManufacturerSpecificData(record);
            Map<String,String> data=new HashMap<>();
            try {
                // Service data is keyed by UUID string with hex values. A failure here is logged
                // and leaves the map with whatever was added before it.
                for (Map.Entry<ParcelUuid, byte[]> entry : record.getServiceData().entrySet()) {
                    ParcelUuid key = entry.getKey();
                    byte[] value = entry.getValue();
                    data.put(String.valueOf(key.getUuid()),HexUtils.byteArrToHexStr(value));
                }
            }catch (Exception e){
                Log.d("ble serviceData",e.toString());
            }
            Log.e("pTLV", "----------------1--------------");
            Log.e("pTLV", data.toString());
            Log.e("pTLV",advertisData.toString());
            onFoundDeviceCallback(name,rssi,deviceId,localName,device,serviceUUIDs,advertisData,data);
        }
    };//api<21

    /**
     * SDK 21 scan callback: "name" is the advertised name from the scan record and "localName" is
     * the device's own name, both falling back to "".
     */
    private ScanCallback scanCallback=new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            ScanRecord record=result.getScanRecord();
            BluetoothDevice device=result.getDevice();
            String name="";
            // A null scan record throws here; the exception is caught and name stays "".
            try {
                if(record.getDeviceName()!=null){
                    name=record.getDeviceName();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            String localName= device.getName()!=null?device.getName(): "";

            int RSSI=result.getRssi();

            String deviceId=device.getAddress();
            List serviceUUIDs=null;
            byte[] advertisData=null;
            Map<String,String> data=new HashMap<>();
            // Without a scan record, advertisData stays null and data stays empty.
            if(record!=null) {
                serviceUUIDs = record.getServiceUuids();
                advertisData = BluetoothUtil.getManufacturerSpecificData(record);
                try {
                    for (Map.Entry<ParcelUuid, byte[]> entry : record.getServiceData().entrySet()) {
                        ParcelUuid key = entry.getKey();
                        byte[] value = entry.getValue();
                        data.put(String.valueOf(key.getUuid()), HexUtils.byteArrToHexStr(value));
                    }
                } catch (Exception e) {
                    Log.d("ble serviceData", e.toString());
                }

            }
            onFoundDeviceCallback(name,RSSI,deviceId,localName,device,serviceUUIDs,advertisData,data);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };
    /**
     * Shared by every connection made by createBLEConnection. It keeps connectedDevices in step
     * with link state and forwards connection changes and characteristic values to the stored
     * listeners.
     */
    private BluetoothGattCallback gattCallback=new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A connected gatt is added once, compared by object identity, and service discovery
            // is started so the service queries have data to read. With a null list, a connected
            // state skips both branches and only reaches the listener.
            if(connectedDevices!=null && newState== BluetoothGatt.STATE_CONNECTED){
                //根据回调绑定connectedDevices
                boolean f=false;
                for(int j=0;j<connectedDevices.size();j++){
                    if(connectedDevices.get(j)==gatt){
                        f=true;
                        break;
                    }
                }
                if(!f){
                    Log.d(TAG,gatt.toString());
                    connectedDevices.add(gatt);
                    gatt.discoverServices();
                }
            }else if(newState==BluetoothGatt.STATE_DISCONNECTED){
                Log.d(TAG,gatt.toString());
                // close releases the gatt even when connectedDevices is null. The entry is then
                // removed, so later lookups by address no longer find it.
                gatt.close();
                //清理connectedDevices
                if(connectedDevices==null){
                    return;
                }
                for(int i=0;i<connectedDevices.size();i++){
                    BluetoothGatt g=connectedDevices.get(i);
                    if(g==gatt){
                        connectedDevices.remove(i);
                        break;
                    }
                }
            }
            Log.i(TAG,gatt.toString());
            if(onBLEConnectionStateChangeCallback!=null) {
                Log.d(TAG,gatt.toString());
                String deviceId=gatt.getDevice().getAddress();
                // Every state other than STATE_CONNECTED, including connecting and disconnecting,
                // is reported as connected false.
                boolean connected=newState==BluetoothGatt.STATE_CONNECTED?true:false;
                JSONObject res=new JSONObject();
                try {
                    res.put("deviceId",deviceId);
                    res.put("connected",connected);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                onBLEConnectionStateChangeCallback.connectionStateChanged(res);
            }



        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            Log.i(TAG,gatt.toString());

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            if(onBLECharacteristicValueChangeCallback!=null){
                String deviceId=gatt.getDevice().getAddress();
                String serviceId=characteristic.getService().getUuid().toString();
                String characteristicId=characteristic.getUuid().toString();
                byte[] value=characteristic.getValue();
                String str="";
                try {
                    str=HexUtils.byteArrToHexStr(value);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                JSONObject res=new JSONObject();
                try {
                    res.put("code",0);
                    res.put("flag",true);
                    res.put("deviceId",deviceId);
                    res.put("serviceId",serviceId);
                    res.put("characteristicId",characteristicId);
                    res.put("value",str);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                onBLECharacteristicValueChangeCallback.characteristicValueChange(res);
            }


        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            Log.e(TAG,"onCharacteristicWrite"+characteristic.getUuid().toString()+" status="+status+"success="+(status==BluetoothGatt.GATT_SUCCESS?"true":"false"));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            Log.e(TAG,"onDescriptorWrite"+descriptor.toString()+"status="+status);

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            Log.e(TAG,"onCharacteristicChanged");
            if(onBLECharacteristicValueChangeCallback!=null){
                    String deviceId=gatt.getDevice().getAddress();
                    String serviceId=characteristic.getService().getUuid().toString();
                    String characteristicId=characteristic.getUuid().toString();
                    byte[] data=characteristic.getValue();
                    String str=HexUtils.byteArrToHexStr(data);
                    JSONObject res=new JSONObject();
                    try {
                        res.put("code",0);
                        res.put("deviceId",deviceId);
                        res.put("serviceId",serviceId);
                        res.put("characteristicId",characteristicId);
                        res.put("value",str);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    onBLECharacteristicValueChangeCallback.characteristicValueChange(res);

            }
        }
    };


    /**
     * Builds a 23-byte manufacturer data block: two fixed prefix bytes, the 16 UUID bytes, major
     * and minor as big-endian pairs, then txPower. The block is registered under manufacturer ID
     * 0x4c.
     */
    public static AdvertiseData createIBeaconAdvertiseData(UUID uuid, short major, short minor, byte txPower) {
        // Removing the hyphens leaves 32 hex digits, which the loop turns into 16 bytes two digits
        // at a time.
        String strUuid = uuid.toString().replaceAll("-", "").toLowerCase();

        String[] strs = strUuid.split("");
        byte[] uuidBytes = new byte[16];
        byte bLow;
        byte bHig;
        // Older runtimes put an empty string before the first character; newer ones do not.
        for (int i = strs[0].isEmpty()?1:0,j=0; i < strs.length ; ) {
            // The first digit of a pair becomes the high nibble, so "a3" gives 0xa0 | 0x03 = 0xa3.
            // A single digit is at most 15, so the OR never overlaps.
            bHig = (byte) (Integer.parseInt(strs[i++], 16)<<4);
            bLow = (byte) Integer.parseInt(strs[i++],16);
            uuidBytes[j++] = (byte) (bHig | bLow);
        }
        // High byte first, so major 0x1234 gives {0x12, 0x34}. A negative short such as -2 keeps
        // its two's-complement bytes {0xFF, 0xFE}.
        byte[] majorBytes = new byte[]{(byte) (major >> 8), (byte) (major & 0xff)};
        byte[] minorBytes = new byte[]{(byte) (minor >> 8), (byte) (minor & 0xff)};
        byte[] txPowerBytes = new byte[]{txPower};

        byte[] manufacturerData = new byte[23];
        //设置前面2个字节的值
        System.arraycopy(new byte[]{(byte) 0x1a, (byte) 0x01}, 0, manufacturerData, 0, 2);
        //设置UUID的16字节的值，从第2个字节开始
        System.arraycopy(uuidBytes, 0, manufacturerData, 2, 16);
        //设置major字节的值，从第18个字节开始
        System.arraycopy(majorBytes, 0, manufacturerData, 18, 2);
        //设置minor字节的值，从第20个字节开始
        System.arraycopy(minorBytes, 0, manufacturerData, 20, 2);
        //设置txPower字节的值，从第22个字节开始
        System.arraycopy(txPowerBytes, 0, manufacturerData, 22, 1);

        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        //公司识别码，4c表示Apple公司，即iBecon的公司识别码为0x4c
        builder.addManufacturerData(0x4c, manufacturerData);
        return builder.build();
    }
    private void setConnectorTimer(){
        resetConnectorTimer();
        delayCheck();
    }
}
