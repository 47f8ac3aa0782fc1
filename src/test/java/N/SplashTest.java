/*
 * Launches the MIDlet and checks that its first screen is the splash, which key 1 replaces with
 * the chapter list.
 */
package N;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import org.junit.Test;

public class SplashTest {
  @Test
  public void splashComesFirstAndAKeyShowsTheChapterList() throws Exception {
    assertTrue(Emulator.launch() instanceof Splash);
    Emulator.key(Canvas.KEY_NUM1);
    assertTrue(Emulator.current(List.class) == Emulator.midlet.ChapterList);
  }
}
