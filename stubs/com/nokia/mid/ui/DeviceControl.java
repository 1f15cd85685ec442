// Stand-in for the Nokia UI API's DeviceControl, a phone's device API that no registry serves.
// Vibration is a device, so it does nothing here.
package com.nokia.mid.ui;

public class DeviceControl {
   /**
    * This stub ignores both arguments; Nokia's startVibra throws IllegalArgumentException for an
    * out-of-range frequency or a negative duration.
    */
   public static void startVibra(int frequency, long duration) {
   }

   public static void stopVibra() {
   }
}
