/*
 * Stand-in for the SMTP server that the library talks to: a small working server on loopback,
 * for the tests (started in-process) and the example (started from the command line). It is not
 * a mail server: it keeps the messages it takes in memory and delivers nothing.
 *
 *   java stubs/smtp/SmtpStandIn.java PORT [--tls] [user:password] [mailbox@host ...]
 */
package smtp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SmtpStandIn implements AutoCloseable {
  /** A message taken: the envelope verb (MAIL, SAML, SOML, SEND), sender, recipients and data. */
  public record Mail(String verb, String from, List<String> to, String data) {}

  public final Set<String> mailboxes = Collections.synchronizedSet(new HashSet<>());
  public final Map<String, String> users = Collections.synchronizedMap(new HashMap<>());
  public final Map<String, List<String>> lists = Collections.synchronizedMap(new HashMap<>());
  public final List<Mail> mails = Collections.synchronizedList(new ArrayList<>());
  public volatile boolean refuseEhlo = false;
  public volatile boolean print = false;
  private final ServerSocket server;

  /** Port 0 lets the system pick one; tls serves TLS from the first byte, with a self-signed certificate. */
  public SmtpStandIn(int port, boolean tls) throws Exception {
    InetAddress loopback = InetAddress.getLoopbackAddress();
    server = tls ? tlsContext().getServerSocketFactory().createServerSocket(port, 50, loopback) : new ServerSocket(port, 50, loopback);
    Thread t = new Thread(() -> {
      try {
        while (true) {
          Socket s = server.accept();
          new Thread(() -> serve(s)).start();
        }
      } catch (IOException closed) {
      }
    });
    t.setDaemon(true);
    t.start();
  }

  public int port() {return server.getLocalPort();}

  public void close() throws IOException {server.close();}

  private static SSLContext tlsContext() throws Exception {
    File store = File.createTempFile("standin", ".p12");
    store.delete();
    String keytool = System.getProperty("java.home") + "/bin/keytool";
    Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-dname", "CN=localhost",
        "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "standin").inheritIO().start();
    if (p.waitFor() != 0) throw new IOException("keytool failed");
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(store)) {keys.load(in, "standin".toCharArray());}
    store.delete();
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, "standin".toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(factory.getKeyManagers(), null, null);
    return context;
  }

  /** A line ended by CRLF, without it; null at the end of the stream. A bare CR or LF stays in the line. */
  private static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    for (int c, last = -1; (c = in.read()) != -1; last = c) {
      if (last == '\r' && c == '\n') return new String(line.toByteArray(), 0, line.size() - 1, StandardCharsets.UTF_8);
      line.write(c);
    }
    return null;
  }

  private static String address(String argument) {
    int open = argument.indexOf('<'), close = argument.lastIndexOf('>');
    return (open >= 0 && close > open ? argument.substring(open + 1, close) : argument.substring(argument.indexOf(':') + 1)).trim();
  }

  private void serve(Socket s) {
    try (s) {
      InputStream in = new BufferedInputStream(s.getInputStream());
      OutputStream out = s.getOutputStream();
      String name = "standin.localhost";
      String verb = null, from = null;
      List<String> to = new ArrayList<>();
      reply(out, "220 " + name + " SMTP stand-in ready");
      for (String line; (line = readLine(in)) != null;) {
        String command = line.split(" ", 2)[0].toUpperCase(), argument = line.substring(command.length()).trim();
        switch (command) {
          // Neither EHLO nor HELO clears the sender and recipients here, while RFC 5321 makes a
          // later EHLO reset the state as RSET does.
          case "EHLO":
            if (refuseEhlo) reply(out, "502 EHLO not served");
            else reply(out, "250-" + name + " greets " + argument + "\r\n250 AUTH LOGIN");
            break;
          case "HELO":
            reply(out, "250 " + name + " greets " + argument);
            break;
          case "AUTH":
            if (!argument.equalsIgnoreCase("LOGIN")) {reply(out, "504 only AUTH LOGIN"); break;}
            reply(out, "334 " + Base64.getEncoder().encodeToString("Username:".getBytes()));
            String user = new String(Base64.getDecoder().decode(readLine(in)), StandardCharsets.UTF_8);
            reply(out, "334 " + Base64.getEncoder().encodeToString("Password:".getBytes()));
            String password = new String(Base64.getDecoder().decode(readLine(in)), StandardCharsets.UTF_8);
            reply(out, password.equals(users.get(user)) ? "235 " + user + " authenticated" : "535 authentication failed for " + user);
            break;
          case "RSET":
            verb = from = null;
            to.clear();
            reply(out, "250 reset");
            break;
          case "MAIL": case "SAML": case "SOML": case "SEND":
            verb = command;
            from = address(argument);
            to.clear();
            reply(out, "250 sender " + from);
            break;
          // RCPT is accepted with no MAIL before it, where RFC 5321 expects a 503 bad-sequence
          // reply; the next MAIL clears such recipients anyway.
          case "RCPT":
            String rcpt = address(argument);
            boolean known = mailboxes.contains(rcpt);
            if (known) to.add(rcpt);
            reply(out, known ? "250 recipient " + rcpt : "550 no mailbox " + rcpt);
            break;
          case "DATA":
            if (from == null || to.isEmpty()) {reply(out, "503 no sender or recipient"); break;}
            reply(out, "354 end data with <CRLF>.<CRLF>");
            StringBuilder data = new StringBuilder();
            // If the stream ends before the lone dot, the partial data is still stored as a mail,
            // whereas RFC 5321 discards a transaction when the connection is lost.
            for (String l; (l = readLine(in)) != null && !l.equals(".");) data.append(l.startsWith(".") ? l.substring(1) : l).append("\r\n");
            Mail mail = new Mail(verb, from, List.copyOf(to), data.toString());
            mails.add(mail);
            if (print) System.out.println(mail.verb() + " FROM " + mail.from() + " TO " + mail.to() + "\n" + mail.data());
            reply(out, "250 taken for " + to.size() + " recipient(s)");
            break;
          case "VRFY":
            reply(out, mailboxes.contains(argument) ? "250 <" + argument + ">" : "550 no mailbox " + argument);
            break;
          case "EXPN":
            List<String> members = lists.get(argument);
            if (members == null) reply(out, "550 no list " + argument);
            else {
              StringBuilder r = new StringBuilder();
              for (int i = 0; i < members.size(); i++) r.append(i > 0 ? "\r\n250" : "250").append(i < members.size() - 1 ? "-" : " ").append(members.get(i));
              reply(out, r.toString());
            }
            break;
          case "QUIT":
            reply(out, "221 " + name + " closing");
            return;
          default:
            reply(out, "500 unrecognized command " + command);
        }
      }
    } catch (IOException dropped) {
    }
  }

  private static void reply(OutputStream out, String lines) throws IOException {
    out.write((lines + "\r\n").getBytes(StandardCharsets.UTF_8));
    out.flush();
  }

  public static void main(String[] args) throws Exception {
    List<String> rest = new ArrayList<>(List.of(args).subList(1, args.length));
    SmtpStandIn standIn = new SmtpStandIn(Integer.parseInt(args[0]), rest.remove("--tls"));
    for (String a : rest) {
      if (a.contains("@")) standIn.mailboxes.add(a);
      else standIn.users.put(a.substring(0, a.indexOf(':')), a.substring(a.indexOf(':') + 1));
    }
    standIn.print = true;
    System.out.println("SMTP stand-in listening on 127.0.0.1:" + standIn.port());
    Thread.currentThread().join();
  }
}
