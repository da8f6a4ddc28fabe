import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Anzeigetexte gemäß gewählter Sprache vorhalten.
 * Die Texte werden aus Resource-Dateien gelesen, deren Name aus dem
 * internen Kurzcode der Sprache und der Extension '.properties' besteht.
 */
public class LocalizedStrings {

  private Hashtable strings  = new Hashtable(50);
  private int       language;

  /**
   * Lesen der entsprechenden Texte für gewählte Sprache.
   * @param lang Sprachcode
   */
  public LocalizedStrings(int lang) {
    language = lang;
    StringBuffer buf = new StringBuffer(64);
    InputStreamReader reader = null;
    // Codes 1, 2 and 3 pick en, fr and sp. Every other value, including 0 and negatives, falls
    // back to de.
    switch (lang) {
      case 1:  buf.append("en"); break;
      case 2:  buf.append("fr"); break;
      case 3:  buf.append("sp"); break;
      default: buf.append("de"); break;
    }
    try {
      InputStream in = getClass().getResourceAsStream(buf.append(".properties").toString());
      if (in != null) {
        // ISO8859_1 maps each byte to exactly one char, so read() yields 0 to 255 until it returns
        // -1 at the end.
        reader = new InputStreamReader(in, "ISO8859_1");
        buf.setLength(0);
        while (true) {
          int rdbyte = reader.read();
          // The last line may have no closing newline, so it is parsed here as well.
          if (rdbyte < 0) {
            String s = buf.toString().trim();
            int pos = s.indexOf('=');
            // A line needs a key before '='. Lines without '=' or starting with it are skipped. A
            // key that is not an integer throws, which ends reading but keeps the entries already
            // stored.
            if (pos > 0)
              strings.put(Integer.valueOf(s.substring(0, pos)), s.substring(pos+1));
            break;
          } else if (rdbyte == '\r')
            continue;
          else if (rdbyte == '\n') {
            String s = buf.toString().trim();
            int pos = s.indexOf('=');
            if (pos > 0)
              strings.put(Integer.valueOf(s.substring(0, pos)), s.substring(pos+1));
            buf.setLength(0);
          } else
            buf.append((char)rdbyte);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      try {
        if (reader != null) reader.close();
      } catch (Exception ex2) {}
    }
  }

  /**
   * Anzeige-String holen.
   * @param id ID des Strings
   * @return Text in der aktiven Sprache
   */
  public String getString(int id) {
    // Returns null for ids that the file did not define.
    return (String)strings.get(new Integer(id));
  }

  /**
   * Aktuelle Sprache holen.
   * @return Sprachcode
   */
  public int getLanguage() {
    return language;
  }

}
