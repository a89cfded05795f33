/*
 * Gives apps one entry point for finding, connecting to and tracking a Bluetooth LE meter or LCU
 * device, on top of ConnectAPI and ServiceManager. init registers the private iCallback as the
 * only internal listener. Every scan, connect, data and error event passes through iCallback,
 * which updates the shared ConnectBean and forwards the event to each registered HexCallback.
 * Connecting by name only starts a scan. autoConnect then turns a matching scan result into a
 * connect with an address, which arms a 55-second timeout before calling ConnectAPI. Failures and
 * finished scans go to switchConnect, which retries the last name or moves on through
 * deviceInfoBeanList. The command methods are gated by verifyConnect.
 */
package com.renbevex.bluetooth.smartDeviceReader;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.renbevex.bluetooth.AbstractHexCallback;
import com.renbevex.bluetooth.HexBluetoothConstant;
import com.renbevex.bluetooth.HexBluetoothManager;
import com.renbevex.bluetooth.HexCallback;
import com.renbevex.bluetooth.HexDevice;
import com.renbevex.bluetooth.ServiceManager;
import com.renbevex.bluetooth.bean.ConnectBean;
import com.renbevex.bluetooth.bean.DeviceInfoBean;
import com.renbevex.bluetooth.bean.LcuStateBean;
import com.renbevex.bluetooth.util.DateTimeTool;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 接口通信
 * <p/>
 * 连接前调用：<br/>
 * 1，init<br/>
 * 2，addListener<br/>
 * 3，scanDevice<br/>
 * 4，connect<br/>
 * 连接后调用<br/>
 * 1,onDestroy<br/>
 * <p/>
 * 注意事项：<br/>
 * 1，不允许直接操作和修改ConnectBean参数<br/>
 * 2，不允许多个activity添加回调监听，可能造成多次收到数据<br/>
 */

public class HexClientAPI {
    private final String TAG = HexClientAPI.class.getName();
    private static HexClientAPI instance;
    private boolean initialize = false;
    /**
     * Every event that iCallback receives is forwarded to each entry here, in the order the
     * entries were added.
     */
    private List<HexCallback> listeners = new ArrayList<>();
    /**
     * Candidate devices that switchConnect moves through when more than one is configured.
     */
    private List<DeviceInfoBean> deviceInfoBeanList = new ArrayList<>();
    /**
     * Connection state shared by all methods; ConnectAPI.verifyConnect also reads its connecting
     * flag.
     */
    private ConnectBean connectBean = new ConnectBean();
    /**
     * Scan results are appended on every callback without removing repeats, and the list is
     * cleared only by onDestroy; isExistDeviceName searches it.
     */
    private List<BluetoothDevice> deviceList = new ArrayList<>();
    public static final String ACTION_METER_NOTIFY = "HEX.Meter.NOTIFY.ACTION";
    public static final String ACTION_RELAY_NOTIFY = "HEX.Relay.NOTIFY.ACTION";
    public static final String ACTION_METER_FREEZE = "HEX.Meter.NOTIFY.FREEZE";
    public static final String ACTION_GET_FREEZE_DEVICE = "HEX.SYNCHRONIZE.DEVICE.FREEZE";
    /**
     * connectFail retries only while connectFailCount is below this value, so at most three
     * retries happen before a success or autoReadDevice resets the count.
     */
    private final int RETRY_CONNECT = 3;
    /**
     * Selects which error the countdown raises: 20003 for this type, 20004 for
     * TYPE_COMMAND_TIMEOUT.
     */
    public static final int TYPE_CONNECT_TIMEOUT = 24;
    public static final int TYPE_COMMAND_TIMEOUT = 25;
    private ScheduledFuture future;
    /**
     * The name that scan results are matched against; it is set to "-1" after a success or a
     * disconnect, so from then on only lastConName can match.
     */
    private String readyConnectName;
    private String readyAddress;
    /**
     * The most recently requested name; it becomes connectBean.deviceName on success, and
     * switchConnect retries it.
     */
    private String lastConName;
    /**
     * At most one countdown exists at a time, held as this task plus the future that schedules it.
     */
    private TimerTask timerTask;
    private Context mContext;

