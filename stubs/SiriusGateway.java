import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the mail gateway behind Sirius2Midlet.SERVER_URL and PingThread's URL, which can't
 * be had. It is not the real gateway: it serves a folder of mailboxes on a loopback port, and the
 * phone reaches it as its HTTP proxy (http.proxyHost=localhost, http.proxyPort=the port).
 * A mailbox is a folder named like an address (login@server), a message a file named after its id
 * (digits, any ending): From, To, Cc and Subject lines, a blank line, the body.
 * Usage: java SiriusGateway mail-folder port
 */
public class SiriusGateway {

  static final String PLAIN  = "application/vendor-sirius";
  static final String PACKED = "application/vendor-sirius-packed";
  static final String CHARSET = "ISO8859_1";

  private final File root;
  private final Set<File> sent = new HashSet<File>(); // messages the phone has had
  private int lastClientId = 0;
  volatile int pings = 0;

  public SiriusGateway(File root) {
    this.root = root;
  }

  public static void main(String[] args) throws IOException {
    new SiriusGateway(new File(args[0])).start(Integer.parseInt(args[1]));
  }

  public HttpServer start(int port) throws IOException {
    root.mkdirs();
    HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/apps/sirius", this::gateway);
    http.createContext("/apps/ping", this::ping);
    http.start();
    System.out.println("gateway stand-in on port " + http.getAddress().getPort() + ", mail in " + root);
    return http;
  }

  void ping(HttpExchange exchange) throws IOException {
    pings++;
    System.out.println("phone online: " + exchange.getRequestHeaders().getFirst("User-Agent"));
    answer(exchange, 200, "text/plain", new byte[0]);
  }

  // GET tells where to post, POST carries the phone's requests
  void gateway(HttpExchange exchange) throws IOException {
    if (!"POST".equals(exchange.getRequestMethod())) {
      String address = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
      answer(exchange, 200, "text/plain", address.getBytes(CHARSET));
      return;
    }
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    byte[] request = exchange.getRequestBody().readAllBytes();
    try {
      ByteArrayOutputStream response = new ByteArrayOutputStream();
      OutputStream out = response;
      InputStream in = new ByteArrayInputStream(request);
      if (PACKED.equals(type)) {
        in = new HuffmanInputStream(in);
        out = new HuffmanOutputStream(response);
      } else if (!PLAIN.equals(type)) {
        throw new IOException("unknown content type " + type);
      }
      DataOutputStream os = new DataOutputStream(out);
      handle(new DataInputStream(in), os);
      os.close();
      answer(exchange, 200, type, response.toByteArray());
    } catch (IOException | RuntimeException ex) {
      System.out.println("unreadable request: " + ex);
      answer(exchange, 400, "text/plain", String.valueOf(ex).getBytes(CHARSET));
    }
  }

  void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  /** The fields of one block, up to its 0, as the phone writes them. */
  static class Block {
    int clientId = -1;
    int limit;
    int flags;
    long[] ids = new long[0];
    String[] texts = new String[14]; // by field code: 4 from, 5 to, 6 cc, 8 subject, 9 body, 11 login, 12 password, 13 server

    Block(DataInputStream is) throws IOException {
      for (int code = is.readUnsignedByte(); code != 0; code = is.readUnsignedByte()) {
        switch (code) {
          case 2:  clientId = is.readInt(); break;
          case 3:
            ids = Arrays.copyOf(ids, ids.length + 1);
            ids[ids.length - 1] = is.readLong();
            break;
          case 10: limit = is.readUnsignedShort(); flags = is.readUnsignedByte(); break;
          case 14: is.readLong(); break; // date
          case 15: is.readInt(); break; // client version
          case 16: is.readUnsignedByte(); break; // language
          case 4: case 5: case 6: case 9:
            texts[code] = readString(is, is.readUnsignedShort());
            break;
          case 8: case 11: case 12: case 13:
            texts[code] = readString(is, is.readUnsignedByte());
            break;
          default: throw new IOException("unknown field " + code);
        }
      }
    }

    String text(int code) {
      return texts[code] == null ? "" : texts[code];
    }

    File mailbox(File root) {
      return new File(root, text(11) + "@" + text(13));
    }
  }

  static String readString(DataInputStream is, int length) throws IOException {
    byte[] text = new byte[length];
    is.readFully(text);
    return new String(text, CHARSET);
  }

  // the blocks of a request up to its 0, each answered in turn
  void handle(DataInputStream is, DataOutputStream os) throws IOException {
    try {
      for (int tag = is.readUnsignedByte(); tag != 0; tag = is.readUnsignedByte()) {
        Block block = new Block(is);
        switch (tag) {
          case 1: // header
            if (block.clientId == 0) {
              os.write(1);
              os.write(2);
              os.writeInt(++lastClientId);
              os.write(0);
            }
            break;
          case 3: // draft to deliver
            deliver(block, os);
            break;
          case 5: // fetch new messages
            fetch(block, os);
            break;
          case 6: // deleted on the phone
            os.write(6);
            for (long id : block.ids) {
              File file = find(block.mailbox(root), id);
              if (file != null) file.delete();
              os.write(3);
              os.writeLong(id);
            }
            os.write(0);
            break;
          case 8: // rest of a message
            File file = find(block.mailbox(root), block.ids[0]);
            if (file == null) serverMessage(os, "no message " + block.ids[0]);
            else writeMessage(os, file, true);
            break;
          default: throw new IOException("unknown block " + tag);
        }
      }
    } catch (EOFException ex) {
      throw new IOException("request ends early");
    }
    os.write(0);
  }

