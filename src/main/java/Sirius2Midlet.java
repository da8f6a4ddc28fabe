/*
 * A mail client MIDlet keeps its settings, mailbox, sent, drafts, archive and address book in RMS
 * record stores, and it moves between screens by passing an integer state to show(). commandAction
 * and itemStateChanged turn user input into the next state. show empties the shared form and
 * folderList and refills them through load helpers, each of which opens one store, reads it and
 * releases it with closeStores. The current message lives in shared fields (date, id, type, from,
 * to, cc, subject, body): loadMessage fills them, the compose and reply paths edit them, and
 * saveMessage writes them back. States 200 to 202 start a SyncThread, which posts a tag-based
 * binary request built by the write methods and applies the reply through readResponse. Validation
 * and transfer failures are queued in errors, and show displays the oldest queued error before any
 * requested screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The one MIDlet object acts as command listener and item-state listener for every screen it
 * shows. The UI thread and SyncThread both read and write its fields.
 */
public class Sirius2Midlet extends MIDlet implements CommandListener, ItemStateListener {
	//
	// constants
	//
	static final String SERVER_URL = "http://www.vendor.example/apps/sirius";
	/**
	 * Shown on the info screen (state 6).
	 */
	static final String APP_VERSION = "Sirius v2.1";
	/**
	 * With IMPLICIT lists, picking a row delivers List.SELECT_COMMAND, and commandAction
	 * dispatches that by screenState.
	 */
	static final int LIST_STYLE = Choice.IMPLICIT;
	/**
	 * Encoding used by readString and writeString for every string on the wire.
	 */
	static final String CHARSET = "ISO8859_1";
	//
	// localized protocol error message
	//
	String protocolError;
	//
	// record stores
	//
	static final String SETTINGS_STORE = "a";
	/**
	 * Each store holds one kind of record. The settings store holds exactly two records: record 1
	 * has account and options, and record 2 has display name and email.
	 */
	static final String MAILBOX_STORE = "b";
	static final String SENT_STORE = "c";
	static final String DRAFTS_STORE = "d";
	static final String ARCHIVE_STORE = "e";
	static final String ADDRESS_STORE = "f";
	/**
	 * Scratch int shared by loops, record ids, lengths and protocol reads in many methods. Read
	 * its value before calling any other method that also assigns it.
	 */
	int idx; // buffers
	/**
	 * Scratch long for message ids, the content-length countdown and the body byte budget in
	 * addMessageDetails.
	 */
	long key;
	/**
	 * Contact buffer filled by loadAddress and parseAddress and read by the address edit screen.
	 * readResponse also uses it to hold a received body for a moment.
	 */
	String name;
	String address;
	/**
	 * At most one store is open at a time. Every data method opens its store into this field and
	 * releases it with closeStores in a finally block.
	 */
	RecordStore store = null; // record store state
	RecordEnumeration records = null;
	/**
	 * Serialisation buffer shared by all save methods. closeStores resets it, so each save starts
	 * with an empty buffer.
	 */
	ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
	/**
	 * Request stream of the running transfer. closeConnections closes it and sets it to null.
	 */
	DataOutputStream outStream = null;
	/**
	 * Set by show when a transfer starts and cleared by the thread itself in its finally block.
	 */
	SyncThread syncThread = null; // HTTP thread state
	//
	// preferences
	//
	String displayName = ""; // account info
	/**
	 * New messages get the sender line "email (displayName)".
	 */
	String email = "";

	/**
	 * login, password and server are sent as tags 11, 12 and 13 in requests. checkAccount requires
	 * all three to be non-empty.
	 */
	String login = "";
	String password = "";
	String server = "";
	/**
	 * writeFetchRequest sends the smaller of this value and the free heap in kB minus 2.
	 */
	int maxLength = 50; // system options: up to this many kBytes
	/**
	 * Sent in every request header. readResponse tag 1 sets it and saves it, but only while it is
	 * still 0.
	 */
	int clientId = 0; // <> 0 when registered
	/**
	 * The option flags are persisted in settings record 1, shown as checkboxes 0 to 5 on the
	 * options screen, and mapped to bits in writeFetchRequest.
	 */
	boolean keepCopies = false;
	boolean notifyOnline = false;
	/**
	 * Chooses the Huffman-packed request stream and its content type in SyncThread.
	 */
	boolean compressed = true; // use the packed transfer format
	boolean signed = false; // message options
	boolean encrypted = false;
	boolean reportDeletions = false;
	/**
	 * 0 lists drafts by recipient and other messages by sender; any other value lists them by
	 * subject.
	 */
	byte listView = 1; // mailbox listing view
	/**
	 * Selects the LocalizedStrings bundle and is sent as header tag 16.
	 */
	byte language = 0; // locale customization
	//
	// UI strings and state
	//
	LocalizedStrings strings = null; // session bundle
	// data fields
	byte messageType;
	/**
	 * Server id for received messages. A draft holds -1 until its first save and then minus its
	 * record id.
	 */
	long messageId;
	String fromLine;
	String to;
	String cc;
	String subject;
	String body;
	/**
	 * Null for a received message with no tag 14; saveMessage then stores 0.
	 */
	Date date;
	/**
	 * States: 0 to 4 are the folder and address lists, 5 options, 6 info, 7 main menu (default
	 * branch), 11, 21, 31 and 41 are detail views, 22 the compose form, 23 to 26 field text boxes,
	 * 27 and 28 address pickers, 42 contact edit, 100 a mailbox message, and 200 to 202 transfers.
	 */
	int screenState = 0;
	/**
	 * Record id of the current item. The negative values -1 and -2 stand for the extra list rows
	 * inserted by show.
	 */
	int selectedId;
	/**
	 * Resolved on the first transfer from SERVER_URL and then reused for the rest of the run.
	 */
	String serverUrl;
	// error collection
	Vector errors = new Vector(5);
	// menu labels
	String[] mainMenuItems;
	/**
	 * Same order as mainMenuItems, so menu index i shows icon i.
	 */
	Image[] mainIcons = { ImageTiles.createTile(ImageTiles.ICON_MAILBOX),
			ImageTiles.createTile(ImageTiles.ICON_SENT),
			ImageTiles.createTile(ImageTiles.ICON_DRAFTS),
			ImageTiles.createTile(ImageTiles.ICON_ARCHIVE),
			ImageTiles.createTile(ImageTiles.ICON_ADDRESS_BOOK),
			ImageTiles.createTile(ImageTiles.ICON_OPTIONS),
			ImageTiles.createTile(ImageTiles.ICON_INFO) };
	/**
	 * Six labels matching the checkbox order read back in itemStateChanged.
	 */
	String[] optionLabels;
	String[] viewLabels;
	String[] languageLabels;
	// icons indexed by message type
	Image[] folderIcons = { ImageTiles.createTile(ImageTiles.ICON_DRAFTS),
			ImageTiles.createTile(ImageTiles.ICON_READ),
			ImageTiles.createTile(ImageTiles.ICON_PARTIAL),
			ImageTiles.createTile(ImageTiles.ICON_UNREAD),
			ImageTiles.createTile(ImageTiles.ICON_DELETED) };
	/**
	 * One label per waitStep call. A transfer makes five steps, so five labels are needed.
	 */
	String[] progressLabels;
	/**
	 * Runs parallel to the rows of folderList: row i opens record recordIds[i]. Extra rows are
	 * inserted at position 0 in both.
	 */
	Vector recordIds = new Vector(64);
	// supported commands
	Command[] commands = new Command[8];
	/**
	 * show adds the entries of the commands array until it meets the first null, so each screen
	 * fills that array from index 0 without gaps.
	 */
	Command exitCommand;
	Command backCommand;
	Command editCommand;
	Command deleteCommand;
	Command cancelCommand;
	Command nextCommand;
	Command replyCommand;
	Command forwardCommand;
	Command retryCommand;
	Command moveCommand;
	Command useAddressCommand;
	Command pickCommand;

	static {
		// Frees heap before the icon tiles are created during construction.
		System.gc();
	}
	//
	// midlet framework
	//
	private static Sirius2Midlet instance;
	/**
	 * Holds null until the first show. The commands array is empty at that point, so nothing is
	 * removed from it.
	 */
	private Displayable current = null; // current view
	//
	// views
	//
	private Form form = new Form("");
	/**
	 * Reused for every list screen. show deletes all of its rows before each rebuild.
	 */
	private List folderList = new List("", LIST_STYLE);
	/**
	 * Built by loadStrings from the localized labels.
	 */
	private List mainMenu;

	public Sirius2Midlet() {
		// Kept for the static exit method.
		instance = this;
	}

