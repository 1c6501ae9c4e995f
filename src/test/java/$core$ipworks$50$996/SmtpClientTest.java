package $core$ipworks$50$996;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import smtp.SmtpStandIn;

class SmtpClientTest {
  static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();

  static class Recorder implements SmtpListener {
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Trail lines are stored as "type text", so without() can drop them by their leading digit.
     */
    public void firePITrail(int type, String text) {events.add(type + " " + text);}
    public void fireExpand(String member) {events.add("expand " + member);}
    public void fireStartTransfer() {events.add("start");}
    public void fireTransfer(int bytesTransferred) {events.add("transfer " + bytesTransferred);}
    public void fireEndTransfer() {events.add("end");}
    public void fireError(int code, String description) {events.add("error " + code);}
    /**
     * Drops events that start with one of the trailTypes characters and a space, so without("012")
     * leaves only entries such as "start", "transfer 10", "expand ..." and "error ...".
     */
    List<String> without(String trailTypes) {return events.stream().filter(e -> !e.matches("[" + trailTypes + "] .*")).toList();}
  }

  /**
   * Accepts a certificate only when accept is set, the subject is CN=localhost and a certificate
   * string arrived. It also keeps the TLS status and the thread that onVerify ran on.
   */
  static class TlsRecorder extends Recorder implements ConnectionCallbacks {
    boolean accept;
    String status;
    Thread verifiedOn;
    public void onStatus(String status) {this.status = status;}
    public void onVerify(Object sender, String certificate, String subject, String issuer, boolean[] accepted) {
      verifiedOn = Thread.currentThread();
      // accept defaults to false, so a TlsRecorder left unset refuses every certificate whatever
      // the default trust decided.
      accepted[0] = accept && subject.equals("CN=localhost") && certificate.length() > 0;
    }
  }

  SmtpStandIn standIn;
  Recorder rec = new Recorder();

  @BeforeEach
  void start() throws Exception {
    // Port 0 is passed and the real port is read back through standIn.port(). The false here is
    // the flag that the TLS test sets to true.
    standIn = new SmtpStandIn(0, false);
    standIn.mailboxes.addAll(List.of("ann@x.test", "bob@x.test", "cy@x.test"));
    standIn.users.put("ann", "secret");
  }

  @AfterEach
  void stop() throws Exception {standIn.close();}

  /**
   * Each client gets the local host name client.test, which the expected EHLO and HELO lines
   * carry.
   */
  SmtpClient client(SmtpListener listener, int port) throws ComponentException {
    SmtpClient smtp = new SmtpClient(listener, null);
    smtp.setMailServer(LOOPBACK);
    smtp.setMailPort(port);
    smtp.setLocalHost("client.test");
    return smtp;
  }

  SmtpClient mailer() throws ComponentException {
    SmtpClient smtp = client(rec, standIn.port());
    smtp.setFrom("bob@x.test");
    smtp.setSendTo("ann@x.test");
    return smtp;
  }

  /**
   * Asserts that the call throws ComponentException and returns its code, so tests compare numbers
   * such as 161 or 201.
   */
  static int code(Executable operation) {return assertThrows(ComponentException.class, operation).code;}

  /**
   * Returns the stored mail's data after the first blank line, where the headers end.
   */
  String body(int mail) {
    String data = standIn.mails.get(mail).data();
    return data.substring(data.indexOf("\r\n\r\n") + 4);
  }

  @Test
  void connectGreetsWithEhloAndAuthenticates() throws Exception {
    SmtpClient smtp = client(rec, standIn.port());
    // An empty local host makes the expected EHLO carry InetAddress.getLocalHost().getHostName()
    // instead of client.test.
    smtp.setLocalHost("");
    smtp.setUser("ann");
    smtp.setPassword("secret");
    smtp.connect();
    assertTrue(smtp.isConnected());
    String host = InetAddress.getLocalHost().getHostName();
    // Type 2 lines are the client's own notes. After the 334 prompts, user and password go out
    // base64-encoded as separate lines.
    assertEquals(List.of("2 Connecting to mail server.", "2 Connected.", "1 220 standin.localhost SMTP stand-in ready",
        "0 EHLO " + host, "1 250-standin.localhost greets " + host, "1 250 AUTH LOGIN",
        "0 AUTH LOGIN", "1 334 VXNlcm5hbWU6", "0 YW5u", "1 334 UGFzc3dvcmQ6", "0 c2VjcmV0", "1 235 ann authenticated"), rec.events);
  }

