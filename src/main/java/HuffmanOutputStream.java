import java.io.IOException;
import java.io.OutputStream;

/**
 * Datenausgangsstrom im Huffman-Format.
 */
public class HuffmanOutputStream extends OutputStream {

  /** Startmarkierung Kompression. */
  public  static final byte HEADER_BYTE = 1;

  protected OutputStream out            = null;
  protected HuffmanTable table          = null;
  protected int[]        codes          = null;

  private byte  bitCount                = 0;
  private long  bitBuffer               = 0;

  private int   bytesIn;
  private int   bytesOut;

  /**
   * Konstruiere neuen Ausgangsstrom für Daten im Huffman-Format.
   * Die Daten werden durch den Konstruktor initalisiert, indem die Startmarke
   * in den Ausgangsstrom geschrieben und die Huffman-Tabelle der
   * Kompressions-Komponente eingelesen wird.
   * @param out Ausgangsstrom
   * @throw IOException wenn die Initialisierung nicht erfolgreich war
   */
  public HuffmanOutputStream(OutputStream out) throws IOException {
    this.out = out;
    try {
      // The header byte goes out first. HuffmanInputStream reads it back as the method that
      // selects its table.
      out.write(HEADER_BYTE);
      table = new HuffmanTable(HEADER_BYTE);
      codes = table.buildCodeTable();
    } catch (Exception ex) {
      throw new IOException("Kompression fehlgeschlagen");
    }
  }

  /**
   * Schreibe Byte in den Ausgangsstrom.
   * @param b Byte
   * @throw IOException bei zu langem Code oder Stream-Fehler
   */
  public void write(int b) throws IOException {
    bytesIn++;
    int key = b & 0xff;
    // Each entry holds the code bits in the low 27 bits and the length in the top 5 bits. The
    // length can reach 31, so 28 to 31 are rejected.
    long code = codes[key] & 134217727;
    int length = codes[key] >>> 27;
    if (length > 27) throw new IOException("internal code length exeeded");
    // The code is placed directly below the bits still pending at the top of the buffer. At most 8
    // bits are pending and a code has at most 27 bits, so the shift stays at 29 or more.
    bitBuffer |= (code << (64-bitCount-length));
    bitCount += length;
    while (bitCount > 8) writeByte();
  }

  /**
   * Leere Ausgangsstrom.
   * @see HuffmanOutputStream#close()
   */
  @Override
  public void flush() throws IOException {
    out.flush();
  }

  /**
   * Leere Ausgangsstrom und schließe ihn.
   */
  @Override
  public void close() throws IOException {
    writeEndMarker();
    flush();
    out.close();
    codes = null;
    out = null;
    System.out.println("compression ratio: "+bytesIn+" to "+bytesOut+" bytes");
  }

  /**
   * Schreibe das höchste Byte des Puffers in den Ausgangsstrom
   * und schiebe den gesamten Puffer um 8 Bit (= 1 Byte) nach links.
   * @throw IOException wenn das Byte nicht geschrieben werden konnte
   */
  private void writeByte() throws IOException {
    // Only the top byte is emitted; the lower pending bits move up to take its place.
    int outbyte = (int)(bitBuffer >>> 56);
    out.write(outbyte);
    bitBuffer <<= 8;
    bitCount -= 8;
    bytesOut++;
  }

  /**
   * Schreibe den Code für das Ende-Byte 256.
   * @throw IOException wenn der Code zu lang (>27 Bit) war
   */
  private void writeEndMarker() throws IOException {
    long code = codes[256];
    int length = (int)(code >>> 27) & 31;
    if (length > 27) throw new IOException("internal code length exeeded");
    bitBuffer |= ((code & 134217727) << (64-bitCount-length));
    // The last partial byte is padded with zero bits so the whole end marker reaches the stream.
    bitCount += length;
    while (bitCount > 0) writeByte();
  }

}
