package $core$ipworks$50$996;

/**
 * An operation's failure with its numeric code, and the server's reply text where there is one.
 */
public class ComponentException extends Exception {
  public int code;

  public ComponentException(int code) {
    this(code, String.valueOf(code));
  }

  public ComponentException(int code, String message) {
    super(message);
    this.code = code;
  }

  // An I/O failure, such as a refused connection or an unknown host or charset.
  public ComponentException(Exception e) {
    super(e.getMessage(), e);
    code = 5;
  }
}
