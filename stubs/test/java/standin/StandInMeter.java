/*
 * Stand-in for an electricity meter (a device, test scope): a TCP server on 127.0.0.1 that answers
 * DLMS/COSEM over HDLC or a gateway wrapper (with LLS, HLS and ciphering), IEC 62056-21 and
 * DL/T 645 from a value table its caller fills. It refuses a ciphered request whose invocation
 * counter is not above the last it accepted, and sends a gateway reply in two pieces. DLMS keys are
 * "class#a.b.c.d.e.f#attribute" (or "#method" for actions) with the A-XDR encoding in hex; IEC
 * 62056-21 keys are the data address ("1.8.0") with the text between the brackets ("12.5*kWh");
 * DL/T 645 keys are "645#" and the data identifier in hex ("645#9010") with the value bytes in hex,
 * least significant first.
 */
package standin;

import cn.renbevex.serial.ParaConfig;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.security.GeneralSecurityException;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StandInMeter implements Closeable {
    private static final int MAX_INFO = 128;
    private static final int MAX_BLOCK = 200;
    private static final String USER_INFORMATION = "BE10040E0800065F1F0400001E1D04000007";

    private final ServerSocket server;
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final Map<String, String> actions = new ConcurrentHashMap<>();
    /** Every request APDU the meter took, in hex. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Bytes that were not an HDLC frame, in hex. */
    public final List<String> rawReceived = new CopyOnWriteArrayList<>();
    /** The answer to bytes that are not an HDLC frame (an upgrade frame), in hex; null for none. */
    public volatile String rawReply;
    /** The IEC 62056-21 password (P1); null for none. */
    public volatile String iecPassword;
    /** DLMS secrets, hex: the LLS password is ASCII, the keys 16 bytes, the system title 8 bytes. */
    public volatile String llsPassword = "";
    public volatile String aesKey = "";
    public volatile String auKey = "";
    public volatile String enKey = "";
    public volatile String systemTitle = "4D4554455200002A";
    /** The meter number a gateway request must name (ASCII). */
    public volatile String meterNumber = "";
    /** The highest invocation counter of a ciphered request accepted, over all connections. */
    private volatile int lastClientCounter;
    /** Makes every DL/T 645 reply carry a wrong checksum. */
    public volatile boolean badChecksum;

    public StandInMeter() throws IOException {
        server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread t = new Thread(() -> serve(socket));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** A configuration that reaches this meter over TCP (commMethod 6) with the given protocol. */
    public ParaConfig tcpConfig(int protocol) {
        ParaConfig config = new ParaConfig();
        config.protocol = protocol;
        config.commMethod = 6;
        config.ip = "127.0.0.1";
        config.port = getPort();
        return config;
    }

    public void setValue(String obis, String axdrHex) {
        values.put(obis, axdrHex);
    }

    public String getValue(String obis) {
        return values.get(obis);
    }

    /** The method's return data in hex, or "" for none. */
    public void setAction(String obis, String returnHex) {
        actions.put(obis, returnHex);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    // ------------------------- one connection -------------------------

    private static final class Session {
        OutputStream out;
        byte[] client;
        byte[] serverAddr;
        boolean connected;
        boolean associated;
        int recSeq;
        int sendSeq;
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        Deque<byte[]> pending = new ArrayDeque<>();
        byte[] blockData;
        int blockNumber;
        boolean iecAuthorized;
        int mechanism;
        byte[] ctos;
        byte[] stoc;
        byte[] clientTitle;
        /**
         * Each connection starts the meter's own invocation counter again at 1. With the same keys
         * and system title, the GCM IVs of earlier connections therefore recur, whereas DLMS has a
         * server's counter keep rising across associations.
         */
        int counter = 1;
    }

    private void serve(Socket socket) {
        Session s = new Session();
        try (Socket sock = socket) {
            s.out = sock.getOutputStream();
            InputStream in = sock.getInputStream();
            byte[] buf = new byte[4096];
            ByteArrayOutputStream acc = new ByteArrayOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                acc.write(buf, 0, n);
                byte[] data = acc.toByteArray();
                int used = handle(s, data);
                acc.reset();
                acc.write(data, used, data.length - used);
            }
        } catch (IOException ignored) {
            // connection closed
        }
    }

    /** Handles every whole frame at the start of data; returns how many bytes were used. */
    private int handle(Session s, byte[] data) throws IOException {
        int pos = 0;
        while (pos < data.length) {
            int first = data[pos] & 0xFF;
            int used;
            if (first == 0x7E && data.length - pos > 1 && (data[pos + 1] & 0xF0) == 0xA0) {
                int len = data.length - pos < 3 ? Integer.MAX_VALUE : ((data[pos + 1] & 0x07) << 8) | (data[pos + 2] & 0xFF);
                used = data.length - pos < len + 2 ? 0 : len + 2;
                if (used > 0) {
                    frame(s, Arrays.copyOfRange(data, pos, pos + used));
                }
            } else if (first == '/' || first == 0x06 || first == 0x01) {
                used = iec(s, data, pos);
            } else if (first == 0xFE || first == 0x68) {
                used = dlt645(s, data, pos);
            } else if (first == 0x00 && data.length - pos > 1 && data[pos + 1] == 0x01) {
                used = gateway(s, data, pos);
            } else {
                rawReceived.add(hex(Arrays.copyOfRange(data, pos, data.length)));
                if (rawReply != null) {
                    s.out.write(bytes(rawReply));
                    s.out.flush();
                }
                return data.length;
            }
            if (used == 0) {
                return pos;
            }
            pos += used;
        }
        return pos;
    }

    // ------------------------- IEC 62056-21 -------------------------

    private int iec(Session s, byte[] data, int pos) throws IOException {
        String text = new String(data, pos, data.length - pos, StandardCharsets.US_ASCII);
        if (data[pos] != 0x01) {
            int end = text.indexOf("\r\n");
            if (end < 0) {
                return 0;
            }
            if (data[pos] == '/') {
                s.out.write("/RBX5METER\r\n".getBytes(StandardCharsets.US_ASCII));
            } else if (data[pos + 1] != '2') {
                s.iecAuthorized = iecPassword == null;
                iecSend(s, (char) 1 + "P0" + (char) 2 + "(METER)");
            }
            return end + 2;
        }
        // The BCC after ETX is counted in the bytes used but never compared, whereas IEC 62056-21
        // has the meter answer a wrong BCC with NAK.
        int etx = text.indexOf((char) 3);
        if (etx < 0 || etx + 1 >= text.length()) {
            return 0;
        }
        requests.add(text.substring(0, etx + 2));
        String cmd = text.substring(1, 3);
        String body = etx > 4 ? text.substring(4, etx) : "";
        int open = body.indexOf('(');
        String addr = open < 0 ? "" : body.substring(0, open);
        String inner = open < 0 ? "" : body.substring(open + 1, body.lastIndexOf(')'));
        if (cmd.equals("P1")) {
            s.iecAuthorized = inner.equals(iecPassword);
            s.out.write(s.iecAuthorized ? 0x06 : 0x15);
        } else if (cmd.equals("B0")) {
            s.iecAuthorized = false;
        } else if (!s.iecAuthorized) {
            s.out.write(0x15);
        } else if (cmd.equals("R1")) {
            String value = values.get(addr);
            iecSend(s, (char) 2 + addr + "(" + (value == null ? "ERROR" : value) + ")");
        } else if (cmd.equals("W1") && values.containsKey(addr)) {
            values.put(addr, inner);
            s.out.write(0x06);
        } else if (cmd.equals("E2") && actions.containsKey(addr)) {
            String ret = actions.get(addr);
            if (ret.isEmpty()) {
                s.out.write(0x06);
            } else {
                iecSend(s, (char) 2 + addr + "(" + ret + ")");
            }
        } else {
            s.out.write(0x15);
        }
        s.out.flush();
        return etx + 2;
    }

    private static void iecSend(Session s, String message) throws IOException {
        byte[] b = (message + (char) 3 + " ").getBytes(StandardCharsets.US_ASCII);
        byte bcc = 0;
        for (int i = 1; i < b.length - 1; i++) {
            bcc ^= b[i];
        }
        b[b.length - 1] = bcc;
        s.out.write(b);
        s.out.flush();
    }

    // ------------------------- DL/T 645 -------------------------

    private int dlt645(Session s, byte[] data, int pos) throws IOException {
        int p = pos;
        while (p < data.length && (data[p] & 0xFF) == 0xFE) {
            p++;
        }
        if (data.length - p < 12 || data.length - p < 12 + (data[p + 9] & 0xFF)) {
            return 0;
        }
        int len = data[p + 9] & 0xFF;
        int used = p - pos + 12 + len;
        byte[] f = Arrays.copyOfRange(data, p, p + 12 + len);
        int sum = 0;
        for (int i = 0; i < 10 + len; i++) {
            sum += f[i] & 0xFF;
        }
        if ((byte) sum != f[10 + len]) {
            return used;
        }
        byte[] d = new byte[len];
        for (int i = 0; i < len; i++) {
            d[i] = (byte) (f[10 + i] - 0x33);
        }
        requests.add(hex(f));
        int control = f[8] & 0xFF;
        String key = len >= 2 ? String.format("645#%02X%02X", d[1], d[0]) : "";
        String value = values.get(key);
        if (value == null) {
            dlt645Send(s, f, control | 0xC0, new byte[]{0x02});
        } else if (control == 0x01) {
            byte[] v = bytes(value);
            byte[] rsp = new byte[2 + v.length];
            System.arraycopy(d, 0, rsp, 0, 2);
            System.arraycopy(v, 0, rsp, 2, v.length);
            dlt645Send(s, f, 0x81, rsp);
        } else if (control == 0x04 && len >= 6) {
            values.put(key, hex(Arrays.copyOfRange(d, 6, len)));
            dlt645Send(s, f, 0x84, new byte[0]);
        } else {
            dlt645Send(s, f, control | 0xC0, new byte[]{0x01});
        }
        return used;
    }

    private void dlt645Send(Session s, byte[] request, int control, byte[] data) throws IOException {
        byte[] f = new byte[12 + data.length];
        // The request's start byte, address and second start byte are copied back unchecked, so
        // this meter answers any address, whereas a DL/T 645 meter answers only its own address or
        // a wildcard.
        System.arraycopy(request, 0, f, 0, 8);
        f[8] = (byte) control;
        f[9] = (byte) data.length;
        int sum = 0;
        for (int i = 0; i < data.length; i++) {
            f[10 + i] = (byte) (data[i] + 0x33);
        }
        for (int i = 0; i < 10 + data.length; i++) {
            sum += f[i] & 0xFF;
        }
        f[10 + data.length] = (byte) (sum + (badChecksum ? 1 : 0));
        f[11 + data.length] = 0x16;
        s.out.write(new byte[]{(byte) 0xFE, (byte) 0xFE});
        s.out.write(f);
        s.out.flush();
    }

    // ------------------------- DLMS over HDLC -------------------------

    private void frame(Session s, byte[] f) throws IOException {
        int len = f.length - 2;
        int p = 3;
        while ((f[p] & 1) == 0) {
            p++;
        }
        // The destination address is taken from the frame and echoed back rather than matched, so
        // any server address gets an answer, unlike an HDLC station, which answers only frames
        // addressed to it.
        byte[] serverAddr = Arrays.copyOfRange(f, 3, p + 1);
        byte[] client = new byte[]{f[p + 1]};
        int control = f[p + 2] & 0xFF;
        int hcs = p + 3;
        if (checksum(f, 1, hcs) != ((f[hcs] & 0xFF) | (f[hcs + 1] & 0xFF) << 8)) {
            return;
        }
        byte[] info = new byte[0];
        if (len > hcs + 1) {
            if (checksum(f, 1, len - 1) != ((f[len - 1] & 0xFF) | (f[len] & 0xFF) << 8)) {
                return;
            }
            info = Arrays.copyOfRange(f, hcs + 2, len - 1);
        }
        s.client = client;
        s.serverAddr = serverAddr;
        // The SNRM's information field, which carries the client's proposed frame and window
        // sizes, is never read, and the UA carries no parameters. A DLMS meter returns the
        // negotiated values in its UA, while this one always segments at MAX_INFO.
        if (control == 0x93) {
            s.connected = true;
            s.associated = false;
            s.recSeq = 0;
            s.sendSeq = 0;
            s.pending.clear();
            send(s, 0x73, null, false);
        } else if (control == 0x53) {
            send(s, s.connected ? 0x73 : 0x1F, null, false);
            s.connected = false;
            s.associated = false;
        } else if (!s.connected) {
            send(s, 0x1F, null, false);
        } else if ((control & 0x0F) == 0x01) {
            // The RR's N(R) is not read: each RR only releases the next queued segment, so a lost
            // segment is never sent again.
            if (!s.pending.isEmpty()) {
                sendSegment(s);
            }
        } else if ((control & 0x01) == 0) {
            // N(S) is taken as given and the next expected number is set from it, with no check
            // against recSeq. An out-of-sequence I-frame is therefore accepted instead of rejected
            // as HDLC requires.
            s.recSeq = ((control >> 1) + 1) % 8;
            s.request.write(info, 0, info.length);
            if ((f[1] & 0x08) != 0) {
                send(s, (s.recSeq << 5) | 0x11, null, false);
                return;
            }
            byte[] req = s.request.toByteArray();
            s.request.reset();
            byte[] rsp = apdu(s, Arrays.copyOfRange(req, 3, req.length));
            byte[] all = new byte[rsp.length + 3];
            all[0] = (byte) 0xE6;
            all[1] = (byte) 0xE7;
            System.arraycopy(rsp, 0, all, 3, rsp.length);
            for (int i = 0; i < all.length; i += MAX_INFO) {
                s.pending.add(Arrays.copyOfRange(all, i, Math.min(all.length, i + MAX_INFO)));
            }
            sendSegment(s);
        }
    }

    private void sendSegment(Session s) throws IOException {
        byte[] info = s.pending.poll();
        send(s, (s.recSeq << 5) | 0x10 | (s.sendSeq << 1), info, !s.pending.isEmpty());
        s.sendSeq = (s.sendSeq + 1) % 8;
    }

    private byte[] apdu(Session s, byte[] a) {
        requests.add(hex(a));
        int tag = a[0] & 0xFF;
        if (tag == 0x60) {
            return bytes(aare(s, a));
        }
        if (tag == 0x62) {
            s.associated = false;
            return bytes("6303800100");
        }
        if (tag == 0xC8 || tag == 0xC9 || tag == 0xCB) {
            try {
                int sc = a[2] & 0xFF;
                int fc = ByteBuffer.wrap(a, 3, 4).getInt();
                byte[] plain = cipher(Cipher.DECRYPT_MODE, sc, s.clientTitle, fc, Arrays.copyOfRange(a, 7, a.length));
                if (fc <= lastClientCounter) {
                    return bytes("D80102");
                }
                lastClientCounter = fc;
                byte[] rsp = apdu(s, plain);
                byte[] body = cipher(Cipher.ENCRYPT_MODE, sc, bytes(systemTitle), s.counter, rsp);
                String header = String.format("%02X", rsp[0] + 8 & 0xFF) + berLength(body.length + 5)
                        + String.format("%02X%08X", sc, s.counter++);
                return bytes(header + hex(body));
            } catch (GeneralSecurityException e) {
                return bytes("D80102");
            }
        }
        if (tag == 0xC3 && key(a).equals("15#0.0.40.0.0.255#1") && s.stoc != null) {
            return replyToHls(s, a);
        }
        if (!s.associated) {
            return bytes("D80101");
        }
        String invoke = String.format("%02X", a[2]);
        // The block number the client names in a get-next request is not read. Each get-next
        // returns the next stored block in order, whereas DLMS has the server check that number.
        if (tag == 0xC0 && a[1] == 0x02) {
            return nextBlock(s, invoke);
        }
        String key = a.length >= 12 ? key(a) : "";
        if (tag == 0xC0) {
            String value = values.get(key);
            if (value == null) {
                return bytes("C401" + invoke + "0104");
            }
            byte[] data = bytes(value);
            if (a[12] == 1 && a[13] == 1 && data[0] == 1) {
                data = inRange(data, a);
                value = hex(data);
            }
            if (data.length <= MAX_BLOCK) {
                return bytes("C401" + invoke + "00" + value);
            }
            s.blockData = data;
            s.blockNumber = 0;
            return nextBlock(s, invoke);
        }
        if (tag == 0xC1) {
            if (!values.containsKey(key)) {
                return bytes("C501" + invoke + "04");
            }
            values.put(key, hex(Arrays.copyOfRange(a, 13, a.length)));
            return bytes("C501" + invoke + "00");
        }
        if (tag == 0xC3) {
            String ret = actions.get(key);
            if (ret == null) {
                return bytes("C701" + invoke + "04");
            }
            return bytes("C701" + invoke + "00" + (ret.isEmpty() ? "00" : "0100" + ret));
        }
        return bytes("D80102");
    }

    /** The AARE: LLS checks the password, HLS (2 and 5) sends the meter's challenge. */
    private String aare(Session s, byte[] aarq) {
        byte[] mechanism = field(aarq, 0x8B);
        byte[] value = field(aarq, 0xAC);
        byte[] title = field(aarq, 0xA6);
        s.mechanism = mechanism == null ? 0 : mechanism[mechanism.length - 1];
        s.clientTitle = title == null ? null : Arrays.copyOfRange(title, 2, title.length);
        s.stoc = null;
        s.associated = false;
        byte[] secret = value == null ? new byte[0] : Arrays.copyOfRange(value, 2, value.length);
        String result = "A203020100A305A103020100";
        String auth = "";
        if (s.mechanism == 1 && !Arrays.equals(secret, llsPassword.getBytes(StandardCharsets.US_ASCII))
                || s.mechanism != 0 && s.mechanism != 1 && s.mechanism != 2 && s.mechanism != 5) {
            result = "A203020101A305A10302010D";
        } else if (s.mechanism == 2 || s.mechanism == 5) {
            s.ctos = secret;
            s.stoc = new byte[16];
            new Random().nextBytes(s.stoc);
            result = "A203020100A305A10302010E";
            auth = "880207808907608574050802" + String.format("%02X", s.mechanism) + "AA128010" + hex(s.stoc);
        } else {
            s.associated = true;
        }
        String body = hex(field(aarq, 0xA1, true)) + result + "A40A0408" + systemTitle + auth + USER_INFORMATION;
        return "61" + berLength(body.length() / 2) + body;
    }

    /** reply_to_HLS_authentication: checks f(StoC), answers f(CtoS). */
    private byte[] replyToHls(Session s, byte[] a) {
        String invoke = String.format("%02X", a[2]);
        try {
            byte[] answer = Arrays.copyOfRange(a, 15, a.length);
            int fc = s.mechanism == 5 ? ByteBuffer.wrap(answer, 1, 4).getInt() : 0;
            if (!Arrays.equals(answer, hls(s.mechanism, s.stoc, s.clientTitle, fc))) {
                return bytes("C701" + invoke + "03");
            }
            s.associated = true;
            s.stoc = null;
            byte[] reply = hls(s.mechanism, s.ctos, bytes(systemTitle), s.counter++);
            return bytes("C701" + invoke + "00010009" + String.format("%02X", reply.length) + hex(reply));
        } catch (GeneralSecurityException | RuntimeException e) {
            return bytes("C701" + invoke + "03");
        }
    }

    private byte[] hls(int mechanism, byte[] challenge, byte[] title, int fc) throws GeneralSecurityException {
        if (mechanism == 2) {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(aesKey), "AES"));
            return aes.doFinal(challenge);
        }
        byte[] mac = cipher(Cipher.ENCRYPT_MODE, 0x10, title, fc, challenge);
        return bytes("10" + String.format("%08X", fc) + hex(mac).substring(challenge.length * 2));
    }

    /**
     * The security suite 0 transform of an xDLMS APDU: sc 0x10 appends (or checks and drops) the
     * 12-byte GMAC tag, 0x20 only ciphers, 0x30 does both.
     */
    private byte[] cipher(int mode, int sc, byte[] title, int fc, byte[] data) throws GeneralSecurityException {
        byte[] iv = bytes(hex(title) + String.format("%08X", fc));
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKeySpec key = new SecretKeySpec(bytes(enKey), "AES");
        if (sc == 0x30) {
            gcm.init(mode, key, new GCMParameterSpec(96, iv));
            gcm.updateAAD(bytes("30" + auKey));
            return gcm.doFinal(data);
        }
        if (sc == 0x20) {
            gcm.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(96, iv));
            return Arrays.copyOf(gcm.doFinal(data), data.length);
        }
        byte[] plain = mode == Cipher.ENCRYPT_MODE ? data : Arrays.copyOf(data, data.length - 12);
        gcm.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(96, iv));
        gcm.updateAAD(bytes("10" + auKey + hex(plain)));
        byte[] tag = gcm.doFinal();
        if (mode == Cipher.DECRYPT_MODE && !Arrays.equals(tag, Arrays.copyOfRange(data, plain.length, data.length))) {
            throw new GeneralSecurityException("bad tag");
        }
        return mode == Cipher.ENCRYPT_MODE ? bytes(hex(plain) + hex(tag)) : plain;
    }

    private static byte[] field(byte[] apdu, int tag) {
        return field(apdu, tag, false);
    }

    /** The content (or with whole, the tag, length and content) of the BER field tag of an ACSE APDU. */
    private static byte[] field(byte[] apdu, int tag, boolean whole) {
        int pos = 2;
        while (pos + 1 < apdu.length) {
            int len = apdu[pos + 1] & 0xFF;
            if ((apdu[pos] & 0xFF) == tag) {
                return Arrays.copyOfRange(apdu, whole ? pos : pos + 2, pos + 2 + len);
            }
            pos += 2 + len;
        }
        return null;
    }

    // ------------------------- gateway (IEC 62056-47 wrapper) -------------------------

    private int gateway(Session s, byte[] data, int pos) throws IOException {
        if (data.length - pos < 8) {
            return 0;
        }
        int len = ((data[pos + 6] & 0xFF) << 8) | (data[pos + 7] & 0xFF);
        if (data.length - pos < 8 + len) {
            return 0;
        }
        byte[] w = Arrays.copyOfRange(data, pos, pos + 8 + len);
        int addrLen = w[10] & 0xFF;
        String address = new String(w, 11, addrLen, StandardCharsets.US_ASCII);
        if (w[8] == (byte) 0xE6 && address.equals(meterNumber)) {
            byte[] rsp = apdu(s, Arrays.copyOfRange(w, 11 + addrLen, w.length));
            String payload = "E7" + hex(Arrays.copyOfRange(w, 9, 11 + addrLen)) + hex(rsp);
            byte[] reply = bytes("00010001" + hex(Arrays.copyOfRange(w, 2, 4))
                    + String.format("%04X", payload.length() / 2) + payload);
            // in two pieces, as a slow link hands it on
            s.out.write(reply, 0, 12);
            s.out.flush();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            s.out.write(reply, 12, reply.length - 12);
            s.out.flush();
        }
        return 8 + len;
    }

    /**
     * Selective access by range on a profile's buffer: the rows whose first column (a date-time
     * octet-string) lies between the two date-times of the range descriptor.
     */
    private static byte[] inRange(byte[] buffer, byte[] a) {
        // The restricting object and selected values of the range descriptor are skipped over, not
        // read. Rows are filtered on their first column and keep every column, whereas a COSEM
        // meter filters on the capture object that is named and returns only the selected columns.
        int from = skip(a, 14 + 2);
        int to = skip(a, from);
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        int count = 0;
        int pos = 2;
        for (int i = 0; i < (buffer[1] & 0xFF); i++) {
            int end = skip(buffer, pos);
            if (compare(buffer, pos + 4, a, from + 2) >= 0 && compare(buffer, pos + 4, a, to + 2) <= 0) {
                rows.write(buffer, pos, end - pos);
                count++;
            }
            pos = end;
        }
        byte[] body = rows.toByteArray();
        byte[] out = new byte[body.length + 2];
        out[0] = 1;
        out[1] = (byte) count;
        System.arraycopy(body, 0, out, 2, body.length);
        return out;
    }

    /** Compares two date-times (year to second, day of week left out). */
    private static int compare(byte[] x, int i, byte[] y, int j) {
        for (int k = 0; k < 8; k++) {
            if (k != 4 && x[i + k] != y[j + k]) {
                return (x[i + k] & 0xFF) - (y[j + k] & 0xFF);
            }
        }
        return 0;
    }

    /** The position after the A-XDR element at pos. */
    private static int skip(byte[] d, int pos) {
        int tag = d[pos] & 0xFF;
        if (tag == 1 || tag == 2) {
            int end = pos + 2;
            for (int i = 0; i < (d[pos + 1] & 0xFF); i++) {
                end = skip(d, end);
            }
            return end;
        }
        int[] fixed = {0, 0, 0, 1, 0, 4, 4, 0, 0, 0, 0, 0, 0, 1, 0, 1, 2, 1, 2, 0, 8, 8, 1, 4, 8, 12, 5, 4};
        if (tag == 9 || tag == 10 || tag == 12) {
            return pos + 2 + (d[pos + 1] & 0xFF);
        }
        return pos + 1 + fixed[tag];
    }

    private byte[] nextBlock(Session s, String invoke) {
        if (s.blockData == null) {
            return bytes("C402" + invoke + "010000000101" + "02");
        }
        int from = s.blockNumber * MAX_BLOCK;
        int to = Math.min(s.blockData.length, from + MAX_BLOCK);
        s.blockNumber++;
        boolean last = to == s.blockData.length;
        String block = hex(Arrays.copyOfRange(s.blockData, from, to));
        if (last) {
            s.blockData = null;
        }
        return bytes("C402" + invoke + (last ? "01" : "00") + String.format("%08X", s.blockNumber) + "00"
                + berLength(to - from) + block);
    }

    private static String key(byte[] a) {
        int classId = ((a[3] & 0xFF) << 8) | (a[4] & 0xFF);
        StringBuilder ln = new StringBuilder();
        for (int i = 5; i < 11; i++) {
            ln.append(i == 5 ? "" : ".").append(a[i] & 0xFF);
        }
        return classId + "#" + ln + "#" + (a[11] & 0xFF);
    }

    private void send(Session s, int control, byte[] info, boolean segmented) throws IOException {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        int headerLen = 2 + s.client.length + s.serverAddr.length + 1 + 2;
        int len = headerLen + (info == null ? 0 : info.length + 2);
        f.write(0xA0 | (segmented ? 0x08 : 0) | (len >> 8));
        f.write(len);
        f.write(s.client, 0, s.client.length);
        f.write(s.serverAddr, 0, s.serverAddr.length);
        f.write(control);
        appendChecksum(f);
        if (info != null) {
            f.write(info, 0, info.length);
            appendChecksum(f);
        }
        byte[] body = f.toByteArray();
        byte[] out = new byte[body.length + 2];
        out[0] = 0x7E;
        System.arraycopy(body, 0, out, 1, body.length);
        out[out.length - 1] = 0x7E;
        s.out.write(out);
        s.out.flush();
    }

    private static void appendChecksum(ByteArrayOutputStream f) {
        byte[] b = f.toByteArray();
        int crc = checksum(b, 0, b.length);
        f.write(crc & 0xFF);
        f.write(crc >> 8);
    }

    /** CRC-16/X.25 over data[from, to), table-free. */
    static int checksum(byte[] data, int from, int to) {
        int crc = 0xFFFF;
        for (int i = from; i < to; i++) {
            int x = (crc ^ data[i]) & 0xFF;
            for (int k = 0; k < 8; k++) {
                x = (x & 1) == 1 ? (x >> 1) ^ 0x8408 : x >> 1;
            }
            crc = (crc >> 8) ^ x;
        }
        return crc ^ 0xFFFF;
    }

    static String berLength(int len) {
        return len < 0x80 ? String.format("%02X", len) : String.format("81%02X", len);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
