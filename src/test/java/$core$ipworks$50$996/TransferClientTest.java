/*
 * Drives TransferClient against a loopback ServerSocket that acts as the peer. The test connects
 * and sends one file three ways. It exchanges a line, writes a local output file and checks the
 * error codes for bad paths. Finally it waits for the peer to hang up.
 */
package $core$ipworks$50$996;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransferClientTest {
  @Test
  void sendsFilesExchangesSavesAndAwaitsDisconnect(@TempDir Path dir) throws Exception {
    try (ServerSocket peer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      TransferClient client = new TransferClient(null, null);
      client.setRemoteHost(InetAddress.getLoopbackAddress().getHostAddress());
      client.setRemotePort(peer.getLocalPort());
      client.beginOperation();
      client.openConnection();
      // The accepted socket closes when this block ends, before awaitDisconnect is called, so the
      // client sees the peer go away.
      try (Socket s = peer.accept()) {
        String file = Files.writeString(dir.resolve("local.txt"), "a\nb").toString();
        client.setLocalFile(file);
        client.setMessageFile(file);
        client.sendFile(1);
        client.sendLocalFile(1, true);
        client.sendMessageFile(true, 1);
        // The reply is written before exchange so it is already waiting to be read; the assertion
        // shows lastReply loses the CRLF.
        s.getOutputStream().write("PONG\r\n".getBytes());
        client.exchange("PING\r\n".getBytes());
        assertEquals("PONG", client.lastReply);
        InputStream in = s.getInputStream();
        // The 18 bytes are: raw "a\nb" (3) from sendFile, "a\r\nb\r\n" (6) from sendLocalFile with
        // CRLF line ends, raw "a\nb" (3) from sendMessageFile, and "PING\r\n" (6).
        assertEquals("a\nba\r\nb\r\na\nbPING\r\n", new String(in.readNBytes(18)));

        client.setLocalFile(dir.resolve("out.txt").toString());
        client.openOutput();
        client.writeOutput("x".getBytes(), "\r\n".getBytes());
        client.closeOutput();
        assertEquals("x\r\n", Files.readString(dir.resolve("out.txt")));

        client.setLocalFile(dir.resolve("missing").toString());
        client.setMessageFile(dir.resolve("missing").toString());
        // 302 is expected for a file that does not exist, and 303 when the output path is a
        // directory.
        assertEquals(302, assertThrows(ComponentException.class, () -> client.sendFile(1)).code);
        assertEquals(302, assertThrows(ComponentException.class, () -> client.sendMessageFile(true, 1)).code);
        client.setLocalFile(dir.toString());
        assertEquals(303, assertThrows(ComponentException.class, client::openOutput).code);
      }
      client.awaitDisconnect();
      assertFalse(client.isConnected());
    }
  }
}
