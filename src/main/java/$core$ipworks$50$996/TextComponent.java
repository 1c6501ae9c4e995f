package $core$ipworks$50$996;

import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Text to bytes in the message charset, and header lines: non-ASCII text as RFC 2047 encoded
 * words when a charset is set, and folding at a maximum line length (0 never folds).
 */
public class TextComponent {
  public static final byte[] LINE_END = {13, 10};

  private String charset;
  private CharsetEncoder coder;

  public TextComponent() {
    setCharset("");
  }

  public String getCharset() {return charset;}

  public void setCharset(String charset) {
    this.charset = charset != null ? charset : "";
    coder = (this.charset.length() > 0 ? Charset.forName(this.charset) : StandardCharsets.UTF_8).newEncoder();
    coder.onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
  }

  public void reset() {
    coder.reset();
  }

  public byte[] encode(String text) {
    try {
      java.nio.ByteBuffer b = coder.encode(CharBuffer.wrap(text));
      byte[] result = new byte[b.remaining()];
      b.get(result);
      return result;
    } catch (CharacterCodingException ex) {
      throw new IllegalArgumentException(ex);
    }
  }

  /**
   * The words from the first to the last one with a non-ASCII character become encoded words of
   * at most 75 characters; the whitespace between encoded words is not part of the text.
   */
  public String encodeHeader(String text, int max) {
    int begin = 0, end = text.length();
    while (begin < end && text.charAt(begin) < 128) begin++;
    if (charset.length() == 0 || begin == end) return formatHeader(text, max);
    while (text.charAt(end - 1) < 128) end--;
    begin = text.lastIndexOf(' ', begin) + 1;
    int space = text.indexOf(' ', end);
    end = space < 0 ? text.length() : space;

    StringBuilder out = new StringBuilder(text.substring(0, begin));
    int room = (75 - 7 - charset.length()) / 4 * 3;
    ByteBuffer word = new ByteBuffer();
    for (int i = begin, next; i < end; i = next) {
      next = text.offsetByCodePoints(i, 1);
      byte[] c = encode(text.substring(i, next));
      if (word.length > 0 && word.length + c.length > room) {
        out.append(encodedWord(word)).append(' ');
        word.clear();
      }
      word.append(c);
    }
    return formatHeader(out.append(encodedWord(word)).append(text.substring(end)).toString(), max);
  }

  private String encodedWord(ByteBuffer word) {
    return "=?" + charset + "?B?" + Base64.getEncoder().encodeToString(word.toBytes()) + "?=";
  }

  /**
   * Folds before the last space that keeps a line within max characters, or before the next
   * space when there is none.
   */
  public String formatHeader(String text, int max) {
    StringBuilder out = new StringBuilder();
    int start = 0;
    while (max > 0 && text.length() - start > max) {
      int cut = text.lastIndexOf(' ', start + max);
      if (cut <= start) cut = text.indexOf(' ', start + 1);
      if (cut < 0) break;
      out.append(text, start, cut).append("\r\n");
      start = cut;
    }
    return out.append(text.substring(start)).toString();
  }
}