  @Test
  void connectFallsBackToHeloAndFails() throws Exception {
    // With EHLO refused, the client is expected to go on with HELO.
    standIn.refuseEhlo = true;
    client(rec, standIn.port()).connect();
    assertTrue(rec.events.containsAll(List.of("0 EHLO client.test", "1 502 EHLO not served", "0 HELO client.test")));

    SmtpClient refused = client(rec, standIn.port());
    refused.setUser("ann");
    refused.setPassword("wrong");
    // A wrong password makes connect fail with 161 and leaves the client disconnected.
    assertEquals(161, code(refused::connect));
    assertFalse(refused.isConnected());

    int free;
    // Binding port 0 and closing the socket at once gives a port with no listener, so connect
    // there throws and fires error 162.
    try (ServerSocket s = new ServerSocket(0)) {free = s.getLocalPort();}
    Recorder nobody = new Recorder();
    assertThrows(ComponentException.class, client(nobody, free)::connect);
    assertTrue(nobody.events.contains("error 162"));
  }

  @Test
  void sendMailWritesEnvelopeHeadersAndBody(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("message.txt"), "from the file\n");
    SmtpClient smtp = mailer();
    smtp.setFrom("Bob <bob@x.test>");
    smtp.setSendTo("Ann <ann@x.test>");
    smtp.setCc("cy@x.test");
    smtp.setBcc("nobody@x.test, bob@x.test");
    smtp.setSubject("Hi");
    smtp.setReplyTo("bob@x.test");
    smtp.setDate("Thu, 17 Dec 2026 10:00:00 +0000");
    smtp.setExtraHeaders("X-Test: 1");
    smtp.setAltBody("alt body\n");
    smtp.setMessageFile(file.toString());
    smtp.sendMail();
    // Headers are expected in the order To, From, Subject, Reply-To, Date, Cc and then the extra
    // headers. A blank line, the alt body and the file follow, each ending in CRLF.
    assertEquals(new SmtpStandIn.Mail("MAIL", "bob@x.test", List.of("ann@x.test", "cy@x.test", "bob@x.test"),
        "To: Ann <ann@x.test>\r\nFrom: Bob <bob@x.test>\r\nSubject: Hi\r\nReply-To: bob@x.test\r\n"
        + "Date: Thu, 17 Dec 2026 10:00:00 +0000\r\nCc: cy@x.test\r\nX-Test: 1\r\n\r\nalt body\r\nfrom the file\r\n\r\n"),
        standIn.mails.get(0));
    // Two transfers are expected, each between start and end: 10 bytes for "alt body\r\n" (8 + 2)
    // and 15 for "from the file\r\n" (13 + 2).
    assertEquals(List.of("start", "transfer 10", "end", "start", "transfer 15", "end"), rec.without("012"));
  }

  @Test
  void sendMailRefusals() throws Exception {
    SmtpClient smtp = client(rec, standIn.port());
    // Without a sender sendMail fails with 164, and without a recipient it fails with 165. A
    // recipient the server rejects gives 161 with the server's reply as the message, and nothing
    // is stored.
    assertEquals(164, code(smtp::sendMail));
    smtp.setFrom("bob@x.test");
    assertEquals(165, code(smtp::sendMail));
    smtp.setSendTo("nobody@x.test");
    ComponentException e = assertThrows(ComponentException.class, smtp::sendMail);
    assertEquals(161, e.code);
    assertEquals("550 no mailbox nobody@x.test", e.getMessage());
    assertTrue(standIn.mails.isEmpty());
  }

  @Test
  void samlSomlAndSendUseTheirVerbs() throws Exception {
    SmtpClient smtp = mailer();
    smtp.samlSendMail();
    smtp.somlSendMail();
    smtp.sendSendMail();
    assertEquals(List.of("SAML", "SOML", "SEND"), standIn.mails.stream().map(SmtpStandIn.Mail::verb).toList());
  }

  @Test
  void expandReportsEachMember() throws Exception {
    // The list maps to two members, and one expand event is expected for each, in order.
    standIn.lists.put("team", List.of("ann@x.test", "cy@x.test"));
    client(rec, standIn.port()).expand("team");
    assertEquals(List.of("expand ann@x.test", "expand cy@x.test"), rec.without("012"));
  }

  @Test
  void verifyKeepsTheReplyOrFails() throws Exception {
    SmtpClient smtp = client(rec, standIn.port());
    smtp.verify("ann@x.test");
    // verify is expected to leave the server's whole reply in sendTo, and an unknown address fails
    // with 161.
    assertEquals("250 <ann@x.test>", smtp.sendTo);
    assertEquals(161, code(() -> smtp.verify("nobody@x.test")));
  }

  @Test
  void sendCommandConnectsAndReplies() throws Exception {
    SmtpClient smtp = client(rec, standIn.port());
    // An empty command only connects, so the trail must not show RSET yet.
    smtp.sendCommand("");
    assertTrue(smtp.isConnected());
    assertFalse(rec.events.stream().anyMatch(e -> e.startsWith("0 RSET")));
    smtp.sendCommand("RSET");
    assertEquals("250 reset", smtp.lastReply);
    assertTrue(rec.events.containsAll(List.of("0 RSET", "1 250 reset")));
  }

  @Test
  void resetEmptiesMessageAndCredentials() throws Exception {
    SmtpClient smtp = mailer();
    smtp.setCc("c");
    smtp.setBcc("b");
    smtp.setReplyTo("r");
    smtp.setDate("d");
    smtp.setSubject("s");
    smtp.setExtraHeaders("X: 1");
    smtp.setAltBody("a");
    smtp.setMessageFile("m");
    smtp.setUser("u");
    smtp.setPassword("p");
    smtp.reset();
    // All twelve fields, message parts and credentials alike, are expected to be empty strings
    // after reset.
    assertEquals(List.of("", "", "", "", "", "", "", "", "", "", "", ""), List.of(smtp.from, smtp.sendTo, smtp.cc, smtp.bcc,
        smtp.replyTo, smtp.date, smtp.getSubject(), smtp.extraHeaders, smtp.getAltBody(), smtp.messageFile, smtp.user, smtp.password));
  }

  @Test
  void disconnectQuits() throws Exception {
    SmtpClient smtp = client(rec, standIn.port());
    smtp.connect();
    smtp.disconnect();
    assertFalse(smtp.isConnected());
    assertTrue(rec.events.containsAll(List.of("0 QUIT", "1 221 standin.localhost closing")));
  }

  @Test
  void interruptStopsABusyOperation() throws Exception {
    // The backlog accepts TCP connections, but nothing ever writes a greeting, so connect stays
    // busy waiting for the 220 line.
    try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      SmtpClient smtp = client(rec, silent.getLocalPort());
      List<Integer> codes = Collections.synchronizedList(new ArrayList<>());
      Thread t = new Thread(() -> codes.add(code(smtp::connect)));
      t.start();
      while (!smtp.isConnected()) Thread.sleep(10);
      assertEquals(166, code(() -> smtp.sendCommand("RSET")));
      // interrupt is expected to end the pending connect with 301 and leave the client
      // disconnected.
      smtp.interrupt();
      t.join(5000);
      assertEquals(List.of(301), codes);
      assertFalse(smtp.isConnected());
    }
  }

  @Test
  void timeoutFailsAndZeroMeansNoLimit() throws Exception {
    try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      SmtpClient smtp = client(rec, silent.getLocalPort());
      smtp.setTimeout(1);
      // With a one-second limit, the silent server makes connect fail with 201, the code that
      // TcpClient.remaining throws once the time is up.
      assertEquals(201, code(smtp::connect));
      assertFalse(smtp.isConnected());
      smtp.setTimeout(0);
      assertEquals(0, smtp.getTimeout());
    }
  }

  @Test
  void headersAreEncodedAndFolded() throws Exception {
    SmtpClient smtp = mailer();
    // The whole subject becomes one encoded word, because its non-ASCII part runs from the first
    // word to the last. Its 17 UTF-8 bytes fit the (75 - 7 - 5) / 4 * 3 = 45-byte room.
    smtp.encoder.setCharset("UTF-8");
    smtp.setSubject("Grüße aus Köln");
    String word = "=?UTF-8?B?" + Base64.getEncoder().encodeToString("Grüße aus Köln".getBytes(StandardCharsets.UTF_8)) + "?=";
    assertEquals(word, smtp.getSubject());
    smtp.sendMail();
    // With a charset set and no Content-Type among the extra headers, a text/plain Content-Type
    // naming the charset is expected just before Subject. An extra Content-Type header stops it
    // from being added.
    assertTrue(standIn.mails.get(0).data().contains("Content-Type: text/plain; charset=UTF-8\r\nSubject: " + word + "\r\n"));
    smtp.setExtraHeaders("Content-Type: text/html; charset=UTF-8");
    smtp.sendMail();
    assertFalse(standIn.mails.get(1).data().contains("text/plain"));

    smtp.setSubject("one two three four five six seven eight");
    // At 20 characters, folding happens before the last space that fits: "one two three four" is
    // 18, then " five six seven" is 15, then " eight". A length of 0 turns folding off.
    smtp.setMaxLineLength(20);
    assertEquals("one two three four\r\n five six seven\r\n eight", smtp.getSubject());
    smtp.setMaxLineLength(0);
    assertEquals("one two three four five six seven eight", smtp.getSubject());
  }

  @Test
  void bodyGoesOutWithCrlfAndDoubledDots(@TempDir Path dir) throws Exception {
    SmtpClient smtp = mailer();
    // The body is expected back with every line ended by CRLF, including the file's final lone CR.
    // The lone "." lines come back as ".", and "last" still follows them, so DATA did not end
    // early.
    smtp.setAltBody("one\n.\ntwo\n");
    smtp.setMessageFile(Files.writeString(dir.resolve("message.txt"), ".\r\nlast\r").toString());
    smtp.sendMail();
    assertEquals("one\r\n.\r\ntwo\r\n.\r\nlast\r\n\r\n", body(0));
  }

  @Test
  void securityModeSendsOverTlsAndLetsTheListenerVerify() throws Exception {
    SmtpClient ports = new SmtpClient(rec, null);
    ports.setSecurityMode("TLS");
    ports.setMailServer(LOOPBACK);
    // The default port follows the security mode when setMailServer runs: 465 with TLS and 25
    // without. A port set explicitly, such as 2525, is kept.
    assertEquals(465, ports.getMailPort());
    ports.setSecurityMode("");
    ports.setMailServer(LOOPBACK);
    assertEquals(25, ports.getMailPort());
    ports.setMailPort(2525);
    ports.setSecurityMode("TLS");
    ports.setMailServer(LOOPBACK);
    assertEquals(2525, ports.getMailPort());

    try (SmtpStandIn tls = new SmtpStandIn(0, true)) {
      tls.mailboxes.add("ann@x.test");
      TlsRecorder accepting = new TlsRecorder();
      accepting.accept = true;
      SmtpClient smtp = client(accepting, tls.port());
      smtp.setSecurityMode("TLS");
      smtp.setFrom("bob@x.test");
      smtp.setSendTo("ann@x.test");
      smtp.sendMail();
      assertEquals(1, tls.mails.size());
      // TcpClient handshakes on its own connecting thread, yet the certificate check is expected
      // to reach the listener on the test's thread.
      assertSame(Thread.currentThread(), accepting.verifiedOn);
      assertTrue(accepting.status.startsWith("TLS"));

      TlsRecorder refusing = new TlsRecorder();
      SmtpClient refused = client(refusing, tls.port());
      refused.setSecurityMode("TLS");
      // A TlsRecorder with accept unset refuses the certificate, so connect throws, the client
      // stays disconnected and error 162 is fired.
      assertThrows(ComponentException.class, refused::connect);
      assertFalse(refused.isConnected());
      assertTrue(refusing.events.contains("error 162"));
    }
  }
}
