package N;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen that ML.startApp loads by name. equals() hands it the MIDlet and then the next
 * screen, which a key press brings up.
 */
final class Splash extends Canvas {

  private ML midlet;
  private Displayable next;
  private Image logo = null;

  Splash() {
    try {
      // If the image is missing or unreadable, logo stays null and paint draws only the title.
      logo = Image.createImage("/Images/Reader.gif");
    } catch (Exception e) {}
  }

  /**
   * Always answers false; an ML sets the MIDlet, and anything else is cast to the next screen, so
   * an argument that is neither throws ClassCastException.
   */
  public boolean equals(Object o) {
    if (o instanceof ML) midlet = (ML)o;
    else next = (Displayable)o;
    return false;
  }

  /**
   * The logo, title and background of the reader's loading screen.
   */
  protected void paint(Graphics g) {
    g.setColor(Settings.background);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setColor(0x000000);
    if (logo != null) g.drawImage(logo, 1, 8, Graphics.VCENTER | Graphics.LEFT);
    g.drawString("BookReader", 18, 5, Graphics.TOP | Graphics.LEFT);
  }

  protected void keyPressed(int keyCode) {
    // Whatever the key code, it shows the screen that equals set last.
    Display.getDisplay(midlet).setCurrent(next);
  }
}