	public void startApp() {
		// Settings are loaded first because the saved language picks the bundle. Strings must load
		// before show, which uses the labels and the commands. State 7 is the main menu.
		loadSettings(); // retrieve settings or set defaults
		strings = new LocalizedStrings(language);
		loadStrings();
		show(7);
	}

	public void pauseApp() {
		// The ping thread is stopped while the app is paused. A later transfer restarts it if
		// online notification is set.
		PingThread.stopThread();
	}

	public void destroyApp(boolean unconditional) {
		// Releases any open store and enumeration before the app ends.
		closeStores();
		PingThread.stopThread();
	}

	public static void exit() {
		// destroyApp runs first so stores are closed before the platform is told the app has
		// ended.
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	// load all localized strings
	private void loadStrings() {
		// Bundle layout: 0 to 6 menu labels, 7 to 12 options, 14 to 18 progress, 19 to 30 command
		// labels, 100 to 102 languages, 103 to 104 list views. Calling this again also creates new
		// command objects in the new language.
		protocolError = strings.getString(31);
		mainMenuItems = new String[7];
		for (idx = 0; idx < mainMenuItems.length; idx++) {
			mainMenuItems[idx] = strings.getString(idx);
		}
		optionLabels = new String[6];
		for (idx = 0; idx < optionLabels.length; idx++) {
			optionLabels[idx] = strings.getString(idx + 7);
		}
		viewLabels = new String[2];
		for (idx = 0; idx < viewLabels.length; idx++) {
			viewLabels[idx] = strings.getString(idx + 103);
		}
		languageLabels = new String[3];
		for (idx = 0; idx < languageLabels.length; idx++) {
			languageLabels[idx] = strings.getString(idx + 100);
		}
		progressLabels = new String[5];
		for (idx = 0; idx < progressLabels.length; idx++) {
			progressLabels[idx] = strings.getString(idx + 14);
		}
		exitCommand = new Command(strings.getString(19),
				Command.EXIT, 1);
		backCommand = new Command(strings.getString(20), Command.BACK, 1);
		editCommand = new Command(strings.getString(21),
				Command.ITEM, 1);
		deleteCommand = new Command(strings.getString(22),
				Command.ITEM, 1);
		cancelCommand = new Command(strings.getString(23),
				Command.STOP, 1);
		nextCommand = new Command(strings.getString(24),
				Command.OK, 1);
		replyCommand = new Command(strings.getString(25),
				Command.ITEM, 1);
		forwardCommand = new Command(strings.getString(26),
				Command.ITEM, 1);
		retryCommand = new Command(strings.getString(27),
				Command.ITEM, 1);
		moveCommand = new Command(strings.getString(28),
				Command.ITEM, 1);
		useAddressCommand = new Command(strings.getString(29),
				Command.ITEM, 1);
		pickCommand = new Command(strings.getString(30),
				Command.ITEM, 1);
		// These are the base labels. The default branch of show rewrites the first four with the
		// record count and a ')' appended.
		mainMenu = new List("Sirius Mail", LIST_STYLE, mainMenuItems, mainIcons);
	}

	//
	// command handling
	//
	public void commandAction(Command c, Displayable s) {
		// Dispatches first on the command and then on screenState, so one command can lead to
		// different screens.
		if (c == exitCommand) {
			exit();
		} else if (c == List.SELECT_COMMAND) {
			if (screenState == 7) {
				// Main menu row i opens state i, for example row 3 opens state 3, the archive.
				show(((List) s).getSelectedIndex());
			} else if (screenState == 0) {
				// open message details
				selectedId = ((Integer) recordIds
						.elementAt(((List) s).getSelectedIndex())).intValue();
				// The -1 row is the sync entry. If the account check fails, it has queued errors,
				// so show(0) displays those before the mailbox.
				if (selectedId < 0) { // synchronize
					if (checkAccount()) {
						show(200);
					} else {
						show(0);
					}
				} else {
					show(100);
				}
			} else if (screenState == 1) {
				// show message details
				selectedId = ((Integer) recordIds
						.elementAt(((List) s).getSelectedIndex())).intValue();
				show(11);
			} else if (screenState == 2) {
				// open draft or compose new message
				selectedId = ((Integer) recordIds
						.elementAt(((List) s).getSelectedIndex())).intValue();
				// In drafts, -1 composes a new message and -2 sends all drafts (state 202).
				if (selectedId < 0) {
					if (selectedId == -1) {
						// new draft with default fields
						loadMessage(selectedId, DRAFTS_STORE);
						show(22);
					} else {
						show(202);
					}
				} else {
					show(21);
				}
			} else if (screenState == 3) {
				selectedId = ((Integer) recordIds
						.elementAt(((List) s).getSelectedIndex())).intValue();
				show(31);
			} else if (screenState == 4) {
				// open address details
				selectedId = ((Integer) recordIds
						.elementAt(((List) s).getSelectedIndex())).intValue();
				// The -1 row adds a new contact, which starts with empty fields.
				if (selectedId < 0) {
					name = "";
					address = "";
					show(42);
				} else {
					loadAddress(selectedId);
					show(41);
				}
			} else if (screenState == 27) {
				// Appends "address (name)", the form that parseAddress splits back into its two
				// parts.
				loadAddress(((Integer) recordIds
						.elementAt(((List) s).getSelectedIndex())).intValue());
				if (to != null && to.trim().length() > 0) {
					to += ", " + address + " (" + name + ")"; // append
				} else {
					to = address + " (" + name + ")";
				}
				show(23);
			} else if (screenState == 28) {
				loadAddress(((Integer) recordIds
						.elementAt(((List) s).getSelectedIndex())).intValue());
				if (cc != null && cc.trim().length() > 0) {
					cc += ", " + address + " (" + name + ")"; // append
				} else {
					cc = address + " (" + name + ")";
				}
				show(24);
			}
		} else if (c == backCommand) {
			// Settings were already saved on each change. The bundle is rebuilt only when the
			// language differs, and the old bundle is dropped before gc so both are not held at
			// once.
			if (screenState == 5) { // reload strings if the language changed
				if (language != strings.getLanguage()) {
					strings = null; // allow GC
					System.gc();
					strings = new LocalizedStrings(language);
					loadStrings();
				}
				show(7);
			} else if (screenState == 11) {
				show(1);
			} else if (screenState == 21) {
				show(2);
			} else if (screenState == 22) {
				// The draft is saved only if validation passes. Otherwise the queued errors are
				// shown before the compose form comes back.
				if (checkSendFields()) {
					idx = saveMessage(selectedId, DRAFTS_STORE);
					if (selectedId < 0) {
						// new draft, mark it with message id = -record id
						messageId = -idx;
						saveMessage(idx, DRAFTS_STORE);
						show(2);
					} else {
						show(21);
					}
				} else {
					show(22);
				}
			} else if (screenState == 27) {
				show(23);
			} else if (screenState == 28) {
				show(24);
			} else if (screenState == 31) {
				show(3);
			} else if (screenState == 42) {
				// The edit fields are read before validation, because the checks work on the name
				// and address fields.
				name = ((TextField) form.get(0)).getString();
				address = ((TextField) form.get(1)).getString();
				if (checkAddressFields()) {
					// selectedId is -1 for a new contact, which makes saveAddress add a record
					// instead of overwriting one.
					saveAddress(selectedId, name, address);
					show(4);
				} else {
					show(42);
				}
			} else if (screenState == 41) {
				show(4);
			} else if (screenState == 100) {
				show(0);
			} else {
				show(7);
			}
		} else if (c == editCommand) {
			if (screenState == 41) {
				show(42); // edit contact details
			} else if (screenState == 21) {
				show(22); // edit message fields
			}
		} else if (c == deleteCommand) {
			// Each detail state deletes from its own store and returns to that store's list.
			if (screenState == 11) {
				deleteRecord(selectedId, SENT_STORE);
				show(1);
			} else if (screenState == 21) {
				deleteRecord(selectedId, DRAFTS_STORE);
				show(2);
			} else if (screenState == 31) {
				deleteRecord(selectedId, ARCHIVE_STORE);
				show(3);
			} else if (screenState == 41) {
				deleteRecord(selectedId, ADDRESS_STORE);
				show(4);
			} else if (screenState == 100) {
				// With deletion reports on, the message stays as type 4 until writeDeletions
				// reports it on the next transfer and removes it there.
				if (reportDeletions) {
					messageType = 4;
					saveMessage(selectedId, MAILBOX_STORE);
				} else {
					deleteRecord(selectedId, MAILBOX_STORE);
				}
				show(0);
			}
		} else if (c == cancelCommand) {
			// stop the transfer and wait for its end before its screen goes
			SyncThread transfer = syncThread;
			if (transfer != null && transfer.isAlive()) {
				transfer.interrupt();
				if (transfer != Thread.currentThread()) {
					try {
						transfer.join();
					} catch (InterruptedException ie) {
					}
				}
			}
			// After a transfer or its cancel, each transfer state returns to the screen that
			// started it.
			if (screenState == 200) {
				show(0);
			} else if (screenState == 201) {
				show(100);
			} else if (screenState == 202) {
				show(2);
			} else if (screenState == 22) { // cancel new message
				// Cancel on an error screen or edit form throws away all queued errors and leaves
				// without saving.
				errors.removeAllElements();
				if (selectedId < 0) { // new draft
					show(2);
				} else {
					show(21);
				}
			} else if (screenState == 42) {
				errors.removeAllElements();
				if (selectedId < 0) { // new address
					show(4);
				} else {
					show(41);
				}
			}
		} else if (c == nextCommand) {
			// Each text box writes its field back and returns to the compose form.
			if (screenState == 23) {
				to = ((TextBox) s).getString();
				show(22);
			} else if (screenState == 24) {
				cc = ((TextBox) s).getString();
				show(22);
			} else if (screenState == 25) {
				subject = ((TextBox) s).getString();
				show(22);
			} else if (screenState == 26) {
				body = ((TextBox) s).getString();
				show(22);
			} else {
				// On an error screen, screenState already holds the target state, so showing it
				// again displays the next error or, once none is left, the screen itself.
				show(screenState);
			}
		} else if (c == retryCommand) {
			// Retry on a header-only message asks the server for the rest of it (state 201).
			if (checkAccount()) {
				show(201);
			} else {
				show(100);
			}
		} else if (c == moveCommand) {
			// Moving relies on the message still being in the fields from the detail view: its
			// record is deleted and the fields are appended to the archive as a new record.
			if (screenState == 100) {
				// remove from mailbox and put into archive
				deleteRecord(selectedId, MAILBOX_STORE);
				saveMessage(-1, ARCHIVE_STORE);
				show(0);
			} else if (screenState == 11) {
				// remove from sent folder and put into archive
				deleteRecord(selectedId, SENT_STORE);
				saveMessage(-1, ARCHIVE_STORE);
				show(1);
			}
		} else if (c == useAddressCommand) {
			// Received messages (type above 0) offer their sender and own messages their
			// recipient. parseAddress sets selectedId to -1, so saving adds a new contact.
			if (messageType > 0) {
				parseAddress(fromLine);
			} else {
				parseAddress(to);
			}
			show(42);
		} else if (c == pickCommand) {
			// Pick from the To box goes to picker 27 and from the Cc box to picker 28.
			if (screenState == 23) {
				show(27);
			} else {
				show(28);
			}
		} else if (c == replyCommand) {
			// prefill a reply
			selectedId = -1;
			date = new Date();
			messageId = -1;
			messageType = 0;
			to = fromLine;
			fromLine = email + " (" + displayName + ")";
			cc = "";
			subject = "[Re: " + subject + ']';
			// The old body is quoted between separator lines, with \r as line break, under the
			// localized header string 32.
			body = strings.getString(32) + "\r--------\r" + body
					+ "\r--------\r"; // reuse body
			show(22);
		} else if (c == forwardCommand) {
			// prefill a forward
			selectedId = -1;
			date = new Date();
			messageId = -1;
			messageType = 0;
			fromLine = email + " (" + displayName + ")";
			to = "";
			cc = "";
			subject = "[Fwd: " + subject + ']';
			body = strings.getString(32) + "\r--------\r" + body
					+ "\r--------\r"; // reuse body
			show(22);
		}
	}

	// catch item modifications
	public void itemStateChanged(Item item) {
		// on settings change, commit new values
		if (screenState == 5) {
			// Any item change re-reads every field by its form position and saves. Errors are
			// swallowed, and saveSettings still runs with the values read so far.
			try {
				displayName = ((TextField) form.get(0)).getString();
				email = ((TextField) form.get(1)).getString();
				login = ((TextField) form.get(2)).getString();
				password = ((TextField) form.get(3)).getString();
				server = ((TextField) form.get(4)).getString();
				ChoiceGroup options = ((ChoiceGroup) form.get(6));
				keepCopies = options.isSelected(0);
				notifyOnline = options.isSelected(1);
				compressed = options.isSelected(2);
				signed = options.isSelected(3);
				encrypted = options.isSelected(4);
				reportDeletions = options.isSelected(5);
				// Form positions match the order used in show case 5: 0 to 4 text fields, 5 size,
				// 6 option checkboxes, 7 list view, 8 language.
				listView = (byte) ((ChoiceGroup) form.get(7))
						.getSelectedIndex();
				language = (byte) ((ChoiceGroup) form.get(8))
						.getSelectedIndex();
				// Turning off online notification stops the ping thread right away.
				if (!notifyOnline) {
					PingThread.stopThread();
				}
				// read last: an empty or half-typed size fails here, after the other changes
				maxLength = Integer.parseInt(((TextField) form.get(5))
						.getString());
			} catch (Exception ex) {
			}
			// Every settings edit is persisted at once, so Back on the options screen has nothing
			// left to save.
			saveSettings();
		} else if (screenState == 22
				&& item instanceof ChoiceGroup) {
			// Each compose link is a one-entry ChoiceGroup, and the edited field is found by
			// comparing its label with strings 33 to 36.
			String label = ((ChoiceGroup) item).getString(0);
			if (label.equals(strings.getString(33))) {
				show(23);
			} else if (label.equals(strings.getString(34))) {
				show(24);
			} else if (label.equals(strings.getString(35))) {
				show(25);
			} else if (label.equals(strings.getString(36))) {
				show(26);
			}
		}
	}

	//
	// UI views
	//
	void show(int newState) {
		// recycle current view object first
		for (idx = form.size() - 1; idx >= 0; idx--)
			form.delete(idx);
		// Both views are emptied before reuse. Items left over would show up on the next screen.
		for (idx = folderList.size() - 1; idx >= 0; idx--)
			folderList.delete(idx);
		// remove old commands
		for (idx = commands.length - 1; idx >= 0; idx--) {
			// Only the commands of the previous screen are removed from it, and the slots are
			// cleared for the new screen.
			if (commands[idx] != null) {
				current.removeCommand(commands[idx]);
				commands[idx] = null;
			}
		}
		// The state is set before the error check, so an error screen keeps the requested state as
		// its target.
		screenState = newState;
		System.gc();
		// distinguish views
		if (errors.isEmpty()) {
			// Screens are built only when no error is pending; otherwise the oldest error is shown
			// instead.
			switch (screenState) {
			case 0:
				// mailbox, prepend sync entry
				folderList.setTitle(strings.getString(37));
				// loadMessages fills the rows and recordIds in step, and the sync row is then put
				// in front of both.
				loadMessages(MAILBOX_STORE);
				folderList.insert(0, strings.getString(38), null);
				recordIds.insertElementAt(new Integer(-1), 0);
				current = folderList;
				commands[0] = backCommand;
				break;
			case 1:
				// read sent store
				folderList.setTitle(strings.getString(40));
				loadMessages(SENT_STORE);
				current = folderList;
				commands[0] = backCommand;
				break;
			case 2:
				// read drafts store and prepend new draft
				folderList.setTitle(strings.getString(42));
				loadMessages(DRAFTS_STORE);
				// The send-all row (-2) is added only when drafts exist. Inserting -1 afterwards
				// at index 0 places the new-draft row above it.
				if (!recordIds.isEmpty()) {
					folderList.insert(0, strings.getString(43), null);
					recordIds.insertElementAt(new Integer(-2), 0);
				}
				folderList.insert(0, strings.getString(44), null);
				recordIds.insertElementAt(new Integer(-1), 0);
				current = folderList;
				commands[0] = backCommand;
				break;
			case 3:
				// read archive store
				folderList.setTitle(strings.getString(51));
				loadMessages(ARCHIVE_STORE);
				current = folderList;
				commands[0] = backCommand;
				break;
			case 4:
				// read addresses, prepend new contact
				folderList.setTitle(strings.getString(53));
				loadAddresses();
				folderList.insert(0, strings.getString(54), null);
				recordIds.insertElementAt(new Integer(-1), 0);
				current = folderList;
				commands[0] = backCommand;
				break;
			// Options form, in the item order that itemStateChanged reads back.
			case 5: {
				// edit options
				form.setTitle(strings.getString(60));
				form.append(new TextField(strings.getString(58),
						displayName, 255, TextField.ANY));
				form.append(new TextField(strings.getString(59),
						email, 255, TextField.EMAILADDR));
				form.append(new TextField(strings.getString(61),
						login, 255, TextField.ANY));
				form.append(new TextField(strings.getString(62),
						password, 255, TextField.PASSWORD));
				form.append(new TextField(strings.getString(63),
						server, 255, TextField.ANY));
				form.append(new TextField(strings.getString(64),
						Integer.toString(maxLength), 255,
						TextField.NUMERIC));
				ChoiceGroup options = new ChoiceGroup(strings
						.getString(65), ChoiceGroup.MULTIPLE,
						optionLabels, null);
				options.setSelectedIndex(0, keepCopies);
				options.setSelectedIndex(1, notifyOnline);
				options.setSelectedIndex(2, compressed);
				options.setSelectedIndex(3, signed);
				options.setSelectedIndex(4, encrypted);
				options.setSelectedIndex(5, reportDeletions);
				form.append(options);
				ChoiceGroup listLayout = new ChoiceGroup(strings
						.getString(66), ChoiceGroup.EXCLUSIVE,
						viewLabels, null);
				// listView and language are used as choice indexes, so they must be valid
				// positions in their label arrays.
				listLayout.setSelectedIndex(listView, true);
				form.append(listLayout);
				ChoiceGroup languages = new ChoiceGroup(strings
						.getString(99), ChoiceGroup.EXCLUSIVE,
						languageLabels, null);
				languages.setSelectedIndex(language, true);
				form.append(languages);
				current = form;
				commands[0] = backCommand;
				break;
			}
			case 6: {
				// show version and memory info
				Runtime runtime = Runtime.getRuntime();
				// Info screen with labels and text from the bundle, version, client id and heap
				// figures in kB.
				form.setTitle(strings.getString(6));
				form.append(new StringItem(strings.getString(67),
						"   " + strings.getString(73)));
				form.append(new StringItem(strings.getString(68),
						"   " + strings.getString(74)));
				form.append(new StringItem(strings.getString(69),
						"   " + APP_VERSION));
				form.append(new StringItem(strings.getString(70),
						"   " + Integer.toString(clientId)));
				form.append(new StringItem(strings.getString(71),
						"   " + Long.toString(runtime.totalMemory() / 1024)
								+ " kB"));
				form.append(new StringItem(strings.getString(72),
						"   " + Long.toString(runtime.freeMemory() / 1024)
								+ " kB"));
				current = form;
				commands[0] = backCommand;
				break;
			}
			// Sent messages can be deleted, archived, forwarded or used as a contact source.
			case 11:
				// read selected sent message
				loadMessage(selectedId, SENT_STORE);
				form.setTitle(strings.getString(41));
				addMessageDetails();
				current = form;
				commands[0] = backCommand;
				commands[1] = deleteCommand;
				commands[2] = moveCommand;
				commands[3] = useAddressCommand;
				commands[4] = forwardCommand;
				break;
			case 21:
				// read selected draft
				loadMessage(selectedId, DRAFTS_STORE);
				form.setTitle(strings.getString(45));
				addMessageDetails();
				current = form;
				commands[0] = backCommand;
				commands[1] = editCommand;
				commands[2] = deleteCommand;
				break;
			// Compose form: each field has a link ChoiceGroup, followed by its value as plain text
			// when that value is not empty.
			case 22: {
				// edit message
				form.setTitle(strings.getString(46));
				// Spacer image that starts the form on a new line.
				form.append(new ImageItem("", ImageTiles
						.createTile(ImageTiles.SPACER), Item.LAYOUT_NEWLINE_AFTER, ""));
				// choice groups act as links to the field editors
				ChoiceGroup toLink = new ChoiceGroup(null,
						ChoiceGroup.MULTIPLE);
				toLink.append(strings.getString(33), null);
				form.append(toLink);
				if (to != null && to.length() != 0) {
					form.append(to);
				}
				ChoiceGroup ccLink = new ChoiceGroup(null,
						ChoiceGroup.MULTIPLE);
				ccLink.append(strings.getString(34), null);
				form.append(ccLink);
				if (cc != null && cc.length() != 0) {
					form.append(cc);
				}
				ChoiceGroup subjectLink = new ChoiceGroup(null,
						ChoiceGroup.MULTIPLE);
				subjectLink.append(strings.getString(35), null);
				form.append(subjectLink);
				if (subject != null && subject.length() != 0) {
					form.append(subject);
				}
				ChoiceGroup messageLink = new ChoiceGroup(null,
						ChoiceGroup.MULTIPLE);
				messageLink.append(strings.getString(36), null);
				form.append(messageLink);
				if (body != null && body.length() != 0) {
					form.append(body);
				}
				current = form;
				commands[0] = backCommand;
				break;
			}
			// Text boxes for To and Cc allow 255 characters and offer picking from the address
			// book.
			case 23:
				current = new TextBox(strings.getString(47), to,
						255, TextField.ANY);
				commands[0] = nextCommand;
				commands[1] = pickCommand;
				break;
			case 24:
				current = new TextBox(strings.getString(48), cc,
						255, TextField.ANY);
				commands[0] = nextCommand;
				commands[1] = pickCommand;
				break;
			case 25:
				current = new TextBox(strings.getString(49),
						subject, 255, TextField.ANY);
				commands[0] = nextCommand;
				break;
			case 26:
				// The body box accepts up to Short.MAX_VALUE characters, the largest length the
				// record's short body-length field can hold.
				current = new TextBox(strings.getString(50), body,
						Short.MAX_VALUE, TextField.ANY);
				commands[0] = nextCommand;
				break;
			// The address list for picking a To or Cc contact. Selecting a row appends it in
			// commandAction.
			case 27:
			case 28:
				// pick an address from the address book
				if (screenState == 27)
					folderList.setTitle(strings.getString(47));
				else
					folderList.setTitle(strings.getString(48));
				loadAddresses();
				current = folderList;
				commands[0] = backCommand;
				break;
			case 31:
				// read selected archived message
				loadMessage(selectedId, ARCHIVE_STORE);
				form.setTitle(strings.getString(52));
				addMessageDetails();
				current = form;
				commands[0] = backCommand;
				commands[1] = deleteCommand;
				commands[2] = useAddressCommand;
				commands[3] = forwardCommand;
				// Reply is only offered for received messages, not for archived own messages.
				if (messageType > 0) {
					commands[4] = replyCommand;
				}
				break;
			case 41:
				// read selected address
				loadAddress(selectedId);
				form.setTitle(strings.getString(55));
				form.append(new StringItem(strings.getString(56), name));
				form.append(new StringItem(strings.getString(57),
						address));
				current = form;
				commands[0] = backCommand;
				commands[1] = editCommand;
				commands[2] = deleteCommand;
				break;
			case 42:
				// edit address
				form.setTitle(strings.getString(55));
				form.append(new TextField(strings.getString(58), name,
						255, TextField.ANY));
				form.append(new TextField(strings.getString(59), address,
						255, TextField.EMAILADDR));
				current = form;
				commands[0] = backCommand;
				break;
			case 100:
				// read selected mailbox message
				loadMessage(selectedId, MAILBOX_STORE);
				form.setTitle(strings.getString(39));
				addMessageDetails();
				current = form;
				commands[0] = backCommand;
				commands[1] = deleteCommand;
				commands[2] = useAddressCommand;
				// Type 2 has only a header, so it offers retry instead of move, reply and forward.
				if (messageType != 2) {
					commands[3] = moveCommand;
					commands[4] = replyCommand;
					commands[5] = forwardCommand;
				} else {
					commands[3] = retryCommand;
				}
				// mark message as read
				if (messageType == 3) {
					messageType = 1;
					saveMessage(selectedId, MAILBOX_STORE);
				}
				break;
			case 200:
			case 201:
			case 202:
				switch (screenState) {
				case 200:
					form.setTitle(strings.getString(75));
					break;
				case 201:
					form.setTitle(strings.getString(76));
					break;
				default:
					form.setTitle(strings.getString(77));
					break;
				}
				// display progress labels
				form.append(" ");
				// The gauge is form item 1 behind the blank string at 0, and waitStep finds it
				// there. Its maximum is 6, one more than the five steps.
				form.append(new Gauge(progressLabels[0], false,
						progressLabels.length + 1, 0));
				current = form;
				commands[0] = cancelCommand;
				// start transmission in separate thread
				if (syncThread != null) {
					try {
						syncThread.join();
					} catch (InterruptedException ie) {
					}
				}
				syncThread = new SyncThread();
				syncThread.start();
				break;
			// The main menu with live record counts. Counting opens each store once.
			default:
				// main menu with record counts in the labels
				mainMenu.set(0, mainMenuItems[0] + getRecordCount(MAILBOX_STORE)
						+ ')', mainIcons[0]);
				mainMenu.set(1, mainMenuItems[1] + getRecordCount(SENT_STORE)
						+ ')', mainIcons[1]);
				mainMenu.set(2, mainMenuItems[2] + getRecordCount(DRAFTS_STORE)
						+ ')', mainIcons[2]);
				mainMenu.set(3, mainMenuItems[3] + getRecordCount(ARCHIVE_STORE)
						+ ')', mainIcons[3]);
				current = mainMenu;
				commands[0] = exitCommand;
				break;
			}
		} else {
			// show oldest pending error message
			form.setTitle(strings.getString(78));
			// Errors are shown one per screen and removed once displayed.
			String error = (String) errors.elementAt(0);
			// The micro sign marks input errors. It is stripped for display and adds Cancel, so
			// the user can leave the edit screen.
			if (error.startsWith("\u00B5")) {
				form.append(error.substring(1));
				commands[1] = cancelCommand;
			} else {
				form.append(error);
			}
			errors.removeElementAt(0);
			current = form;
			commands[0] = nextCommand;
		}
		// set commands and listeners
		for (idx = 0; idx < commands.length; idx++) {
			if (commands[idx] != null) {
				current.addCommand(commands[idx]);
			} else {
				break;
			}
		}
		// The MIDlet listens to every screen, and forms also report item changes.
		current.setCommandListener(this);
		if (current instanceof Form) {
			((Form) current).setItemStateListener(this);
		}
		// The built screen is shown on the display.
		Display.getDisplay(this).setCurrent(current);
	}

	// append detail items to the current form
	void addMessageDetails() {
		// Builds the message details onto the form from the current message fields.
		System.gc();
		form.append(new StringItem("\u00BB "
				+ strings.getString(35), subject));
		form.append(new StringItem("\u00BB "
				+ strings.getString(79), fromLine));
		// The date is shown with Calendar.toString, so its format depends on the platform.
		Calendar dateSent = Calendar.getInstance();
		dateSent.setTime(date);
		form.append(new StringItem("\u00BB "
				+ strings.getString(80), dateSent.toString()));
		form.append(new StringItem("\u00BB " + strings.getString(33), to));
		if (cc != null && cc.length() > 0) {
			form.append(new StringItem("\u00BB "
					+ strings.getString(34), cc));
		}
		// cut the body to avoid running out of memory
		if (messageType != 2) {
			System.gc();
			Thread.yield();
			// The shown body is capped at a twentieth of the free heap. With 400000 bytes free, at
			// most 20000 characters are shown, followed by string 107.
			key = Runtime.getRuntime().freeMemory();
			key /= 20; // show at most a twentieth of the free heap
			if (key < body.length()) {
				form.append(new StringItem("\u00BB "
						+ strings.getString(36), body.substring(
						0, (int) key)
						+ strings.getString(107)));
			} else {
				form.append(new StringItem("\u00BB "
						+ strings.getString(36), body));
			}
		}
	}

	//
	// data handling methods
	//
	// close all used RecordStores and free RecordEnumerations
	void closeStores() {
		// Errors on close are ignored, and both fields are cleared whatever the outcome.
		try {
			if (store != null) {
				store.closeRecordStore();
			}
			if (records != null) {
				records.destroy();
			}
		} catch (Exception e) {
		}
		store = null; // allow GC
		records = null;
		// Emptying the buffer here means every save that ends in closeStores leaves it ready for
		// the next one.
		buffer.reset();
		System.gc();
	}

	/**
	 * Opens without creating, so a missing store or record is silently ignored.
	 */
	void deleteRecord(int recordNum, String storeName) {
		try {
			store = RecordStore.openRecordStore(storeName, false);
			store.deleteRecord(recordNum);
		} catch (Exception e) {
		} finally {
			closeStores();
		}
	}

	/**
	 * A missing store or a read error counts as 0.
	 */
	int getRecordCount(String storeName) {
		try {
			store = RecordStore.openRecordStore(storeName, false);
			return store.getNumRecords();
		} catch (Exception e) {
		} finally {
			closeStores();
		}
		return 0;
	}

	// load settings from RMS
	void loadSettings() {
		// Fills the settings fields from the store, or writes defaults when the settings records
		// do not exist yet.
		System.gc();
		try {
			store = RecordStore.openRecordStore(SETTINGS_STORE, true);
			// With fewer than two records, two empty ones are added so that ids 1 and 2 exist in a
			// new store, and then the current defaults are written to them.
			if (store.getNumRecords() < 2) {
				// first startup: create the two settings records
				store.addRecord(null, 0, 0);
				store.addRecord(null, 0, 0);
				closeStores();
				saveSettings();
			} else {
				DataInputStream is = new DataInputStream(
						new ByteArrayInputStream(store.getRecord(1)));
				login = is.readUTF();
				password = is.readUTF();
				server = is.readUTF();
				maxLength = is.readInt();
				clientId = is.readInt();
				keepCopies = is.readBoolean();
				notifyOnline = is.readBoolean();
				signed = is.readBoolean();
				encrypted = is.readBoolean();
				reportDeletions = is.readBoolean();
				listView = is.readByte();
				// Language and compression are read last. A shorter record falls back to defaults
				// for both instead of failing.
				try {
					language = is.readByte();
					compressed = is.readBoolean();
				} catch (Exception ex) {
					// fields missing from older settings
					language = 0;
					compressed = true;
				}
				is = new DataInputStream(new ByteArrayInputStream(store
						.getRecord(2)));
				displayName = is.readUTF();
				email = is.readUTF();
			}
		} catch (Exception e) {
		} finally {
			closeStores();
		}
	}

	// save settings to RMS
	void saveSettings() {
		// The field order must match loadSettings exactly, because the record has no tags.
		System.gc();
		try {
			store = RecordStore.openRecordStore(SETTINGS_STORE, true);
			DataOutputStream os = new DataOutputStream(buffer);
			os.writeUTF(login);
			os.writeUTF(password);
			os.writeUTF(server);
			os.writeInt(maxLength);
			os.writeInt(clientId);
			os.writeBoolean(keepCopies);
			os.writeBoolean(notifyOnline);
			os.writeBoolean(signed);
			os.writeBoolean(encrypted);
			os.writeBoolean(reportDeletions);
			os.writeByte(listView);
			os.writeByte(language);
			os.writeBoolean(compressed);
			store.setRecord(1, buffer.toByteArray(), 0, buffer.size());
			// os keeps writing into the same buffer, so resetting here makes record 2 start at
			// offset 0.
			buffer.reset(); // reuse for next record
			os.writeUTF(displayName);
			os.writeUTF(email);
			store.setRecord(2, buffer.toByteArray(), 0, buffer.size());
		} catch (Exception e) {
		} finally {
			closeStores();
		}
	}

	// load contacts from RMS
	void loadAddresses() {
		// Lists contacts sorted by name and shows only the name.
		recordIds.removeAllElements();
		System.gc();
		try {
			store = RecordStore.openRecordStore(ADDRESS_STORE, true);
			records = store.enumerateRecords(null, nameComparator, false);
			while (records.hasNextElement()) {
				idx = records.nextRecordId();
				recordIds.addElement(new Integer(idx));
				// Each record is name then address as UTF, and only the name is read for the row.
				folderList.append(new DataInputStream(new ByteArrayInputStream(
						store.getRecord(idx))).readUTF(), null);
			}
		} catch (Exception e) {
		} finally {
			closeStores();
		}
	}

	// add or overwrite an address book entry
	void saveAddress(int recordNum, String displayName,
			String mailAddress) {
		System.gc();
		// Empty input returns without saving or queuing an error.
		if (mailAddress == null || mailAddress.length() == 0 // check input
				|| displayName == null || displayName.length() == 0)
			return;
		try {
			store = RecordStore.openRecordStore(ADDRESS_STORE, true);
			DataOutputStream os = new DataOutputStream(buffer);
			os.writeUTF(displayName);
			os.writeUTF(mailAddress);
			if (recordNum < 0) {
				store.addRecord(buffer.toByteArray(), 0, buffer.size());
			} else {
				store.setRecord(recordNum, buffer.toByteArray(), 0,
						buffer.size());
			}
		} catch (Exception e) {
		} finally {
			closeStores();
		}
	}

	// split an address into name and mail address
	void parseAddress(String addressString) {
		// Example: "<Bob>x@y" gives name Bob and address x@y. "x@y (Bob)" has '(' at 4, so address
		// is "x@y " with its trailing space and name is "Bob". A plain "x@y" becomes the address.
		name = "";
		address = "";
		selectedId = -1;
		String text = addressString.trim();
		if (text.startsWith("<")) {
			idx = text.indexOf('>');
			if (idx > 0) {
				name = text.substring(1, idx);
				text = text.substring(idx + 1);
			} else {
				text = text.substring(1);
			}
		}
		idx = text.indexOf('(');
		if (idx >= 0) {
			// "address (name)" form
			if (idx > 0) {
				address = text.substring(0, idx);
			}
			text = text.substring(idx + 1);
			idx = text.indexOf(')');
			if (idx >= 0) {
				name = text.substring(0, idx);
			} else {
				name = text;
			}
		} else {
			// pure email address
			address = text;
		}
	}

	// load single address from RMS
	void loadAddress(int recordNum) {
		// Fields are cleared first, so a negative id or a failed read leaves empty strings.
		address = "";
		name = "";
		if (recordNum < 0) {
			return;
		}
		System.gc();
		try {
			store = RecordStore.openRecordStore(ADDRESS_STORE, true);
			DataInputStream is = new DataInputStream(new ByteArrayInputStream(
					store.getRecord(recordNum)));
			name = is.readUTF();
			address = is.readUTF();
		} catch (Exception e) {
		} finally {
			closeStores();
		}
	}

	// load message list entries from RMS
	void loadMessages(String storeName) {
		// Lists messages newest first and deletes any zero-length records it meets.
		recordIds.removeAllElements();
		System.gc();
		try {
			store = RecordStore.openRecordStore(storeName, true);
			records = store.enumerateRecords(null, dateComparator, false);
			while (records.hasNextElement()) {
				idx = records.nextRecordId();
				// drop empty records
				if (store.getRecordSize(idx) == 0) {
					store.deleteRecord(idx);
				} else {
					recordIds.addElement(new Integer(idx));
					// format: date + message id + type + from + to + cc + subject
					DataInputStream is = new DataInputStream(
							new ByteArrayInputStream(store.getRecord(idx)));
					// The date is skipped, the id is kept in key to tell drafts apart, and the
					// type byte is read into idx.
					is.readLong();
					key = is.readLong();
					idx = is.read();
					if (listView == 0) {
						// Negative ids are drafts, which are listed by recipient; other messages
						// are listed by sender.
						if (key < 0) {
							is.readUTF();
							name = is.readUTF(); // recipient of a draft
						} else {
							name = is.readUTF(); // sender
						}
					} else {
						is.readUTF();
						is.readUTF();
						is.readUTF();
						name = is.readUTF(); // subject
					}
					// Row labels are cut to 11 characters.
					if (name.length() > 11) {
						name = name.substring(0, 11);
					}
					// idx now holds the type byte, not the record id, which was already added to
					// recordIds.
					folderList.append(name, folderIcons[idx]);
				}
			}
		} catch (Exception e) {
		} finally {
			closeStores();
		}
	}

	// save the current message, returns its record id or -1
	int saveMessage(int recordId, String storeName) {
		// Record layout: date long, id long, type byte, from, to, cc and subject as UTF, a short
		// body length, and the raw body bytes at the end.
		System.gc();
		try {
			store = RecordStore.openRecordStore(storeName, true);
			DataOutputStream os = new DataOutputStream(buffer);
			os.writeLong(date == null ? 0 : date.getTime()); // date
			os.writeLong(messageId); // negative for unsent draft
			os.write(messageType);
			os.writeUTF(fromLine == null ? "" : fromLine);
			os.writeUTF(to == null ? "" : to);
			os.writeUTF(cc == null ? "" : cc);
			os.writeUTF(subject == null ? "" : subject);
			// the body is stored as raw bytes at the end of the record,
			// cut to the space left in the store
			int size = buffer.size(); // used record space
			int bodyLength;
			if (body != null && body.length() > 0) {
				bodyLength = body.getBytes().length;
				// 128 bytes are held back, and a rewrite also gains its old record size. Example:
				// 1000 available, 300-byte old record, 100-byte header, 1500-byte body gives 1172
				// usable bytes, so the body is cut to 1072 and warning 105 is queued.
				int spaceLeft = store.getSizeAvailable() - 128;
				if (recordId >= 0) {
					spaceLeft += store.getRecordSize(recordId); // space freed by the rewrite
				}
				if (size + bodyLength > spaceLeft) {
					bodyLength = spaceLeft - size;
					if (bodyLength >= 0) {
						errors.addElement(strings.getString(105));
					}
				}
				// If even the header does not fit, error 106 is queued and nothing is stored.
				if (bodyLength < 0) {
					errors.addElement(strings.getString(106));
					return -1;
				}
				// The length is a signed short, so bodies must stay at 32767 bytes or fewer to be
				// read back.
				os.writeShort(bodyLength);
			} else {
				bodyLength = 0;
				os.writeShort(0);
			}
			// Header, 2 bytes of length, then the body.
			int total = size + (2 + bodyLength);
			byte[] recordData = new byte[total];
			System.arraycopy(buffer.toByteArray(), 0, recordData, 0,
					buffer.size());
			if (bodyLength > 0) {
				// The body goes at the very end, and loadMessage finds it by counting back len
				// bytes.
				System.arraycopy(body.getBytes(), 0, recordData, total
						- bodyLength, bodyLength);
			}
			if (recordId < 0) { // store
				recordId = store.addRecord(recordData, 0, recordData.length);
			} else { // rewrite
				store.setRecord(recordId, recordData, 0, recordData.length);
			}
			// Returns the new or rewritten record id, or -1 on any failure.
			return recordId;
		} catch (Exception e) {
		} finally {
			closeStores();
		}
		return -1;
	}

	// load message, or defaults for a new one
	void loadMessage(int recordId, String storeName) {
		// format: date + message id + type + from + to + cc
		// + subject + body length + body
		date = new Date(); // default values
		messageId = -1;
		messageType = 0;
		fromLine = email + " (" + displayName + ")";
		to = "";
		cc = "";
		subject = "";
		body = "";
		if (recordId < 0) {
			return;
		}
		System.gc();
		try {
			store = RecordStore.openRecordStore(storeName, true);
			byte[] recordData = store.getRecord(recordId);
			DataInputStream is = new DataInputStream(new ByteArrayInputStream(
					recordData));
			date = new Date(is.readLong());
			messageId = is.readLong();
			messageType = (byte) is.read();
			fromLine = is.readUTF();
			to = is.readUTF();
			cc = is.readUTF();
			subject = is.readUTF();
			short len = is.readShort();
			if (len > 0) {
				// Body bytes are decoded with the default encoding, the same one saveMessage used
				// with getBytes.
				body = new String(recordData, recordData.length - len, len);
			}
		} catch (Exception e) {
		} finally {
			closeStores();
		}
	}

	// lookup record via message ID
	int findRecordByKey(long messageId, String storeName) {
		// Linear scan that compares the second long of each record with the given id, and deletes
		// zero-length records on the way.
		System.gc();
		try {
			store = RecordStore.openRecordStore(storeName, true);
			records = store.enumerateRecords(null, null, false);
			while (records.hasNextElement()) {
				idx = records.nextRecordId();
				// drop empty records
				if (store.getRecordSize(idx) == 0) {
					store.deleteRecord(idx);
					continue;
				}
				DataInputStream is = new DataInputStream(
						new ByteArrayInputStream(store.getRecord(idx)));
				is.readLong();
				if (messageId == is.readLong()) {
					return idx;
				}
			}
		} catch (Exception e) {
		} finally {
			closeStores();
		}
		return -1;
	}

	//
	// record comparators
	//
	RecordComparator nameComparator = new RecordComparator() {
		// Orders contacts by their leading UTF name. Unreadable records compare as equal.
		public int compare(byte[] entry1, byte[] entry2) {
			try {
				int result = (new DataInputStream(
						new ByteArrayInputStream(entry1))).readUTF().compareTo(
						(new DataInputStream(new ByteArrayInputStream(entry2)))
								.readUTF());
				if (result < 0) {
					return RecordComparator.PRECEDES;
				}
				if (result > 0) {
					return RecordComparator.FOLLOWS;
				}
			} catch (Exception e) {
			}
			return RecordComparator.EQUIVALENT;
		}
	};
	// sort records by their leading timestamp
	RecordComparator dateComparator = new RecordComparator() {
		// Subtracting the first record's date from the second's sorts newer dates first.
		public int compare(byte[] entry1, byte[] entry2) {
			try {
				// compare in reverse order (newest first)
				long result = (new DataInputStream(new ByteArrayInputStream(
						entry2))).readLong()
						- (new DataInputStream(new ByteArrayInputStream(
								entry1))).readLong();
				if (result < 0) {
					return RecordComparator.PRECEDES;
				}
				if (result > 0) {
					return RecordComparator.FOLLOWS;
				}
			} catch (Exception e) {
			}
			return RecordComparator.EQUIVALENT;
		}
	};

	//
	// utility methods
	//
	String readString(boolean isLong, DataInputStream is)
			throws IOException {
		// The length prefix is one unsigned byte, or two when isLong is set, followed by that many
		// bytes in CHARSET.
		int len = isLong ? is.readUnsignedShort() : is.readUnsignedByte();
		byte[] text = new byte[len];
		is.readFully(text);
		return new String(text, CHARSET);
	}

	/**
	 * Writes the tag byte, the length and the bytes. Null or empty text writes nothing at all, not
	 * even the tag.
	 */
	void writeString(int code, String text, boolean isLong,
			DataOutputStream os) throws IOException {
		if (text == null || text.length() == 0) {
			return;
		}
		byte[] encodedText = text.getBytes(CHARSET);
		// Cap of 32767 bytes for long strings and 127 for short ones. A 200-byte subject sent
		// short is cut to 127 bytes.
		idx = isLong ? 0x7FFF : 0x7F;
		os.write(code);
		if (encodedText.length < idx) {
			idx = encodedText.length; // cut long strings
		}
		if (isLong) {
			os.writeShort(idx);
		} else {
			os.write(idx);
		}
		os.write(encodedText, 0, idx);
	}

	/**
	 * Returns false whenever any error is queued, including ones that were already pending.
	 */
	boolean checkAccount() {
		if (login == null || login.length() == 0) {
			errors.addElement(strings.getString(86));
		}
		if (password == null || password.length() == 0) {
			errors.addElement(strings.getString(87));
		}
		if (server == null || server.length() == 0) {
			errors.addElement(strings.getString(88));
		}
		if (!errors.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Each error carries the micro sign, so the error screen also offers Cancel.
	 */
	boolean checkSendFields() {
		if (fromLine == null || fromLine.trim().length() < 3
				|| fromLine.indexOf('@') < 1) {
			errors.addElement("\u00B5" + strings.getString(89));
		}
		if (to == null || to.trim().length() == 0) {
			errors.addElement("\u00B5" + strings.getString(90));
		}
		// To is trimmed before the address checks, which need at least 3 characters and an '@'
		// after the first.
		to = to.trim(); // remove whitespace
		if (to != null && to.length() > 0
				&& (to.length() < 3 || to.indexOf('@') < 1)) {
			errors.addElement("\u00B5" + strings.getString(91));
		}
		if (cc != null && cc.length() > 0
				&& (cc.trim().length() < 3 || cc.indexOf('@') < 1)) {
			errors.addElement("\u00B5" + strings.getString(92));
		}
		if (subject == null || subject.trim().length() == 0) {
			errors.addElement("\u00B5" + strings.getString(93));
		}
		if (!errors.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Same checks for a contact: non-empty address with '@', and a non-empty name.
	 */
	boolean checkAddressFields() {
		if (address == null || address.trim().length() == 0) {
			errors.addElement("\u00B5" + strings.getString(94));
		}
		address = address.trim(); // remove whitespace
		if (address != null && address.length() > 0
				&& (address.length() < 3 || address.indexOf('@') < 1)) {
			errors.addElement("\u00B5" + strings.getString(95));
		}
		if (name == null || name.trim().length() == 0) {
			errors.addElement("\u00B5" + strings.getString(96));
		}
		if (!errors.isEmpty()) {
			return false;
		}
		return true;
	}

	//
	// protocol methods
	//
	// write client id, client version and language
	void writeHeader(DataOutputStream os)
			throws IOException {
		// Header: tag 1 with type 2 and the client id, tag 15 with the int 3, tag 16 with the
		// language, then 0.
		os.write(1);
		os.write(2);
		os.writeInt(clientId);
		os.write(15);
		os.writeInt(3);
		os.write(16);
		os.write(language);
		os.write(0); // 0 == end
	}

	// report mailbox messages marked for deletion
	void writeDeletions(DataOutputStream os) throws IOException {
		// Only runs when deletion reports are on.
		if (!reportDeletions) {
			return;
		}
		Vector vector = new Vector();
		try {
			store = RecordStore.openRecordStore(MAILBOX_STORE, false);
			records = store.enumerateRecords(null, null, false);
			while (records.hasNextElement()) {
				idx = records.nextRecordId();
				// drop empty records
				if (store.getRecordSize(idx) == 0) {
					store.deleteRecord(idx);
				} else {
					DataInputStream is = new DataInputStream(
							new ByteArrayInputStream(store.getRecord(idx)));
					is.readLong(); // ignore timestamp
					key = is.readLong();
					// Type 4 records are collected and deleted locally while the request is being
					// written.
					if (is.read() == 4) {
						vector.addElement(new Long(key));
						store.deleteRecord(idx);
					}
				}
			}
		} catch (Exception e) {
		} finally {
			closeStores();
		}
		if (!vector.isEmpty()) {
			// write login data
			os.write(6);
			writeString(11, login, false, os);
			writeString(12, password, false, os);
			writeString(13, server, false, os);
			// write message ids
			for (idx = 0; idx < vector.size(); idx++) {
				os.write(3);
				os.writeLong(((Long) vector.elementAt(idx)).longValue());
			}
			os.write(0); // 0 == end
		}
	}

	// request new messages
	void writeFetchRequest(DataOutputStream os) throws IOException {
		// Fetch request: header, pending deletions, then block 5 with the tag 10 size limit and a
		// flags byte.
		writeHeader(os);
		writeDeletions(os);
		Runtime.getRuntime().gc();
		os.write(5);
		os.write(10); // size limit in kB
		// Example: 60 kB free gives 58, so a maxLength of 50 sends 50.
		idx = (int) (Runtime.getRuntime().freeMemory() / 1024);
		idx -= 2;
		if (maxLength < idx) {
			os.writeShort(maxLength);
		} else {
			os.writeShort(idx);
		}
		// option flags
		idx = 0;
		if (reportDeletions) {
			idx += 1;
		}
		if (encrypted) {
			idx += 2;
		}
		if (keepCopies) {
			idx += 4;
		}
		if (notifyOnline) {
			idx += 8;
		}
		if (signed) {
			idx += 16;
		}
		os.write(idx);
		// write login data
		writeString(11, login, false, os);
		writeString(12, password, false, os);
		writeString(13, server, false, os);
		os.write(0); // 0 == end
	}

	// request the rest of the current message
	void writeFetchRestRequest(DataOutputStream os) throws IOException {
		// Asks for the rest of the current message through block 8 with its id.
		writeHeader(os);
		writeDeletions(os);
		Runtime.getRuntime().gc();
		os.write(8);
		os.write(3);
		os.writeLong(messageId);
		// write login data
		writeString(11, login, false, os);
		writeString(12, password, false, os);
		writeString(13, server, false, os);
		os.write(0); // 0 == end
	}

	// send all drafts to the server
	void writeDraftsRequest(DataOutputStream os) throws IOException {
		// Each draft is sent as block 3: its id, tag 10 with size 0 and a flags byte, then fields
		// 4, 5, 6, 8 and 9, and 0.
		writeHeader(os);
		writeDeletions(os);
		Runtime.getRuntime().gc();
		try {
			store = RecordStore.openRecordStore(DRAFTS_STORE, false);
			records = store.enumerateRecords(null, null, false);
			while (records.hasNextElement()) {
				idx = records.nextRecordId();
				// drop empty records
				if (store.getRecordSize(idx) == 0) {
					store.deleteRecord(idx);
				} else {
					byte[] recordBuffer = store.getRecord(idx);
					DataInputStream is = new DataInputStream(
							new ByteArrayInputStream(recordBuffer));
					is.readLong();
					os.write(3);
					os.write(3);
					os.writeLong(is.readLong());
					is.read(); // ignore message type
					os.write(10);
					os.writeShort(0);
					// Only the signed bit is set for outgoing drafts.
					os.write(signed ? 16 : 0);
					writeString(4, is.readUTF(), true, os);
					writeString(5, is.readUTF(), true, os);
					writeString(6, is.readUTF(), true, os);
					writeString(8, is.readUTF(), false, os);
					// body bytes are stored at the end of the record
					short len = is.readShort();
					if (len > 0) {
						writeString(9, new String(recordBuffer,
								recordBuffer.length - len, len), true,
								os);
					}
					os.write(0); // 0 == end
				}
			}
		} catch (Exception e) {
		} finally {
			closeStores();
		}
	}

	// read and apply the server response
	void readResponse(DataInputStream is) throws IllegalArgumentException,
			IOException {
		// Reads top-level tags until a 0 or the end of the stream. A wrong sub-tag throws
		// protocolError, and an unknown tag throws string 98.
		try {
			for (;;) {
				switch (is.readUnsignedByte()) {
				case 0: // end of response
					return;
				case 1: // new clientId
					if (is.readUnsignedByte() != 2) {
						throw new IllegalArgumentException(protocolError);
					}
					idx = is.readInt();
					if (is.readUnsignedByte() != 0) {
						throw new IllegalArgumentException(protocolError);
					}
					// A second id is not taken. The warning string 97 is queued instead.
					if (clientId != 0) {
						errors.addElement(strings.getString(97));
					} else {
						clientId = idx;
						saveSettings(); // store serial number
					}
					break;
				case 2: // server message
					if (is.readUnsignedByte() != 1) {
						throw new IllegalArgumentException(protocolError);
					}
					// Server text is queued and appears as an error screen.
					errors.addElement(readString(false, is));
					if (is.readUnsignedByte() != 0) {
						throw new IllegalArgumentException(protocolError);
					}
					break;
				case 4: // draft delivered
					if (is.readUnsignedByte() != 3) {
						throw new IllegalArgumentException(protocolError);
					}
					key = is.readLong();
					if (is.readUnsignedByte() != 0) {
						throw new IllegalArgumentException(protocolError);
					}
					// A delivered draft is found by its echoed id and moved into the sent store.
					idx = findRecordByKey(key, DRAFTS_STORE);
					if (idx >= 0) {
						// move the delivered draft
						loadMessage(idx, DRAFTS_STORE);
						deleteRecord(idx, DRAFTS_STORE);
						saveMessage(-1, SENT_STORE);
					}
					break;
				case 6: // drop mailbox messages
					// Deletes mailbox messages by id and skips login strings, until tag 0.
					do {
						idx = is.readUnsignedByte();
						switch (idx) {
						case 0:
							break;
						case 3:
							key = is.readLong();
							idx = findRecordByKey(key, MAILBOX_STORE);
							if (idx >= 0) {
								deleteRecord(idx, MAILBOX_STORE);
							}
							break;
						case 11:
						case 12:
						case 13:
							// skip login data
							readString(false, is);
							break;
						default:
							throw new IllegalArgumentException(
									protocolError);
						}
					} while (idx != 0);
					break;
				case 7: // new message
					// Fields are cleared so that tags missing from this message do not keep old
					// values.
					messageId = 0;
					date = null;
					fromLine = null;
					to = null;
					cc = null;
					subject = null;
					body = null;
					do {
						idx = is.readUnsignedByte();
						switch (idx) {
						case 0:
							break;
						case 3:
							messageId = is.readLong();
							break;
						case 4:
							fromLine = readString(true, is);
							break;
						case 5:
							to = readString(true, is);
							break;
						case 6:
							cc = readString(true, is);
							break;
						case 8:
							subject = readString(false, is);
							break;
						case 9:
							body = readString(true, is);
							break;
						case 14:
							date = new Date(is.readLong());
							break;
						default:
							throw new IllegalArgumentException(
									protocolError);
						}
					} while (idx != 0);
					// A message with a body is unread (3); one without is header-only (2).
					if (body != null && body.length() != 0) {
						messageType = 3;
					} else {
						messageType = 2;
					}
					// An unknown id is stored as new. A known one gets the new body added to its
					// stored header.
					selectedId = findRecordByKey(messageId, MAILBOX_STORE);
					if (selectedId < 0) {
						// new entry
						saveMessage(-1, MAILBOX_STORE);
					} else {
						// known message, add the received body
						name = body; // reuse name field
						loadMessage(selectedId, MAILBOX_STORE);
						body = name;
						messageType = 3;
						saveMessage(selectedId, MAILBOX_STORE);
					}
					break;
				default:
					throw new IllegalArgumentException(strings
							.getString(98));
				}
			}
		} catch (EOFException e) {
		}
	}

	//
	// transmission thread
	//
	private class SyncThread extends Thread {
		/**
		 * Number of completed steps, from 1 to 5.
		 */
		private int step;
		/**
		 * Set by interrupt and checked after each step and in the error handler.
		 */
		private boolean cancelled = false;
		private HttpConnection connection = null;
		private InputStream in = null;

		SyncThread() {
		}

		// advance the progress gauge, pause briefly and honour a cancel request
		private void waitStep() throws InterruptedException {
			// Each step moves the gauge, shows progressLabels[step-1], pauses 200 ms and then ends
			// the run if a cancel was requested.
			step++;
			Gauge mainGauge = (Gauge) form.get(1);
			mainGauge.setValue(step);
			mainGauge.setLabel(progressLabels[step - 1]);
			sleep(200);
			if (cancelled) {
				throw new InterruptedException();
			}
		}

		// close all open streams and the connection
		private void closeConnections() {
			try {
				if (outStream != null) {
					outStream.close();
				}
				if (in != null) {
					in.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (IOException e) {
			}
			outStream = null;
			in = null;
			connection = null;
		}

		/**
		 * Only sets the flag. The thread notices it at the next waitStep or when an exception
		 * occurs.
		 */
		public void interrupt() {
			cancelled = true;
		}

		public void run() {
			step = 0;
			// The ping thread is started for online notification before any network work.
			if (notifyOnline) {
				PingThread.ensureRunning();
			}
			System.gc();
			try {
				waitStep();
				// look up the server address once per session
				if (serverUrl == null) {
					StringBuffer url = new StringBuffer(64);
					try {
						connection = (HttpConnection) Connector.open(
								SERVER_URL, Connector.READ, true);
						if (HttpConnection.HTTP_OK == connection
								.getResponseCode()) {
							if ((in = connection.openInputStream()) != null) {
								// read at most content length bytes
								key = connection.getLength();
								while (key != 0) {
									if ((idx = in.read()) < 0) {
										break;
									} else {
										url.append((char) idx);
									}
									key--;
								}
							}
						}
					} catch (Exception e) {
						// Exceptions without a message are replaced by string 81 so the error
						// screen has text.
						if (e.getMessage() != null
								&& e.getMessage().length() != 0) {
							throw e;
						} else {
							throw new Exception(strings
									.getString(81));
						}
					} finally {
						closeConnections();
					}
					// An empty lookup reply is an error, string 82.
					if (url.length() == 0) {
						throw new Exception(strings
								.getString(82));
					}
					if (!(url.toString().startsWith("http"))) {
						url.insert(0, "http://");
					}
					serverUrl = url.toString();
				}
				waitStep();
				connection = (HttpConnection) Connector
						.open(serverUrl);
				// The request is a POST whose body is the binary request.
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("Accept",
						"application/vendor-sirius, application/vendor-sirius-packed");
				if (compressed) {
					connection.setRequestProperty("Content-Type",
							"application/vendor-sirius-packed");
				} else {
					connection.setRequestProperty("Content-Type",
							"application/vendor-sirius");
				}
				// The User-Agent holds the platform name and a device property.
				connection.setRequestProperty("User-Agent",
						System
								.getProperty("microedition.platform")
								+ ", #"
								+ System.getProperty("com.siemens.IMEI"));
				waitStep();
				if (compressed) {
					outStream = new DataOutputStream(
							new HuffmanOutputStream(connection
									.openOutputStream()));
				} else {
					outStream = connection.openDataOutputStream();
				}
				// write the request
				switch (screenState) {
				case 200:
					writeFetchRequest(outStream);
					break;
				case 201:
					writeFetchRestRequest(outStream);
					break;
				case 202:
					writeDraftsRequest(outStream);
					break;
				default:
					break;
				}
				// A trailing 0 byte follows the request, which is then closed before the response
				// is read.
				outStream.writeByte(0);
				outStream.close();
				outStream = null;
				waitStep();
				// A non-OK status becomes error 83 with the code appended.
				if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
					throw new Exception(strings
							.getString(83)
							+ ' ' + connection.getResponseCode());
				}
				// The response content type decides plain or Huffman decoding. Any other type is
				// error 84.
				if ("application/vendor-sirius".equals(connection.getType())) {
					in = connection.openDataInputStream();
				} else if ("application/vendor-sirius-packed"
						.equals(connection.getType())) {
					in = new DataInputStream(new HuffmanInputStream(connection
							.openInputStream(), connection.getLength()));
				} else {
					throw new Exception(strings
							.getString(84));
				}
				waitStep();
				// readResponse stores its results directly, and commandAction then leaves the
				// transfer screen.
				readResponse((DataInputStream) in);
				commandAction(cancelCommand, null);
			} catch (InterruptedException ie) {
			} catch (Exception ex) {
				// A cancelled transfer ends without queuing an error.
				if (cancelled) {
					return; // a cancelled transfer reports no error
				}
				if (ex.getMessage() != null && ex.getMessage().length() != 0) {
					errors.addElement(ex.getMessage());
				} else {
					errors.addElement(strings.getString(81));
				}
				// The error is queued and the transfer screen is left, so the error shows first.
				commandAction(cancelCommand, null);
			} finally {
				closeConnections();
				// Cleared so the next show(200 to 202) does not wait on this thread.
				syncThread = null;
			}
		}
	}
}
