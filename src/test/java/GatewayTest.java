/*
 * Runs the suite against a gateway served from a temporary folder. Each test gets a new gateway on
 * a free loopback port, points the phone's HTTP proxy at it, fills in the account and sets lists
 * to show senders. Messages reach the gateway as files dropped into the mailbox folder. The tests
 * drive the phone through Phone's selects and presses, then check the screen text and what is left
 * in the folders. Transfers run on another thread, so each test waits with waitForTransfer before
 * it reads the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** The jobs that reach the gateway, through the suite in MicroEmulator and the stand-in in stubs/. */
public class GatewayTest {

  /**
   * A new folder for each test holds the gateway's mailboxes, so no message or delivery carries
   * over from one test to the next.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  SiriusGateway gateway;
  HttpServer server;
  File mailbox;
  Phone phone;

  @Before
  public void start() throws Exception {
    gateway = new SiriusGateway(folder.getRoot());
    // Port 0 lets the system pick a free port, and the proxy properties below read the port it
    // chose, so the phone's HTTP requests go to this server as their proxy.
    server = gateway.start(0);
    System.setProperty("http.proxyHost", "localhost");
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    // The folder name must match what the gateway builds from the values typed under labels 61 and
    // 63 (anna and example.org); otherwise synchronizing reports that there is no mailbox.
    mailbox = new File(folder.getRoot(), "anna@example.org");
    mailbox.mkdirs();
    phone = new Phone();
    phone.select(phone.string(5));
    phone.type(58, "Anna");
    phone.type(59, "anna@example.org");
    phone.type(61, "anna");
    phone.type(62, "geheim");
    phone.type(63, "example.org");
    // Turning on the first choice of group 66 makes lists show the sender, which is why the tests
    // below open messages by selecting "bob".
    phone.choose(66, 0, true);
  }

  @After
  public void stop() {
    // Closes the server without waiting for open exchanges.
    server.stop(0);
  }

  /**
   * Writes a message file in the form the gateway reads: header lines, a blank line, then the
   * body, in ISO-8859-1 to match the gateway's charset. The gateway takes the message id from the
   * leading digits of the file name.
   */
  void drop(int id, String from, String subject, String body) throws Exception {
    File file = new File(mailbox, id + ".txt");
    Files.write(file.toPath(),
        ("From: " + from + "\nTo: anna@example.org\nSubject: " + subject + "\n\n" + body).getBytes("ISO-8859-1"));
    // Sets the times a minute apart by id, so a later id is also a later message; for example, id
    // 2 gets 1800000120000. The gateway sends this time with each message.
    file.setLastModified(1800000000000L + id * 60000);
  }

  /** Drops a message from Bob, synchronizes and opens it. */
  void receive(String body) throws Exception {
    drop(1, "bob@example.net (Bob)", "Hallo", body);
    synchronize();
    phone.select("bob");
  }

  /** Leaves the options and synchronizes from the mailbox list. */
  void synchronize() throws Exception {
    // Assumes the phone is still on the options form that start() opened; from any other screen
    // the selects find no such entry.
    phone.press(20);
    phone.select(phone.string(0));
    phone.select(phone.string(38));
    // The transfer runs on its own thread, so the screen is read only after it has ended.
    phone.waitForTransfer();
  }

  @Test
  public void synchronizeFetchesNewMessagesAndStoresTheClientId() throws Exception {
    drop(1, "bob@example.net (Bob)", "Hallo", "Wie geht's?");
    drop(2, "carl@example.net", "Termin", "Montag");
    synchronize();
    // Entries are cut to 11 characters, and message 2, the later one, is listed first.
    assertEquals("Postfach\nSynchronisieren\ncarl@exampl\nbob@example", phone.text());
    // The gateway deletes a file only when the body went along and flag bit 4 is unset, so an
    // empty folder shows that both messages were fetched that way.
    assertEquals(0, mailbox.list().length);
    phone.press(20);
    // Restart keeps the record stores, so a nonzero id proves that the id the gateway gave in
    // answer to client id 0 was saved, not only held in memory.
    phone.restart();
    assertNotEquals(0, phone.midlet.clientId);
  }

