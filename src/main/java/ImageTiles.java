import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Erzeugen transformierter Teilbilder.
 */
public class ImageTiles {

  public static int SPACER = 131330;
  public static int ICON_MAILBOX = 3084;
  public static int ICON_SENT = 201329676;
  public static int ICON_DRAFTS = 789516;
  public static int ICON_ARCHIVE = 202116108;
  public static int ICON_ADDRESS_BOOK = 1575948;
  public static int ICON_OPTIONS = 202902540;
  public static int ICON_INFO = 2362380;
  public static int ICON_DELETED = 203687944;
  public static int ICON_UNREAD = 3147784;
  public static int ICON_PARTIAL = 137365512;
  public static int ICON_READ = 271583240;

  /**
   * Loaded once when the class initialises. If /pix.png cannot be loaded, this stays null and
   * every tile is null.
   */
  private static Image sourceImage = loadSourceImage();

  private ImageTiles() {}

  private static Image loadSourceImage() {
    try {
      return Image.createImage("/pix.png");
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Erstelle einen Graphik-Ausschnitt aus dem internen Quellbild.
   * Der gewählte Bildausschnitt ergibt sich aus konstanten Feldern, die als
   * SPACER und ICON_* deklariert sind. Dabei kodieren je 8 der 32 Bit nacheinander die
   * horizontale und vertikale Start-Position sowie Breite und Höhe des
   * Ausschnitts innerhalb der Quelldatei /pix.png.
   * @param code interne ID aus SPACER oder den ICON_* Konstanten
   * @return Bildausschnitt
   */
  public static Image createTile(int code) {

    if (sourceImage == null) return null;

    // The top byte is x, followed by y, width and height. For example, 0x01020304 gives x 1, y 2,
    // w 3 and h 4.
    int x  = (code & 0xFF000000) >> 24;
    int y  = (code & 0x00FF0000) >> 16;
    int w  = (code & 0x0000FF00) >> 8;
    int h  = (code & 0x000000FF);
    Image image = Image.createImage(w,h);
    Graphics graphics = image.getGraphics();
    // Drawing at the negative offset puts the chosen region at the origin of the w by h image.
    graphics.drawImage(sourceImage, -x, -y, Graphics.LEFT | Graphics.TOP);
    // Returns an immutable copy of the drawn tile.
    return Image.createImage(image);
  }

}
