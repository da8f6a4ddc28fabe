/*
 * Drives the suite with no gateway running. Each test starts a new Phone on the main menu, and the
 * static helpers fill in the account, add a contact or compose a draft; the gateway and packing
 * tests use them too. Tests check screens through Phone.text(), and where they restart, they also
 * check what the record stores kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The jobs that need no gateway, each driven through the suite in MicroEmulator. */
public class PhoneTest {

  Phone phone;

  @Before
  public void start() {
    phone = new Phone();
  }

  /**
   * Precondition: the main menu is showing, as it is after start().
   */
  static void setAccount(Phone phone, String name, String address) throws Exception {
    phone.select(phone.string(5));
    phone.type(58, name);
    phone.type(59, address);
    phone.press(20);
  }

  /**
   * Precondition: the address book list is showing, since its entry 54 is selected first.
   */
  static void addContact(Phone phone, String name, String address) throws Exception {
    phone.select(phone.string(54));
    phone.type(58, name);
    phone.type(59, address);
    phone.press(20);
  }

  /** Composes a new draft from the drafts list with the field editors and saves it. */
  static void compose(Phone phone, String to, String subject, String body) throws Exception {
    // Precondition: the drafts list is showing. Choosing each link opens a text box, where the
    // label 0 is ignored because Phone.type writes any TextBox directly, and press 24 returns to
    // the form.
    phone.select(phone.string(44));
    int[] links = { 33, 35, 36 };
    String[] texts = { to, subject, body };
    for (int i = 0; i < links.length; i++) {
      phone.choose(links[i], 0, true);
      phone.type(0, texts[i]);
      phone.press(24);
    }
    // The last press saves the draft and returns to the drafts list, where tests then select it by
    // subject.
    phone.press(20);
  }

  @Test
  public void mainMenuShowsTheFolderCounts() throws Exception {
    // Every count starts at 0, because each Phone runs with memory record stores.
    assertEquals("Sirius Mail\nPostfach (0)\nGesendet (0)\nEntwürfe (0)\nArchiv (0)\nAdressbuch\nEinstellungen\nInfo",
        phone.text());
    setAccount(phone, "Anna", "anna@example.org");
    phone.select(phone.string(2));
    compose(phone, "bob@example.net", "Hallo", "Text");
    phone.press(20);
    // Saving one draft raises the drafts count to 1.
    assertTrue(phone.text(), phone.text().contains("Entwürfe (1)"));
  }

  @Test
  public void optionsAreSavedOnEveryChangeAndReadBackAtTheNextStart() throws Exception {
    phone.select(phone.string(5));
    phone.type(58, "Anna Berg");
    phone.type(59, "anna@example.org");
    phone.type(61, "anna");
    phone.type(62, "geheim");
    phone.type(63, "example.org");
    phone.type(64, "20");
    phone.choose(65, 0, true);
    phone.choose(65, 2, false);
    phone.choose(66, 0, true);
    phone.press(20);
    // Restart keeps the record stores, so the form below is filled from what was saved.
    phone.restart();
    phone.select(phone.string(5));
    // The password shows as six stars, one for each character of geheim, because Phone.text masks
    // PASSWORD fields.
    assertEquals("Einstellungen\nName Anna Berg\nE-Mail-Adresse anna@example.org\nLogin anna\nPasswort ******\n"
        + "Server example.org\nGrößenlimit (kB) 20\nOptionen Kopien auf dem Server behalten\n"
        + "Listenansicht Absender\nSprache Deutsch", phone.text());
    // Checks the option values directly: choice 0 of group 65 on, choice 2 off, and choice 0 of
    // group 66 giving list view 0.
    assertTrue(phone.midlet.keepCopies);
    assertFalse(phone.midlet.compressed);
    assertEquals(0, phone.midlet.listView);
  }

  @Test
  public void leavingTheOptionsWithANewLanguageReloadsTheTexts() throws Exception {
    phone.select(phone.string(5));
    // The form still shows the old language after choice 1 of group 99; the texts change only when
    // the form is left.
    phone.choose(99, 1, true);
    assertEquals("Einstellungen", phone.screen().getTitle());
    phone.press(20);
    assertTrue(phone.text(), phone.text().startsWith("Sirius Mail\nMailbox (0)\nSent (0)"));
    // From here on, entries are selected by their English text.
    phone.select("Options");
    phone.choose(99, 2, true);
    phone.press(20);
    assertTrue(phone.text(), phone.text().startsWith("Sirius Mail\nBoîte de réception (0)"));
  }

