/*
 * Shows a book stored as a resource on a full-screen canvas, splitting the text into lines only
 * when they are needed, and lets keys scroll, set bookmarks, search and auto-scroll. ShowBook
 * calls start, which resets state and starts a worker thread. The worker decodes the text,
 * restores bookmarks from a record store named after the book and measures every line while paint
 * shows a progress bar, then stays in a loop that drives auto-scroll. lineLength measures and
 * caches line lengths; scrollLines, paint and findText read through it and move lineIndex and
 * textOffset together. stop writes the bookmarks and the Settings values back to record stores.
 */
package N;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class BookCanvas extends FullCanvas implements Runnable {

  private final ML midlet;
  private final SF font;
  /**
   * One less than the canvas width; paint draws the scroll bar over the last two pixel columns,
   * and lineLength keeps text narrower than width - 1.
   */
  private int width;
  private int height;
  /**
   * textOffset is the index in text of the first shown line and lineIndex is that line's number;
   * scrollLines keeps them in step by adding or subtracting absolute line lengths.
   */
  private int textOffset;
  private int lineIndex;
  private final short cacheBlock = 128;
  /**
   * Cached length of each measured line, indexed by line number; a negative entry marks a line
   * broken inside a word. The array grows by cacheBlock entries.
   */
  private byte[] lineLengths = new byte[cacheBlock];
  private int lineCapacity = cacheBlock;
  /**
   * lineCount lines are cached so far, and textPos is where the next unmeasured line starts.
   */
  private int lineCount = 0;
  private int textPos = 0;
  private byte lineHeight;
  private int textLength;
  /**
   * Bit 0 is set while the worker waits out the scroll delay; bit 1 is set while the canvas is
   * hidden. The worker keeps waiting while the value is not exactly 1.
   */
  private byte sleepState = 0;
  private byte autoScroll;
  /**
   * The run loop ends as soon as this no longer equals the running thread, so stop only has to set
   * it to null.
   */
  private volatile Thread worker = null;
  /**
   * Line numbers: slot 0 is the resume position written by stop; slots 1 to 9 are set with the
   * star key plus a digit and recalled with the pound key plus a digit.
   */
  private char[] bookmarks = new char[10];
  private byte keyMode = 0;
  /**
   * Nonzero while loading or searching: paint then shows the loading screen and keyRepeated
   * ignores keys. While loading it counts measured characters for the progress bar; findText
   * reuses it as the search position.
   */
  private int progress = 1;
  private String bookName;
  private Image logo = null;

  public byte chapter = 0;
  private char[] text = null;

  /**
   * lineLength compares kinds with < and <=, so vowels, letters and soft signs must keep values
   * below KIND_PUNCT.
   */
  private final byte KIND_VOWEL = 0, KIND_LETTER = 1, KIND_SOFT = 2,
                     KIND_PUNCT = 3, KIND_BREAK = 4, KIND_OTHER = 5;

  /**
   * charKind checks these sets in the order vowels, soft signs, punctuation, so a character listed
   * in several gets the first matching kind.
   */
  private String vowels = "eEyYuUiIoOaAjJ\u0443\u0423\u0435\u0415\u0451\u0401\u044B" +
                          "\u042B\u0430\u0410\u043E\u041E\u044D\u042D\u044F\u042F" +
                          "\u0438\u0418\u044E\u042E";
  private String softSigns = "\u0439\u0419\u044A\u042A\u044C\u042C";
  private String punctuation = "'!,?.-:;\"'";

  /**
   * Decoding table: bytes 0xa0 to 0xbf use index b - 0xa0, and in loadText bytes 0x91 to 0x97 use
   * indices 0x20 to 0x26.
   */
  private String charTable = "\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7" +
      "\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407\u00B0\u00B1\u0406\u0456" +
      "\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457" +
      "`'\u00AB\u00BB\u00B7--";

  /**
   * Caps the character array whatever length the file header gives.
   */
  private int maxTextLength = 100000;

  BookCanvas(ML ml) {
    midlet = ml;
    font = new SF(midlet);
    width = getWidth() - 1;
    height = getHeight();
    try {
      // Record 1 of store "$" holds 11 settings bytes, with scrollDelay little-endian in bytes 0
      // and 1 and background as 24-bit RGB in bytes 8 to 10. A record of any other length is
      // ignored and the defaults stay.
      RecordStore rs = RecordStore.openRecordStore("$", true);
      if (rs.getNumRecords() > 0) {
        byte[] b = rs.getRecord(1);
        if (b.length == 11) {
          Settings.scrollDelay = (char)((b[0] & 0xff) | ((b[1] & 0xff) << 8));
          Settings.lightMode   = b[2];
          Settings.smartWrap   = b[3];
          Settings.vibrate     = b[4];
          Settings.fontSize    = b[5];
          Settings.lightLevel  = b[6];
          chapter              = b[7];
          Settings.background  = (b[8] & 0xff) | ((b[9] & 0xff) << 8) | ((b[10] & 0xff) << 16);
        }
      }
      rs.closeRecordStore();
    } catch (RecordStoreException e) {
    }
    try {
      // If the image fails to load, logo stays null and paint leaves it out.
      logo = Image.createImage("/Images/Reader.gif");
    } catch (Exception e) {}
  }

  /**
   * Skips the three-byte length header and returns the first line of the book, up to 50
   * characters. It stops at a newline, a zero byte or the end of the stream, where read returns
   * -1.
   */
  public String ReadTitle(String SourceFileName) throws Exception {
    int b;
    InputStream is = this.getClass().getResourceAsStream(SourceFileName);
    StringBuffer sb = new StringBuffer();

    b = is.read();
    b = is.read();
    b = is.read();

    b = is.read();
    while ((b > 0) && (sb.length() < 50)) {
      if (b >= 0xc0) b = b + 0x410 - 0xc0;
      else if (b >= 0xa0) b = charTable.charAt(b - 0xa0);

      if (b == '\n') {
        break;
      } else sb.append((char)b);
      b = is.read();
    }

    is.close();

    return sb.toString();
  }

  private boolean loadText(String sourceFileName) {
    boolean valid = true;
    char c;
    int b, byteSum;

    text = null;
    textLength = 0;

    try {
      byteSum = 0;

      InputStream is = this.getClass().getResourceAsStream(sourceFileName);

      // The header is a 24-bit little-endian character count; the array keeps that size.
      int i = is.read() + (is.read() & 0xff) * 256 + (is.read() & 0xff) * 65536;
      if (i > maxTextLength) i = maxTextLength;

      text = new char[i];

      b = is.read();
      i = 0;
      // Bytes from 0xc0 up map by arithmetic to 0x410 onward, so 0xc0 becomes 0x410 and 0xff
      // becomes 0x43f.
      while ((b > 0) && (i < text.length)) {
        byteSum += b;
        c = (char)b;
        if (c >= 0xc0) c = (char)(c + 0x410 - 0xc0);
        else
          if (c >= 0xa0) {
            c = charTable.charAt(c - 0xa0);
          } else {
            if ((c >= 0x91) && (c <= 0x97)) {
              c = charTable.charAt(c - 0x91 + 0x20);
            }
          }
        text[i++] = c;
        b = is.read();
      }

      // the text must be followed by a signature derived from its byte sum and length
      i = byteSum ^ text.length ^ 0x4c6adc6a;
      while (i > 0) {
        if (b != 'A' + i % 58) {
          valid = false;
          break;
        }
        b = is.read();
        i /= 58;
      }

      is.close();

    } catch (Exception e) {
      // On a read failure the exception message becomes the text to show, and valid stays true.
      text = e.getMessage().toCharArray();
    }
    textLength = text.length;

    return valid;
  }

  public void paint(Graphics g) {
    int y, x, n, offset;
    int y2, w;
    boolean soft;
    int i;
    String s;

    g.setColor(Settings.background);
    g.fillRect(0, 0, width + 1, height);
    g.setColor(0x000000);

    if (progress == 0) {
      offset = textOffset;
      n = 0;
      // Centres the leftover pixels: with height 208 and lineHeight 12, the first line starts at y
      // = 4 / 2 = 2.
      y = (height % lineHeight) >> 1;
      while (y + lineHeight <= height) {
        x = lineLength(lineIndex + n);
        if (x == 0) break;
        soft = (x < 0);
        if (soft) x = -x;
        // A trailing newline counts in the line length but is not drawn.
        i = text[offset + x - 1] == 0x0a ? 1 : 0;


        s = new String(text, offset, x - i);

        font.drawString(g, s, 1, y);
        // A line broken inside a word gets a hyphen drawn just after its text.
        if (soft) {
          w = font.stringWidth(s);
          font.drawString(g, "-", w + 1, y);
        }
        offset += x;
        n++;
        y += lineHeight;
      }
      
      
      g.setColor(0x9999cc); g.fillRect(width - 1, 0, 2, height);
      // Maps the first and last visible line onto height - 6 pixels; Math.max avoids dividing by
      // zero when there is only one line. With 101 lines, height 206 and lineIndex 50, the thumb
      // starts at 50 * 200 / 100 + 1 = 101.
      y =          lineIndex     * (height - 6) / Math.max(lineCount - 1, 1) + 1;
      y2 = (lineIndex + n) * (height - 6) / Math.max(lineCount - 1, 1) + 2;
      g.setColor(0xffffff); g.fillRect(width - 1, y, 2, y2 - y + 3);
      g.setColor(0x0000cc); g.fillRect(width - 1, y + 1, 2, y2 - y + 1);
  
    } else {
      if (logo != null) g.drawImage(logo, 1, 8 + (lineHeight - 10) / 2, Graphics.VCENTER | Graphics.LEFT);
      font.drawString(g, "BookReader", 18, 5);
      font.drawString(g, midlet.strLoading, 2, lineHeight + 5);

      if ((text != null) && (textLength > 0)) {
        g.setColor(0x000000);
        g.drawRoundRect(3, 7 + lineHeight * 2, width - 7, 9, 2, 2);
        g.setColor(0x0000dc);
        // Bar length is (width - 10) * progress / textLength; progress starts at 1 and grows as
        // lines are measured.
        g.fillRect(5, 9 + lineHeight * 2, (width - 10) * progress / textLength, 6);
      }
    }
  }

  public void keyPressed(int keyCode) {
    keyRepeated(keyCode);
  }

  private void scrollLines(int n) {
    if (n > 0) {
      while ((n > 0) && (lineLength(lineIndex + 1) != 0)) {
        textOffset += Math.abs(lineLength(lineIndex));
        lineIndex++;
        n--;
      }
      if (n > 0) midlet.Next();
    } else {
      while ((lineIndex > 0) && (n < 0)) {
        lineIndex--;
        textOffset -= Math.abs(lineLength(lineIndex));
        n++;
      }
    }
  }


  public void ShowBook(String bookName) {
    this.bookName = bookName;
    start();
  }

  /**
   * Must be called after bookName is set. The chapter is the number after the first character
   * minus one, so a name ending in "3" gives chapter 2.
   */
  synchronized void start() {
    text = null;
    textLength = 0;

    textOffset = 0;
    lineIndex = 0;
    progress = 1;
    lineLengths = new byte[cacheBlock];
    lineCapacity = cacheBlock;
    lineCount = 0;
    textPos = 0;
    autoScroll = 0;
    chapter = (byte)(Byte.parseByte(bookName.substring(1)) - 1);
    
    // The size is set before the line height is read, because layout and scrolling divide by
    // lineHeight.
    font.setSize(Settings.fontSize);
    lineHeight = font.getHeight();    

    int i = bookmarks.length - 1;
    while (i >= 0) {
      bookmarks[i] = 0;
      i--;
    }
    worker = new Thread(this);
    worker.start();
  }

  synchronized void stop() {
    if (worker != null) {
      autoScroll = 0;

      // Clearing worker ends the run loop; bookmarks are saved only while a book is open.
      worker = null;

      try {
        bookmarks[0] = (char)(lineIndex & 0x7fff);

        // The store is deleted and created again so that record 1 is its only record, which run
        // reads back with getRecord(1).
        RecordStore.deleteRecordStore(bookName);

        RecordStore rs = RecordStore.openRecordStore(bookName, true);
        byte[] b = new byte[20];

        int i = bookmarks.length - 1;
        while (i >= 0) {
          // Each bookmark is stored as two little-endian bytes, 20 bytes in total.
          b[i * 2]     = (byte)bookmarks[i];
          b[i * 2 + 1] = (byte)(bookmarks[i] >> 8);
          i--;
        }
        rs.addRecord(b, 0, b.length);
        rs.closeRecordStore();
      } catch (RecordStoreException e) {
      }
    }

    try {
      RecordStore.deleteRecordStore("$");
      RecordStore rs = RecordStore.openRecordStore("$", true);
      byte[] b = new byte[11];

      b[0]  = (byte)(Settings.scrollDelay & 0xff);
      b[1]  = (byte)(Settings.scrollDelay >> 8 & 0xff);
      b[2]  = Settings.lightMode;
      b[3]  = Settings.smartWrap;
      b[4]  = Settings.vibrate;
      b[5]  = Settings.fontSize;
      b[6]  = Settings.lightLevel;
      b[7]  = chapter;
      b[8]  = (byte)(Settings.background & 0xff);
      b[9]  = (byte)(Settings.background >> 8 & 0xff);
      b[10] = (byte)(Settings.background >> 16 & 0xff);

      rs.addRecord(b, 0, b.length);
      rs.closeRecordStore();
    } catch (RecordStoreException e) {
    }

    progress = 1;
    text = null;
    textLength = 0;
    System.gc();
  }

  public void run() {
    Thread thisThread = Thread.currentThread();

    try {
      if (thisThread == worker) {
        // Loading holds the monitor, so keyRepeated and stop block until it finishes.
        synchronized (this) {
          repaint();

          if (!loadText(bookName)) {
            text = midlet.strProtected.toCharArray();
            textLength = text.length;
          }

          try {
            RecordStore rs = RecordStore.openRecordStore(bookName, true);
            if (rs.getNumRecords() > 0) {
              byte[] b = rs.getRecord(1);
              if (b.length == 20) {
                int i = bookmarks.length - 1;
                while (i >= 0) {
                  bookmarks[i] = (char)((b[i * 2] & 0xff) | ((b[i * 2 + 1] & 0xff) << 8));
                  i--;
                }
              }
            }
            rs.closeRecordStore();
          } catch (RecordStoreException e) {
          }

          int i = 0;
          // Measures every line up front, which fills lineCount; the scroll bar, the bookmark
          // clamp and key 7 depend on it.
          while (lineLength(i) != 0) {
            progress += Math.abs(lineLength(i));
            if (i % 100 == 0) repaint();
            i++;
          }

          // Resumes at the saved line, or at the last one if the text now has fewer lines.
          scrollLines(Math.min(bookmarks[0], lineCount - 1));
          progress = 0;

          repaint();
        }
      }

      while (thisThread == worker) {
        if ((autoScroll > 0) && (Settings.scrollDelay > 0)) {
          synchronized (this) {
            if ((Settings.lightMode & 1) != 0) DeviceControl.setLights(0, Settings.lightLevel);
            sleepState = 1;
            // wait releases the monitor; a notify from keyRepeated cuts the delay short. While the
            // canvas is hidden, bit 1 keeps the worker polling every 200 ms until showNotify
            // clears it.
            this.wait(Settings.scrollDelay);
            while (sleepState != 1) {
              this.wait(200);
            }
            sleepState = 0;
            if (autoScroll > 0) {
              if (Settings.vibrate > 0)
                try {
                  DeviceControl.startVibra(100, 20);
                } catch (IllegalStateException e) {
                }
              keyRepeated(Canvas.KEY_NUM9);
              // Needed because keyRepeated, seeing auto-scroll active, sets autoScroll to 0 at its
              // end.
              autoScroll = 1;
            }
          }
        } else Thread.yield();
      }
    } catch (InterruptedException e) {
    }
  }

  /**
   * Also used for key presses. It is called both from the UI and from the worker while the worker
   * holds the monitor; it takes the monitor, so that its notify wakes the waiting worker.
   */
  public synchronized void keyRepeated(int keyCode) {
    boolean autoScrolling;

    // Keys are ignored until loading or a search has finished.
    if (progress > 0) return;

    // A digit after star or pound uses bookmark slot digit (1 to 9). A jump restarts from the top
    // and scrolls forward, clamped to the last line. keyCode becomes 0 so the switch does nothing
    // more.
    if ((keyCode >= Canvas.KEY_NUM1) && (keyCode <= Canvas.KEY_NUM9) && (keyMode != 0)) {
       if (keyMode == 1) {
         bookmarks[keyCode - Canvas.KEY_NUM1 + 1] = (char)(lineIndex & 0x7fff);
       } else {
         lineIndex = 0;
         textOffset = 0;
         scrollLines(Math.min(bookmarks[keyCode - Canvas.KEY_NUM1 + 1], lineCount - 1));
       }
       keyCode = 0;
    }
    keyMode = 0;

    try {
      // Taken before the switch: any key that does not return ends auto-scroll at the end of this
      // method, except 4 and 6, which clear this flag.
      autoScrolling = (autoScroll != 0);
      switch (keyCode) {
        case Canvas.KEY_NUM0:
          autoScroll = 0;
          midlet.searchDialog();
          break;

        case Canvas.KEY_STAR:
          keyMode = 1;
          break;

        case Canvas.KEY_POUND: keyMode = 2; break;

        case Canvas.KEY_NUM1:
          if (lineIndex > 0) {
            lineIndex = 0;
            textOffset = 0;
          }
          break;
        case -6:
          // While auto-scrolling this key only wakes the worker to page at once; otherwise it
          // falls through and pages down.
          if (autoScrolling) {
            if (sleepState == 1) this.notify();
            return;
          }
        case Canvas.KEY_NUM9: case -4:
                              scrollLines(height / lineHeight);   break;
        case Canvas.KEY_NUM2: case -1: scrollLines(-1);            break;
        case Canvas.KEY_NUM8: case -2: scrollLines(1);             break;
        // Toggles auto-scroll. Starting it pages down at once; stopping it wakes the waiting
        // worker so it sees autoScroll is 0.
        case Canvas.KEY_NUM5: autoScroll = (byte)(autoScrolling ? 0 : 1);
                              if (!autoScrolling) {
                                scrollLines(height / lineHeight);
                              } else if (sleepState == 1) this.notify();
                              repaint();
                              return;

        case Canvas.KEY_NUM4:
          // Keeps the delay between 200 and about 65000 ms (0xfde8 is 65000) in steps of 100.
          if (Settings.scrollDelay < 0xfde8) Settings.scrollDelay += 100;
          autoScrolling = false;
          break;
        case Canvas.KEY_NUM6:
          if (Settings.scrollDelay > 200) Settings.scrollDelay -= 100;
          autoScrolling = false;
          break;

        case Canvas.KEY_NUM3:
        case -3: scrollLines(-height / lineHeight);       break;

        // stop needs the monitor, which this method already holds.
        case -7: stop(); Display.getDisplay(midlet).setCurrent(midlet.ChapterList); return;

        case -10:
          autoScroll = 0;
          midlet.InfoDialog(lineIndex, lineCount, textLength, Settings.scrollDelay);
          break;

        // Scrolls forward by the number of lines after the current one, landing on the last line.
        case Canvas.KEY_NUM7: scrollLines(lineCount - lineIndex - 1); break;

        case -11:
          midlet.exitRequested(); return;
      }

      repaint();

      if ((Settings.lightMode & 2) != 0) DeviceControl.setLights(0, Settings.lightLevel);

      if (autoScrolling) {
        autoScroll = 0;
        if (sleepState == 1) this.notify();
      }

    } catch (IllegalMonitorStateException t) {
    }
  }

  protected void hideNotify() {
    // Setting bit 1 keeps the auto-scroll worker waiting while the canvas is hidden.
    sleepState |= 2;
  }
  
  protected void showNotify() {
    sleepState &= 1;
    repaint();
  }

  private byte charKind(char c) {
    // Order matters: breaks first, then the vowel, soft-sign and punctuation sets; only the
    // remaining Latin and Cyrillic letters count as KIND_LETTER.
    if ((c == 0x0d) || (c == 0x0a)) return KIND_BREAK;
    else if (vowels.indexOf(c) >= 0) return KIND_VOWEL;
      else if (softSigns.indexOf(c) >= 0) return KIND_SOFT;
        else if (punctuation.indexOf(c) >= 0) return KIND_PUNCT;
          else if (((c >= 'A') && (c <= 'Z')) ||
                  ((c >= 'a') && (c <= 'z')) ||
                   (c >= 0x410 && c <= 0x42f) ||
                   (c >= 0x430 && c <= 0x44f)) return KIND_LETTER;

    return KIND_OTHER;
  }

  // Returns the length of line n; a negative value marks a line broken inside a word.
  private int lineLength(int n) {
    // A cached line is returned at once. Otherwise lines are measured in order until line n exists
    // or the text ends, and 0 is returned past the end; callers treat 0 as end of text.
    int i;
    char c;
    int len = 0, lineWidth, lineStart, breakAt, charWidth;
    char now;
    byte wordLetters, wordVowels, prevKind, nowKind;
    byte[] newLineLengths;

    if (lineCount > n) len = lineLengths[n];
    else {
      while ((lineCount <= n) && (textPos < textLength)) {
        if (lineCount >= lineCapacity) {
          newLineLengths = new byte[lineCapacity + cacheBlock];
          System.arraycopy(lineLengths, 0, newLineLengths, 0, lineCapacity);
          lineCapacity += cacheBlock;
          lineLengths = newLineLengths;
        }
        lineLengths[lineCount] = 0;

        lineStart = textPos;
        // Starts at 1 to match the one-pixel left margin used by paint.
        lineWidth = 1;
        i = 0;
        breakAt = 0;
        wordLetters = 0;
        wordVowels = 0;

        // Adds characters until the pixel width or the text runs out. breakAt is the best break
        // found so far.
        while ((lineWidth < width - 1) && (lineStart + i < textLength)) {
          c = text[lineStart + i];

          nowKind = charKind(c);

          if (nowKind == KIND_BREAK) {
            i++;
            breakAt = i;
            break;
          }

          // Hyphenation heuristic: after a vowel, a letter followed by a vowel, or a fourth
          // letter, allows a break before it, where the hyphen still fits.
          if (Settings.smartWrap > 0) {
            switch (nowKind) {
              case KIND_SOFT: wordLetters++; break;
              case KIND_LETTER: wordLetters++;
                if ((wordVowels > 0) && (lineStart + i + 1 < textLength)
                    && (lineWidth + font.charWidth('-') <= width - 1)) {
                  // Example with smart wrap on, for "kontra": k and o count, n and t are followed
                  // by consonants, and r is the fourth letter with a vowel after it, so breakAt
                  // points before r, giving "kont-ra".
                  if (
                      ((wordLetters > 1)
                      && (charKind(text[lineStart + i + 1]) == KIND_VOWEL))
                      || ((wordLetters > 3)
                      && (charKind(text[lineStart + i + 1]) < KIND_PUNCT))
                     ) {
                    wordLetters = 1;
                    wordVowels = 0;
                    breakAt = i;
                  }
                }
                break;
              case KIND_VOWEL: wordVowels++; break;
              case KIND_OTHER: breakAt = i; wordLetters = 0; wordVowels = 0; break;
            }
          }

          charWidth = font.charWidth(c);
          if (lineWidth + charWidth <= width - 1) {
            i++;
            switch (nowKind) {
              // Once a space or other non-letter fits, the break moves to just after it.
              case KIND_OTHER: breakAt = i; wordLetters = 0; wordVowels = 0; break;
            }
            lineWidth += charWidth;
          } else {
            if (breakAt == 0) breakAt = i;
            break;
          }
        }

        // With no break found, or at the end of the text, the line takes every character that fit.
        if ((breakAt == 0) || (lineStart + i == textLength)) breakAt = i;

        len = breakAt;
        if (textLength > lineStart + breakAt + 1) {
          now = text[lineStart + breakAt];
          prevKind = charKind(text[lineStart + breakAt - 1]);
          nowKind = charKind(now);

          // A space at the break joins this line, so the next line does not start with a space. A
          // break between two letter-like characters is stored negative so that paint adds a
          // hyphen.
          if ((now == ' ') && (prevKind != KIND_BREAK)) {
            breakAt++;
            len = breakAt;
          } else if ((prevKind <= KIND_SOFT) && (nowKind <= KIND_SOFT)) {
            len = -breakAt;
          }
        }
        textPos += breakAt;
        lineLengths[lineCount] = (byte)len;
        lineCount++;
      }

      if (lineCount > n) len = lineLengths[n];
    }

    return len;
  }

  /**
   * Cyrillic lowercase from 0x430 to 0x44f shifts down by 0x20, and 0x451 maps to 0x401; anything
   * else goes through Character.toUpperCase.
   */
  private char toUpper(char c) {
    if (c >= 0x430 && c <= 0x44f) return (char)(c - 0x20);
    else if (c == 0x451) return 0x401;

    return Character.toUpperCase(c);
  }

  public void findText(String s) {
    int n;
    String upper;

    if ((s.charAt(0) == '%') || (s.charAt(0) == '#')) {
      try {
        n = Integer.parseInt(s.substring(1));
        if (s.charAt(0) == '%') {
          n = (lineCount - 1) * (n < 0 ? 0 : (n > 100 ? 100 : n)) / 100;
        }
        lineIndex = 0;
        textOffset = 0;
        scrollLines(n);
        return;
      } catch (NumberFormatException e) {
      }
    }

    int len = s.length();
    upper = "";
    n = 0;

    while (n < len) {
      upper += toUpper(s.charAt(n));
      n++;
    }

    boolean found = false;
    // A case-insensitive scan that starts at the first visible line and keeps its position in
    // progress, so keys are ignored during the search.
    progress = textOffset;

    while (progress <= textLength - len) {
      found = true;
      for (int i = 0; i < len; i++)
        if (toUpper(text[progress + i]) != upper.charAt(i)) {
          found = false;
          break;
        }

      if (found) break;

      progress++;
    }

    if (found) {
      // Adds up line lengths from the current line until it passes the match, then scrolls so the
      // matching line is on top.
      n = textOffset;
      int pos = lineIndex;
      while (true) {
        int i;
        i = lineLength(pos);
        if (i == 0) break;
        n += Math.abs(i);
        if (n > progress) {
          scrollLines(pos - lineIndex);
          break;
        }
        pos++;
      }
    } else {
      Alert alert = new Alert(null, midlet.strNotFound, null, AlertType.INFO);
      Display.getDisplay(midlet).setCurrent(alert);
    }

    progress = 0;
    repaint();
  }

}
