package $core$ipworks$50$996;

import java.util.Base64;

/**
 * Converts input into output; format 4 is base64, mode 1 encodes and any other mode decodes.
 */
public class Codec {
  public int mode = 0;
  public byte[] output = null;
  private byte[] input = new byte[0];
  private final Object lock;

  public Codec(Object listener, Object lock) {
    this.lock = lock;
  }

  public void setInput(byte[] b) {input = b;}

  public void convert(int format) {
    synchronized (lock) {
      output = mode == 1 ? Base64.getEncoder().encode(input) : Base64.getMimeDecoder().decode(input);
    }
  }
}
