/*
 * Exposes Bluetooth printing to a web view as a plugin. JavaScript calls init, scanDevice,
 * findBoundDevice, connect and printText, and results return as JSON strings through injected
 * javascript: calls to the uexBluePrint callbacks named in JsConst. init, connect and
 * stopScanDevice only queue a message, and onHandleMessage later runs their *Msg counterparts.
 * init should come first because only it sets the callback view; until then every callback is
 * dropped. Connecting and writing go through a BluetoothService, which reports back on the private
 * handler, while discovery results arrive through the broadcast receiver that scanDevice
 * registers.
 */
package com.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.bluetooth.model.BluetoothDeviceVO;
import com.bluetooth.model.ConnectedVO;
import com.bluetooth.model.PrintResultVO;
import com.bluetooth.model.ResultVO;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;

public class EUExBluetooth extends EUExBase {

    private static final String BUNDLE_DATA = "data";
    /**
     * What codes for messages queued on mHandler; onHandleMessage handles MSG_INIT, MSG_CONNECT
     * and MSG_STOP_SCAN_DEVICE and passes any other code to the base class.
     */
    private static final int MSG_INIT = 1;
    private static final int MSG_CONNECT = 2;
    private static final int MSG_DISCONNECT = 3;
    private static final int MSG_SCAN_DEVICE = 4;
    private static final int MSG_STOP_SCAN_DEVICE = 5;
    /**
     * Charset name used by printText. It stays null until init, and init stores an empty string
     * when the option is absent; both cases fall back to GBK.
     */
    private String mCharFormat = null;
    /**
     * Set only by initMsg; callBackPluginJs sends nothing while it is null.
     */
    private EBrowserView mCallbackView;
    // 列表数据
    private List<BluetoothDeviceVO> dataList = new ArrayList<BluetoothDeviceVO>();
    private Gson mGson = new Gson();
    /**
     * True between scanDevice and clean, so the receiver is never registered twice and clean
     * unregisters only a registered receiver.
     */
    private boolean mReceiverRegistered;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Address of the last connect request, copied by handler into every cbConnect payload, for
     * both success and failure.
     */
    private String connectAddress;
    private BluetoothService mBluetoothService;
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    // Message types sent from the BluetoothService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * Values of msg.what posted by BluetoothService and matched in handler; for
     * MESSAGE_STATE_CHANGE the new state is read from arg1.
     */
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_TOAST = 5;
    // 常量
    // Intent request codes
    private static final int REQUEST_ENABLE_BT = 1;
    // Connection states
    public static final int STATE_NONE = 0;
    /**
     * Compared with msg.arg1 and with BluetoothService.getState(); only STATE_CONNECTED and
     * STATE_NONE reach the page, as connectState 3 and 0.
     */
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    /**
     * 蓝牙搜索
     */


    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Reports each scanned device on onLeScan with name and address only, without the
            // finish flag that the broadcast path sets.
            BluetoothDeviceVO deviceVO = new BluetoothDeviceVO();
            deviceVO.setAddress(device.getAddress());
            deviceVO.setName(device.getName());
            callBackPluginJs(JsConst.ON_LE_SCAN, mGson.toJson(deviceVO));
        }

    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both discovery actions report on the same onLeScan callback, and the finish field
            // tells them apart: 1 for a found device, 0 once discovery is over.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // 获取蓝牙设备
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Paired devices are skipped here; findBoundDevice reports them separately through
                // cbDiscovery.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    Toast.makeText(mContext, "发现新设备", Toast.LENGTH_SHORT).show();
                    // 返回结果给前端
                    BluetoothDeviceVO mBluetoothDeviceVO = new BluetoothDeviceVO();
                    mBluetoothDeviceVO.setName(device.getName());
                    mBluetoothDeviceVO.setAddress(device.getAddress());
                    mBluetoothDeviceVO.setFinish(1);
                    callBackPluginJs(JsConst.ON_LE_SCAN, mGson.toJson(mBluetoothDeviceVO));
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // 回显结果给前端
                Toast.makeText(mContext, "完成发现", Toast.LENGTH_SHORT).show();
                // The end marker carries only finish = 0, so name and address are left unset in
                // its JSON.
                BluetoothDeviceVO mBluetoothDeviceVO = new BluetoothDeviceVO();
                mBluetoothDeviceVO.setFinish(0);
                callBackPluginJs(JsConst.ON_LE_SCAN, mGson.toJson(mBluetoothDeviceVO));
            }
        }
    };


    public EUExBluetooth(Context context, EBrowserView inParent) {
        // handler is already built at this point, even though it is declared at the bottom of the
        // class, because field initializers run right after super returns and before this body.
        super(context, inParent);
        // 初始化service
        mBluetoothService = new BluetoothService(context, mBluetoothAdapter, handler);
    }

    @Override
    protected boolean clean() {
        // One unregisterReceiver call removes the receiver for both filters that scanDevice
        // registered.
        if (mReceiverRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }
        return true;
    }

    /**
     * Queues the raw arguments in a Bundle under BUNDLE_DATA; the work happens in initMsg when
     * onHandleMessage takes the MSG_INIT message.
     */
    public void init(String[] parm) {
        Message msg = new Message();
        msg.obj = this;
        msg.what = MSG_INIT;
        Bundle bd = new Bundle();
        bd.putStringArray(BUNDLE_DATA, parm);
        msg.setData(bd);
        mHandler.sendMessage(msg);
    }

    private void initMsg(String[] parm) {
        mGson = new Gson();
        if (parm != null && parm.length > 0) {
            try {
                String json = parm[0];
                // Expects a JSON object in parm[0]. A parse failure leaves mCharFormat unchanged,
                // and a missing key yields an empty string.
                mCharFormat = new JSONObject(json).optString("charFormat");
            } catch (JSONException e) {

            }
        }
        // 初始化蓝牙
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        // 设置回调view
        mCallbackView = mBrwView;
        // 判断蓝牙
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            callBackResult(true);
        } else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    /**
     * Only registers the discovery receiver and shows a toast; discovery itself is started by
     * findBoundDevice, so this must be called before it for found devices to be reported.
     */
    public void scanDevice(String[] parm) {
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        // 注册广播
        if (!mReceiverRegistered) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            mContext.registerReceiver(mReceiver, filter);
            IntentFilter filter1 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            mContext.registerReceiver(mReceiver, filter1);
            mReceiverRegistered = true;
        }
        Toast.makeText(mContext, "搜索中...", Toast.LENGTH_SHORT).show();

    }

    /**
     * Rebuilds dataList from the paired devices and restarts discovery. Paired devices come back
     * at once through cbDiscovery, and new ones come later through the receiver.
     */
    public void findBoundDevice(String[] parm) {
        // 返回已配对的设备信息，并开始搜索新设备

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (mBluetoothService == null)
            mBluetoothService = new BluetoothService(mContext, mBluetoothAdapter, handler);

        if (parm != null) {
            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                Toast.makeText(mContext, "mBluetoothAdapter==null", Toast.LENGTH_SHORT).show();
            }
            // 获取已配对蓝牙设备
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            // Cleared on each call, so a repeat call does not duplicate entries.
            dataList.clear();
            // 开始搜索新设备
            doDiscovery();
            // With two paired devices the payload is a JSON array of two objects. With none it is
            // a single object whose name and address are the string "null", not an array.
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    // 设备的名字和地址
                    String name = device.getName();
                    String address = device.getAddress();
                    BluetoothDeviceVO mBluetoothDeviceVO = new BluetoothDeviceVO();
                    mBluetoothDeviceVO.setName(name);
                    mBluetoothDeviceVO.setAddress(address);
                    dataList.add(mBluetoothDeviceVO);
                }
                Toast.makeText(mContext, "有发现", Toast.LENGTH_SHORT).show();
                callBackPluginJs(JsConst.CALLBACK_DISCOVERY, mGson.toJson(dataList));
            } else {
                //返回空的数据
                BluetoothDeviceVO mBluetoothDeviceVO = new BluetoothDeviceVO();
                mBluetoothDeviceVO.setName("null");
                mBluetoothDeviceVO.setAddress("null");
                Toast.makeText(mContext, "无发现", Toast.LENGTH_SHORT).show();
                callBackPluginJs(JsConst.CALLBACK_DISCOVERY, mGson.toJson(mBluetoothDeviceVO));
            }
        } else {
            // A null argument array is only acknowledged with a toast; nothing is scanned or sent
            // back.
            Toast.makeText(mContext, "-------", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Start device discover with the BluetoothAdapter
     */
    private void doDiscovery() {
        // If we're already discovering, stop it
        if (mBluetoothAdapter == null) {
            Toast.makeText(mContext, "蓝牙适配为空,请初始化", Toast.LENGTH_SHORT).show();
        } else {
            // A discovery in progress is cancelled first so that startDiscovery begins a new full
            // scan.
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
            // Request discover from BluetoothAdapter
            mBluetoothAdapter.startDiscovery();
        }

    }

    private void cancelDiscovery() {
        // If we're already discovering, stop it
        if (mBluetoothAdapter == null) {
            Toast.makeText(mContext, "适配为空", Toast.LENGTH_SHORT).show();
        } else {
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
            Toast.makeText(mContext, "停止搜索", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Queues MSG_STOP_SCAN_DEVICE with no arguments; stopScanDeviceMsg ignores its parameter and
     * just cancels discovery.
     */
    public void stopScanDevice(String[] parm) {
        Message msg = new Message();
        msg.obj = this;
        msg.what = MSG_STOP_SCAN_DEVICE;
        mHandler.sendMessage(msg);
    }


    private void stopScanDeviceMsg(String[] parm) {
        cancelDiscovery();
    }

    /**
     * 连接蓝牙
     */
    public void connect(String[] parm) {
        // Arguments are checked before queuing so that a missing address is reported at once
        // through errorCallback.
        if (parm == null || parm.length < 1) {
            errorCallback(0, 0, "error params!");
            return;
        }
        Message msg = new Message();
        msg.obj = this;
        msg.what = MSG_CONNECT;
        Bundle bd = new Bundle();
        bd.putStringArray(BUNDLE_DATA, parm);
        msg.setData(bd);
        mHandler.sendMessage(msg);
    }

    private void connectMsg(String[] parm) {
        String json = parm[0];
        String address = null;
        try {
            // Expects {"address": "..."}. Upper-casing lets lowercase input pass
            // checkBluetoothAddress, which accepts only uppercase hex, so "aa:bb:cc:dd:ee:ff"
            // becomes "AA:BB:CC:DD:EE:FF".
            address = new JSONObject(json).optString("address").toUpperCase();
        } catch (JSONException e) {

            e.printStackTrace();
        }
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            errorCallback(0, 0, "error params!");
            return;
        }
        // If no adapter has been fetched yet by init or a scan call, the request is dropped with
        // no callback.
        if (mBluetoothAdapter != null && address != null) {
            connectBluetooth(address);
        }
    }

    /**
     * Gets the device for the address, asks the service to connect, and records connectAddress so
     * that handler can include it when the service reports the outcome.
     */
    private void connectBluetooth(String address) {
        if (mBluetoothService == null)
            mBluetoothService = new BluetoothService(mContext, mBluetoothAdapter, handler);
        // Get the BLuetoothDevice object
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mBluetoothService.connect(device);
        connectAddress = address;
        // The toast appears only if the service already reports STATE_CONNECTED at this moment;
        // the cbConnect success callback comes from handler.
        if (mBluetoothService.getState() == STATE_CONNECTED) {
            Toast.makeText(mContext, "已经连接上蓝牙设备", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 回调蓝牙打开结果
     */
    private void callBackResult(boolean result) {
        // Sends resultCode 1 or 0 with name "bluetooth_open" to cbInit; both initMsg and
        // onActivityResult use it.
        ResultVO resultVO = new ResultVO();
        resultVO.setResultCode(result ? 1 : 0);
        resultVO.setName("bluetooth_open");
        callBackPluginJs(JsConst.CALLBACK_INIT, mGson.toJson(resultVO));
    }

    /**
     * 回调Js
     */
    private void callBackPluginJs(String methodName, String jsonData) {
        if (mCallbackView != null) {
            // Guards the call with if(name) so that an undefined JS callback is skipped. For
            // example, CALLBACK_INIT gives
            // javascript:if(uexBluePrint.cbInit){uexBluePrint.cbInit('{...}');}.
            String js = "javascript:if(" + methodName + "){" + methodName + "('" + jsonData + "');}";
            mCallbackView.addUriTask(js);
        }
    }

    // 开启蓝牙请求的结果
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // Any result other than RESULT_OK, including a dismissed dialog, is reported as
                // resultCode 0.
                if (resultCode == Activity.RESULT_OK) {
                    callBackResult(true);
                } else {
                    callBackResult(false);
                }
        }
    }

// =================打印==================================================================

    /**
     * 打印字符串
     */
    public void printText(String[] parm) {
        if (mBluetoothService == null) {
            Toast.makeText(mContext, "蓝牙未连接", Toast.LENGTH_SHORT).show();
        } else {
            String json = parm[0];
            // Concatenates every top-level value in the order keys() returns them, with no
            // separator between values.
            StringBuffer sb = new StringBuffer();
            try {
                JSONObject mJSONObject = new JSONObject(json);
                // 获取所有key
                @SuppressWarnings("unchecked")
                Iterator<String> it = mJSONObject.keys();
                while (it.hasNext()) {// 遍历所有key
                    String key = it.next();
                    String value = mJSONObject.getString(key);
                    if (key.equals("content")) {
                        // Commas inside content are dropped: "a,b,c" prints as "abc".
                        String[] array = value.split(",");
                        for (int i = 0; i < array.length; i++) {

                            sb.append(array[i]);
                        }

                    } else {
                        sb.append(value);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback(0, 0, "error params!");
                return;
            }
            try {
                // An unknown charset name throws here and is reported as "error params!".
                // Completion is reported later by handler's MESSAGE_WRITE case, not by this
                // method.
                byte[] mBytes = sb.toString().getBytes(mCharFormat == null || mCharFormat.isEmpty() ? "GBK" : mCharFormat);
                mBluetoothService.write(mBytes);
            } catch (Exception e) {
                e.printStackTrace();
                errorCallback(0, 0, "error params!");
            }

        }
    }

    /**
     * 打印条形码
     */
    public void printCode(String[] parm) {
        // Hands the service and the raw first argument to PrintUtils; no callback is sent from
        // here.
        new PrintUtils(mBluetoothService, parm[0]);
    }


    /**
     * handler
     */
    @Override
    public void onHandleMessage(Message message) {
        if (message == null) {
            return;
        }
        // The Bundle holds the original argument array under BUNDLE_DATA for the cases that read
        // it.
        Bundle bundle = message.getData();
        switch (message.what) {
            case MSG_INIT:
                initMsg(bundle.getStringArray(BUNDLE_DATA));
                break;
            case MSG_CONNECT:
                connectMsg(bundle.getStringArray(BUNDLE_DATA));
                break;
            case MSG_STOP_SCAN_DEVICE:
                stopScanDeviceMsg(bundle.getStringArray(BUNDLE_DATA));
                break;
            // 复写
            default:
                // Codes this class does not handle go to the base class.
                super.onHandleMessage(message);
        }
    }

    /**
     * The Handler that gets information back from the BluetoothService
     */
    private Handler handler = new Handler() {
        // Bound to the looper of the thread that built this plugin, since the no-argument Handler
        // constructor uses the current thread's looper; it turns service events into JS callbacks.
        @Override
        public void handleMessage(Message msg) {
            // 可以根据status 回调不同的状态
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    // Only STATE_CONNECTED is forwarded; other state changes produce no callback.
                    switch (msg.arg1) {
                        case STATE_CONNECTED: {
                            ConnectedVO mConnectedVO = new ConnectedVO();
                            mConnectedVO.setAddress(connectAddress);
                            mConnectedVO.setConnectState(STATE_CONNECTED);
                            callBackPluginJs(JsConst.CALLBACK_CONNECT, mGson.toJson(mConnectedVO));
                            break;
                        }
                    }
                    break;
                case MESSAGE_WRITE: {
                    // 打印完成回调
                    PrintResultVO mPrintResultVO = new PrintResultVO();
                    // Every MESSAGE_WRITE yields a success report with resultCode 1; this path
                    // never sends a failure code.
                    mPrintResultVO.setResultCode(1);
                    mPrintResultVO.setName("print");
                    callBackPluginJs(JsConst.CALLBACK_PRINT, mGson.toJson(mPrintResultVO));
                    break;
                }
                case MESSAGE_TOAST: {
                    // 蓝牙连接失败回调
                    ConnectedVO mConnectedVO = new ConnectedVO();
                    mConnectedVO.setAddress(connectAddress);
                    // connectState 0 together with the last requested address tells the page that
                    // the connection ended or failed.
                    mConnectedVO.setConnectState(STATE_NONE);
                    callBackPluginJs(JsConst.CALLBACK_CONNECT, mGson.toJson(mConnectedVO));
                    break;
                }
            }
        }
    };

}
