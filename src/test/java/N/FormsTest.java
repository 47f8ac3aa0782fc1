/*
 * Drives the chapter list's menu and the forms it opens through the emulator. The settings form
 * loads from the static Settings and writes back into it when left, and the next chapter opened
 * uses the new values. The help and about forms return to the list, while the info form and search
 * box return to the open reader. Settings changed here are not put back.
 */
package N;

import static N.Emulator.command;
import static N.Emulator.current;
import static N.Emulator.display;
import static N.Emulator.get;
import static N.Emulator.key;
import static N.Emulator.line;
import static N.Emulator.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import org.junit.Test;

/** The chapter list's menu and the forms that ML shows. */
public class FormsTest extends SharedStart {
  /**
   * Help, about and info forms keep their text in item 0, so that item is read as a StringItem.
   */
  private static String formText() throws Exception {
    return ((StringItem) current(Form.class).get(0)).getText();
  }

  @Test
  public void settingsAreShownStoredAndUsed() throws Exception {
    command("Настройки");
    Form form = current(Form.class);
    // The items are expected in this order: 0 font size, 1 three check flags, 2 line wrap, 3
    // background colour in hex, 4 light level.
    ChoiceGroup fonts = (ChoiceGroup) form.get(0), flags = (ChoiceGroup) form.get(1);
    ChoiceGroup wrap = (ChoiceGroup) form.get(2);
    assertEquals(Settings.fontSize, fonts.getSelectedIndex());
    assertTrue(flags.isSelected(0) && flags.isSelected(1) && !flags.isSelected(2));
    assertEquals("FBF4C4", ((TextField) form.get(3)).getString());
    assertEquals("100", ((TextField) form.get(4)).getString());

    fonts.setSelectedIndex(1, true);
    flags.setSelectedIndex(2, true);
    wrap.setSelectedIndex(1, true);
    ((TextField) form.get(3)).setString("FF0000");
    ((TextField) form.get(4)).setString("50");
    // Назад stores the fields into Settings and returns to the list. With flags 0 and 1 still set,
    // lightMode reads 3, and the newly set flag 2 gives vibrate 1.
    command("Назад");
    assertSame(Emulator.midlet.ChapterList, display().getCurrent());
    assertEquals(0xFF0000, Settings.background);
    assertEquals(1, Settings.fontSize);
    assertEquals(3, Settings.lightMode);
    assertEquals(1, Settings.vibrate);
    assertEquals(1, Settings.smartWrap);
    assertEquals(50, Settings.lightLevel);

    // the next chapter opened takes the font size and breaks words by syllables
    BookCanvas reader = open(1);
    assertEquals(1, ((SF) get(reader, "font")).getSize());
    // A negative entry in lineLengths marks a line broken inside a word, so finding one shows that
    // wrap choice 1 took effect.
    byte[] lengths = (byte[]) get(reader, "lineLengths");
    int soft = 0;
    for (byte length : lengths) if (length < 0) soft++;
    assertTrue(soft > 0);

    // a colour that is not hex is ignored
    key(-7);
    // The earlier -7 left the reader for the chapter list, whose menu holds Настройки.
    command("Настройки");
    ((TextField) current(Form.class).get(3)).setString("XYZ");
    command("Назад");
    assertSame(Emulator.midlet.ChapterList, display().getCurrent());
    assertEquals(0xFF0000, Settings.background);
  }

  @Test
  public void helpAndAboutOpenFromTheListAndReturnToIt() throws Exception {
    command("Помощь");
    assertEquals("Помощь", current(Form.class).getTitle());
    assertTrue(formText().contains("0 - поиск"));
    command("Назад");
    assertSame(Emulator.midlet.ChapterList, display().getCurrent());

    command("O программе");
    assertEquals("Программа зарегистрирована для Owner (user@mail.example)", formText());
    command("Назад");
    assertSame(Emulator.midlet.ChapterList, display().getCurrent());
  }

  @Test
  public void infoShowsTheTimeTheLineAndTheTotalsAndReturnsToTheReader() throws Exception {
    BookCanvas reader = open(2);
    key(Canvas.KEY_NUM1, Canvas.KEY_NUM8, Canvas.KEY_NUM8, -10);
    String info = formText();
    int lines = (Integer) get(reader, "lineCount");
    // The clock and the percentage vary, so only their form is matched; the line total must equal
    // the reader's lineCount.
    assertTrue(info, info.matches("Время: \\d+:\\d\\d\nТекущая строка:\n  2 \\(\\d+%\\)\n"
        + "Всего строк:\n  " + lines + " \\(2627 симв.\\)\nАвтопрокрутка:\n  8500 мс"));
    command("Назад");
    assertSame(reader, display().getCurrent());
  }

  @Test
  public void searchBoxBackAndAnEmptyOkOnlyReturn() throws Exception {
    BookCanvas reader = open(2);
    key(Canvas.KEY_NUM1, Canvas.KEY_NUM0);
    TextBox box = current(TextBox.class);
    assertEquals("Поиск", box.getTitle());
    command("Назад");
    assertSame(reader, display().getCurrent());

    key(Canvas.KEY_NUM0);
    current(TextBox.class).setString("");
    command("Поиск");
    assertSame(reader, display().getCurrent());
    assertEquals(0, line(reader));
  }
}
