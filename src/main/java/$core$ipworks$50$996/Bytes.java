package $core$ipworks$50$996;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * Byte and text helpers: text to bytes and back in UTF-8, and a body made ready for DATA.
 */
public class Bytes {
  public static byte[] toBytes(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  public static String fromBytes(byte[] b) {
    return fromRange(b, 0, b.length);
  }

  public static String fromRange(byte[] b, int offset, int length) {
    return new String(b, offset, length, StandardCharsets.UTF_8);
  }

  public static String decodeRange(byte[] b, int offset, int length, String charset) throws ComponentException {
    if (charset == null) return fromRange(b, offset, length);
    try {
      return new String(b, offset, length, charset);
    } catch (UnsupportedEncodingException ex) {
      throw new ComponentException(ex);
    }
  }

  /**
   * CR, LF and CRLF all become CRLF, and a "." that starts a line is doubled, so that no line of
   * the body ends DATA.
   */
  public static ByteBuffer encode(ByteBuffer in) {
    ByteBuffer out = new ByteBuffer();
    boolean lineStart = true;
    for (int i = 0; i < in.length; i++) {
      byte c = in.data[i];
      if (c == '\r' || c == '\n') {
        out.append(TextComponent.LINE_END);
        if (c == '\r' && i + 1 < in.length && in.data[i + 1] == '\n') i++;
        lineStart = true;
      } else {
        if (lineStart && c == '.') out.appendRange(in.data, i, 1);
        out.appendRange(in.data, i, 1);
        lineStart = false;
      }
    }
    return out;
  }
}
