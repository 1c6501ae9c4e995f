/*
 * Walks one ByteBuffer through appending, searching, removal, slicing, chained setOrAppend, a
 * removal that shifts later bytes down, and charset decoding.
 */
package $core$ipworks$50$996;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ByteBufferTest {
  @Test
  void growsFindsRemovesAndDecodes() throws Exception {
    ByteBuffer b = new ByteBuffer().append("hello world".getBytes()).appendRange("xx!yy".getBytes(), 2, 1);
    assertEquals(6, b.indexOf("world".getBytes()));
    // The search starts at 1, so it misses the "hello" at 0.
    assertEquals(-1, b.indexOfFrom("hello".getBytes(), 1));
    // The search is bounded to the first 11 bytes, so the "!" appended at index 11 lies outside
    // it.
    assertEquals(-1, ByteBuffer.find(b.data, "!".getBytes(), 0, 11));
    b.remove(0, 6);
    assertEquals("world!", b.toString());
    assertArrayEquals("orl".getBytes(), b.subBytes(1, 4));
    assertArrayEquals("world!".getBytes(), b.toBytes());

    assertEquals("abc", new ByteBuffer().setOrAppend("ab".getBytes()).setOrAppend("c".getBytes()).toString());

    ByteBuffer big = new ByteBuffer().append(new byte[200]);
    big.data[110] = 7;
    // Removing 10 bytes at 100 moves the marker from 110 to 100, and the length drops from 200 to
    // 190.
    big.remove(100, 10);
    assertEquals(190, big.length);
    assertEquals(7, big.data[100]);

    ByteBuffer latin = new ByteBuffer().append(new byte[] {(byte)0xE9}).setCharset("ISO-8859-1");
    assertEquals("é", latin.decode());
    // An unknown charset is expected to fail only when decode runs, as a ComponentException.
    assertThrows(ComponentException.class, latin.setCharset("no-such-charset")::decode);
  }
}
