/*
 * Request/reply layer over TcpClient. onData collects incoming bytes in a ByteBuffer and splits
 * them into replies by separator or by fixed length. readReply waits on the shared lock until
 * lastReply is set. Writes go through TcpClient with startTime, which beginOperation resets along
 * with error, so beginOperation must run before each operation. In secure mode a certificate
 * verify request is parked in the pending fields until onStateChanged passes it to the listener.
 */
package $core$ipworks$50$996;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.Socket;

public class TransferClient extends TcpClient {
  private ByteBuffer buffer = new ByteBuffer();

  public String lastReply = null;
  public String localFile = "";
  public String messageFile = "";
  private FileOutputStream output = null;
  public long startTime;
  public int bytesTransferred = 0;
  private ConnectionCallbacks callbacks;

  public TransferClient(Object listener, Object mediator) {
    this(listener, null, mediator);
  }

  public TransferClient(Object listener, Socket s, Object mediator) {
    super(listener, s, mediator);

    if (listener instanceof ConnectionCallbacks) {
      // The handler and state listener are installed only when the listener accepts connection
      // callbacks; otherwise callbacks stays null.
      handler = new ConnectionCallbacks() {
        public void onStatus(String status) {forwardStatus(status);}
        public void onVerify(Object sender, String certificate, String subject, String issuer, boolean[] accept) {forwardVerify(sender, certificate, subject, issuer, accept);}
      };
      stateListener = new StateListener() {
        public void changed(int newState) throws ComponentException {onStateChanged(newState);}
      };
      callbacks = (ConnectionCallbacks)listener;
    }
    setTimeout(60);
  }

  public void applyRemoteHost(String host, int port1, int port2) throws ComponentException {
    super.setRemoteHost(host);
    // An empty security mode means a plain connection.
    if (getSecurityMode().equals("")) {
      if (remotePort == port2) setRemotePort(port1);
    } else if (remotePort == port1) setRemotePort(port2);
  }

  // superclass methods

  public void setTimeout(int timeout) {
    // 0 is stored as 2147483, which getTimeout reports back as 0. Larger values are clamped to
    // 2147482 so they cannot be mistaken for that marker.
    if (timeout >= 2147483) timeout = 2147482;
    else if (timeout == 0) timeout = 2147483;
    super.setTimeout(timeout);
  }

  public int getTimeout() {
    return super.getTimeout() == 2147483 ? 0 : timeout;
  }

  // Methods
  public void setLocalFile(String file) {synchronized (lock) {localFile = file != null ? file : "";}}
  public void setMessageFile(String file) {synchronized (lock) {messageFile = file != null ? file : "";}}
  public void exchange(byte[] data) throws ComponentException {write(data, startTime, 1);readReply();}
  public void sendLine(String header, String body) throws ComponentException {
    if (header != null) write(Bytes.toBytes(header + body), startTime, 1);
    readReply();
  }
  public void sendString(String text, int eolLen) throws ComponentException {sendBytes(Bytes.toBytes(text), eolLen);}
  public void sendText(String text) throws ComponentException {sendBytes(Bytes.toBytes(text), 1);}
  public void sendRange(byte[] b, int offset, int length, int eolLen) throws ComponentException {writeRange(b, offset, length, startTime, eolLen);}
  public void sendBytes(byte[] b, int trailer) throws ComponentException {write(b, startTime, trailer);}
  public void sendData(byte[] b) throws ComponentException {sendBytes(b, 1);}
  public void openConnection() throws ComponentException {
    synchronized (lock) {
      if (isConnected()) return;
      setAwaiting(false);
      // Partial replies left over from an earlier connection are dropped before connecting.
      buffer.clear();
      setConnectionState(true, startTime);
      while (!isConnected()) waitEvents(startTime);
    }
  }

  public void awaitDisconnect() throws ComponentException {synchronized (lock) {setAwaiting(true);while (isConnected()) waitEvents(startTime);}}

  // Cuts at the first blank line, leaving the header block ending with one CRLF
  public static String normalizeHeaders(String custom) {
    // "A: 1\r\nB: 2" becomes "A: 1\r\nB: 2\r\n". Input ending in a bare CR gets its LF completed,
    // and an empty string yields a lone CRLF.
    String extent = custom.endsWith("\r")
                    ? custom + "\n\r\n"
                    : custom + "\r\n\r\n";
    return extent.substring(0, extent.indexOf("\r\n\r\n") + 2);
  }

  public void abort() {
    synchronized (lock) {
      // A failure already recorded takes precedence over 301. Waiters are woken so that readReply
      // and openConnection see the error.
      if (error == null) error = new ComponentException(301);
      try {setConnectionState(false, 0L);} catch (ComponentException swallow) {}
      lock.notifyAll();
    }
  }

  public void beginOperation() {
    synchronized (lock) {
      // A startTime of 0 is used when timeout is 0.
      startTime = timeout == 0 ? 0 : System.currentTimeMillis();
      // In secure mode, certificate checks go through the parked-callback path in forwardVerify.
      useCallbackWait = !getSecurityMode().equals("");
      error = null;
    }
  }

  public void sendFile(int eolLen) throws ComponentException {
    sendLocalFile(eolLen, false);
  }

  public void sendLocalFile(int eolLen, boolean lf) throws ComponentException {
    try{
      // Line mode re-ends every line with LINE_END; byte mode sends the file as it is.
      if (lf) sendLines(new BufferedReader(new FileReader(localFile)), eolLen);
      else sendStream(new FileInputStream(localFile), eolLen);
    } catch (FileNotFoundException ex) {
      throw new ComponentException(302);
    }
  }

