/*
 * Opens chapters from the list and checks the reader through its private fields: scrolling, moving
 * to the next chapter, line breaking, painting, auto-scroll, bookmarks, resuming and search. The
 * helpers turn lineHeight, lineCount, textOffset and lineLengths into pages and positions. Every
 * test shares one start of the MIDlet, so tests that change static Settings put back the values
 * the others expect.
 */
package N;

import static N.Emulator.current;
import static N.Emulator.display;
import static N.Emulator.get;
import static N.Emulator.key;
import static N.Emulator.line;
import static N.Emulator.open;
import static N.Emulator.search;
import static N.Emulator.text;
import static N.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.ui.DeviceControl;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The reader's jobs, from the chapter list, on the shipped chapters and the tests' damaged /3 and one-line /4. */
public class ReaderTest extends SharedStart {
  /**
   * Counts whole lines per screen, dropping the remainder: a height of 320 with 14-pixel lines
   * gives 22.
   */
  private static int page(BookCanvas reader) {
    return reader.getHeight() / (Byte) get(reader, "lineHeight");
  }

  private static int lines(BookCanvas reader) {
    return (Integer) get(reader, "lineCount");
  }

  /** Whether the reader's current line holds the character at this index of the text. */
  private static boolean onLine(BookCanvas reader, int index) {
    // textOffset is where the current line starts in the text. The length is taken as an absolute
    // value because a negative one marks a hyphenated line.
    int offset = (Integer) get(reader, "textOffset");
    return offset <= index && index < offset + Math.abs(((byte[]) get(reader, "lineLengths"))[line(reader)]);
  }

  @Test
  public void aChapterWithAChangedByteShowsThatItIsDamaged() throws Exception {
    // Chapter /3 fails its check, so the reader shows strProtected in place of its text.
    assertEquals(Emulator.midlet.strProtected, text(open(3)));
  }

  @Test
  public void keysScrollByLinesAndPages() throws Exception {
    BookCanvas reader = open(1);
    int page = page(reader);
    key(Canvas.KEY_NUM1);
    key(Canvas.KEY_NUM8);
    assertEquals(1, line(reader));
    key(-2, -2, Canvas.KEY_NUM2);
    assertEquals(2, line(reader));
    key(-1, Canvas.KEY_NUM9);
    assertEquals(1 + page, line(reader));
    key(-4, -6);
    assertEquals(1 + 3 * page, line(reader));
    key(Canvas.KEY_NUM3, -3);
    assertEquals(1 + page, line(reader));
    key(Canvas.KEY_NUM7);
    assertEquals(lines(reader) - 1, line(reader));
    key(Canvas.KEY_NUM1);
    assertEquals(0, line(reader));
    assertEquals(0, get(reader, "textOffset"));
  }

  @Test
  public void scrollingPastTheEndOpensTheNextChapterButNotAfterTheLast() throws Exception {
    BookCanvas reader = open(1);
    // From the last line, 8 loads the next chapter. chapter counts from 0, so 1 is the second, and
    // the list selection follows it.
    key(Canvas.KEY_NUM7, Canvas.KEY_NUM8);
    waitFor(() -> reader.chapter == 1 && (Integer) get(reader, "progress") == 0);
    assertTrue(text(reader).startsWith("Глава 2. Посёлок\n"));
    assertEquals(1, Emulator.midlet.ChapterList.getSelectedIndex());

    key(-7);
    open(4);
    key(Canvas.KEY_NUM7, Canvas.KEY_NUM8);
    // The reader from open(1) is checked after open(4), so the list is expected to show that same
    // canvas again. Past the end of the last chapter, 8 stays on its last line.
    assertEquals(3, reader.chapter);
    assertEquals(lines(reader) - 1, line(reader));
    assertEquals(3, Emulator.midlet.ChapterList.getSelectedIndex());
  }

  @Test
  public void aLastLineWithNoNewlineIsShownWholeAndOneLineIsPainted() throws Exception {
    BookCanvas reader = open(4);
    assertEquals(1, lines(reader));
    // lineLengths holds bytes, so one line can cover the whole text only while it is at most 127
    // characters.
    assertEquals(text(reader).length(), ((byte[]) get(reader, "lineLengths"))[0]);
    reader.paint(Image.createImage(reader.getWidth(), reader.getHeight()).getGraphics());
  }

