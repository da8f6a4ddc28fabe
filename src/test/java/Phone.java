import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Sirius2Midlet started in MicroEmulator headless, driven as a user drives it. */
class Phone {

  Sirius2Midlet midlet;

  Phone() {
    Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Sirius2Midlet" });
    midlet = (Sirius2Midlet) MIDletBridge.getCurrentMIDlet();
  }

  /** Exit, and start the suite again in the same emulator, which keeps the record stores. */
  void restart() throws Exception {
    press(19);
    Field common = Common.class.getDeclaredField("instance");
    common.setAccessible(true);
    ((Common) common.get(null)).initMIDlet(true);
    midlet = (Sirius2Midlet) MIDletBridge.getCurrentMIDlet();
  }

  String string(int id) {
    return midlet.strings.getString(id);
  }

  /** The screen the suite shows, once the display has taken it. */
  Displayable screen() throws Exception {
    Field current = Sirius2Midlet.class.getDeclaredField("current");
    current.setAccessible(true);
    for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() != current.get(midlet); i++) Thread.sleep(20);
    return Display.getDisplay(midlet).getCurrent();
  }

  /** What the screen shows: title, then each entry or item as label and text (masked ones as *), a line each. */
  String text() throws Exception {
    Displayable screen = screen();
    StringBuilder text = new StringBuilder(screen.getTitle() == null ? "" : screen.getTitle());
    if (screen instanceof List) {
      for (int i = 0; i < ((List) screen).size(); i++) text.append('\n').append(((List) screen).getString(i));
    } else if (screen instanceof TextBox) {
      text.append('\n').append(((TextBox) screen).getString());
    } else {
      Form form = (Form) screen;
      for (int i = 0; i < form.size(); i++) {
        Item item = form.get(i);
        text.append('\n').append(item.getLabel() == null ? "" : item.getLabel() + " ");
        if (item instanceof StringItem) text.append(((StringItem) item).getText());
        if (item instanceof TextField) text.append((((TextField) item).getConstraints() & TextField.PASSWORD) != 0
            ? ((TextField) item).getString().replaceAll(".", "*") : ((TextField) item).getString());
        if (item instanceof ChoiceGroup) text.append(((ChoiceGroup) item).getString(0));
      }
    }
    return text.toString();
  }

  /** Selects the first list entry that starts with the text. */
  void select(String entry) throws Exception {
    List list = (List) screen();
    for (int i = 0; i < list.size(); i++) {
      if (list.getString(i).startsWith(entry)) {
        list.setSelectedIndex(i, true);
        midlet.commandAction(List.SELECT_COMMAND, list);
        return;
      }
    }
    throw new AssertionError("no entry " + entry + " in " + text());
  }

  /** Presses the command of the screen whose label is the string id. */
  void press(int label) throws Exception {
    Method commands = Displayable.class.getDeclaredMethod("getCommands");
    commands.setAccessible(true);
    for (Object command : (Vector) commands.invoke(screen())) {
      if (((Command) command).getLabel().equals(string(label))) {
        midlet.commandAction((Command) command, screen());
        return;
      }
    }
    throw new AssertionError("no command " + string(label) + " on " + text());
  }

  /** Types into the text box, or into the form's text field with the label, as one change. */
  void type(int label, String text) throws Exception {
    if (screen() instanceof TextBox) {
      ((TextBox) screen()).setString(text);
      return;
    }
    Form form = (Form) screen();
    for (int i = 0; i < form.size(); i++) {
      if (string(label).equals(form.get(i).getLabel())) {
        ((TextField) form.get(i)).setString(text);
        midlet.itemStateChanged(form.get(i));
        return;
      }
    }
    throw new AssertionError("no field " + string(label) + " on " + text());
  }

  /** Sets the choice of the form's group with the label (or the link that holds it) to on. */
  void choose(int label, int choice, boolean on) throws Exception {
    Form form = (Form) screen();
    for (int i = 0; i < form.size(); i++) {
      Item item = form.get(i);
      if (item instanceof ChoiceGroup && (string(label).equals(item.getLabel())
          || string(label).equals(((ChoiceGroup) item).getString(0)))) {
        ((ChoiceGroup) item).setSelectedIndex(choice, on);
        midlet.itemStateChanged(item);
        return;
      }
    }
    throw new AssertionError("no group " + string(label) + " on " + text());
  }

  /** Waits until a transfer has ended on another screen. */
  void waitForTransfer() throws InterruptedException {
    for (int i = 0; i < 300 && (midlet.screenState >= 200 || midlet.syncThread != null); i++) Thread.sleep(50);
  }
}