  @Test
  public void infoShowsVersionClientIdAndMemory() throws Exception {
    phone.select(phone.string(6));
    // The Client-ID is 0 because this phone has never synchronized; the memory figures vary, so
    // only their digits are matched.
    assertTrue(phone.text(), phone.text().matches(
        "(?s)Info\n.*Version    Sirius v2\\.1\nClient-ID    0\nSpeicher gesamt    \\d+ kB\nSpeicher frei    \\d+ kB"));
  }

  @Test
  public void addressBookAddsListsByNameViewsEditsAndDeletes() throws Exception {
    phone.select(phone.string(4));
    phone.select(phone.string(54));
    // Saving with only the address gives the missing-name error; the form keeps the address, so
    // only the name still needs typing.
    phone.type(59, "bob@example.net");
    phone.press(20);
    assertEquals("Fehler\nName fehlt", phone.text());
    phone.press(24);
    phone.type(58, "Bob");
    phone.press(20);
    addContact(phone, "Anna", "anna@example.org");
    // Anna is listed before Bob although she was added later, because the list is sorted by name.
    assertEquals("Adressbuch\nNeuer Kontakt\nAnna\nBob", phone.text());
    phone.select("Bob");
    assertEquals("Kontakt\nName Bob\nAdresse bob@example.net", phone.text());
    // Editing replaces Bob with Bobby instead of adding a second contact.
    phone.press(21);
    phone.type(58, "Bobby");
    phone.press(20);
    assertEquals("Adressbuch\nNeuer Kontakt\nAnna\nBobby", phone.text());
    phone.select("Bobby");
    phone.press(22);
    assertEquals("Adressbuch\nNeuer Kontakt\nAnna", phone.text());
  }

  @Test
  public void composeChecksTheFieldsPicksFromTheAddressBookAndSavesADraft() throws Exception {
    setAccount(phone, "Anna", "anna@example.org");
    phone.select(phone.string(4));
    addContact(phone, "Bob", "bob@example.net");
    phone.press(20);
    phone.select(phone.string(2));
    phone.select(phone.string(44));
    phone.choose(33, 0, true);
    // Press 30 opens the address book from the text box, and choosing Bob fills in "address
    // (name)".
    phone.press(30);
    phone.select("Bob");
    assertEquals("An\nbob@example.net (Bob)", phone.text());
    phone.press(24);
    phone.choose(34, 0, true);
    phone.type(0, "carl");
    phone.press(24);
    // Saving with an invalid Cc and no subject shows the errors one at a time, each dismissed with
    // press 24.
    phone.press(20);
    assertEquals("Fehler\nCc ungültig", phone.text());
    phone.press(24);
    assertEquals("Fehler\nBetreff fehlt", phone.text());
    phone.press(24);
    // Clearing Cc and adding a subject lets the draft save, and the drafts list then shows its
    // subject.
    phone.choose(34, 0, true);
    phone.type(0, "");
    phone.press(24);
    phone.choose(35, 0, true);
    phone.type(0, "Treffen");
    phone.press(24);
    phone.press(20);
    assertEquals("Entwürfe\nNeue Nachricht\nAlle senden\nTreffen", phone.text());
  }

  @Test
  public void draftsAreViewedEditedAndDeleted() throws Exception {
    setAccount(phone, "Anna", "anna@example.org");
    phone.select(phone.string(2));
    compose(phone, "bob@example.net", "Treffen", "Grüße aus Köln");
    phone.select("Treffen");
    assertTrue(phone.text(), phone.text().matches("(?s)Entwurf\n» Betreff Treffen\n» Von anna@example.org \\(Anna\\)\n"
        + ".*\n» An bob@example.net\n» Nachricht Grüße aus Köln"));
    // Editing reopens the compose form with the draft's fields, and saving returns to the draft's
    // view with the new subject.
    phone.press(21);
    phone.choose(35, 0, true);
    phone.type(0, "Treffen am Montag");
    phone.press(24);
    phone.press(20);
    assertTrue(phone.text(), phone.text().contains("» Betreff Treffen am Montag"));
    // Deleting from the view returns to the drafts list.
    phone.press(22);
    assertEquals("Entwürfe\nNeue Nachricht", phone.text());
  }

  @Test
  public void listViewShowsSenderOrSubject() throws Exception {
    setAccount(phone, "Anna", "anna@example.org");
    phone.select(phone.string(2));
    compose(phone, "bob@example.net", "Treffen", "Text");
    // Without choice 0 of group 66 on, the drafts list shows the subject.
    assertTrue(phone.text(), phone.text().endsWith("\nTreffen"));
    phone.press(20);
    phone.select(phone.string(5));
    // With that choice on, the list shows the address cut to 11 characters, bob@example.
    phone.choose(66, 0, true);
    phone.press(20);
    phone.select(phone.string(2));
    assertTrue(phone.text(), phone.text().endsWith("\nbob@example"));
  }
}