  @Test
  public void aScreenOfWholeLinesShowsAsManyLinesAsAPageSteps() throws Exception {
    // The font size is read when a chapter opens, so it is set before open(1) and put back after
    // the paint.
    Settings.fontSize = 1;
    BookCanvas reader = open(1);
    int lineHeight = (Byte) get(reader, "lineHeight"), page = page(reader);
    Field height = BookCanvas.class.getDeclaredField("height");
    height.setAccessible(true);
    // A height of exactly page whole lines makes the last line end at the bottom edge. The real
    // height is restored right after painting.
    height.setInt(reader, page * lineHeight);
    Image image = Image.createImage(reader.getWidth(), reader.getHeight());
    reader.paint(image.getGraphics());
    height.setInt(reader, reader.getHeight());
    Settings.fontSize = 3;
    int[] lastLine = new int[reader.getWidth() * lineHeight];
    // Reads the last line's band, leaving out the two rightmost columns. A pixel counts as drawn
    // when it is non-zero and not the background colour.
    image.getRGB(lastLine, 0, reader.getWidth(), 0, (page - 1) * lineHeight, reader.getWidth() - 2, lineHeight);
    boolean drawn = false;
    for (int pixel : lastLine) drawn |= pixel != 0 && (pixel & 0xffffff) != Settings.background;
    assertTrue(drawn);
  }

  @Test
  public void autoScrollStepsAPageEachDelayWithLightsAndVibra() throws Exception {
    BookCanvas reader = open(1);
    int page = page(reader);
    Settings.scrollDelay = 300;
    Settings.lightMode = 1;
    Settings.lightLevel = 77;
    Settings.vibrate = 1;
    key(Canvas.KEY_NUM1, Canvas.KEY_NUM5);
    // 5 starts auto-scroll and steps one page at once. Reaching a second page within the wait
    // shows the timer works.
    assertEquals(page, line(reader));
    waitFor(() -> line(reader) >= 2 * page);
    assertEquals(77, get(DeviceControl.class, "lightLevel"));
    assertEquals(20L, get(DeviceControl.class, "vibraDuration"));

    // 4 and 6 change the delay and leave it running; the left soft key steps at once
    key(Canvas.KEY_NUM4);
    // 4 adds 100 ms, turning 300 into 400, and three presses of 6 bring it down to 200.
    assertEquals(400, Settings.scrollDelay);
    key(Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM6);
    assertEquals(200, Settings.scrollDelay);
    Settings.scrollDelay = 5000;
    // The 600 ms wait lets a step due under the short delay pass first. After that, with 5000 ms,
    // no timed step falls in the next 500 ms, so the one-page move comes from -6.
    Thread.sleep(600);
    int before = line(reader);
    key(-6);
    Thread.sleep(500);
    assertEquals(before + page, line(reader));
    // any other key stops it
    key(Canvas.KEY_NUM8);
    assertEquals((byte) 0, get(reader, "autoScroll"));
    Settings.scrollDelay = 0xfde8;
    key(Canvas.KEY_NUM4);
    // With auto-scroll stopped, 4 leaves a delay of 0xfde8 unchanged.
    assertEquals(0xfde8, Settings.scrollDelay);

    // 5 again stops it
    Settings.scrollDelay = 300;
    key(Canvas.KEY_NUM5, Canvas.KEY_NUM5);
    int stopped = line(reader);
    Thread.sleep(700);
    // 700 ms covers two 300 ms delays, so a running auto-scroll would have moved the line.
    assertEquals(stopped, line(reader));
  }

  @Test
  public void bookmarksAndTheLastLineAreKeptWithTheChapter() throws Exception {
    BookCanvas reader = open(2);
    // 1 then 9 puts the line one page down. * with 3 stores it, 7 moves away, and # with 3 comes
    // back.
    key(Canvas.KEY_NUM1, Canvas.KEY_NUM9);
    int marked = line(reader);
    key(Canvas.KEY_STAR, Canvas.KEY_NUM3, Canvas.KEY_NUM7);
    key(Canvas.KEY_POUND, Canvas.KEY_NUM3);
    assertEquals(marked, line(reader));

    key(Canvas.KEY_NUM8, -7);
    reader = open(2);
    // Reopening resumes on the line left, one past the mark, and bookmark 3 is still kept.
    assertEquals(marked + 1, line(reader));
    key(Canvas.KEY_NUM1, Canvas.KEY_POUND, Canvas.KEY_NUM3);
    assertEquals(marked, line(reader));
  }

