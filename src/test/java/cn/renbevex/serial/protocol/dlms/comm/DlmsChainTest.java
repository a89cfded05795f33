/*
 * Checks that two DlmsChain objects on the same TCP endpoint keep separate receive timeouts: a 100
 * ms read on one chain must not end a 3000 ms read already waiting on the other.
 */
package cn.renbevex.serial.protocol.dlms.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.renbevex.serial.model.CommPara;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class DlmsChainTest {

    private static DlmsChain chain(CommPara para) {
        DlmsChain chain = new DlmsChain();
        chain.setCommPara(para);
        chain.setContext(RuntimeEnvironment.getApplication());
        return chain;
    }

    @Test
    public void oneChainsTimeoutDoesNotEndAnotherChainsRead() throws Exception {
        // Port 0 lets the system pick a free loopback port; the backlog of 1 is enough for the one
        // chain that connects.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CommPara para = new CommPara();
            // commMethod 6 with ip and port makes openDevice connect to the server socket opened
            // above.
            para.commMethod = 6;
            para.ip = "127.0.0.1";
            para.port = server.getLocalPort();
            DlmsChain waiting = chain(para);
            assertTrue(waiting.openDevice());
            try (Socket meter = server.accept()) {
                FutureTask<byte[]> read = new FutureTask<>(() -> waiting.receiveByt(0, 3000));
                new Thread(read).start();
                // The pause lets the waiting read start before the second chain's 100 ms read
                // times out with zero bytes.
                Thread.sleep(50);
                assertEquals(0, chain(para).receiveByt(0, 100).length);
                // Bytes written after the short read has ended must still reach the first chain's
                // pending read within its 3000 ms.
                meter.getOutputStream().write(new byte[]{0x41, 0x0D, 0x0A});
                assertArrayEquals(new byte[]{0x41, 0x0D, 0x0A}, read.get());
            }
        }
    }
}
