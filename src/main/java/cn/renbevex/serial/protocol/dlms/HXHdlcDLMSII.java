/*
 * Acts as a DLMS/COSEM client over HDLC frames. read, write and actionAndRead each call open,
 * which can set up the link with connect (SNRM/UA) and the association (AARQ/AARE with optional
 * LLS or HLS). Each request then goes through request, which ciphers it when enLevel is above 0,
 * and through exchange, which splits it into I-frames and reassembles the answer. Send and receive
 * sequence numbers belong to the instance and are reset on each UA, while frameCounter is static
 * and shared by all instances. The HXFramePara from the last open is kept for discFrame, and
 * subclasses can replace connect and exchange to use another transport.
 */
package cn.renbevex.serial.protocol.dlms;

import android.os.SystemClock;

import cn.renbevex.serial.HexStringUtil;
import cn.renbevex.serial.model.HXFramePara;
import cn.renbevex.serial.model.TranXADRAssist;
import cn.renbevex.serial.protocol.iComm.AbsCommActionII;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DLMS/COSEM 客户端, HDLC 帧(IEC 62056-46)经由传入的通道收发
 */
public class HXHdlcDLMSII {
    /**
     * All three include the poll/final bit 0x10; connect requires the reply's control byte to
     * equal UA exactly.
     */
    private static final int SNRM = 0x93, UA = 0x73, DISC = 0x53;
    /**
     * Prefixed to every outgoing APDU in exchange; the first three bytes of every reply are
     * dropped without being checked.
     */
    private static final byte[] LLC_SEND = {(byte) 0xE6, (byte) 0xE6, 0x00};
    /**
     * Appended unchanged as the last element of every AARQ.
     */
    private static final String INITIATE = "BE10040E01000000065F1F0400007E1FFFFF";
    private final SecureRandom random = new SecureRandom();
    /**
     * Static and never reset, so every instance draws invocation counters from one sequence
     * starting at 1. Each ciphered request and each HLS answer uses up one value.
     */
    private static int frameCounter = 1;

    /**
     * HDLC N(S) and N(R), both modulo 8 and reset only when connect receives UA.
     */
    private int sendSeq;
    private int recSeq;
    /**
     * Session from the most recent open; discFrame consumes and clears it.
     */
    protected HXFramePara linkPara;

    /**
     * 读属性, 返回属性值的 A-XDR 编码(以数据类型开头), 失败返回空数组并设置 ErrTxt
     */
    public byte[] read(HXFramePara para, AbsCommActionII commDevice) {
        if (!open(para, commDevice)) {
            return new byte[0];
        }
        // Only the first 18 hex digits (9 bytes) of OBISattri are sent and the rest is ignored; a
        // shorter string throws StringIndexOutOfBoundsException.
        String obis = para.OBISattri.substring(0, 18);
        // An empty WriteData sends 00 in the access-selection position. Otherwise WriteData is
        // sent there verbatim, so it has to supply that leading byte itself.
        String access = HexStringUtil.isEmpty(para.WriteData) ? "00" : para.WriteData;
        byte[] rsp = request(para, commDevice, HexStringUtil.hexToByte("C001C1" + obis + access));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Loops only while replies are get-responses (C4). A null reply leaves the ErrTxt already
        // set by request or exchange.
        while (rsp != null && rsp.length > 3 && rsp[0] == (byte) 0xC4) {
            if (rsp[1] == 0x01) {
                // A nonzero choice byte means rsp[4] holds a data-access-result in place of data.
                if (rsp[3] != 0) {
                    para.ErrTxt = "data access result " + (rsp[4] & 0xFF);
                    return new byte[0];
                }
                // Example: C4 01 C1 00 09 02 41 42 returns 09 02 41 42, the value with its type
                // byte.
                return Arrays.copyOfRange(rsp, 4, rsp.length);
            }
            // 分块传输: last-block, block-number(4), 00 raw-data, 长度, 数据
            if (rsp[1] != 0x02 || rsp[8] != 0) {
                para.ErrTxt = "data block result " + (rsp.length > 9 ? rsp[9] & 0xFF : -1);
                return new byte[0];
            }
            // lengthAt reads the raw-data length at rsp[9], including the 81 and 82 long forms,
            // and returns where the data begins.
            int[] len = lengthAt(rsp, 9);
            data.write(rsp, len[1], len[0]);
            // A nonzero last-block flag ends the transfer, with all blocks joined in arrival
            // order.
            if (rsp[3] != 0) {
                return data.toByteArray();
            }
            // GET-request-next echoes the block number just received (bytes 4 to 7) to ask for the
            // following block.
            rsp = request(para, commDevice, HexStringUtil.hexToByte("C002C1"
                    + HexStringUtil.bytesToHexString(Arrays.copyOfRange(rsp, 4, 8))));
        }
        if (rsp != null) {
            para.ErrTxt = "unexpected reply " + HexStringUtil.bytesToHexString(rsp);
        }
        return new byte[0];
    }

