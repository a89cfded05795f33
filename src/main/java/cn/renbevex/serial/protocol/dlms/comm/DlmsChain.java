/*
 * Reads one reply from a serial link into a 2000-byte buffer, polling until the reply looks
 * complete or a timer runs out. receiveByt first sleeps, then arms a Timer whose task sets the
 * volatile readDone flag. It copies each chunk it reads and stops when the buffer is full, the
 * requested length is reached or isFrameEnd accepts the bytes. The bytes are then logged as hex
 * and passed to listener. startTimer and stopTimer share the timer and timerTask fields.
 */
package cn.renbevex.serial.protocol.dlms.comm;

import android.os.SystemClock;

import cn.renbevex.serial.HexStringUtil;
import cn.renbevex.serial.protocol.iComm.AbsCommActionII;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Description：DLMS 光电口串口通讯处理
 */
public class DlmsChain extends AbsCommActionII {
    private static final String TAG = DlmsChain.class.getSimpleName();

    /**
     * Set by the timer thread and read by the reading loop, hence volatile; each read resets it to
     * false before polling.
     */
    private volatile boolean readDone = false;//超时或收全即结束
    private Timer timer = new Timer();
    private TimerTask timerTask;

    @Override
    public byte[] receiveBytToCallback(final int waitT, final int byteLen) {
        byte[] byteData = new byte[0];

        return byteData;
    }

    @Override
    public byte[] receiveByt(final int SleepT, final int waitT) {
        // A byteLen of 0 turns off the length check, so only a full buffer, isFrameEnd or the
        // timeout end the read.
        return receiveByt(SleepT,waitT,0);
    }
    @Override
    public byte[] receiveByt(final int SleepT, final int WaitT, final int byteLen) {

        byte[] rtnByt = new byte[2000];
        byte[] rBuffer = new byte[2000];
        byte[] byteData = new byte[0];

        readDone = false;

        int Index = 0;
        // The delay comes before the timer is armed, so the longest wait is about SleepT plus
        // WaitT.
        SystemClock.sleep(SleepT);
        startTimer(WaitT);

        try {
            while (!readDone) {
                int size = receiveByt(rBuffer);

                // A read with no bytes just loops again; only the timer or a later chunk can end
                // the loop.
                if (size <= 0) {
                    continue;
                } else {
                    // Copying stops at 2000 bytes, and any remaining bytes of that chunk are
                    // dropped.
                    for (int i = 0; i < size && Index < rtnByt.length; i++) {
                        rtnByt[Index] = rBuffer[i];
                        Index++;
                    }
                }
                //接收缓冲区已满
                if (Index >= rtnByt.length) {
                    readDone = true;
                    break;
                }
                //接收到指定字节数个字节，认为是一条完整数据
                if (byteLen > 0 && Index >= byteLen) {
                    readDone = true;
                    System.out.println(TAG + "||满足字节size结束");
                    break;
                }
                if (isFrameEnd(rtnByt, Index)) {
                    readDone = true;
                    break;
                }
            }
            //返回byteData
            if (Index > 0) {
                // Trims to the Index bytes received; when nothing arrived, an empty array is
                // returned and listener is not called.
                byteData = Arrays.copyOf(rtnByt, Index);
                String res = HexStringUtil.bytesToHexString(byteData);
                System.out.println("HexUsbSerial Rec:" + res);
                if(listener != null){
                    listener.onReceive(res);
                }

            }

            return byteData;
        } catch (Exception ex) {
            System.out.println("Error:" + ex.getMessage());
        } finally {
            // Cancels the timer on every exit, including the breaks above and exceptions.
            stopTimer();
        }
        return byteData;
    }

    /**
     * Whether the Index bytes received so far make a whole reply.
     */
    protected boolean isFrameEnd(byte[] rtnByt, int Index) {
        if (Index > 1 && rtnByt[Index - 1] == 0x0a) {
            if ((rtnByt[Index - 2] & 0xFF) == 0x8D) {
                return true;
            } else if ((rtnByt[Index - 2] & 0xFF) == 0x0D) {
                return true;
            }
        }
        // A reply of exactly 9 bytes with 0x05 in byte 2 ends the read.
        if (Index == 9 && rtnByt[2] == 0x05) { //改通道帧
            System.out.println(TAG + "||满足改通道帧结束");
            return true;
        }
        if (Index > 1 && (rtnByt[Index - 1] & 0xFF) == 0x7e) { //帧长度字段与实际接收长度一致
            byte[] byteData = Arrays.copyOf(rtnByt, Index);
            if (byteData.length > 2) {
                // For example, if the last byte is 0x7E and byte 2 is 0x0A, the read ends at 12
                // bytes, since hexLen 10 equals 12 - 2.
                int hexLen = (byteData[2] & 0xFF);
                int recLen = ((byteData.length - 2)&0xFF);
                if (hexLen == recLen) {
                    return true;
                }
            }
        }
        // Reads bytes 6 and 7 as a big-endian length, e.g. 0x00 0x1A gives 26, and ends
        // the read when byte 8 is 0xE7 and the 8 + length bytes of the wrapper are in.
        if (Index > 9) {
            //根据长度来判断报文是否接收完成
            byte[] lenByte = {rtnByt[6], rtnByt[7]};
            int len = Integer.parseInt(HexStringUtil.bytesToHexString(lenByte), 16);
            if (len == Index - 8) {
                if (rtnByt[8] == (byte) 0xE7) {
                    return true;
                }
            }
        }
        return false;
    }

    public void startTimer(int time) {

        // Cancels any earlier timer first, so an old task cannot set readDone during this read. A
        // cancelled Timer cannot schedule again, so a new one is made.
        stopTimer();
        timer = new Timer();
        timerTask = new TimerTask() {
            public void run() {
                //延时一定时间后自动执行的方法
                readDone = true;

            }
        };
        // The delay is in milliseconds, and the task runs once.
        timer.schedule(timerTask, time);
    }

    /**
     * Both fields are set to null, so a second call does nothing more.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

}