    public static HexClientAPI getInstance() {
        if (instance == null) {
            synchronized (HexClientAPI.class) {
                if (instance == null) {
                    instance = new HexClientAPI();
                }
            }
        }
        return instance;
    }


    public boolean init(@NonNull Context context) {
        // Returns early once initialized, so repeated calls do not register iCallback again.
        if (initialize) {
            return true;
        }
        mContext = context;
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(context, "Bluetooth not supported", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Passing iCallback lets ConnectAPI.encryptionVerify report success back into
        // onConnectSuccess below.
        initialize = ConnectAPI.getInstance().init(context, iCallback);
        ServiceManager.getInstance().initService(context);
        ServiceManager.getInstance().getReceiver().addListener(iCallback);
        return initialize;
    }


    /****************************************************↓ 连接接口↓*************************************************/
    public void connect(@NonNull String deviceName) {
        connect(deviceName, null, null);
    }

    public void connect(@NonNull String deviceName, @NonNull String address) {
        connect(deviceName, address, null);
    }

    /**
     * A connect before init reports error 20002 to listeners, while Bluetooth being off or an
     * empty name returns silently.
     */
    public void connect(String deviceName, String deviceAddress, HexCallback cBack) {
        if (!initialize) {
            Log.e(TAG, "HexClient Not Uninitialized");
            for (HexCallback callBack : listeners) {
                callBack.onError(20002);
            }
            return;
        } else if (!HexBluetoothManager.isBluetoothEnabled()) {
            Log.e(TAG, "手机不支持蓝牙或未开启蓝牙权限");
            return;
        } else if (deviceName == null || deviceName.length() == 0) {
            return;
        }
        readyConnectName = deviceName;
        lastConName = deviceName;
        readyAddress = deviceAddress;
        if (cBack != null && !listeners.contains(cBack)) {
            listeners.add(cBack);
        }
        // Without an address, the flags are reset and a scan starts; autoConnect calls back into
        // this method with the address once a matching name is found.
        if (readyAddress == null) {
            connectBean.connecting = false;
            connectBean.findDevice = false;
            scanDevice();
        } else {
            stopScanDevice();
            Log.e(TAG, "蓝牙名称" + deviceName + "||地址=" + readyAddress + "||正在连接..->" + DateTimeTool.getTime());
            // A second request while a connect is in progress is ignored; this also absorbs the
            // repeated scan results for the same device.
            if (connectBean.connecting) {
                Log.e(TAG, "蓝牙正在连接中");
                stopScanDevice();
                return;
            }
            // When a device name other than "-1" is stored, controlDisConnect is raised first so
            // that the connectFail from this disconnect counts as deliberate and is not retried.
            if (!("-1".equals(getConnectName()))) {
                connectBean.controlDisConnect = true;
                ConnectAPI.getInstance().disConnect();
            }
            stopScanDevice();
            // After 55 one-second ticks without a reply, onError(20003) clears connecting.
            startCountDownTime(55, TYPE_CONNECT_TIMEOUT);
            connectBean.connecting = true;
            connectBean.findDevice = true;
            // Reset only after the old link's disconnect has been requested, so failures on the
            // new connection are retried again.
            connectBean.controlDisConnect = false;
            ConnectAPI.getInstance().connect(deviceName, readyAddress);
        }
    }


    //初始化参数
    public void autoReadDevice(String userId) {
        // Resets all three failure and rotation counters and turns on autoRead and autoConnect,
        // which re-enables retries in connectFail and switchConnect.
        connectBean.failNum = 0;
        connectBean.connectFailCount = 0;
        connectBean.turnConnectNum = 0;
        connectBean.autoRead = true;
        connectBean.autoConnect = true;
    }

    public void scanDevice() {
        ServiceManager.getInstance().scanDevice();
    }

    public void stopScanDevice() {
        ServiceManager.getInstance().stopScanDevice();
    }

    public boolean isEnabled() {
        return ConnectAPI.getInstance().isEnabled();
    }

    /**
     * Returns the live object, not a copy, so callers see and share every state change.
     */
    public ConnectBean getConnectBean() {
        return connectBean;
    }


    public void addListener(HexCallback callback) {
        if (!listeners.contains(callback)) {
            listeners.add(callback);
        }
    }

    public void removeListener(HexCallback callback) {
        if (listeners.contains(callback)) {
            listeners.remove(callback);
        }
    }

    public void setAutoRead(boolean autoRead) {
        connectBean.autoRead = autoRead;
    }

    public void setDeviceType(String deviceType) {
        connectBean.deviceType = deviceType;
    }

    public void setDeviceId(String deviceId) {
        connectBean.deviceId = deviceId;
    }

    public void setLockConnect(boolean lockConnect) {
        connectBean.lockConnect = lockConnect;
    }

    public void setAutoConnectDevice(List<DeviceInfoBean> deviceList) {
        deviceInfoBeanList = deviceList;
    }

    public void setAutoConnect(boolean auto) {
        connectBean.autoConnect = auto;
    }

    public void setSwitch(boolean bSwitch) {
        // When false, switchConnect returns at once, so neither scan endings nor connection
        // failures lead to another attempt.
        connectBean.bSwitch = bSwitch;
    }

    /****************************************************↓ 电表↓*************************************************/

    public void readMeterNumber() {
        // Like every meter and LCU command below, this first calls verifyConnect, which can start
        // a reconnect when the link is down.
        if (verifyConnect()) {
        }
    }


    public void writeMeterNumber(String meterNumber) {
        // The meter number must be non-empty and exactly 11 characters long.
        if (verifyConnect() && !TextUtils.isEmpty(meterNumber) && meterNumber.length() == 11) {
        }
    }


    /**
     * 检查蓝牙是否已连接，断开时按需重连
     */
    private boolean verifyConnect() {
        // Connected means both a stored name other than "-1" and status set by onConnectSuccess.
        if (!("-1".equals(getConnectName())) && connectBean.status) {
            return true;
        }
        Log.e(TAG, "发送指令,蓝牙已经断开连接");
        // Reconnects only when auto-connect is on and the last disconnect was not requested by the
        // app.
        if (connectBean.autoConnect && !connectBean.controlDisConnect) {
            ConnectAPI.getInstance().reconnect();
        }
        return false;
    }

    public void writeUrgentOverdraft() {
        if (verifyConnect()) {

        }
    }

    public void readMonthFreezePower(@NonNull String start, @NonNull String end) {
        if (verifyConnect()) {
        }

    }

    public void readDayFreezePrepaid(@NonNull String start, @NonNull String end) {
        if (verifyConnect()) {
        }

    }

    public void readMonthFreezePrepaid(@NonNull String start, @NonNull String end) {
        if (verifyConnect()) {
        }

    }

    public void readDayFreezePower(@NonNull String start, @NonNull String end) {
        if (verifyConnect()) {
        }

    }

    public void readMeterBalance() {
        if (verifyConnect()) {
        }

    }


    public void readMeterRelayReason() {
        if (verifyConnect()) {
        }
    }

    /**
     * LCU查询拉合闸
     */
    public void readLcuState(int lcuIndex) {
        if (verifyConnect()) {

        }
    }

    public void writeLCUTime() {
        if (verifyConnect()) {
        }
    }


    public void readMeterPositiveActive() {
        if (verifyConnect()) {
        }
    }


    public void readLCUTime() {
        if (verifyConnect()) {
        }
    }

    /**
     * LCU开关
     */
    public void actionLCUCommand(int lcuIndex, boolean aConnect) {
        if (verifyConnect()) {
        }
    }


    public void writeMeterToken(String token) {
        if (verifyConnect()) {
        }
    }

    public void cancelMeterAlarm() {
        if (verifyConnect()) {
        }
    }


    public void readLCUCommandHistory(int lcuIndex) {
        if (verifyConnect()) {
        }
    }

    public void readLCUTimePeriod(int lcuIndex) {
        if (verifyConnect()) {
        }
    }

    public void writeLCUTimingSwitch(int lcuIndex, List<LcuStateBean> dataList) {
        if (verifyConnect()) {

        }
    }





    /****************************************************↓ 释放资源↓*************************************************/
    public void onDestroy() {
        // Listeners are replaced by a fresh list, and a new ConnectBean starts with
        // controlDisConnect set so that the failure caused by ConnectAPI.onDestroy's disconnect is
        // not retried.
        listeners = new ArrayList<>();
        initialize = false;
        connectBean = new ConnectBean();
        connectBean.controlDisConnect = true;
        readyConnectName = null;
        deviceList.clear();
        ConnectAPI.getInstance().onDestroy();
    }

    public void disConnect() {
        // Raised before disconnecting so connectFail returns early without notifying listeners or
        // retrying; scans can still match lastConName through autoConnect.
        connectBean.controlDisConnect = true;
        connectBean.status = false;
        connectBean.connecting = false;
        readyConnectName = "-1";
        clearTimerTask();
        ConnectAPI.getInstance().disConnect();
    }

    public String getConnectName() {
        // The name stored at the last success, or "" after error 10001.
        return connectBean.deviceName;
    }

    private AbstractHexCallback iCallback = new AbstractHexCallback() {
        @Override
        public void onVerifyConnect(byte[] value) {
            super.onVerifyConnect(value);
            // ConnectAPI waits one second on this callback's thread and then calls
            // onConnectSuccess below.
            ConnectAPI.getInstance().encryptionVerify(value);
        }

        @Override
        public void onReceiver(Object data) {
            super.onReceiver(data);
            // Any reply from the device cancels the pending connect or command countdown.
            clearTimerTask();
            Log.e(TAG, "收到蓝牙返回" + data);
            if (connectBean.autoAnalysis) {
                for (HexCallback callBack : listeners) {
                    callBack.onReceiver(data);
                }
            } else {
                for (HexCallback callBack : listeners) {
                    callBack.onReceiver(data);
                }
            }
        }

        @Override
        public void onAnalysis(Object data) {
            super.onAnalysis(data);
            Log.e(TAG, "解析完成执行data=" + data.toString() + "->");
            for (HexCallback callBack : listeners) {
                callBack.onAnalysis(data);
            }
        }

        @Override
        public void connectFail() {
            super.connectFail();
            // Status and connecting are cleared first, so even a deliberate disconnect leaves the
            // bean in a disconnected state.
            connectBean.status = false;
            connectBean.connecting = false;
            if (connectBean.controlDisConnect) {
                connectBean.connecting = false;
                Log.e(TAG, "主动断开蓝牙设备连接" + connectBean.deviceName);
                return;
            }
            for (HexCallback callBack : listeners) {
                callBack.connectFail();
            }
            clearTimerTask();
            Log.e(TAG, "蓝牙设备连接异常失败" + lastConName);
            // With autoConnect on, failures one to three raise connectFailCount to 3 and each
            // calls switchConnect; a fourth failure is passed to listeners but not retried.
            if (connectBean.connectFailCount < RETRY_CONNECT && connectBean.autoConnect) {
                Log.e(TAG, "蓝牙设备连接失败..重连次数=" + connectBean.connectFailCount);
                connectBean.failNum++;
                connectBean.connectFailCount++;
                switchConnect();
            }
        }

        @Override
        public void onConnectSuccess() {
            super.onConnectSuccess();
            Log.e(TAG, "蓝牙设备连接成功->");
            clearTimerTask();
            // Setting readyConnectName to "-1" leaves lastConName as the only name that later
            // scans can match.
            connectBean.deviceName = lastConName;
            connectBean.status = true;
            connectBean.connectFailCount = 0;
            readyConnectName = "-1";
            // Listeners hear of the success only while a connect is pending; if the timeout
            // already cleared connecting, the state is updated without notifying anyone.
            if (connectBean.connecting) {
                connectBean.connecting = false;
                for (HexCallback callBack : listeners) {
                    callBack.onConnectSuccess();
                }
            }
        }

        @Override
        public void onScanResult(BluetoothDevice device) {
            super.onScanResult(device);
            Log.e(TAG, "扫描到设备name=" + device.getName() + "||address=" + device.getAddress() + "||->" + DateTimeTool.getTime());
            // Runs before listeners are notified, so a matching device may already be connecting
            // when they receive the result.
            autoConnect(device);
            for (HexCallback callBack : listeners) {
                callBack.onScanResult(device);
            }

        }

        @Override
        public void onScanFail(int errorCode) {
            super.onScanFail(errorCode);

            for (HexCallback callBack : listeners) {
                callBack.onScanFail(errorCode);
            }
        }

        @Override
        public void onScanFinish(boolean endScan) {
            super.onScanFinish(endScan);
            for (HexCallback callBack : listeners) {
                // Listeners receive findDevice, which a connect with an address sets to true,
                // instead of the endScan value.
                callBack.onScanFinish(connectBean.findDevice);
            }
            // Each finished scan gives switchConnect a chance to start the next attempt.
            switchConnect();
        }

        @Override
        public void onSendResult(String result) {
            super.onSendResult(result);
            for (HexCallback callBack : listeners) {
                callBack.onSendResult(result);
            }
        }

        @Override
        public void onError(int errorCode) {
            super.onError(errorCode);
            Log.e(TAG, "蓝牙错误信息=" + errorCode);
            // 20003 comes from the connect countdown and ends the pending connect; 10001 clears
            // the stored name and reaches listeners only as connectFail, not as an error.
            if (errorCode == 20003) {
                connectBean.connecting = false;
            } else if (errorCode == 10001) {
                connectBean.deviceName = "";
                for (HexCallback callBack : listeners) {
                    callBack.connectFail();
                }
                return;
            }
            for (HexCallback callBack : listeners) {
                callBack.onError(errorCode);
            }
        }
    };

    private List<BluetoothDevice> getDeviceList() {
        return deviceList;
    }

    /**
     * Searches the scanned devices by exact name, and any exception leaves the result as it stood
     * when the exception happened.
     */
    public boolean isExistDeviceName(@NonNull String deviceName) {
        boolean exist = false;
        try {
            synchronized (new Object()) {
                for (BluetoothDevice device : deviceList) {
                    Log.e(TAG, "ExistDeviceName->List=" + device.getName() + "||deviceName=" + deviceName);
                    if (device.getName().equals(deviceName)) {
                        exist = true;
                        break;
                    }
                }
            }
        } catch (Exception ignored) {

        }
        return exist;
    }

    private void autoConnect(BluetoothDevice device) {
        // No automatic connection is made when the device type is "CARD", and devices without an
        // address or a name are skipped.
        if (connectBean.deviceType.equals("CARD")) {
            return;
        }
        if (device.getAddress() == null || device.getName() == null) {
            return;
        }
        deviceList.add(device);
        // A match with either the pending or the last name connects with the scanned address; the
        // connecting guard in connect stops repeat results.
        if (device.getName().equals(readyConnectName) || device.getName().equals(lastConName)) {
            Log.e(TAG, "扫描到匹配的蓝牙设备,正在准备自动连接" + device.getName());
            connect(device.getName(), device.getAddress());
        }
    }

    /**
     * 方便在扫描回调执行
     * 将反馈的蓝牙设备传入，直接执行连接
     *
     * @param device
     */
    public void connect(BluetoothDevice device) {
        // Unlike autoConnect, this ignores the device type and connects without checking the name.
        if (device.getAddress() == null || device.getName() == null) {
            return;
        }
        deviceList.add(device);
        Log.e(TAG, "扫描到匹配的蓝牙设备,正在准备自动连接" + device.getName());
        connect(device.getName(), device.getAddress());
    }

    private void switchConnect() {
        // Does nothing unless switching is enabled, the type is not "CARD" and no connect is
        // pending.
        if (!connectBean.bSwitch) {
            return;
        }
        if (connectBean.deviceType.equals("CARD") || connectBean.connecting) {
            return;
        }
        boolean existDeviceName = lastConName != null && isExistDeviceName(lastConName);
        // When locked, with one candidate, or when the last name has already been scanned, only
        // that name is retried; a name-only connect starts a new scan.
        if (connectBean.lockConnect || deviceInfoBeanList.size() == 1 || existDeviceName) {
            if (existDeviceName) {
                connect(lastConName);
            }
        } else {
            // Picks the first candidate whose name differs from the current device; since
            // turnConnectNum is tested while it is at most 3, up to four switches happen before
            // autoReadDevice resets it.
            if (!connectBean.connecting && connectBean.turnConnectNum <= 3) {
                if (deviceInfoBeanList != null && deviceInfoBeanList.size() > 1) {
                    for (DeviceInfoBean bean : deviceInfoBeanList) {
                        if (!connectBean.deviceName.equals(bean.name)) {
                            connectBean.turnConnectNum++;
                            connect(bean.name, bean.address);
                            break;
                        }
                    }
                }
            }
        }
    }

    public void startCountDownTime(final long time, final int type) {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (future != null) {
            future.cancel(true);
            future = null;
        }
        timerTask = new TimerTask() {
            // Counts elapsed milliseconds, one tick of 1000 for each run.
            long taskTime = 0;

            @Override
            public void run() {
                Log.d(TAG, "onTick  " + taskTime / 1000);
                taskTime = taskTime + 1000;
                // With time 55, runs 1 to 54 return here, and run 55 gives 55000/1000 = 55, which
                // is not below 55, so it fires about 55 seconds after scheduling.
                if (taskTime / 1000 < time) {
                    return;
                }
                // Guards against clearTimerTask having dropped this countdown between ticks.
                if (timerTask == null) {
                    return;
                }
                timerTask.cancel();
                timerTask = null;

                future.cancel(true);
                future = null;
                if (type == TYPE_CONNECT_TIMEOUT) {
                    iCallback.onError(20003);
                } else if (type == TYPE_COMMAND_TIMEOUT) {
                    iCallback.onError(20004);
                }
            }
        };
        // The first run comes one second after scheduling, then one run each second.
        future = HexThreadManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(timerTask, 1000, 1000, TimeUnit.MILLISECONDS);
    }

    private void clearTimerTask() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (future != null) {
            // The future keeps its reference after cancelling, and startCountDownTime cancels it
            // again before replacing it.
            future.cancel(true);
        }
    }