  @Test
  public void aLineOrBookmarkPastTheEndAfterAFontChangeGoesToTheLastLine() throws Exception {
    BookCanvas reader = open(1);
    // The last line is stored both as the resume line and as bookmark 5. Under font size 1 the
    // chapter has fewer lines, so both must fall back to its last line.
    key(Canvas.KEY_NUM7, Canvas.KEY_STAR, Canvas.KEY_NUM5, -7);
    Settings.fontSize = 1;
    reader = open(1);
    Settings.fontSize = 3;
    assertEquals(0, reader.chapter);
    assertEquals(lines(reader) - 1, line(reader));
    key(Canvas.KEY_NUM1, Canvas.KEY_POUND, Canvas.KEY_NUM5);
    assertEquals(0, reader.chapter);
    assertEquals(lines(reader) - 1, line(reader));
  }

  @Test
  public void searchFindsTextFromTheCurrentLineAndGoesToAPercentOrALine() throws Exception {
    BookCanvas reader = open(2);
    String upper = text(reader).toUpperCase();
    // Positions come from an upper-cased copy, so the lower-case query must still find the first
    // match.
    int first = upper.indexOf("СЕМЁН"), second = upper.indexOf("СЕМЁН", first + 1);
    key(Canvas.KEY_NUM1);
    search("семён");
    assertTrue(line(reader) > 0 && onLine(reader, first));
    // Search begins at the current line, so 8 moves past the first match before the second search.
    key(Canvas.KEY_NUM8);
    search("СЕМЁН");
    assertTrue(onLine(reader, second));

    int at = line(reader);
    search("нет такого текста");
    assertEquals(Emulator.midlet.strNotFound, Emulator.dismissAlert());
    assertSame(reader, current(BookCanvas.class));
    assertEquals(at, line(reader));

    search("%50");
    assertEquals((lines(reader) - 1) / 2, line(reader));
    search("%500");
    assertEquals(lines(reader) - 1, line(reader));
    search("%-5");
    assertEquals(0, line(reader));
    search("#20");
    assertEquals(20, line(reader));
    search("#x");
    Emulator.dismissAlert();
    assertEquals(20, line(reader));
  }

  /** Reads the lines of chapter 1 as the reader breaks them, and checks what each shows. */
  private static void checkLines(boolean bySyllables) throws Exception {
    Settings.smartWrap = (byte) (bySyllables ? 1 : 0);
    BookCanvas reader = open(1);
    SF font = (SF) get(reader, "font");
    int width = (Integer) get(reader, "width");
    String text = text(reader);
    byte[] lengths = (byte[]) get(reader, "lineLengths");
    int offset = 0, soft = 0;
    for (int i = 0; i < lines(reader); i++) {
      // Lines are rebuilt by slicing the text with the absolute lengths in order, so together they
      // must cover the whole text.
      String line = text.substring(offset, offset + Math.abs(lengths[i]));
      offset += line.length();
      // A line may start with a space only right after a newline, so the spaces at a break stay at
      // the end of the line before.
      assertTrue(line, !line.startsWith(" ") || text.charAt(offset - line.length() - 1) == '\n');
      // A soft break has a letter on each side. The 1-pixel left margin plus the line and its
      // hyphen must fit within width - 1.
      if (lengths[i] < 0) {
        soft++;
        assertTrue(line, Character.isLetter(line.charAt(line.length() - 1)));
        assertTrue(line, Character.isLetter(text.charAt(offset)));
        // the hyphen is drawn after the line, left of the scroll bar
        assertTrue(line, 1 + font.stringWidth(line) + font.charWidth('-') <= width - 1);
      } else {
        // A hard break falls at the end of the text or beside a non-letter, and the trimmed line
        // must fit the same width.
        assertTrue(line, offset == text.length()
            || !Character.isLetter(line.charAt(line.length() - 1)) || !Character.isLetter(text.charAt(offset)));
        assertTrue(line, 1 + font.stringWidth(line.trim()) <= width - 1);
      }
    }
    assertEquals(text.length(), offset);
    assertEquals(bySyllables, soft > 0);
    key(-7);
  }

  @Test
  public void linesBreakBetweenWordsOrBetweenSyllablesWithAHyphen() throws Exception {
    checkLines(false);
    checkLines(true);
    // smartWrap is static and shared, so it is put back to 0 for the other tests.
    Settings.smartWrap = 0;
  }
}
