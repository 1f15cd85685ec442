/*
 * Boots with the URL app property set, expects menu item 13, chooses it, and requires the MIDlet
 * to exit and the host to report that URL in a message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class WebLinkTest {
   @Test
   public void webLinkShownWithTheUrlPropertyHandsTheUrlToThePlatformAndExits() throws Exception {
      // The headless host's platformRequest answers false and reports the URL as a message.
      List<String> messages = new CopyOnWriteArrayList<>();
      // Added before boot so that no message of the run is missed; the copy-on-write list may be
      // read here while the listener appends.
      Message.addListener((level, title, text, error) -> messages.add(text));
      Phone.toMainMenu("X-Mrg-GMG-URL: http://localhost/");
      assertEquals("http://localhost/", MIDletBridge.getCurrentMIDlet().getAppProperty("X-Mrg-GMG-URL"));
      assertEquals("[1, 2, 3, 26, 16, 13, 4]", Phone.items());
      Phone.choose(13);
      Phone.waitForExit();
      Phone.waitFor(() -> !messages.isEmpty(), 3000);
      assertTrue(messages.get(0), messages.get(0).endsWith("following URL: http://localhost/"));
   }
}
