import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs GameMidlet in MicroEmulator's headless host, as a phone would, and reaches the game's
 * statics through the class loader the host loaded it with. Keys go in through the canvas's own
 * keyPressed and keyReleased.
 */
final class Phone {
   /**
    * Key codes as this host sends them to the canvas: negative for navigation and soft keys, 48
    * for the '0' digit key.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY_0 = 48;
   private static Common host;
   /**
    * GameScreen as loaded by the host's MIDlet class loader; every launch looks it up again, so
    * reads reach the running game.
    */
   static Class<?> game;

   /** Starts a new host (with an empty record store) and the MIDlet; the JAD lines set app properties. */
   static void boot(String... jadLines) throws Exception {
      // Ends a game still running from an earlier test before a new host replaces it.
      stop();
      // Record stores are kept in memory, on a resizable 240 by 320 device.
      List<String> params = new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320"));
      if (jadLines.length > 0) {
         File jad = File.createTempFile("game", ".jad");
         jad.deleteOnExit();
         try (FileWriter out = new FileWriter(jad)) {
            out.write(String.join("\n", jadLines) + "\n");
         }
         params.addAll(Arrays.asList("--propertiesjad", jad.getPath()));
      }
      params.add("GameMidlet");
      // Headless keeps its Common in a private field; reflection reaches it so the test drives
      // that host directly.
      Field emulator = Headless.class.getDeclaredField("emulator");
      emulator.setAccessible(true);
      host = (Common) emulator.get(new Headless());
      host.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
      // The host's record stores outlive it in this JVM; a new phone starts without them.
      for (String name : recordStores()) {
         MIDletBridge.getRecordStoreManager().deleteRecordStore(name);
      }
      launch();
   }

   /** Boots, answers Yes at the sound prompt and waits for the main menu. */
   static void toMainMenu(String... jadLines) throws Exception {
      boot(jadLines);
      answerYes();
   }

   /**
    * Boots to the main menu with the level progress (settings[4]) that passing levels stores, set
    * at the sound prompt, before the first main menu reads it, instead of playing those levels.
    */
   static void toMainMenuAtLevel(int level) throws Exception {
      boot();
      ((byte[]) get("settings"))[4] = (byte) level;
      answerYes();
   }

   private static void answerYes() throws Exception {
      key(FIRE);
      waitFor(() -> !is("soundPromptActive") && menu() == 0, 5000);
   }

   /**
    * Starts the MIDlet again in the same host, so the record stores are kept, and waits for the
    * sound prompt. The host shows the canvas from a thread of its own; when that lands while the
    * game is still loading, the game skips its prompt, so the start is tried again.
    */
   static void launch() throws Exception {
      // Up to three starts; the third returns whether or not the prompt came up.
      for (int attempt = 1; ; attempt++) {
         stop();
         host.initMIDlet(true);
         // Looked up again after each start, through the loader of the MIDlet now running.
         game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameScreen");
         // Ready once the prompt is up and drawn, or once the menus came up without it.
         waitFor(() -> is("soundPromptActive") && is("confirmActive") && !is("awaitingRepaint") || is("menusInitialized"), 10000);
         if (is("soundPromptActive") || attempt == 3) {
            return;
         }
      }
   }

   /** Destroys the running game's MIDlet as the host does, and waits until it is gone. */
   private static void stop() throws Exception {
      // destroyApp goes through GameMidlet, which shuts the game down before notifyDestroyed.
      if (gameIsCurrent()) {
         MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
         waitFor(() -> !gameIsCurrent(), 5000);
      }
   }

   private static boolean gameIsCurrent() {
      javax.microedition.midlet.MIDlet midlet = MIDletBridge.getCurrentMIDlet();
      // Compared by name: GameMidlet comes from the host's loader, so this test's own GameMidlet
      // class may be a different class object.
      return midlet != null && midlet.getClass().getName().equals("GameMidlet");
   }

   /** Waits until the game has left: its thread has ended and the host no longer runs its MIDlet. */
   static void waitForExit() throws InterruptedException {
      waitFor(() -> get("gameThread") == null, 3000);
      waitFor(() -> !gameIsCurrent(), 3000);
   }

   /** The first record of the host's record store of that name, or null when there is none. */
   static byte[] record(String name) throws Exception {
      // openRecordStore with create false throws for a missing store, so the name is checked
      // first.
      if (!recordStores().contains(name)) {
         return null;
      }
      javax.microedition.rms.RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore(name, false);
      try {
         // Record ids start at 1, so this is the first record added.
         return store.getRecord(1);
      } finally {
         // An open store could not be deleted by the game.
         store.closeRecordStore();
      }
   }

   /** The names of the host's record stores. */
   static List<String> recordStores() {
      String[] names = MIDletBridge.getRecordStoreManager().listRecordStores();
      // listRecordStores returns null, not an empty array, when there are none.
      return names == null ? new ArrayList<>() : Arrays.asList(names);
   }