    public void setBluetoothName(String deviceName) {
        // Sets the name that autoConnect matches scan results against.
        this.readyConnectName = deviceName;
    }

    public boolean isConnected(String deviceName) {
        // Requires the success flag as well as an exact match with the stored device name.
        return connectBean.status && getConnectName().equals(deviceName);
    }

    public void lcuOpenOrClose(int index, boolean isOpen) {
        // Sends the command only while connected to the LCU device name; actionLCUCommand then
        // runs its own verifyConnect check.
        if (isConnected(HexDevice.Lcu.DEVICE_NAME)) {
            actionLCUCommand(index, isOpen);
        }
    }


    public static String getMeterNotifyCharacteristic() {
        // These accessors read and write static values in HexBluetoothConstant, so a change
        // affects all users of that class.
        return HexBluetoothConstant.getMeterNotifyCharacteristic();
    }

    public static void setMeterNotifyCharacteristic(String meterNotifyCharacteristic) {
        HexBluetoothConstant.setMeterNotifyCharacteristic(meterNotifyCharacteristic);
    }


    public static String getMeterWriteCharacteristic() {
        return HexBluetoothConstant.getMeterWriteCharacteristic();
    }

    public static void setMeterWriteCharacteristic(String meterWriteCharacteristic) {
        HexBluetoothConstant.setMeterWriteCharacteristic(meterWriteCharacteristic);
    }

}
