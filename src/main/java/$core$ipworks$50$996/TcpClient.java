package $core$ipworks$50$996;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TCP connection, TLS from its first byte when a security mode is set. Connecting and reading
 * run on a thread of their own; received bytes go to onData only while a reply is awaited, one
 * line (split at separator) at a time. Callers wait in waitEvents on lock.
 */
public abstract class TcpClient extends Component {
  public String remoteHost = "";
  public int remotePort = 0;
  public byte[] separator = TextComponent.LINE_END;
  public int fixedLength = 0;
  public ConnectionCallbacks handler = null;
  public TextComponent encoder = new TextComponent();
  private int waitInterval = 1000;
  private String securityMode = "";
  private Socket socket = null;
  private volatile boolean connected = false;
  private boolean awaiting = false;
  private final ByteBuffer received = new ByteBuffer();

  /**
   * A non-null socket is taken as already connected.
   */
  public TcpClient(Object listener, Socket s, Object mediator) {
    if (s != null) {
      socket = s;
      connected = true;
      startThread(() -> read(s));
    }
  }

  public abstract void onConnected(ComponentException e);
  public abstract void onDisconnected(ComponentException e);
  public abstract void onData(byte[] data, boolean newline);
  public abstract void onSent(int bytes, byte[] data);

  public void setRemoteHost(String host) throws ComponentException {remoteHost = (host != null ? host : "");}
  public void setRemotePort(int port) throws ComponentException {remotePort = port;}
  /**
   * The longest single wait in milliseconds, after which waitEvents returns to check the timeout.
   */
  public void setWaitInterval(int interval) throws ComponentException {waitInterval = interval;}
  public void setLineEnd(byte[] lineEnd) {separator = lineEnd;}
  /**
   * "" is plain TCP; any other value is the TLS protocol name given to SSLContext, such as "TLS".
   */
  public String getSecurityMode() {return securityMode;}
  public void setSecurityMode(String mode) {securityMode = (mode != null ? mode : "");}
  public boolean isConnected() {return connected;}

  /**
   * false closes the socket.
   */
  public void setConnected(boolean connected) {
    synchronized (lock) {
      this.connected = connected;
      if (!connected && socket != null) {
        try {socket.close();} catch (IOException swallow) {}
        socket = null;
      }
    }
  }

  /**
   * Opening starts the connecting thread, which calls onConnected when it is done.
   */
  public void setConnectionState(boolean open, long startTime) throws ComponentException {
    synchronized (lock) {
      if (!open) {setConnected(false); return;}
      received.clear();
      Socket s = socket = new Socket();
      startThread(() -> connect(s));
    }
  }

  /**
   * While awaiting, received lines go to onData; onData ends the wait once a line is out.
   */
  public void setAwaiting(boolean awaiting) {
    synchronized (lock) {
      this.awaiting = awaiting;
      deliver();
    }
  }

  /**
   * Waits on lock for at most the wait interval, then tells stateListener the connection state on
   * this thread. Throws the recorded error, or 201 once timeout seconds have passed since
   * startTime (a startTime of 0 has no limit).
   */
  public void waitEvents(long startTime) throws ComponentException {
    synchronized (lock) {
      if (error != null) throw error;
      try {lock.wait(remaining(startTime));} catch (InterruptedException e) {}
      if (stateListener != null) stateListener.changed(connected ? 1 : 0);
      if (error != null) throw error;
    }
  }

  private long remaining(long startTime) throws ComponentException {
    if (startTime == 0) return waitInterval;
    long left = startTime + timeout * 1000L - System.currentTimeMillis();
    if (left <= 0) throw new ComponentException(201);
    return Math.min(left, waitInterval);
  }

  public void write(byte[] b, long startTime, int n) throws ComponentException {
    writeRange(b, 0, b.length, startTime, n);
  }

  /**
   * Writes in blocks; with n == 2 each block is reported through onSent.
   */
  public void writeRange(byte[] b, int offset, int length, long startTime, int n) throws ComponentException {
    for (int end = offset + length, k; offset < end; offset += k) {
      k = Math.min(end - offset, 4096);
      Socket s;
      synchronized (lock) {
        if (error != null) throw error;
        remaining(startTime);
        if (!connected) throw new ComponentException(32000);
        s = socket;
      }
      try {
        s.getOutputStream().write(b, offset, k);
      } catch (IOException ex) {
        synchronized (lock) {throw error != null ? error : new ComponentException(ex);}
      }
      if (n == 2) onSent(k, java.util.Arrays.copyOfRange(b, offset, offset + k));
    }
  }

  private void startThread(Runnable r) {
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.start();
  }

  private void connect(Socket plain) {
    Socket s;
    try {
      s = open(plain);
    } catch (Exception ex) {
      ComponentException e = new ComponentException(ex);
      synchronized (lock) {
        if (error == null) error = e;
        if (socket == plain) setConnected(false);
        onConnected(e);
      }
      return;
    }
    synchronized (lock) {
      if (socket != plain) {
        try {s.close();} catch (IOException swallow) {}
        return;
      }
      socket = s;
      connected = true;
      onConnected(null);
    }
    read(s);
  }

  private Socket open(Socket plain) throws Exception {
    plain.connect(new InetSocketAddress(remoteHost, remotePort));
    if (securityMode.length() == 0) return plain;
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    factory.init((KeyStore)null);
    X509TrustManager trust = (X509TrustManager)factory.getTrustManagers()[0];
    SSLContext context = SSLContext.getInstance(securityMode);
    context.init(null, new TrustManager[] {new X509TrustManager() {
      public void checkClientTrusted(X509Certificate[] chain, String type) {}
      public X509Certificate[] getAcceptedIssuers() {return trust.getAcceptedIssuers();}
      // accept[0] starts as the default trust's verdict; the handler has the last word.
      public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
        boolean[] accept = {true};
        try {trust.checkServerTrusted(chain, type);} catch (CertificateException ex) {accept[0] = false;}
        if (handler != null) synchronized (lock) {
          handler.onVerify(TcpClient.this, Base64.getEncoder().encodeToString(chain[0].getEncoded()),
              chain[0].getSubjectX500Principal().getName(), chain[0].getIssuerX500Principal().getName(), accept);
        }
        if (!accept[0]) throw new CertificateException("server certificate refused");
      }
    }}, null);
    SSLSocket s = (SSLSocket)context.getSocketFactory().createSocket(plain, remoteHost, remotePort, true);
    s.startHandshake();
    if (handler != null) handler.onStatus(s.getSession().getProtocol() + " " + s.getSession().getCipherSuite());
    return s;
  }

  private void read(Socket s) {
    ComponentException e = null;
    try {
      InputStream in = s.getInputStream();
      byte[] b = new byte[20000];
      for (int n; (n = in.read(b)) != -1;) {
        synchronized (lock) {
          if (socket != s) return;
          received.appendRange(b, 0, n);
          deliver();
        }
      }
    } catch (IOException ex) {
      e = new ComponentException(ex);
    }
    synchronized (lock) {
      if (socket == s && connected) {
        setConnected(false);
        onDisconnected(e);
      }
    }
  }

  private void deliver() {
    while (awaiting && received.length > 0) {
      int i = received.indexOf(separator);
      if (i < 0) {
        byte[] part = received.toBytes();
        received.clear();
        onData(part, false);
      } else {
        byte[] line = received.subBytes(0, i);
        received.remove(0, i + separator.length);
        onData(line, true);
      }
    }
  }
}
