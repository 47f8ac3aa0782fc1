package N;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts N.ML in MicroEmulator, headless and in this JVM, and drives it by its keys and commands.
 * The record stores lie in a new folder for each JVM, and outlive a restart of the MIDlet.
 */
final class Emulator {
  static ML midlet;

  /** Starts the MIDlet as the emulator does and returns its first screen. */
  static Displayable launch() throws Exception {
    if (midlet == null) {
      // Only the first launch in a JVM picks a new home folder, so a later launch finds the record
      // stores the earlier one wrote.
      System.setProperty("user.home", Files.createTempDirectory("reader").toString());
    }
    // With the system class loader, the MIDlet's classes are the ones these tests load, which the
    // cast to ML and the shared static Settings depend on.
    Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "N.ML"});
    // Waits for a new ML instance, not the one an earlier launch left, and for its first screen.
    waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof ML
        && MIDletBridge.getCurrentMIDlet() != midlet && display().getCurrent() != null);
    midlet = (ML) MIDletBridge.getCurrentMIDlet();
    return display().getCurrent();
  }

  /** Starts the MIDlet, passes the splash screen and returns the chapter list. */
  static List start() throws Exception {
    launch();
    // Any key passes the splash.
    key(Canvas.KEY_NUM5);
    return current(List.class);
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  /** Waits until the given kind of screen is shown. */
  static <T> T current(Class<T> kind) throws Exception {
    waitFor(() -> kind.isInstance(display().getCurrent()));
    return kind.cast(display().getCurrent());
  }

  /** Opens chapter n from the list and waits until the reader has loaded it. */
  static BookCanvas open(int n) throws Exception {
    List list = current(List.class);
    // Chapters count from 1 and list indices from 0.
    list.setSelectedIndex(n - 1, true);
    display().commandAction(List.SELECT_COMMAND, list);
    BookCanvas reader = current(BookCanvas.class);
    waitFor(() -> (Integer) get(reader, "progress") == 0);
    return reader;
  }

  static void key(int... codes) throws Exception {
    for (int code : codes) {
      display().keyPressed(code);
      sync();
    }
  }

  /** Fires the command with this label on the current screen. */
  static void command(String label) throws Exception {
    Displayable screen = display().getCurrent();
    // The first command whose label matches wins.
    for (Object ui : display().getCurrentUI().getCommandsUI()) {
      Command c = ((CommandUI) ui).getCommand();
      if (c.getLabel().equals(label)) {
        display().commandAction(c, screen);
        sync();
        return;
      }
    }
    throw new AssertionError("no command " + label + " on " + screen);
  }

  /** Types text into the reader's search box (key 0) and presses OK. */
  static void search(String text) throws Exception {
    key(Canvas.KEY_NUM0);
    current(TextBox.class).setString(text);
    command("Поиск");
  }

  /** Dismisses the alert that is shown and returns its text. */
  static String dismissAlert() throws Exception {
    Alert alert = current(Alert.class);
    display().commandAction(Alert.DISMISS_COMMAND, alert);
    sync();
    // Read after dismissing; the Alert object still holds its text.
    return alert.getString();
  }

  /** Waits until the events queued so far, and those that they queue, have been handled. */
  static void sync() throws Exception {
    // Each round waits for what was queued before it, so events queued by handlers two levels deep
    // are also done.
    for (int round = 0; round < 3; round++) {
      CountDownLatch done = new CountDownLatch(1);
      display().getDisplay().callSerially(done::countDown);
      // Each round may take up to 5 s before the test fails.
      assertTrue(done.await(5, TimeUnit.SECONDS));
    }
  }

  static void waitFor(BooleanSupplier condition) throws Exception {
    // Polls every 20 ms and fails after 10 s.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  static Object get(Object owner, String name) {
    try {
      // A Class owner reads a static field of that class; otherwise the field must be declared on
      // the owner's own class, not inherited.
      Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static int line(BookCanvas reader) {
    return (Integer) get(reader, "lineIndex");
  }

  static String text(BookCanvas reader) {
    return new String((char[]) get(reader, "text"));
  }
}
