// Stand-in for the Nokia UI API's DirectUtils, a phone's device API that no registry serves.
// The game only asks for the device graphics and does not use it.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
   public static Object getDirectGraphics(Graphics graphics) {
      // This returns the Graphics itself, where Nokia's returns a DirectGraphics.
      return graphics;
   }
}
