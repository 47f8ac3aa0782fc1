package N;

import javax.microedition.lcdui.List;
import org.junit.Before;
import org.junit.BeforeClass;

/** Tests that share one start of the MIDlet: each begins at the chapter list. */
public abstract class SharedStart {
  @BeforeClass
  public static void startOnce() throws Exception {
    Emulator.start();
  }

  @Before
  public void backToTheList() throws Exception {
    // A test left in the reader goes back to the list; other screens make the wait time out.
    if (Emulator.display().getCurrent() instanceof BookCanvas) Emulator.key(-7);
    Emulator.current(List.class);
  }
}
