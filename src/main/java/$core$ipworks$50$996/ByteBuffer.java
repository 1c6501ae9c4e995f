/*
 * Growable byte store whose used part is the first length bytes of the public data array. Appends
 * copy bytes in and, when room runs out, reallocate to a quarter more than the size needed. remove
 * shifts the tail left, and find scans the used range for a byte pattern.
 */
package $core$ipworks$50$996;

public class ByteBuffer {
  private String charset;

  // Constructor
  public ByteBuffer() {
    data = new byte[256];
  }

  // additional functionality
  public ByteBuffer setCharset(String inCharset) {
    this.charset = inCharset;
    return this;
  }

  public void clear() {
    length = 0;
    // A cleared buffer drops storage that grew past 256 bytes instead of keeping it.
    if (data.length != 256) this.data = new byte[256];
  }

  public ByteBuffer setData(byte[] inData) {
    // The array is adopted as storage, not copied, and length is its full size, so any later
    // non-empty append reallocates.
    this.data = inData;
    this.length = inData.length;
    return this;
  }

  public ByteBuffer setOrAppend(byte[] b) {
    return length == 0 ? setData(b) : append(b);
  }

  public ByteBuffer append(byte[] b) {
    if (b != null) {
      int finallen = length + b.length;
      if (data.length < finallen) {
        // Example: 250 bytes used in a 256-byte array plus 10 appended gives finallen 260 and a
        // new 325-byte array.
        byte[] tmp = new byte[finallen+finallen/4];
        System.arraycopy(data, 0, tmp, 0, length);
        data = tmp;
      }
      System.arraycopy(b, 0, data, length, b.length);
      length += b.length;
    }
    return this;
  }

  public ByteBuffer appendRange(byte[] b, int pos, int bLen) {
    if (b != null) {
      int finallen = length + bLen;
      if (data.length < finallen) {
        byte[] tmp = new byte[finallen+finallen/4];
        System.arraycopy(data, 0, tmp, 0, length);
        data = tmp;
      }
      System.arraycopy(b, pos, data, length, bLen);
      length += bLen;
    }
    return this;
  }

  public ByteBuffer remove(int pos, int r) {
    // When the removed range reaches the end, nothing needs shifting and only length shrinks.
    if (pos + r < length) System.arraycopy(data, pos + r, data, pos, length - pos - r);
    length -= r;
    return this;
  }

  public static int find(byte[] buffer, byte[] pattern, int begin, int end) {
    if (pattern.length == 0) return -1;
    byte p = pattern[0];
    // limit is one past the last start that still fits the pattern before end; end 10 and a 3-byte
    // pattern give starts up to 7.
    int limit = end - pattern.length + 1;
    for (int i = begin; i < limit; i++) {
      if (buffer[i] != p) continue;
      boolean match = true;
      for (int j = 1; j < pattern.length; j++) {
        if (buffer[i+j] != pattern[j]) {
          match = false;
          break;
        }
      }
      if (match) return i;
    }
    return -1;
  }

  public int indexOfFrom(byte[] pattern, int begin) {
    return find(data, pattern, begin, length);
  }

  public int indexOf(byte[] pattern) {
    return find(data, pattern, 0, length);
  }

  public byte[] toBytes() {
    byte[] result = new byte[length];
    System.arraycopy(data, 0, result, 0, length);
    return result;
  }

  public byte[] subBytes(int begin, int end) {
    byte[] result = new byte[end - begin];
    System.arraycopy(data, begin, result, 0, end - begin);
    return result;
  }

  public String toString() {
    return Bytes.fromRange(data, 0, length);
  }

  public String decode() throws ComponentException {
    return Bytes.decodeRange(data, 0, length, charset);
  }

  public byte[] data;
  public int length;
}