  @Test
  public void readingAMessageMarksItRead() throws Exception {
    receive("Wie geht's?");
    assertTrue(phone.text(), phone.text().matches("(?s)Nachricht\n» Betreff Hallo\n» Von bob@example.net \\(Bob\\)\n"
        + ".*\n» An anna@example.org\n» Nachricht Wie geht's\\?"));
    // Reloading from the store checks the saved record rather than what the open screen shows.
    phone.midlet.loadMessage(phone.midlet.selectedId, Sirius2Midlet.MAILBOX_STORE);
    assertEquals(1, phone.midlet.messageType);
  }

  @Test
  public void aMessageOverTheSizeLimitComesWithoutBodyAndRetryBringsIt() throws Exception {
    // With 1 typed under label 64, the gateway compares this 1500-character body against 1 * 1024
    // = 1024 bytes. It sends the message without its body and keeps the file.
    String body = new String(new char[1500]).replace('\0', 'x');
    phone.type(64, "1");
    drop(1, "bob@example.net", "Bericht", body);
    synchronize();
    phone.select("bob");
    assertFalse(phone.text(), phone.text().contains("» Nachricht"));
    // The retry is a second transfer, so it needs its own wait before the body can be checked.
    phone.press(27);
    phone.waitForTransfer();
    assertTrue(phone.text(), phone.text().endsWith("\n» Nachricht " + body));
  }

  @Test
  public void sendAllDraftsDeliversThemAndMovesThemToFolderOne() throws Exception {
    phone.press(20);
    phone.select(phone.string(2));
    // compose needs the drafts list, which the press and select above open.
    PhoneTest.compose(phone, "bob@example.net (Bob)", "Treffen", "Montag um zehn");
    phone.select(phone.string(43));
    phone.waitForTransfer();
    assertEquals("Entwürfe\nNeue Nachricht", phone.text());
    phone.press(20);
    phone.select(phone.string(1));
    assertEquals("Gesendet\nbob@example", phone.text());
    File[] delivered = new File(folder.getRoot(), "bob@example.net").listFiles();
    assertEquals(1, delivered.length);
    assertEquals("From: anna@example.org (Anna)\nTo: bob@example.net (Bob)\nCc: \nSubject: Treffen\n\nMontag um zehn",
        new String(Files.readAllBytes(delivered[0].toPath()), "ISO-8859-1"));
  }

  @Test
  public void aMessageDeletedWithReportDeletionsLeavesTheGatewaysMailbox() throws Exception {
    // With the first choice of group 65 on, the fetched file stays in the mailbox, so one file
    // remains until the deletion is reported.
    phone.choose(65, 0, true);
    phone.choose(65, 5, true);
    receive("Text");
    assertEquals(1, mailbox.list().length);
    // The next synchronize is started from the list that the delete returns to, and that transfer
    // empties the gateway's folder.
    phone.press(22);
    phone.select(phone.string(38));
    phone.waitForTransfer();
    assertEquals("Postfach\nSynchronisieren", phone.text());
    assertEquals(0, mailbox.list().length);
  }

  @Test
  public void aMessageMovesToTheArchive() throws Exception {
    receive("Text");
    // Archiving returns to the mailbox list, which is now empty.
    phone.press(28);
    assertEquals("Postfach\nSynchronisieren", phone.text());
    phone.press(20);
    phone.select(phone.string(3));
    phone.select("bob");
    assertTrue(phone.text(), phone.text().startsWith("Archivierte Nachricht\n» Betreff Hallo"));
  }

  @Test
  public void replyAndForwardFillACompose() throws Exception {
    receive("Text");
    phone.press(25);
    // The quoted lines are separated by \r, unlike the \n that text() puts between items.
    assertEquals("Nachricht verfassen\n \nAn\nbob@example.net (Bob)\nCc\nBetreff\n[Re: Hallo]\nNachricht\n"
        + "Ursprüngliche Nachricht:\r--------\rText\r--------\r", phone.text());
    // Two presses lead back to the list that holds entry string(0), from which the same message is
    // opened again to forward it.
    phone.press(20);
    phone.press(20);
    phone.select(phone.string(0));
    phone.select("bob");
    phone.press(26);
    // A forward leaves To empty, so the line after "An" is "Cc".
    assertTrue(phone.text(), phone.text().startsWith("Nachricht verfassen\n \nAn\nCc\nBetreff\n[Fwd: Hallo]\nNachricht\n"));
  }

  @Test
  public void theSenderGoesIntoTheAddressBook() throws Exception {
    receive("Text");
    phone.press(29);
    assertEquals("Kontakt\nName Bob\nE-Mail-Adresse bob@example.net ", phone.text());
    phone.press(20);
    phone.select("Bob");
    // The saved contact shows the plain address, without the name that was in the From line.
    assertEquals("Kontakt\nName Bob\nAdresse bob@example.net", phone.text());
  }

