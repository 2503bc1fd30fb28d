import static org.junit.Assert.fail;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

// Boots the real DC Wall MIDlet in MicroEmulator, headless, in the test's own JVM (one boot a JVM),
// and presses its keys as a player would.
public final class Phone
{
    public static void boot(String... properties) throws Exception
    {
        boot(null, null, properties);
    }

    // store/record: a record store that is already on the phone (as left by an earlier start)
    public static void boot(String store, byte[] record, String... properties) throws Exception
    {
        // A temporary JAD that names the MIDlet class and adds any extra properties.
        File jad = File.createTempFile("dcwall", ".jad");
        jad.deleteOnExit();
        try (PrintWriter out = new PrintWriter(jad, "UTF-8")) {
            out.println("MIDlet-1: DC Wall,,DCWall");
            out.println("MIDlet-Name: DC Wall");
            out.println("MIDlet-Vendor: DC Wall developers");
            out.println("MIDlet-Version: 1.0.0");
            for (String p : properties)
                out.println(p);
        }
        Headless headless = new Headless();
        // The emulator is a private field, so it is reached by reflection.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(headless);
        // With --rms memory each boot starts with empty stores. The system class loader lets the
        // tests read DCWall's static fields directly.
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", jad.getPath(), "DCWall")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // The record is added before the MIDlet starts, so it is read at start.
        if (store != null)
            emulator.getRecordStoreManager().openRecordStore(store, true).addRecord(record, 0, record.length);
        emulator.initMIDlet(true);
    }

    public static void press(int code)
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        // The 120 ms gives the game thread time to act on the event.
        pause(120);
    }

    public static void release(int code)
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        pause(120);
    }

    public static void key(int code)
    {
        press(code);
        release(code);
    }

    public static void pause(int ms)
    {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void waitFor(BooleanSupplier condition, String what)
    {
        // Checks every 20 ms and fails after 20 s.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); pause(20))
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for: " + what);
    }

    // the form that DCWall shows now
    public static Form form()
    {
        return ((Form[]) get("screens"))[DCWall.currentScreen];
    }

    // one of DCWall's private static values
    public static Object get(String name)
    {
        try {
            Field field = DCWall.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    // moves the cursor down to the row and picks it with fire
    public static void pick(int row)
    {
        // Gives up after 21 presses of down.
        for (int i = 0; form().cursor != row; i++) {
            if (i > 20)
                fail("row " + row + " never focused");
            key(-2);
        }
        key(-5);
    }

    // the start as a player goes through it: English, the trial intro, sound on, splash and attract skipped
    public static void toMainMenu()
    {
        // Screens 0 and 7 are the loading bar.
        waitFor(() -> DCWall.screen != 0 && DCWall.screen != 7, "the loading bar to end");
        while (DCWall.screen != 1 || DCWall.currentScreen != 2) {
            int screen = DCWall.screen, current = DCWall.currentScreen;
            // Screens 2 and 9 go on with fire; the others go on with the left soft key.
            key(screen == 2 || screen == 9 ? -5 : -6);
            // Waits for the screen to change, so the next key is not sent to the old screen.
            waitFor(() -> DCWall.screen != screen || DCWall.currentScreen != current, "the screen after " + screen + "/" + current);
            waitFor(() -> DCWall.screen != 0 && DCWall.screen != 7, "the loading bar to end");
        }
    }
}
