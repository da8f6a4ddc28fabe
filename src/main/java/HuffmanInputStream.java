import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream with real-time huffman decompression.
 */
public class HuffmanInputStream extends InputStream {

  protected InputStream in            = null;
  protected byte        method        = 0x00;
  protected HuffmanTable table        = null;

  private byte  bitCount              = 0;
  private long  bitBuffer             = 0;    // fixed bit word
  private long  remaining             = 0;
  private boolean eof                 = false;
  private int   current               = -1;
  private long  lastByte              = -1;


  /**
   * Create input stream without length limit; the method is read from the stream.
   */
  public HuffmanInputStream(InputStream in) throws IOException {
    this(in, -1L);
  }

  /**
   * Create input stream limited to the given total length in bytes
   * (negative = unlimited); the method is read from the stream.
   */
  public HuffmanInputStream(InputStream in, long remaining) throws IOException {
    // One byte of the limit is the method byte already read here, hence the minus one. A limit of
    // 100 leaves 99 data bytes. A limit of 0 or below becomes unlimited.
    this.remaining = remaining-1;
    if (this.remaining < 0) this.remaining = Integer.MAX_VALUE;
    this.in = in;
    try {
      method = (byte)(in.read());
      table = new HuffmanTable(method);
    } catch (Exception ex) {
      throw new IOException("unbekannte Kompressionsart!");
    }
  }

  /**
   * Return method ID for de-compressor table
   */
  public byte getMethod() {
    return method;
  }

  /**
   * Method that decodes the actual compressed data, stored in a fixed length bit buffer.
   * Bits are shifted out and walked through the code tree. When a leaf is reached,
   * its byte value is returned. Before decoding, the bit buffer is filled from the
   * input stream while it holds no more than 56 bits.
   */
  public int read() throws IOException {
    current = -1;
    // Refilling while at most 56 bits are held keeps each new byte's shift at 0 or more, and
    // leaves at least 57 bits unless the input ended.
    while (bitCount <= 56 && !eof) {
      fillBuffer();
    }
    table.resetCursor();
    // The walk stops once the cursor lands on 0 to 255, the byte leaves. It returns -1 if the
    // buffer runs out first.
    while ((current < 0 || current > 255) && bitCount > 0) {
      // The sign of the buffer is its top bit; a set bit takes the negative branch.
      current = table.walk(bitBuffer < 0);
      bitBuffer <<= 1;
      bitCount--;
    }
    // The end mark 256, or an inner node where the input stops inside a code, ends the stream.
    return current > 255 ? -1 : current;
  }

  /**
   * Load 8 bits from input stream into buffer. Only called from read ().
   */
  public boolean fillBuffer() throws IOException {
    lastByte = -1;
    remaining--;
    // Once the limit is used up, eof is set without touching the underlying stream.
    if (remaining < 0) eof = true;
    if (eof) return false;
    lastByte = in.read();
    if (lastByte < 0) {
      eof = true;
      return false;
    }
    lastByte = lastByte & 0xFF;
    bitBuffer |= (lastByte << (56-bitCount));
    bitCount += 8;
    return true;
  }

  /**
   * Close stream.
   */
  public void close() throws IOException {
    in.close();
    in = null;
  }

}
