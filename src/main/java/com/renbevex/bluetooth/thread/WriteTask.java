/*
 * Sends a hex command string to a Bluetooth LE device off the main thread. doInBackground looks up
 * a notify characteristic and a write characteristic through the BluetoothLeService singleton,
 * retrying each lookup after pauses, then enables notifications. It strips spaces and writes the
 * command in 40-hex-character pieces with 150 ms gaps. It returns a status code string, which
 * onPostExecute maps onto the callback.
 */
package com.renbevex.bluetooth.thread;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import cn.renbevex.serial.HexStringUtil;

import com.renbevex.bluetooth.AbstractHexCallback;
import com.renbevex.bluetooth.services.BluetoothLeService;

import java.util.Arrays;
import java.util.UUID;

/**
 * 将命令异步发送给硬件
 */
public class WriteTask extends AsyncTask<String, Void, String> {

    private final String TAG = WriteTask.class.getSimpleName();
    private AbstractHexCallback callback;

    /**
     * The callback may be null, in which case onPostExecute reports nothing.
     */
    public WriteTask(AbstractHexCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
    }

    @TargetApi(18)
    @Override
    protected String doInBackground(String... params) {
        //取出传递的命令
        String cmd = params[0];

        //获取写特征值
        //防止第一次连接时，发现不了透传服务
        BluetoothGattService mService = BluetoothLeService.getInstance()
                .getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
        // If the lookup fails, it waits 1000 ms and then 1500 ms more, giving up with "02" after
        // three attempts (about 2.5 s of extra waiting).
        if (mService == null) {
            SystemClock.sleep(1000);
            mService = BluetoothLeService.getInstance().getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
            if (mService == null) {
                SystemClock.sleep(1500);
                mService = BluetoothLeService.getInstance().getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
            }
            if (mService == null) {
                return "02";
            }
        }

        //设置接收值的特征值
        BluetoothGattCharacteristic receiveCharacteristic = BluetoothLeService.getInstance().getCharacteristic(mService, UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb"));
        //另一种发现不了特征的情况
        if (receiveCharacteristic == null) {
            SystemClock.sleep(1000);
            receiveCharacteristic = BluetoothLeService.getInstance().getCharacteristic(mService, UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb"));
            if (receiveCharacteristic == null) {
                SystemClock.sleep(1500);
                receiveCharacteristic = BluetoothLeService.getInstance().getCharacteristic(mService, UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb"));
            }
            if (receiveCharacteristic == null) {
                return "02";
            }
        }
        // Notifications are enabled on the receive characteristic before any write so the device's
        // answer can be delivered; this task does not wait for that answer.
        BluetoothLeService.getInstance().setCharacteristicNotification(receiveCharacteristic, true);

        //获取写长命令服务
        BluetoothGattService mWriteService = BluetoothLeService.getInstance().getService(UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb"));
        // The write service and write characteristic get only one retry after 1000 ms, unlike the
        // two retries on the receive side.
        if (mWriteService == null) {
            SystemClock.sleep(1000);
            mWriteService = BluetoothLeService.getInstance().getService(UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb"));
            if (mWriteService == null) return "02";
        }
        //获取写长命令特征值
        BluetoothGattCharacteristic mWriteCharacteristic = BluetoothLeService.getInstance().getCharacteristic(mWriteService, UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb"));
        //另一种发现不了特征的情况
        if (mWriteCharacteristic == null) {
            SystemClock.sleep(1000);
            mWriteCharacteristic = BluetoothLeService.getInstance().getCharacteristic(mWriteService, UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb"));
            if (mWriteCharacteristic == null) return "02";
        }

        //处理命令进行转换
        cmd = cmd.replaceAll(" ", "");  //去除所有空格
        // A command made only of spaces becomes empty after stripping and also returns "03" here.
        if ("".equals(cmd)) return "03";  //若命令等于空时

        //分段取命令
        int start = 0;
        // end is the chunk length in hex characters, so 40 characters give 20 bytes per write;
        // start stays 0 because cmd is cut down after each chunk.
        int end = 40;
        boolean status = false;

        //长命令处理
        SystemClock.sleep(150);
        // The strict > means a remainder of exactly 40 characters goes out as the final write. For
        // example, 90 characters are sent as 40, 40, then 10.
        while (cmd.length() > end) {

            //使用Substring的length.
            String temp = cmd.substring(start, start + end);

            //将命令转成byte
            mWriteCharacteristic.setValue(HexStringUtil.hexToByte(temp));

            //发送命令段
            Log.i("Debug", "Command -->" + Arrays.toString(HexStringUtil.hexToByte(temp)));
            // A false status on any chunk aborts with "03"; chunks already written are not taken
            // back.
            status = BluetoothLeService.getInstance().writeCharacteristic(mWriteCharacteristic);
            if (!status) {
                Log.e(TAG, "write Command Error");
                return "03";
            }

            //截取剩余命令
            cmd = cmd.substring(start + end);
            // This 150 ms pause paces successive chunk writes, just as the pause before the loop
            // separates setup from the first write.
            SystemClock.sleep(150);
        }

        //发送最后的命令
        Log.i("Debug", "Command last -->" + Arrays.toString(HexStringUtil.hexToByte(cmd)));
        mWriteCharacteristic.setValue(HexStringUtil.hexToByte(cmd));
        status = BluetoothLeService.getInstance().writeCharacteristic(mWriteCharacteristic);
        if (!status) {
            Log.e(TAG, "write Command Error");
            return "03";
        }

        Log.i("Debug", "Command send finish,wait answer");
        // "00" means every write was accepted locally, not that the device has replied.
        return "00";
    }

    @Override
    protected void onPostExecute(String s) {
        // "02" (service or characteristic not found) maps to 10001, and "03" (empty command or
        // rejected write) maps to 20005. "00" is passed to onSendResult, and any other string is
        // ignored.
        if (callback != null) {
            if ("02".equals(s)) {
                callback.onError(10001);
            } else if ("03".equals(s)) {
                //命令转换错误
                callback.onError(20005);
            } else if ("00".equals(s)) {
                callback.onSendResult(s);
            }
        }
    }
}