  void fetch(Block block, DataOutputStream os) throws IOException {
    File mailbox = block.mailbox(root);
    if (!mailbox.isDirectory()) {
      serverMessage(os, "No mailbox " + mailbox.getName());
      return;
    }
    for (File file : messages(mailbox)) {
      if (sent.contains(file)) continue;
      boolean withBody = readMessage(file)[4].length() <= block.limit * 1024L;
      writeMessage(os, file, withBody);
      sent.add(file);
      if (withBody && (block.flags & 4) == 0) file.delete();
    }
  }

  void deliver(Block draft, DataOutputStream os) throws IOException {
    boolean delivered = false;
    for (String recipient : (draft.text(5) + "," + draft.text(6)).split(",")) {
      // "address (name)" or "name <address>"
      String address = recipient.replaceAll("\\(.*\\)", "").replaceAll(".*<|>.*", "").trim();
      if (address.indexOf('@') < 1) continue;
      File mailbox = new File(root, address);
      mailbox.mkdirs();
      String text = "From: " + draft.text(4) + "\nTo: " + draft.text(5) + "\nCc: " + draft.text(6)
          + "\nSubject: " + draft.text(8) + "\n\n" + draft.text(9);
      try (OutputStream out = new FileOutputStream(new File(mailbox, (lastMessageId() + 1) + ".txt"))) {
        out.write(text.getBytes(CHARSET));
      }
      delivered = true;
    }
    if (delivered) {
      os.write(4);
      os.write(3);
      os.writeLong(draft.ids[0]);
      os.write(0);
    }
  }

  void serverMessage(DataOutputStream os, String text) throws IOException {
    os.write(2);
    writeString(os, 1, text, false);
    os.write(0);
  }

  void writeMessage(DataOutputStream os, File file, boolean withBody) throws IOException {
    String[] message = readMessage(file);
    os.write(7);
    os.write(3);
    os.writeLong(id(file));
    writeString(os, 4, message[0], true);
    writeString(os, 5, message[1], true);
    writeString(os, 6, message[2], true);
    writeString(os, 8, message[3], false);
    os.write(14);
    os.writeLong(file.lastModified());
    if (withBody) writeString(os, 9, message[4], true);
    os.write(0);
  }

  // like the phone's writeString: empty fields are left out, long ones cut
  static void writeString(DataOutputStream os, int code, String text, boolean isLong) throws IOException {
    if (text.length() == 0) return;
    byte[] bytes = text.getBytes(CHARSET);
    int length = Math.min(bytes.length, isLong ? 0x7FFF : 0x7F);
    os.write(code);
    if (isLong) os.writeShort(length);
    else os.write(length);
    os.write(bytes, 0, length);
  }

  /** From, To, Cc, Subject and body of a message file. */
  static String[] readMessage(File file) throws IOException {
    String[] message = { "", "", "", "", "" };
    String text = new String(Files.readAllBytes(file.toPath()), CHARSET).replace("\r\n", "\n");
    int end = text.indexOf("\n\n");
    message[4] = end < 0 ? "" : text.substring(end + 2);
    String[] names = { "from:", "to:", "cc:", "subject:" };
    for (String line : (end < 0 ? text : text.substring(0, end)).split("\n")) {
      for (int i = 0; i < names.length; i++) {
        if (line.toLowerCase().startsWith(names[i])) message[i] = line.substring(names[i].length()).trim();
      }
    }
    return message;
  }

  static long id(File file) {
    String name = file.getName();
    int end = 0;
    while (end < name.length() && Character.isDigit(name.charAt(end))) end++;
    return end == 0 ? -1 : Long.parseLong(name.substring(0, end));
  }

  static File[] messages(File mailbox) {
    File[] files = mailbox.listFiles(file -> file.isFile() && id(file) >= 0);
    if (files == null) return new File[0];
    Arrays.sort(files, (a, b) -> Long.compare(id(a), id(b)));
    return files;
  }

  static File find(File mailbox, long id) {
    for (File file : messages(mailbox)) {
      if (id(file) == id) return file;
    }
    return null;
  }

  // message ids are unique over all mailboxes
  long lastMessageId() {
    long last = 0;
    File[] mailboxes = root.listFiles(File::isDirectory);
    for (File mailbox : mailboxes == null ? new File[0] : mailboxes) {
      for (File file : messages(mailbox)) last = Math.max(last, id(file));
    }
    return last;
  }
}
