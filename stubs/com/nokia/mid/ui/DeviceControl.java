// Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the emulator has no
// backlight and no vibra, so this only keeps the state that the phone's would take.
package com.nokia.mid.ui;

public class DeviceControl {
  private static int lightLevel;
  private static long vibraDuration;

  /**
   * num is ignored; on Nokia phones it selects the light.
   */
  public static void setLights(int num, int level) {
    lightLevel = level;
  }

  public static void startVibra(int frequency, long duration) {
    vibraDuration = duration;
  }
}