  public void sendLines(BufferedReader r, int eolLen) throws ComponentException {
    try {
      for (String line; (line = r.readLine()) != null;) {
        sendString(line, eolLen);
        sendBytes(TextComponent.LINE_END, eolLen);
      }
    } catch (IOException ex) {
      throw new ComponentException(5);
    } finally {
      try {r.close();} catch (IOException swallow) {}
    }
  }

  public void sendMessageFile(boolean raw, int eolLen) throws ComponentException {
    // Unless raw, the file is read through TextFileInputStream.
    try{sendStream(raw ? new FileInputStream(messageFile) : new TextFileInputStream(messageFile), eolLen);}
    catch (FileNotFoundException ex) {throw new ComponentException(302);}
  }

  public void openOutput() throws ComponentException {
    try {
      output = new FileOutputStream(localFile);
    } catch (FileNotFoundException ex) {
      throw new ComponentException(303);
    } catch (IOException ex) {
      throw new ComponentException(304);
    }
  }

  public void writeOutput(byte[] b, byte[] trailer) throws ComponentException {
    if (output != null) {
      try {
        output.write(b);
        if (trailer.length > 0) output.write(trailer);
      } catch (IOException ex) {
        closeOutput();
        throw new ComponentException(304);
      }
    }
  }

  private void sendStream(FileInputStream s, int eolLen) throws ComponentException {
    // The file is sent in chunks of up to 20000 bytes, and the stream is closed even if a read
    // fails.
    byte[] b = new byte[20000];
    try {
      for (int br;;) {
        try{br = s.read(b);} catch (IOException ex) {throw new ComponentException(5);}
        if (br == -1) break;
        sendRange(b, 0, br, eolLen);
      }
    } finally {
      try {s.close();} catch (IOException swallow) {}
    }
  }

  public void closeOutput() {
    if (output != null) {
      try{output.close();} catch (IOException swallow) {}
    }
    // With output null, writeOutput does nothing until openOutput runs again.
    output = null;
  }

  public boolean extractLine() {
    int offset = -1, seplen = 0;

    byte[] sep = separator;
    if (sep.length > 0) {
      offset = buffer.indexOf(sep);
      seplen = sep.length;
    } else {
      // With no separator, a reply is exactly fixedLength bytes once that many are buffered.
      if (fixedLength <= buffer.length) offset = fixedLength;
    }

    if (offset != -1) {
      lastReply = Bytes.fromRange(buffer.data, 0, offset);
      // The reply and its separator are both removed, so the next reply starts at offset 0.
      buffer.remove(0, offset + seplen);
      return true;
    }
    return false;
  }

  public void readReply() throws ComponentException {
    synchronized (lock) {
      // An error recorded by a callback or an abort is raised before any waiting.
      if (error != null) throw error;
      lastReply = null;

      // A complete line already buffered is returned without waiting.
      if (buffer.length > 0 && extractLine()) return;

      setAwaiting(true);
      while (lastReply == null) {
        // A closed connection with no recorded error raises 32000.
        if (isConnected()) waitEvents(startTime);
        else throw error != null ? error : new ComponentException(32000);
      }
    }
  }

  private boolean useCallbackWait;
  private boolean waitingCallback;
  private Object pendingOwner;
  private String pendingCertificate, pendingSubject, pendingIssuer;
  private boolean[] pendingAccept;

  private void waitForCallback() {
    lock.notifyAll();
    // The wait runs in 50 ms slices until onStateChanged clears the flag or an error is recorded.
    while (waitingCallback && error == null) {
      try {lock.wait(50);} catch (InterruptedException e) {}
    }
  }

  public void onStateChanged(int newState) throws ComponentException {
    if (waitingCallback) {
      // The parked verify request is passed on here, after which the waiting thread is released.
      callbacks.onVerify(pendingOwner, pendingCertificate, pendingSubject, pendingIssuer, pendingAccept);
      waitingCallback = false;
      lock.notifyAll();
    }
  }

  public void forwardStatus(String status) {callbacks.onStatus(status);}

  public void forwardVerify(Object sender, String certificate, String subject, String issuer, boolean[] accept) {
    if (!useCallbackWait) {
      callbacks.onVerify(sender, certificate, subject, issuer, accept);
    } else {
      waitingCallback = true;
      pendingOwner = sender;
      pendingCertificate = certificate;
      pendingSubject = subject;
      pendingIssuer = issuer;
      pendingAccept = accept;
      waitForCallback();
    }
  }

  public void onConnected(ComponentException e) {lock.notifyAll();}

  public void onDisconnected(ComponentException e) {lock.notifyAll();}

  public void onData(byte[] data, boolean newline) {
    // A complete line that arrives with nothing buffered becomes the reply directly.
    if (buffer.length == 0 && newline) {
      lastReply = Bytes.fromBytes(data);
    } else {
      buffer.setOrAppend(data);
      if (newline) buffer.append(TextComponent.LINE_END);
      if (!extractLine()) return;
    }
    // Waiting readers are woken only once a full reply is available.
    setAwaiting(false);
    lock.notifyAll();
  }

  public void onSent(int bytes, byte[] data) {
    if (error == null) {
      bytesTransferred += bytes;
      fireTransfer(bytesTransferred, data);
    }
  }

  public void notifyWaiters()  {
    lock.notifyAll();
  }

  /**
   * Does nothing here; SmtpClient overrides it to notify its listener. fireTransfer works the same
   * way.
   */
  public void fireError(ComponentException e) {
  }

  public void fireTransfer(int byteNum, byte[] b) {
  }
}
