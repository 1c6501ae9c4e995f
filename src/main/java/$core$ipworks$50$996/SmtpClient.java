/*
 * SMTP client in which every public operation becomes a numeric command code passed to runCommand.
 * runCommand allows one command at a time, tracked in state under the shared lock, and connects
 * and greets the server first where needed. request sends one line and keeps reading replies until
 * a final 2xx or 3xx reply arrives. sendEnvelope sends RSET, the sender command, one RCPT per
 * address, DATA, the headers, the body parts and the closing dot. Failures are kept in the
 * inherited error field and rethrown when the command ends, and state returns to 0 at that point.
 */
package $core$ipworks$50$996;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SmtpClient extends TransferClient {

  /**
   * Code of the command now running, 0 when idle; runCommand refuses to start another while this
   * is non-zero.
   */
  private int state = 0;
  private SmtpListener listener = null;

  public SmtpClient(Object listener, Object mediator) {
    super(listener, mediator);
    if (listener instanceof SmtpListener) {
      this.listener = (SmtpListener)listener;
    }
    setLineEnd(TextComponent.LINE_END);
    try {
      setWaitInterval(5000);
      setRemotePort(25);
    } catch (ComponentException e) {
    }
    resetFields();
  }

  /**
   * Through applyRemoteHost, port 465 becomes 25 when no security mode is set, and port 25 becomes
   * 465 when one is set; other ports stay as they are.
   */
  public void setRemoteHost(String host) throws ComponentException {applyRemoteHost(host, 25, 465);}

  // Methods
  public void connect() throws ComponentException {
    execute(1);
  }

  public void disconnect() throws ComponentException {
    execute(2);
  }

  public void expand(String queryString) throws ComponentException {
    // The query overwrites sendTo, so recipients set earlier are lost; verify does the same.
    setSendTo(queryString);
    execute(5);
  }

  public void interrupt() throws ComponentException {
    execute(0);
  }

  public void reset() throws ComponentException {
    execute(4);
  }

  public void sendMail() throws ComponentException {
    execute(3);
  }

  public void samlSendMail() throws ComponentException {
    execute(7);
  }

  public void sendSendMail() throws ComponentException {
    execute(9);
  }

  public void somlSendMail() throws ComponentException {
    execute(8);
  }

  public void verify(String queryString) throws ComponentException {
    setSendTo(queryString);
    execute(6);
  }

  // Fields
  public int maxLineLength = 72;
  public boolean useEhlo = true;
  public String from;
  public String sendTo;
  public String cc;
  public String bcc;
  public String replyTo;
  public String date;
  private String subject;
  public String extraHeaders;
  private String altBody;
  public String localHostName = "";
  private String pendingCommand = "";
  public String user = "";
  public String password = "";

  public void request(String command) throws ComponentException {
    if (command != null) {
      // A null command writes nothing, because sendLine skips the write, but one reply is still
      // read; connectAndHello uses this to read the server greeting.
      fireTrail(0, command);
    }
    sendLine(command, "\r\n");
    boolean failed = false;
    // 1xx replies and 2xx continuation lines ('-' after the code) keep reading
    while (true) {
      // lastReply already holds the first reply, read by sendLine; each later pass reads another
      // one at the loop's end.
      fireTrail(1, lastReply);
      int length = lastReply.length();
      if (length > 0) {
        switch (lastReply.charAt(0)) {
          // 1xx replies are informational, so the loop goes on to read the next reply.
          case '1':
            break;
          case '2':
            if (length > 3) {
              // During expand (state 5), every 2xx line of the EXPN reply is reported, continuation
              // lines included. "250-a" then "250 b" gives two events, "a" and "b".
              if (state == 5 && command != null && command.startsWith("EXPN")) {
                fireExpand(lastReply.substring(4));
              }
              // "250-..." marks a continuation line, so reading goes on; a 2xx reply of three
              // characters or fewer also ends the request.
              if (lastReply.charAt(3) == '-') {
                break;
              }
            }
            return;
          case '3':
            return;
          // 4xx, 5xx and any other first character, or an empty reply, raise error 161 carrying
          // the reply text.
          default:
            failed = true;
            break;
        }
      } else {
        failed = true;
      }
      if (failed) {
        throw new ComponentException(161, lastReply);
      }
      readReply();
    }
  }

  private String bareAddress(String s) {
    int start = s.indexOf('<') + 1;
    int end = s.indexOf('>');
    if (end == -1) end = s.length();
    if (end - start > 256) end = start + 256;
    return s.substring(start, end);
  }

  private void sendEnvelope(String command) throws ComponentException {
    if (from.length() == 0) throw new ComponentException(164);
    if (sendTo.length() == 0) throw new ComponentException(165);

    // RSET first, so no half-finished transaction left on the server is carried into this one.
    request("RSET");

    request(command + " FROM: <" + bareAddress(from) + ">");

    AddressList to = new AddressList(sendTo);
    while(to.hasMoreElements()) request("RCPT TO: <" + to.nextElement() + ">");
    to = new AddressList(cc);
    while(to.hasMoreElements()) request("RCPT TO: <" + to.nextElement() + ">");
    to = new AddressList(bcc);
    // A rejected Bcc address is skipped, while a rejected To or Cc address aborts the send.
    while(to.hasMoreElements()) try {request("RCPT TO: <" + to.nextElement() + ">");} catch (ComponentException ie) {}

    request("DATA");

    // send data
    StringBuffer datagram = new StringBuffer();
    datagram.append(encoder.encodeHeader("To: " + sendTo, maxLineLength) + "\r\n");
    datagram.append(encoder.encodeHeader("From: " + from, maxLineLength) + "\r\n");
    if (encoder.getCharset().length() > 0) {
      int i = extraHeaders.toLowerCase().indexOf("content-type:");
      // A Content-Type line is added unless extraHeaders already has one at the start of a line.
      // If it is not found, i is -1 and lastIndexOf returns -1, so -1 + 2 != -1 and the line is
      // added. If it sits at 0 or right after a CRLF, the line is skipped.
      if (i != 0 && extraHeaders.lastIndexOf("\r\n", i) + 2 != i) {
        datagram.append(encoder.formatHeader("Content-Type: text/plain; charset=" + encoder.getCharset(), maxLineLength) + "\r\n");
      }
    }
    if (subject.length() > 0) datagram.append(encoder.encodeHeader("Subject: " + subject, maxLineLength) + "\r\n");
    if (replyTo.length() > 0) datagram.append(encoder.encodeHeader("Reply-To: " + replyTo, maxLineLength) + "\r\n");
    if (date.length() > 0) datagram.append(encoder.formatHeader("Date: " + date, maxLineLength) + "\r\n");
    if (cc.length() > 0) datagram.append(encoder.encodeHeader("Cc: " + cc, maxLineLength) + "\r\n");
    if (extraHeaders.length() > 0) datagram.append(extraHeaders);

    // The blank line ends the header block; the body parts follow.
    datagram.append("\r\n");
    sendText(datagram.toString());

    if (altBody.length() > 0) {
      // The counter restarts so that transfer events for each body part count from zero.
      bytesTransferred = 0;
      fireStartTransfer();
      sendBytes(Bytes.encode(new ByteBuffer().setData(encoder.encode(altBody))).toBytes(), 2);
      fireEndTransfer();
    }

    if (messageFile.length() > 0) {
      bytesTransferred = 0;
      fireStartTransfer();
      sendMessageFile(false, 2);
      fireEndTransfer();
    }

    // The final CRLF and the "." line end the DATA section, and request reads the server's
    // acceptance.
    sendText("\r\n");
    request(".");
  }

  private void sendMailCommand(int type) throws ComponentException {
    switch (type) {
      case 3: // sendMail
        sendEnvelope("MAIL");
        break;
      case 7: // samlSendMail
        sendEnvelope("SAML");
        break;
      case 8: // somlSendMail
        sendEnvelope("SOML");
        break;
      case 9: // sendSendMail
        sendEnvelope("SEND");
        break;
    }
  }

  private void expandList() throws ComponentException {
    request(encoder.encodeHeader("EXPN " + sendTo, maxLineLength));
  }

  private void verifyAddress() throws ComponentException {
    request(encoder.encodeHeader("VRFY " + sendTo, maxLineLength));
    // sendTo is replaced by the server's reply text, so verify leaves the result there.
    sendTo = lastReply;
  }

  private void resetFields() {
    // Only message and login fields are cleared; server, port, local host name, line length and
    // useEhlo stay as they were.
    password = "";
    user = "";
    messageFile = "";
    altBody = "";
    extraHeaders = "";
    subject = "";
    date = "";
    replyTo = "";
    bcc = "";
    cc = "";
    sendTo = "";
    from = "";
  }

  private void connectAndHello() throws ComponentException {

    // An open session is reused without a new greeting, so several sends in a row share one
    // connection.
    if (isConnected()) return;

    String localHost = localHostName;
    if (localHostName.length() == 0) {
      try {
        localHost = InetAddress.getLocalHost().getHostName();
      } catch (UnknownHostException ex) {throw new ComponentException(ex);}
    }

    fireTrail(2, "Connecting to mail server.");
    openConnection();

    try {
      request(null);
    } catch (ComponentException ex) {
      // A QUIT is tried before the original failure is rethrown, so the connection is not left
      // open.
      try {disconnectQuit();} catch (ComponentException swallow) {}
      throw ex;
    }

    try {
      boolean greeted = false;
      if (useEhlo) {
        // If EHLO is rejected, HELO is tried instead.
        try {request("EHLO " + localHost); greeted = true;} catch (ComponentException swallow) {}
      }
      if (!greeted) request("HELO " + localHost);
      // Login runs only when both user and password are non-empty. Each is sent as its own line
      // after Codec conversion, and each must get a 2xx or 3xx reply.
      if (user.length() > 0 && password.length() > 0) {
        request("AUTH LOGIN");
        Codec sb = new Codec(null, lock);
        sb.mode = 1;
        sb.setInput(Bytes.toBytes(user));
        sb.convert(4);
        request(Bytes.fromBytes(sb.output));
        sb.setInput(Bytes.toBytes(password));
        sb.convert(4);
        request(Bytes.fromBytes(sb.output));
      }
    } catch (ComponentException ex) {
      try {disconnectQuit();} catch (ComponentException swallow) {}
      throw ex;
    }
  }

  private void disconnectQuit() throws ComponentException {
    if (isConnected()) {
      try {
        fireTrail(2, "Forcing disconnection from SMTP server.");
        request("QUIT");
      } finally {
        // The client is marked disconnected even when QUIT fails or times out.
        setConnected(false);
      }
    }
  }

  // Supporting methods
  public void beginOperation() {
    super.beginOperation();
    encoder.reset();
  }

  public void execute(int type) throws ComponentException {
    runCommand(type);
  }

  private void runCommand(int type) throws ComponentException {
    // Interrupt skips the busy check on purpose, so it can abort a command that is still running
    // on another thread.
    if (type == 0 /*interrupt*/) {abort(); return;}

    synchronized (lock) {
      // A second command started while one is running fails with 166.
      if (state != 0) throw new ComponentException(166);
      beginOperation();
      state = type;
    }

    try {
      switch (type) {
        case 1: connectAndHello(); break; // connect
        case 2: disconnectQuit(); break; // disconnect
        case 3: // sendMail
        case 7: // samlSendMail
        case 8: // somlSendMail
        case 9: connectAndHello(); sendMailCommand(type); break; // sendSendMail
        case 4: resetFields(); break; // reset
        case 5: connectAndHello(); expandList(); break; // expand
        case 6: connectAndHello(); verifyAddress(); break; // verify
        case 10: connectAndHello(); if (pendingCommand.length() > 0) request(pendingCommand); break; // sendCommand

      }
    } catch (ComponentException ex) {if (error == null) error = ex;} finally {
      synchronized (lock) {
        state = 0;
        // Only the first failure is kept. Error 201 also drops the connection, and the error is
        // thrown after state is back to 0.
        if (error != null) {
          if (error.code == 201) try {setConnectionState(false, 0L);} catch (ComponentException swallow) {}
          throw error;
        }
      }
    }
  }

  public int getState() {
    return state;
  }

  public void setUser(String user) {this.user = (user != null ? user : "");}
  public void setPassword(String password) {this.password = (password != null ? password : "");}

  public String getMailServer() {return remoteHost;}
  public void setMailServer(String s) throws ComponentException {setRemoteHost(s);}
  public int getMailPort() {return remotePort;}
  public void setMailPort(int port) throws ComponentException {setRemotePort(port);}

  public void setFrom(String s) {from = (s != null ? s : "");}
  public void setSendTo(String s) {sendTo = (s != null ? s : "");}
  public void setCc(String s) {cc = (s != null ? s : "");}
  public void setBcc(String s) {bcc = (s != null ? s : "");}
  public void setReplyTo(String s) {replyTo = (s != null ? s : "");}
  public String getDate() {return date;}
  public void setDate(String s) {date = (s != null ? s : "");}
  public void setMessageDate(String s) {date = (s != null ? s : "");}
  /**
   * Returns the header-encoded subject, not the raw text that was set.
   */
  public String getSubject() {return encoder.encodeHeader(subject, maxLineLength);}
  public void setSubject(String s) {subject = (s != null ? s : "");}
  public void setExtraHeaders(String s) {extraHeaders = TransferClient.normalizeHeaders(s != null ? s : "");}
  public String getAltBody() {return altBody;}
  public void setAltBody(String s) throws ComponentException {altBody = (s != null ? s : "");}
  public void setLocalHost(String s) {localHostName = (s != null ? s : "");}
  /**
   * Zero or negative lengths become 0.
   */
  public void setMaxLineLength(int length) {maxLineLength = (length > 0 ? length : 0);}
  /**
   * sendCommand calls runCommand directly with code 10, which connects first if needed.
   */
  public void sendCommand(String s) throws ComponentException {pendingCommand = (s != null ? s : ""); runCommand(10);}

  public void onConnected(ComponentException e) {
    super.onConnected(e);
    if (e == null) {fireTrail(2, "Connected.");}
    else fireError(new ComponentException(162));
  }

  public void onDisconnected(ComponentException e) {
    super.onDisconnected(e);
    if (e == null) {fireTrail(2, "Disonnected.");}
    else fireError(new ComponentException(162));
  }

  public void fireTrail(int type, String text) {
    synchronized (lock) {
      // Events are suppressed once an error is recorded, so listeners see nothing after a failure
      // or an abort.
      if (error == null && listener != null) listener.firePITrail(type, text);
    }
  }

  public void fireExpand(String context) {
    synchronized (lock) {
      if (error == null && listener != null) listener.fireExpand(context);
    }
  }

  public void fireStartTransfer() {
    synchronized (lock) {
      if (error == null && listener != null) listener.fireStartTransfer();
    }
  }

  public void fireTransfer(int byteNum, byte[] b) {
    if (error == null && listener != null) listener.fireTransfer(byteNum);
  }

  public void fireEndTransfer() {
    synchronized (lock) {
      if (error == null && listener != null) listener.fireEndTransfer();
    }
  }

  public void fireError(ComponentException e) {
    if (listener != null) listener.fireError(e.code, e.getMessage());
  }
}