  @Test
  public void synchronizeWithoutLoginPasswordOrServerShowsTheirErrors() throws Exception {
    phone.type(61, "");
    phone.type(62, "");
    phone.type(63, "");
    synchronize();
    // Errors 86 to 88 appear one after another: each press dismisses one and shows the next, and
    // the last press returns to the list.
    for (int id = 86; id <= 88; id++) {
      assertEquals("Fehler\n" + phone.string(id), phone.text());
      phone.press(24);
    }
    assertEquals("Postfach\nSynchronisieren", phone.text());
  }

  @Test
  public void aMailboxTheGatewayDoesNotHoldGivesItsServerMessage() throws Exception {
    phone.type(61, "nobody");
    synchronize();
    assertEquals("Fehler\nNo mailbox nobody@example.org", phone.text());
  }

  @Test
  public void plainTransferWithTheCompressedSwitchOff() throws Exception {
    // Clearing choice 2 of group 65 (PhoneTest shows that this turns compressed off) sends the
    // plain content type. The umlauts check that ISO-8859-1 text survives that path.
    phone.choose(65, 2, false);
    receive("Schöne Grüße");
    assertTrue(phone.text(), phone.text().endsWith("» Nachricht Schöne Grüße"));
  }

  @Test
  public void theOnlineNotificationReachesTheGateway() throws Exception {
    phone.choose(65, 1, true);
    synchronize();
    // Polls up to 100 times at 50 ms, 5 seconds in all, because the notice comes from its own
    // thread; pings is volatile in the gateway, so this thread sees the change.
    for (int i = 0; i < 100 && gateway.pings == 0; i++) Thread.sleep(50);
    assertEquals(1, gateway.pings);
    // Stops the thread so that it does not outlive the test.
    PingThread.stopThread();
  }

  @Test
  public void cancelStopsTheTransfer() throws Exception {
    drop(1, "bob@example.net", "Hallo", "Text");
    phone.press(20);
    phone.select(phone.string(0));
    phone.select(phone.string(38));
    // Cancelling right after the transfer starts returns to the list at once.
    phone.press(23);
    assertEquals("Postfach\nSynchronisieren", phone.text());
    phone.waitForTransfer();
    // Waits well past the cancelled transfer, so any late answer would show in the count and in
    // the mailbox.
    Thread.sleep(1500);
    phone.press(20);
    // The first 24 characters cover "Sirius Mail", the line break and "Postfach (0)": nothing was
    // stored, and the file is still on the gateway.
    assertEquals("Sirius Mail\nPostfach (0)", phone.text().substring(0, 24));
    assertEquals(1, mailbox.list().length);
    // cancelled while the gateway answers, the transfer has ended before the list takes its screen
    CountDownLatch asked = new CountDownLatch(1);
    // The replacement handler adds a latch and a 500 ms delay, so the cancel below lands while the
    // gateway still holds the request.
    server.removeContext("/apps/sirius");
    server.createContext("/apps/sirius", exchange -> {
      asked.countDown();
      try {
        Thread.sleep(500);
      } catch (InterruptedException ex) {
      }
      gateway.gateway(exchange);
    });
    phone.select(phone.string(0));
    phone.select(phone.string(38));
    assertTrue(asked.await(10, TimeUnit.SECONDS));
    phone.press(23);
    // The transfer thread is already cleared by the time the cancel returns.
    assertNull(phone.midlet.syncThread);
    assertEquals("Postfach\nSynchronisieren", phone.text());
  }

  @Test
  public void readResponseRejectsWrongFieldsAndUnknownBlocks() throws Exception {
    // The first two answers are known blocks with a bad field and expect message 31; the last is
    // an unknown tag and expects 98. Block 1 must refuse field 3 even though the gateway uses that
    // code for ids.
    byte[][] answers = { { 7, 99 }, { 1, 3 }, { 42 } };
    String[] errors = { phone.string(31), phone.string(31), phone.string(98) };
    for (int i = 0; i < answers.length; i++) {
      try {
        phone.midlet.readResponse(new DataInputStream(new ByteArrayInputStream(answers[i])));
        fail("no error for block " + answers[i][0]);
      } catch (IllegalArgumentException ex) {
        assertEquals(errors[i], ex.getMessage());
      }
    }
  }
}
