import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;
import org.junit.BeforeClass;
import org.junit.Test;

public class SoundTest {
   /** The MIDI of sound 3, as the file "s" holds it. */
   private static final byte[] NOTE = {0x4d, 0x54, 0x68, 0x64, 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60,
         0x4d, 0x54, 0x72, 0x6b, 0, 0, 0, 0x0c, 0, (byte) 0x90, 0x48, 0x64, 0x30, (byte) 0x80, 0x48, 0, 0, (byte) 0xff, 0x2f, 0};

   @BeforeClass
   public static void warmUpTheSynthesizer() {
      // The first MIDI player of a JVM loads Java's software synthesizer, which can outlast a
      // key's wait on a loaded machine; load it before the game does. With no audio line the call
      // fails at its end.
      try {
         MidiSystem.getSequencer();
      } catch (Exception noAudioLine) {
      }
   }

   @Test
   public void switchingSoundOnInOptionsStartsTheMidiOfSound3() throws Exception {
      Phone.toMainMenu();
      // The MIDI bytes are already held while sound is still off.
      assertArrayEquals(NOTE, (byte[]) ((Object[]) Phone.get("soundResources"))[3]);
      Phone.choose(2);
      Phone.choose(5);
      assertEquals(0, Phone.setting(0));
      // No player exists while sound is off; switching sound on creates one and starts it.
      assertNull(Phone.get("music"));
      Phone.key(Phone.FIRE);
      assertEquals(1, Phone.setting(0));
      // Without an audio line the player does not reach the end of the note, so it stays started.
      Player music = (Player) Phone.get("music");
      assertEquals("audio/midi", music.getContentType());
      assertEquals(Player.STARTED, music.getState());
   }

   @Test
   public void soundSwitchedOnInOptionsAfterNoAtThePromptLoadsAndStartsTheMidi() throws Exception {
      Phone.boot();
      Phone.key(Phone.RIGHT_SOFT);
      // This waits for the prompt to close and for the main menu (0) to be current before opening
      // options.
      Phone.waitFor(() -> !Phone.is("soundPromptActive") && Phone.menu() == 0, 3000);
      Phone.choose(2);
      Phone.choose(5);
      assertEquals(1, Phone.setting(0));
      Player music = (Player) Phone.get("music");
      assertNotNull(music);
      assertEquals(Player.STARTED, music.getState());
   }
}