    /**
     * 写属性 para.WriteData(A-XDR), actionResult 为结果代码, RecData 为应答
     */
    public boolean write(HXFramePara para, AbsCommActionII commDevice) {
        para.actionResult = "";
        if (!open(para, commDevice)) {
            return false;
        }
        // 00 marks no access selection, and WriteData follows as the A-XDR value.
        byte[] rsp = request(para, commDevice, HexStringUtil.hexToByte("C101C1" + para.OBISattri.substring(0, 18)
                + "00" + para.WriteData));
        // Stored even on failure: null when nothing usable came back, otherwise the raw APDU.
        para.RecData = rsp;
        if (rsp == null || rsp.length < 4 || rsp[0] != (byte) 0xC5) {
            if (rsp != null) {
                para.ErrTxt = "unexpected reply " + HexStringUtil.bytesToHexString(rsp);
            }
            return false;
        }
        // The result code as two hex digits, so 3 becomes "03"; 00 means success.
        para.actionResult = String.format("%02X", rsp[3]);
        if (rsp[3] != 0) {
            para.ErrTxt = "data access result " + (rsp[3] & 0xFF);
        }
        return rsp[3] == 0;
    }

    /**
     * 执行方法 para.OBISattri(属性位为方法号), 参数为 para.WriteData;
     * 成功时返回 action-result 起的应答(00 [01 00 返回数据]), 否则返回空数组
     */
    public byte[] actionAndRead(HXFramePara para, AbsCommActionII commDevice) {
        if (!open(para, commDevice)) {
            return new byte[0];
        }
        // An empty WriteData sends 00 (no parameters); otherwise 01 comes before the parameter
        // data.
        String params = HexStringUtil.isEmpty(para.WriteData) ? "00" : "01" + para.WriteData;
        byte[] rsp = request(para, commDevice, HexStringUtil.hexToByte("C301C1" + para.OBISattri.substring(0, 18)
                + params));
        if (rsp == null || rsp.length < 4 || rsp[0] != (byte) 0xC7) {
            if (rsp != null) {
                para.ErrTxt = "unexpected reply " + HexStringUtil.bytesToHexString(rsp);
            }
            return new byte[0];
        }
        if (rsp[3] != 0) {
            para.ErrTxt = "action result " + (rsp[3] & 0xFF);
            return new byte[0];
        }
        // Example: C7 01 C1 00 01 00 09 01 41 returns 00 01 00 09 01 41, and a reply with no
        // return data returns just 00.
        return Arrays.copyOfRange(rsp, 3, rsp.length);
    }

    /**
     * 原样发送 processWriteData, 应答放入 recBytes 与 recStrData
     */
    public TranXADRAssist sendByte(HXFramePara para, AbsCommActionII commDevice, TranXADRAssist assist) {
        // Skips open, framing and ciphering, so processWriteData must be complete hex for the
        // channel. A failed send and an empty reply both end with errMsg "no reply".
        assist.aResult = commDevice.sendByt(HexStringUtil.hexToByte(assist.processWriteData));
        if (assist.aResult) {
            assist.recBytes = commDevice.receiveByt(para.sleepReceiveT, para.ByteWaitT);
            assist.recStrData = HexStringUtil.bytesToHexString(assist.recBytes);
            assist.aResult = assist.recBytes.length > 0;
        }
        if (!assist.aResult) {
            assist.errMsg = "no reply";
        }
        return assist;
    }

    public TranXADRAssist sendUpgrade(HXFramePara para, AbsCommActionII commDevice, TranXADRAssist assist) {
        return sendByte(para, commDevice, assist);
    }

