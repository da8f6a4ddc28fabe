/*
 * Checks the packed stream pair. Bytes written through HuffmanOutputStream must come back
 * unchanged through HuffmanInputStream, with or without a byte limit. A real request must shrink
 * when packed, and an unknown method byte must be refused when the input stream is opened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

/** The packed transfer: HuffmanOutputStream and HuffmanInputStream with the table huff1.png. */
public class HuffmanTest {

  /**
   * Writes byte by byte and closes before taking the array, so the array is taken only once the
   * stream is finished.
   */
  static byte[] pack(byte[] data) throws IOException {
    ByteArrayOutputStream packed = new ByteArrayOutputStream();
    HuffmanOutputStream out = new HuffmanOutputStream(packed);
    for (byte b : data) out.write(b);
    out.close();
    return packed.toByteArray();
  }

  @Test
  public void dataOfEveryLengthComesBackUnchangedAndEndsAtTheEndMark() throws IOException {
    for (int length = 0; length < 300; length++) {
      byte[] data = new byte[length];
      // The pattern shifts with the length, so each length packs different bytes; lengths 0 to 299
      // include the empty stream.
      for (int i = 0; i < length; i++) data[i] = (byte) (i * 7 + length);
      byte[] packed = pack(data);
      // the limited stream stops at the limit, before what follows on the connection
      byte[] followed = Arrays.copyOf(packed, packed.length + 8);
      InputStream[] streams = { new HuffmanInputStream(new ByteArrayInputStream(packed)),
          new HuffmanInputStream(new ByteArrayInputStream(followed), packed.length) };
      for (InputStream in : streams) {
        for (int i = 0; i < length; i++) assertEquals("length " + length + " at " + i, data[i] & 0xFF, in.read());
        // The reader must give -1 right after the data, so it must not turn padding or the 8
        // trailing zero bytes into extra bytes.
        assertEquals("length " + length, -1, in.read());
      }
    }
  }

  @Test
  public void aTypicalRequestPacksSmallerThanItIs() throws Exception {
    Phone phone = new Phone();
    PhoneTest.setAccount(phone, "Anna Berg", "anna@example.org");
    phone.select(phone.string(2));
    PhoneTest.compose(phone, "bob@example.net (Bob)", "Treffen am Montag",
        "Hallo Bob, wir treffen uns am Montag um zehn Uhr im Büro. Bring bitte die Unterlagen mit. Gruß, Anna");
    ByteArrayOutputStream plain = new ByteArrayOutputStream();
    phone.midlet.writeDraftsRequest(new DataOutputStream(plain));
    byte[] packed = pack(plain.toByteArray());
    // The packed request must be under three quarters of the plain size; for example, a 200-byte
    // request must pack to below 150 bytes.
    assertTrue(packed.length + " of " + plain.size(), packed.length < plain.size() * 3 / 4);
  }

  @Test(expected = IOException.class)
  public void anUnknownMethodByteIsRefused() throws IOException {
    // The exception is expected from the constructor alone, so the method byte is read as soon as
    // the stream is opened.
    new HuffmanInputStream(new ByteArrayInputStream(new byte[] { 2, 0, 0 }));
  }
}
