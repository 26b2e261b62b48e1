import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** MicroEmulator's default device (176x220) without a window, as org.microemu.app.Headless sets it up. */
final class Emulator {
  /** The app properties of the next start, as a JAD would give them. */
  static final Map<String, String> properties = new HashMap<>();
  private static Common common;

  /** A new launch with the given app properties (name, value, ...) on an empty record store. */
  static Midlet launch(String... nameValues) throws Exception {
    properties.clear();
    // startApp reads MIDlet-Version, so every launch supplies one.
    properties.put("MIDlet-Version", "1.0.0");
    for (int i = 0; i < nameValues.length; i += 2) {
      properties.put(nameValues[i], nameValues[i + 1]);
    }
    // The emulator is set up before the record store is listed or deleted. launch starts from an
    // empty store, while relaunch keeps it.
    Midlet midlet = create();
    clearStore();
    call(midlet, "startApp");
    return midlet;
  }

  /** The next launch: same properties, the record store as the last one left it. */
  static Midlet relaunch() throws Exception {
    Midlet midlet = create();
    call(midlet, "startApp");
    return midlet;
  }

  private static Midlet create() throws Exception {
    if (common == null) {
      EmulatorContext context = new EmulatorContext() {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() { return displayComponent; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
        public boolean platformRequest(String url) { return false; }
      };
      common = new Common(context) {
        @Override
        public String getAppProperty(String key) {
          return properties.get(key);
        }
      };
      // "--rms memory" keeps the store in memory, so it lasts across relaunches within one JVM but
      // not beyond.
      common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory")),
          new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
          J2SEDevice.class);
    }
    // Each start is a fresh launch of the MIDlet: statics back to their first values.
    SlotCanvas.running = true;
    SlotCanvas.needsReload = true;
    // Short phase times and a 5 ms tick keep spins fast, and sound stays off.
    SlotCanvas.phaseDurations = new long[] {5, 5, 5, 5, 5, 5, 5, 5, 1000, 1000};
    SlotCanvas.tickMillis = 5;
    Midlet.activeRequest = null;
    Midlet.soundEnabled = false;
    set(SlotCanvas.class, "jackpotWon", false);
    set(SlotCanvas.class, "message", null);
    Midlet midlet = new Midlet();
    // The MIDlet is registered with the emulator before startApp, which asks for its display and
    // properties.
    MIDletBridge.setCurrentMIDlet(midlet);
    return midlet;
  }

  private static void clearStore() throws Exception {
    if (Arrays.asList(orEmpty(RecordStore.listRecordStores())).contains("settings")) {
      RecordStore.deleteRecordStore("settings");
    }
  }

  private static String[] orEmpty(String[] names) {
    // listRecordStores returns null when no store exists.
    return names == null ? new String[0] : names;
  }

  /** Picks a menu entry (0 play, 1 define keys, 2 exit). */
  static void menu(Midlet midlet, int index) throws Exception {
    List list = shown(List.class);
    // Selecting and then calling commandAction is what an IMPLICIT list does on a select.
    list.setSelectedIndex(index, true);
    midlet.commandAction(List.SELECT_COMMAND, list);
  }

  /** What the display shows once it is of the given type. */
  static <T> T shown(Class<T> type) throws Exception {
    await(() -> type.isInstance(Midlet.display.getCurrent()));
    return type.cast(Midlet.display.getCurrent());
  }

  /** Waits for an alert with this text on screen. */
  static Alert alert(String text) throws Exception {
    await(() -> Midlet.display.getCurrent() instanceof Alert && text.equals(((Alert) Midlet.display.getCurrent()).getString()));
    return (Alert) Midlet.display.getCurrent();
  }

  interface Condition {
    boolean holds() throws Exception;
  }

  static void await(Condition condition) throws Exception {
    // There is a 20-second limit. The failure reports phase, state, lock and screen to show where
    // play stalled.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out in phase " + SlotCanvas.phase + ", state " + SlotCanvas.state + ", locked " + SlotCanvas.inputLocked + ", shown " + (Midlet.display.getCurrent() instanceof Alert ? ((Alert) Midlet.display.getCurrent()).getString() : Midlet.display.getCurrent()));
      }
      Thread.sleep(5);
    }
  }

  /** Starts play from the menu and waits for the game to show (phase 1, or 8 with the key help). */
  static void play(Midlet midlet) throws Exception {
    menu(midlet, 0);
    await(() -> SlotCanvas.phase == 1 || SlotCanvas.phase == 8);
  }

  /** Presses a key on the game and waits until the game takes keys again. */
  static void press(int keyCode) throws Exception {
    Midlet.canvas.keyPressed(keyCode);
    // This returns once the run loop has handled the key and unlocked input, so the next step sees
    // its result.
    await(() -> !SlotCanvas.inputLocked && !SlotCanvas.repaintNeeded);
  }

  /** Ends the MIDlet, and waits for its threads to end, as the host's next launch would find them. */
  /** Whether the last spin key brought the trial notice (s62) instead of a spin. */
  static boolean nagged() throws Exception {
    return !(Boolean) get(SlotCanvas.class, "retryAllowed");
  }

  /** One spin as a user makes it: the trial notice is passed by pressing spin again. */
  static void spin() throws Exception {
    press('6');
    if (nagged()) {
      press('6');
    }
  }

  static void stop(Midlet midlet) throws Exception {
    call(midlet, "destroyApp", true);
    // This waits until no thread runs a run method of Midlet, RequestThread or Watchdog, so the
    // next launch shares no thread with this one.
    await(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
        .noneMatch(frame -> frame.getMethodName().equals("run") && frame.getClassName().matches("Midlet|RequestThread|Watchdog")));
  }

  static Object get(Class<?> type, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(null);
  }

  static void set(Class<?> type, String name, Object value) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  static Object call(Object target, String name, Object... args) throws Exception {
    // The first declared method with this name and argument count is called. Inherited methods are
    // not searched.
    for (Method method : (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        method.setAccessible(true);
        // A Class target means a static method, invoked with no receiver.
        return method.invoke(target instanceof Class ? null : target, args);
      }
    }
    throw new NoSuchMethodException(name);
  }
}
