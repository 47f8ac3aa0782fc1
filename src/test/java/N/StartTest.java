/*
 * Starts past the splash, checks the first two chapter titles in the list, then opens chapter 1
 * and checks how its text begins and ends.
 */
package N;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import org.junit.Test;

public class StartTest {
  @Test
  public void listsTheChaptersAndOpensTheFirst() throws Exception {
    List list = Emulator.start();
    assertEquals("Глава 1. Маяк", list.getString(0));
    assertEquals("Глава 2. Посёлок", list.getString(1));

    String text = Emulator.text(Emulator.open(1));
    assertTrue(text, text.startsWith("Глава 1. Маяк\nСтарый маяк стоял"));
    assertTrue(text.endsWith("где у причала сушились сети и пахло смолой и рыбой.\n"));
  }
}