    /**
     * 断开链路: DISC, 等待 UA 或 DM
     */
    public boolean discFrame(AbsCommActionII commDevice) {
        if (linkPara == null) {
            return false;
        }
        HXFramePara para = linkPara;
        // Cleared before sending, so a second call without a new open returns false.
        linkPara = null;
        if (!commDevice.sendByt(frame(para, DISC, null, false))) {
            return false;
        }
        // Any frame that passes the checks counts as success; its control byte, UA or DM, is not
        // examined.
        return receiveFrame(para, commDevice) != null;
    }

    private boolean open(HXFramePara para, AbsCommActionII commDevice) {
        // Clears the previous error so that ErrTxt reflects only this call.
        para.ErrTxt = null;
        linkPara = para;
        // With firstFrame false, the existing link and sequence numbers are reused. With
        // authenticationFrame false, no AARQ is sent, so the association must already exist.
        if (para.firstFrame && !connect(para, commDevice)) {
            return false;
        }
        return !para.authenticationFrame || associate(para, commDevice);
    }

    /**
     * 建立链路: E 模式 (IEC 62056-21 模式E 握手并切换波特率), 然后 SNRM/UA
     */
    protected boolean connect(HXFramePara para, AbsCommActionII commDevice) {
        if (para.isEMode) {
            commDevice.setBaudRate(300);
            commDevice.sendByt("/?!\r\n".getBytes(StandardCharsets.US_ASCII));
            byte[] ident = commDevice.receiveByt(para.sleepReceiveT, para.ByteWaitT);
            // The fifth identification byte is the baud-rate character, accepted only from '0' to
            // '6'.
            if (ident.length < 6 || ident[0] != '/' || ident[4] < '0' || ident[4] > '6') {
                para.ErrTxt = "no identification";
                return false;
            }
            commDevice.sendByt(new byte[]{0x06, '2', ident[4], '2', '\r', '\n'});
            // The baud rate doubles with each step from 300, so '5' gives 300 << 5 = 9600.
            commDevice.setBaudRate(300 << (ident[4] - '0'));
            // Waits sleepChangeBaudRate milliseconds before any HDLC traffic at the new rate.
            SystemClock.sleep(para.sleepChangeBaudRate);
        }
        commDevice.sendByt(frame(para, SNRM, null, false));
        Frame ua = receiveFrame(para, commDevice);
        if (ua == null || ua.control != UA) {
            // Keeps the more specific error from receiveFrame when there is one.
            para.ErrTxt = para.ErrTxt == null ? "SNRM not answered with UA" : para.ErrTxt;
            return false;
        }
        // A fresh link starts both sequence numbers at 0.
        sendSeq = 0;
        recSeq = 0;
        return true;
    }