   static Object get(String name) {
      try {
         // Only static fields: the owner passed to get is null.
         Field field = game.getDeclaredField(name);
         field.setAccessible(true);
         return field.get(null);
      } catch (ReflectiveOperationException e) {
         // Reflection failures become assertion errors, so a renamed field fails the test and
         // names the cause.
         throw new AssertionError(e);
      }
   }

   static int i(String name) {
      return ((Number) get(name)).intValue();
   }

   static boolean is(String name) {
      return (Boolean) get(name);
   }

   static void set(String name, Object value) throws Exception {
      Field field = game.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, value);
   }

   /** A member of one of the game's data objects. */
   static Object member(Object owner, String name) {
      try {
         Field field = owner.getClass().getDeclaredField(name);
         field.setAccessible(true);
         return field.get(owner);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   static int n(Object owner, String name) {
      return ((Number) member(owner, name)).intValue();
   }

   static void setMember(Object owner, String name, Object value) throws Exception {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      field.set(owner, value);
   }

   static Object call(String name, Object... args) {
      // The first method with that name and parameter count is taken; overloads of equal count are
      // not told apart.
      for (Method method : game.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getParameterCount() == args.length) {
            method.setAccessible(true);
            try {
               // Invoked on the running GameScreen, held in its static instance.
               return method.invoke(get("instance"), args);
            } catch (ReflectiveOperationException e) {
               throw new AssertionError(e);
            }
         }
      }
      throw new AssertionError("no method " + name);
   }

   static byte setting(int index) {
      return ((byte[]) get("settings"))[index];
   }

   /**
    * Presses and releases a key, each once the game thread has taken the one before; a question
    * that the key opened takes keys only once it is drawn.
    */
   static void key(int keyCode) throws Exception {
      call("keyPressed", keyCode);
      // Waits for the game thread to take the press from its queue, or for the thread to end when
      // the key closed the game.
      waitFor(() -> i("keyQueueSize") == 0 || get("gameThread") == null, 5000);
      call("keyReleased", keyCode);
      // awaitingRepaint must clear too, so a question this key opened is drawn before the next key
      // arrives.
      waitFor(() -> i("keyQueueSize") == 0 && !is("awaitingRepaint") || get("gameThread") == null, 5000);
      Thread.sleep(60);
   }

   /** The menu on top of the menu stack, or -1 while the stack is empty. */
   static int menu() {
      // menuDepth indexes the top of menuStack.
      return i("menuDepth") < 0 ? -1 : ((int[]) get("menuStack"))[i("menuDepth")];
   }

   /** The items the menu shows, in order. */
   static String items() {
      // visibleItems may be longer than the menu; only the first menuItemCount entries count.
      return Arrays.toString(Arrays.copyOf((int[]) get("visibleItems"), i("menuItemCount")));
   }

   /** Leaves the game as a player does: pause, Main menu, Yes; waits for the main menu. */
   static void quitGame() throws Exception {
      key(RIGHT_SOFT);
      // Menu 2 is the pause menu; item 9 there is Main menu, and Fire answers Yes to leaving.
      waitFor(() -> menu() == 2, 3000);
      choose(9);
      key(FIRE);
      waitFor(() -> !is("inGame") && i("menuDepth") == 0 && menu() == 0, 5000);
   }

   /** The page in view of the help or trophy pages. */
   static int page() {
      return (Integer) call("getProperty", i("currentTrophy"), 1);
   }

   /** The item of the focused menu row. */
   static int focusedItem() {
      return (Integer) call("getProperty", i("focusId"), 1);
   }

   /** Moves the focus down to the item's row and selects it. */
   static void choose(int item) throws Exception {
      // Presses Down at most 12 times; an item not reached by then fails with the menu's number.
      for (int n = 0; n < 12 && focusedItem() != item; n++) {
         key(DOWN);
      }
      if (focusedItem() != item) {
         throw new AssertionError("item " + item + " not in menu " + menu());
      }
      key(FIRE);
   }

   static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
      long end = System.currentTimeMillis() + millis;
      // Polls every 20 ms; on timeout the message carries the game's state.
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out: " + state());
         }
         Thread.sleep(20);
      }
   }

   /** What the phone's screen shows now. */
   static java.awt.image.BufferedImage screen() {
      try {
         // The host's display image is reached through its private emulatorContext.
         Field context = Common.class.getDeclaredField("emulatorContext");
         context.setAccessible(true);
         return (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) ((org.microemu.EmulatorContext) context.get(host))
               .getDisplayComponent().getDisplayImage()).getImage();
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   /** What the game is doing, for a failure's message. */
   private static String state() {
      // Six stack frames show where the game thread is waiting.
      Thread thread = (Thread) get("gameThread");
      return "prompt " + is("soundPromptActive") + ", confirm " + is("confirmActive") + ", menu depth " + i("menuDepth")
            + ", in game " + is("inGame") + ", keys queued " + i("keyQueueSize") + ", game thread at "
            + (thread == null ? "none" : Arrays.toString(Arrays.copyOf(thread.getStackTrace(), 6)));
   }
}
