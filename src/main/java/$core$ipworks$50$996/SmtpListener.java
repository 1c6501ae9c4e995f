package $core$ipworks$50$996;

/**
 * Events of SmtpClient. Trail types: 0 a command sent, 1 a reply line, 2 the client's own note.
 */
public interface SmtpListener {
  void firePITrail(int type, String text);
  void fireExpand(String member);
  void fireStartTransfer();
  void fireTransfer(int bytesTransferred);
  void fireEndTransfer();
  void fireError(int code, String description);
}
