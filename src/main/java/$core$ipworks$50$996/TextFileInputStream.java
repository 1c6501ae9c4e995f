/*
 * Serves a file's bytes as Bytes.encode rewrites them. The first read drains the whole file into
 * memory and encodes it once. Every later read copies out of that buffer from a moving position.
 */
package $core$ipworks$50$996;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A message file read as the bytes that Bytes.encode makes of it: CRLF line ends and a leading
 * "." doubled.
 */
public class TextFileInputStream extends FileInputStream {
  private ByteBuffer text = null;
  private int position = 0;

  public TextFileInputStream(String name) throws FileNotFoundException {
    super(name);
  }

  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  public int read(byte[] b, int offset, int length) throws IOException {
    if (text == null) {
      ByteBuffer raw = new ByteBuffer();
      byte[] chunk = new byte[20000];
      for (int n; (n = super.read(chunk, 0, chunk.length)) != -1;) raw.appendRange(chunk, 0, n);
      text = Bytes.encode(raw);
    }
    // Returns -1 once every encoded byte is out; before that, a length of 0 returns 0.
    if (position >= text.length) return -1;
    int n = Math.min(length, text.length - position);
    System.arraycopy(text.data, position, b, offset, n);
    position += n;
    return n;
  }
}
