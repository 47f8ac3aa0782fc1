package N;

import static N.Emulator.command;
import static N.Emulator.key;
import static N.Emulator.line;
import static N.Emulator.open;
import static N.Emulator.waitFor;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Leaving stores the line, the settings and the chapter, and the next start reads them back. */
public class LeavingTest {
  /**
   * This class starts the MIDlet itself, since it ends it.
   */
  private static void ended() throws Exception {
    waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof ML));
  }

  @Test
  public void exitEndAndPauseStoreWhatTheNextStartReadsBack() throws Exception {
    Emulator.start();
    BookCanvas reader = open(2);
    // 9 moves a page down; 4 raises the scroll delay by 100, from the default 8500 to 8600.
    key(Canvas.KEY_NUM9, Canvas.KEY_NUM4);
    int left = line(reader);
    key(-7);
    // Выход on the list ends the MIDlet and stores what it kept.
    command("Выход");
    ended();

    // Settings are static in this JVM: put back the default that the next start must replace
    Settings.scrollDelay = 8500;
    // The list reopens at the last chapter read: index 1 is chapter 2.
    assertEquals(1, Emulator.start().getSelectedIndex());
    assertEquals(8600, Settings.scrollDelay);
    reader = open(2);
    assertEquals(left, line(reader));

    key(Canvas.KEY_NUM8);
    // -11 ends the MIDlet straight from the reader.
    Emulator.display().keyPressed(-11);
    ended();
    Emulator.start();
    reader = open(2);
    assertEquals(left + 1, line(reader));

    // pauseApp stores the line in the chapter's record store, low byte first
    key(Canvas.KEY_NUM8);
    MIDletBridge.getMIDletAccess().pauseApp();
    byte[] stored = RecordStore.openRecordStore("/2", false).getRecord(1);
    assertEquals(left + 2, stored[0] & 0xff | (stored[1] & 0xff) << 8);
    // startApp after the pause loads the chapter again at that line
    BookCanvas paused = reader;
    MIDletBridge.getMIDletAccess().startApp();
    waitFor(() -> (Integer) Emulator.get(paused, "progress") == 0);
    assertEquals(left + 2, line(paused));
    // and so does the way back from the search box that was open at the pause
    key(Canvas.KEY_NUM0);
    MIDletBridge.getMIDletAccess().pauseApp();
    MIDletBridge.getMIDletAccess().startApp();
    command("Назад");
    waitFor(() -> (Integer) Emulator.get(paused, "progress") == 0);
    assertEquals(left + 2, line(paused));
  }
}