    /**
     * AARQ/AARE; Mode 为认证机制: 0 无, 1 LLS (Pwd), 2 HLS (aesKey 下 AES-128), 5 HLS-GMAC (auKey, enKey)
     */
    private boolean associate(HXFramePara para, AbsCommActionII commDevice) {
        // Any other mechanism is refused before anything is sent.
        if (para.Mode != 0 && para.Mode != 1 && para.Mode != 2 && para.Mode != 5) {
            para.ErrTxt = "authentication mechanism " + para.Mode + " not supported";
            return false;
        }
        StringBuilder aarq = new StringBuilder("A1090607608574050801")
                .append(para.enLevel > 0 ? "03" : "01");
        if (para.enLevel > 0 || para.Mode == 5) {
            // The header fixes the title length at 8, so sysTitleC must hold exactly 8 bytes
            // whenever this element is sent.
            aarq.append("A60A0408").append(HexStringUtil.bytesToHexString(para.sysTitleC));
        }
        // Left as zeros for Mode 0 and 1. For Mode 2 and 5 it is filled randomly and kept for
        // checking the server's reply.
        byte[] challenge = new byte[16];
        if (para.Mode != 0) {
            byte[] value = challenge;
            if (para.Mode == 1) {
                value = para.Pwd.getBytes(StandardCharsets.US_ASCII);
            } else {
                random.nextBytes(challenge);
            }
            // The mechanism name ends in the Mode byte, and the value is wrapped with one-byte
            // lengths; for example, an 8-byte password gives AC0A8008 followed by the password.
            aarq.append("8A0207808B07608574050802").append(String.format("%02X", para.Mode))
                    .append(String.format("AC%02X80%02X", value.length + 2, value.length))
                    .append(HexStringUtil.bytesToHexString(value));
        }
        aarq.append(INITIATE);
        // The outer length is one byte, computed from the hex text at two characters per byte.
        byte[] aare = exchange(para, commDevice, HexStringUtil.hexToByte("60"
                + String.format("%02X", aarq.length() / 2) + aarq));
        if (aare == null || aare.length < 2 || aare[0] != 0x61) {
            para.ErrTxt = para.ErrTxt == null ? "no AARE" : para.ErrTxt;
            return false;
        }
        // field returns the element's content, e.g. A2 03 02 01 00 yields 02 01 00. So result[2]
        // is the result value, and 0 means accepted.
        byte[] result = field(aare, 0xA2);
        if (result == null || result[2] != 0) {
            // The diagnostic is reported as the last byte of the A3 element.
            byte[] diagnostic = field(aare, 0xA3);
            para.ErrTxt = "association rejected, result " + (result == null ? -1 : result[2])
                    + (diagnostic == null ? "" : ", diagnostic " + diagnostic[diagnostic.length - 1]);
            return false;
        }
        byte[] title = field(aare, 0xA4);
        if (title != null) {
            // Skips the 2-byte inner header of the A4 element; the remaining bytes become
            // sysTitleS, the IV prefix for server replies.
            para.sysTitleS = Arrays.copyOfRange(title, 2, title.length);
        }
        // Mode 0 and 1 are complete once the AARE is accepted.
        if (para.Mode != 2 && para.Mode != 5) {
            return true;
        }
        // The server challenge comes from the AA element after its 2-byte header. If the element
        // is missing, the resulting exception lands in the catch below.
        byte[] stoc = field(aare, 0xAA);
        try {
            byte[] answer = hls(para, Arrays.copyOfRange(stoc, 2, stoc.length), para.sysTitleC, frameCounter++);
            // Same layout as actionAndRead builds: ACTION with a 9-byte method descriptor, 01 for
            // parameters, then 09 and the answer's length. When enLevel is above 0, request
            // ciphers it.
            byte[] rsp = request(para, commDevice, HexStringUtil.hexToByte("C301C1000F0000280000FF010109"
                    + String.format("%02X", answer.length) + HexStringUtil.bytesToHexString(answer)));
            if (rsp != null && rsp.length > 8 && rsp[0] == (byte) 0xC7 && rsp[3] == 0) {
                // Bytes from index 8 on are the returned octet-string content; C7 01 C1 00 01 00
                // 09 and a length byte come before it.
                byte[] reply = Arrays.copyOfRange(rsp, 8, rsp.length);
                // For Mode 5 the server's counter is read from bytes 1 to 4 of its answer; Mode 2
                // ignores it.
                int counter = para.Mode == 5 ? ByteBuffer.wrap(reply, 1, 4).getInt() : 0;
                // The server must have transformed our own challenge. This side recomputes the
                // answer with the server's system title and counter and requires an exact match.
                if (Arrays.equals(reply, hls(para, challenge, para.sysTitleS, counter))) {
                    return true;
                }
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            // reported as the failure below
        }
        para.ErrTxt = "HLS authentication failed";
        return false;
    }

    /**
     * HLS 的挑战应答: Mode 2 为 aesKey 下 AES-128 加密挑战;
     * Mode 5 为 10 || FC || GMAC(enKey, 系统标题 || FC, 10 || auKey || 挑战)
     */
    private static byte[] hls(HXFramePara para, byte[] challenge, byte[] title, int counter)
            throws GeneralSecurityException {
        if (para.Mode == 2) {
            // ECB without padding needs exactly 16 challenge bytes, and aesKey must decode to 16,
            // 24 or 32 bytes, otherwise an exception is thrown.
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexStringUtil.hexToByte(para.aesKey), "AES"));
            return aes.doFinal(challenge);
        }
        // GCM over empty data yields only the 12-byte tag, computed over the AAD.
        byte[] tag = gcm(Cipher.ENCRYPT_MODE, para, title, counter,
                concat(new byte[]{0x10}, HexStringUtil.hexToByte(para.auKey), challenge), new byte[0]);
        // The answer is 1 + 4 + 12 = 17 bytes.
        return concat(new byte[]{0x10}, ByteBuffer.allocate(4).putInt(counter).array(), tag);
    }

    /**
     * 发送 APDU; enLevel 大于 0 时 GET/SET/ACTION 以 glo- APDU 加密发送 (安全控制字节 enLevel << 4), 应答校验并解密
     */
    private byte[] request(HXFramePara para, AbsCommActionII commDevice, byte[] apdu) {
        // Without ciphering, the APDU goes out unchanged.
        if (para.enLevel == 0) {
            return exchange(para, commDevice, apdu);
        }
        try {
            // enLevel 1, 2 and 3 give 0x10, 0x20 and 0x30, which select the branch in protect.
            byte sc = (byte) (para.enLevel << 4);
            int counter = frameCounter++;
            byte[] body = protect(Cipher.ENCRYPT_MODE, para, sc, para.sysTitleC, counter, apdu);
            // The global tag is the plain tag plus 8 (C0 to C8, C1 to C9, C3 to CB). The length
            // covers the security byte, the 4-byte counter and the protected body.
            byte[] header = concat(new byte[]{(byte) (apdu[0] + 8)}, HexStringUtil.hexToByte(
                    berLength(body.length + 5)), new byte[]{sc}, ByteBuffer.allocate(4).putInt(counter).array());
            byte[] rsp = exchange(para, commDevice, concat(header, body));
            if (rsp == null) {
                return null;
            }
            // len[1] points at the server's security byte. Example: CC 1A 30 00 00 00 05 followed
            // by 21 bytes gives length 26, security byte 0x30, counter 5 and a body from byte 7 to
            // byte 28.
            int[] len = lengthAt(rsp, 1);
            int counterS = ByteBuffer.wrap(rsp, len[1] + 1, 4).getInt();
            // Decryption uses the security byte from the reply, not the one that was sent.
            return protect(Cipher.DECRYPT_MODE, para, rsp[len[1]], para.sysTitleS, counterS,
                    Arrays.copyOfRange(rsp, len[1] + 5, len[1] + len[0]));
        } catch (GeneralSecurityException | RuntimeException e) {
            para.ErrTxt = "ciphered reply refused: " + e;
            return null;
        }
    }

    /**
     * AES-GCM (IEC 62056-5-3): 0x10 认证 (明文 || 12字节标签), 0x20 加密 (无标签), 0x30 认证加密
     */
    private static byte[] protect(int mode, HXFramePara para, byte sc, byte[] title, int counter, byte[] data)
            throws GeneralSecurityException {
        byte[] ak = HexStringUtil.hexToByte(para.auKey);
        // Authenticated encryption with AAD sc || auKey: encryption appends the 12-byte tag, and
        // decryption checks and strips it.
        if (sc == 0x30) {
            return gcm(mode, para, title, counter, concat(new byte[]{sc}, ak), data);
        }
        if (sc == 0x20) {
            // 仅加密: GCTR 的加密与解密相同, 去掉标签
            byte[] out = gcm(Cipher.ENCRYPT_MODE, para, title, counter, new byte[0], data);
            return Arrays.copyOf(out, data.length);
        }
        // Any other security byte is handled as authentication only. The last 12 bytes of a reply
        // are its tag, and a reply shorter than that throws.
        byte[] plain = mode == Cipher.ENCRYPT_MODE ? data : Arrays.copyOf(data, data.length - 12);
        // The tag is GCM over empty data, with AAD sc || auKey || plaintext.
        byte[] tag = gcm(Cipher.ENCRYPT_MODE, para, title, counter, concat(new byte[]{sc}, ak, plain), new byte[0]);
        if (mode == Cipher.ENCRYPT_MODE) {
            return concat(plain, tag);
        }
        if (!Arrays.equals(tag, Arrays.copyOfRange(data, plain.length, data.length))) {
            throw new GeneralSecurityException("authentication tag mismatch");
        }
        return plain;
    }

    private static byte[] gcm(int mode, HXFramePara para, byte[] title, int counter, byte[] aad, byte[] data)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is the system title followed by the 4-byte counter, and the tag is 96 bits. All
        // three protection modes use enKey as the cipher key.
        cipher.init(mode, new SecretKeySpec(HexStringUtil.hexToByte(para.enKey), "AES"),
                new GCMParameterSpec(96, concat(title, ByteBuffer.allocate(4).putInt(counter).array())));
        // The AAD must be supplied before doFinal.
        cipher.updateAAD(aad);
        return cipher.doFinal(data);
    }

    /**
     * A null part throws NullPointerException, which request and associate catch as
     * RuntimeException.
     */
    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static String berLength(int len) {
        // Short form below 0x80, otherwise 81 plus one byte; 200 gives 81C8.
        return len < 0x80 ? String.format("%02X", len) : String.format("81%02X", len);
    }

    /**
     * AARE 中标签为 tag 的字段内容; 没有则返回 null
     */
    private static byte[] field(byte[] aare, int tag) {
        // Starts after the AARE's own tag and length, then hops from element to element, each with
        // a one-byte tag. Example: 61 29 A1 09 puts the A1 content at bytes 4 to 13, so the next
        // tag is read at 13.
        int pos = lengthAt(aare, 1)[1];
        while (pos + 1 < aare.length) {
            int[] len = lengthAt(aare, pos + 1);
            if ((aare[pos] & 0xFF) == tag) {
                return Arrays.copyOfRange(aare, len[1], len[1] + len[0]);
            }
            pos = len[1] + len[0];
        }
        return null;
    }

    /**
     * A-XDR/BER 长度: 返回 {长度, 内容起始位置}
     */
    private static int[] lengthAt(byte[] data, int pos) {
        int first = data[pos] & 0xFF;
        if (first < 0x80) {
            return new int[]{first, pos + 1};
        }
        int len = 0;
        // In the long form, the low 7 bits give how many big-endian length bytes follow; 82 01 2C
        // gives {300, pos + 3}.
        for (int i = 1; i <= (first & 0x7F); i++) {
            len = (len << 8) | (data[pos + i] & 0xFF);
        }
        return new int[]{len, pos + 1 + (first & 0x7F)};
    }

    /**
     * 发送一个 APDU (按 MaxSendInfo_Value 分段), 返回服务端的 APDU; 失败返回 null
     */
    protected byte[] exchange(HXFramePara para, AbsCommActionII commDevice, byte[] apdu) {
        byte[] info = new byte[apdu.length + 3];
        System.arraycopy(LLC_SEND, 0, info, 0, 3);
        System.arraycopy(apdu, 0, info, 3, apdu.length);
        // Each I-frame carries at most max bytes. With the default 0xFF, 300 bytes are split into
        // 255 and 45, and only the first is marked segmented.
        int max = Math.max(para.MaxSendInfo_Value, 16);
        for (int pos = 0; pos < info.length; pos += max) {
            boolean more = pos + max < info.length;
            // I-frame control is N(R) << 5, poll bit 0x10 and N(S) << 1; sendSeq 2 and recSeq 1
            // give 0x34.
            int control = (recSeq << 5) | 0x10 | (sendSeq << 1);
            sendSeq = (sendSeq + 1) % 8;
            commDevice.sendByt(frame(para, control, Arrays.copyOfRange(info, pos, Math.min(info.length, pos + max)),
                    more));
            // Between segments the server must answer with some frame before the next one is sent;
            // that frame's content is not checked.
            if (more && receiveFrame(para, commDevice) == null) {
                return null;
            }
        }
        ByteArrayOutputStream rsp = new ByteArrayOutputStream();
        while (true) {
            Frame f = receiveFrame(para, commDevice);
            if (f == null) {
                return null;
            }
            // Low bit 0 marks an I-frame. Supervisory and unnumbered frames have it set and abort
            // here.
            if ((f.control & 0x01) != 0) {
                para.ErrTxt = String.format("unexpected frame %02X", f.control);
                return null;
            }
            // The next expected sequence number is the server's N(S) plus 1. The modulo keeps only
            // N(S) even though higher bits are shifted in, so control 0x52 gives 2.
            recSeq = ((f.control >> 1) + 1) % 8;
            rsp.write(f.info, 0, f.info.length);
            if (!f.segmented) {
                break;
            }
            // Asks for the next reply segment with an RR that carries the updated N(R) and the
            // poll bit; recSeq 3 gives 0x71.
            commDevice.sendByt(frame(para, (recSeq << 5) | 0x11, null, false));
        }
        byte[] all = rsp.toByteArray();
        if (all.length < 3) {
            para.ErrTxt = "empty reply";
            return null;
        }
        // Drops the 3-byte LLC header of the reply.
        return Arrays.copyOfRange(all, 3, all.length);
    }

    /**
     * One parsed HDLC frame: the control byte, the segmentation bit from the format field, and the
     * information field, which is empty when absent.
     */
    private static final class Frame {
        int control;
        boolean segmented;
        byte[] info;
    }

    /**
     * 接收一帧, 校验 HCS/FCS; 失败返回 null 并设置 ErrTxt
     */
    private Frame receiveFrame(HXFramePara para, AbsCommActionII commDevice) {
        // Expects one receiveByt call to return exactly one complete frame; the length check below
        // rejects anything else.
        byte[] rec = commDevice.receiveByt(para.sleepReceiveT, para.ByteWaitT);
        if (rec == null || rec.length == 0) {
            para.ErrTxt = "no reply";
            return null;
        }
        // The frame length is the 11-bit field in the format bytes and excludes the two flags.
        int len = ((rec[1] & 0x07) << 8) | (rec[2] & 0xFF);
        if (rec.length < 9 || rec[0] != 0x7E || len + 2 != rec.length || rec[rec.length - 1] != 0x7E) {
            para.ErrTxt = "bad frame " + HexStringUtil.bytesToHexString(rec);
            return null;
        }
        // Skips the destination address up to its byte with the low bit set, then the source
        // address the same way, leaving pos on the last source byte. Example: for 7E A0 xx 03 00
        // 02 68 2D 73, the scan stops at 03 and then at 2D, so the control byte 73 is at pos + 1.
        int pos = 3;
        while ((rec[pos] & 0x01) == 0) {
            pos++;
        }
        pos++;
        while ((rec[pos] & 0x01) == 0) {
            pos++;
        }
        Frame f = new Frame();
        f.control = rec[pos + 1] & 0xFF;
        f.segmented = (rec[1] & 0x08) != 0;
        // The HCS covers the format field, addresses and control byte and is stored low byte
        // first.
        int hcsEnd = pos + 2;
        boolean ok = crc(rec, 1, hcsEnd) == ((rec[hcsEnd] & 0xFF) | (rec[hcsEnd + 1] & 0xFF) << 8);
        // An information field exists only when the frame is longer than the header plus HCS; in
        // that case the FCS over everything before it must also match.
        if (len + 1 > hcsEnd + 2) {
            ok = ok && crc(rec, 1, len - 1) == ((rec[len - 1] & 0xFF) | (rec[len] & 0xFF) << 8);
            f.info = Arrays.copyOfRange(rec, hcsEnd + 2, len - 1);
        } else {
            f.info = new byte[0];
        }
        if (!ok) {
            para.ErrTxt = "bad checksum " + HexStringUtil.bytesToHexString(rec);
            return null;
        }
        return f;
    }

    private static byte[] frame(HXFramePara para, int control, byte[] info, boolean segmented) {
        byte[] dest = para.DestAddr;
        // headerLen counts from the format field to the HCS: 2 for the format, then the addresses,
        // 1 for the control and 2 for the HCS. With a 4-byte DestAddr and no info, len is 10 and
        // the frame is 12 bytes: 7E A0 0A, DestAddr, SourceAddr, control, HCS, 7E.
        int headerLen = 2 + dest.length + 1 + 1 + 2;
        int len = headerLen + (info == null ? 0 : info.length + 2);
        byte[] f = new byte[len + 2];
        f[0] = 0x7E;
        // Frame type A0, the segmentation bit 0x08 and the top 3 bits of the 11-bit length;
        // lengths above 2047 do not fit.
        f[1] = (byte) (0xA0 | (segmented ? 0x08 : 0) | ((len >> 8) & 0x07));
        f[2] = (byte) len;
        System.arraycopy(dest, 0, f, 3, dest.length);
        f[3 + dest.length] = para.SourceAddr;
        f[4 + dest.length] = (byte) control;
        // The HCS covers f[1] through the control byte.
        int hcs = crc(f, 1, headerLen - 1);
        f[headerLen - 1] = (byte) hcs;
        f[headerLen] = (byte) (hcs >> 8);
        if (info != null) {
            System.arraycopy(info, 0, f, headerLen + 1, info.length);
            // The FCS covers everything from the format field up to the FCS itself.
            int fcs = crc(f, 1, len - 1);
            f[len - 1] = (byte) fcs;
            f[len] = (byte) (fcs >> 8);
        }
        f[len + 1] = 0x7E;
        return f;
    }

    /**
     * CRC-16/X.25, 覆盖 data[from, to)
     */
    private static int crc(byte[] data, int from, int to) {
        int crc = 0xFFFF;
        for (int i = from; i < to; i++) {
            crc ^= data[i] & 0xFF;
            for (int b = 0; b < 8; b++) {
                // Reflected polynomial 0x8408 with initial value FFFF and a final inversion; the
                // standard check input "123456789" gives 906E.
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return ~crc & 0xFFFF;
    }
}
