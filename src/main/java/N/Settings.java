/*
 * Holds reader options as mutable static fields; BookCanvas loads them in its constructor, reads
 * them while running and saves them in stop.
 */
package N;

final class Settings {
  public static char scrollDelay = 8500;

  public static byte lightMode = 3;

  public static byte smartWrap = 0;

  public static byte vibrate = 0;
        
  public static byte fontSize = 3;

  public static byte lightLevel = 100;

  public static int background = 0xfbf4c4;

  public static String defaultAuthor = 
    "Owner (user@mail.example)                                                                                     ";

}
