/*
 * Static services shared by the whole program. Texts are loaded lazily in the language picked from
 * the manifest, pictures and sounds are read from resources by number, and sound players are
 * cached by id. Each record store holds a single record, rewritten by deleting and re-creating the
 * store. The soft-key tables are filled here for drawing elsewhere. canvas must be set before
 * getWidth, getHeight or getAction are called, because those read it directly.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// The phone's services: texts, pictures, sounds, records, soft keys and the manifest properties.
public final class Device
{
    /**
     * Assigned from outside; every size and key-mapping call goes through it.
     */
    static Canvas canvas;

    // the trial host, once made; App ticks its timer every frame
    static GameController menu;

    /**
     * The position in this array is the language index used by setLanguage, getLanguageIndex and
     * getLanguages.
     */
    private static final String[] languageCodes = { "en", "fr" };

    // Device.getItem(n) reads the manifest property items[n]
    private static final String[] items =
    {
        null, null, null, null, null, "More-Games", "Tutorial", "Language", null, null,
        "Buy-URL", "Trial-Seconds", "Trial-Launches"
    };

    /**
     * The current language's id-to-text table; null until the first getString or setLanguage.
     */
    private static Hashtable texts;

    private static String[][] languages;

    /**
     * Only meaningful once texts has been loaded, which is why getLanguage calls getString(0)
     * first.
     */
    private static int languageIndex;

    /**
     * Prefetched players keyed by sound id, filled by preload and reused by playSound.
     */
    private static final Hashtable players = new Hashtable();

    /**
     * 0 mutes every sound, and setSoundLevel(0) also stops whatever is playing.
     */
    private static int soundLevel = 3;

    private static boolean musicOn = true;

    private static int vibrateLevel = 3;

    /**
     * When false, writeRecord returns without touching storage; readRecord is not affected.
     */
    private static boolean saving = true;

    // soft keys: the command shown on each side, and each command's label
    static final int[] softKeys = { -1, -1 };

    static final String[] softTexts = new String[2];

    static final String[] keyTexts = new String[25];

    static final Image[] keyIcons = new Image[25];

    static final Font keyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static String getString(int id)
    {
        // The first lookup chooses the language by scanning the codes from the last one down to
        // index 1. If nothing matches, the loop stops at 0, so a missing or unknown Language
        // property (null, or "de") falls back to "en", while "fr" selects index 1.
        if(texts == null)
        {
            String code = getItem(7);
            int i = languageCodes.length - 1;
            while(i > 0 && !languageCodes[i].equals(code))
                i--;
            setLanguage(i);
        }
        // Negative ids return null without a lookup; an id absent from the file also gives null.
        return id < 0 ? null : (String)texts.get(new Integer(id));
    }

    // replaces %0, %1 ... with the arguments
    public static String format(String text, String[] args)
    {
        StringBuffer out = new StringBuffer();
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // Only the single character after '%' is read as the slot, so %0 to %9 are the only
            // placeholders. Example: "%1 of %0" with {"3","5"} gives "5 of 3". A '%' followed by a
            // non-digit or an out-of-range digit is copied as is.
            int slot = i + 1 < text.length() ? text.charAt(i + 1) - '0' : -1;
            if(c == '%' && slot >= 0 && slot < args.length)
            {
                out.append(args[slot]);
                i++;
            } else
            {
                out.append(c);
            }
        }
        return out.toString();
    }

    // each language's own name and its word for "Select"
    public static String[][] getLanguages()
    {
        // Each language file is read once and cached; entries 0 and 1 of every file become that
        // language's name and select word. This is separate from the active texts table.
        if(languages == null)
        {
            languages = new String[languageCodes.length][];
            for(int i = 0; i < languageCodes.length; i++)
            {
                Hashtable t = loadTexts(languageCodes[i]);
                languages[i] = new String[] { (String)t.get(new Integer(0)), (String)t.get(new Integer(1)) };
            }
        }
        return languages;
    }

    public static int getLanguageIndex()
    {
        return languageIndex;
    }

    public static void setLanguage(int index)
    {
        languageIndex = index;
        // Replaces the whole table, so texts already fetched stay as they were. index must be a
        // valid position in languageCodes.
        texts = loadTexts(languageCodes[index]);
    }

    public static String getLanguage()
    {
        // Forces the lazy language choice so languageIndex is set before it is read.
        getString(0);
        return languageCodes[languageIndex];
    }

    // reads /lang/<code>.txt: one id=text a line
    private static Hashtable loadTexts(String code)
    {
        // Any failure, such as a missing resource or a non-numeric id, ends the read and returns
        // whatever was parsed up to that point, possibly an empty table.
        Hashtable table = new Hashtable();
        StringBuffer line = new StringBuffer();
        try
        {
            InputStream in = Device.class.getResourceAsStream("/lang/" + code + ".txt");
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            // End of stream is treated like a newline, so a last line without '\n' is still
            // parsed.
            for(int c = reader.read(); ; c = reader.read())
            {
                if(c == '\n' || c == -1)
                {
                    // trim also removes a trailing '\r' from files with CRLF line endings.
                    String s = line.toString().trim();
                    int eq = s.indexOf('=');
                    // Lines with no '=' or with '=' as their first character are skipped. A
                    // repeated id keeps the last value read.
                    if(eq > 0)
                        table.put(new Integer(Integer.parseInt(s.substring(0, eq))), s.substring(eq + 1));
                    line.setLength(0);
                    if(c == -1)
                        break;
                } else
                {
                    line.append((char)c);
                }
            }
            reader.close();
        }
        catch(Exception _ex) { }
        return table;
    }

    /**
     * Returns null when /img/<id>.png is missing or unreadable.
     */
    public static Image loadImage(int id)
    {
        try
        {
            return Image.createImage("/img/" + id + ".png");
        }
        catch(Exception _ex)
        {
            return null;
        }
    }

    /**
     * On failure nothing is cached, so a later playSound tries again.
     */
    public static void preload(int id)
    {
        try
        {
            Player p = Manager.createPlayer(Device.class.getResourceAsStream("/snd/" + id + ".wav"), "audio/x-wav");
            p.prefetch();
            players.put(new Integer(id), p);
        }
        catch(Exception _ex) { }
    }

    // loops -1 plays forever: that is music, played only when music is on
    public static void playSound(int id, int loops)
    {
        // && binds tighter than ||: sound level 0 mutes everything, and music (negative loops) is
        // also muted when music is off.
        if(soundLevel == 0 || loops < 0 && !musicOn)
            return;
        // Loads on first use. If loading fails, p is null and the exception in the try below is
        // swallowed, so nothing plays.
        if(players.get(new Integer(id)) == null)
            preload(id);
        Player p = (Player)players.get(new Integer(id));
        try
        {
            // Stopping and rewinding first makes a sound that is already playing restart from its
            // beginning.
            p.stop();
            p.setMediaTime(0);
            p.setLoopCount(loops);
            p.start();
        }
        catch(Exception _ex) { }
    }

    public static void stopAll()
    {
        // Each player is stopped in its own try, so one failure does not keep the rest playing.
        for(Enumeration e = players.elements(); e.hasMoreElements(); )
            try
            {
                ((Player)e.nextElement()).stop();
            }
            catch(Exception _ex) { }
    }

    public static int getSoundLevel()
    {
        return soundLevel;
    }

    public static void setSoundLevel(int value)
    {
        soundLevel = value;
        // Setting the level to 0 stops all players at once.
        if(value == 0)
            stopAll();
    }

    public static boolean isMusicOn()
    {
        return musicOn;
    }

    public static void setMusicOn(boolean on)
    {
        // Turning music off stops every cached player, including sound effects.
        musicOn = on;
        if(!on)
            stopAll();
    }

    public static int getVibrateLevel()
    {
        return vibrateLevel;
    }

    public static void setVibrateLevel(int value)
    {
        vibrateLevel = value;
    }

    // each store holds one record
    public static byte[] readRecord(String name)
    {
        try
        {
            // false means a missing store is not created; the exception then makes this return
            // null.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            // The record is taken as id 1. writeRecord deletes the store first, so its single
            // record is the first one added to a fresh store, which gets id 1.
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        }
        catch(Exception _ex)
        {
            return null;
        }
    }

    /**
     * Deleting first keeps the one-record-per-store rule that readRecord relies on. A delete
     * failure (for example, no store yet) is ignored.
     */
    public static void writeRecord(String name, byte[] data)
    {
        if(!saving)
            return;
        try
        {
            RecordStore.deleteRecordStore(name);
        }
        catch(Exception _ex) { }
        try
        {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        }
        catch(Exception _ex) { }
    }

    public static void setEnabled(boolean on)
    {
        saving = on;
    }

    /**
     * Only the label text (looked up through getString) and the icon are kept, indexed by id,
     * which must be below 25.
     */
    public static void defineKey(int id, int textId, Image icon, int kind)
    {
        keyTexts[id] = getString(textId);
        keyIcons[id] = icon;
    }

    public static void showCommand(int command, int side)
    {
        softKeys[side] = command;
    }

    public static void reset()
    {
        softKeys[0] = softKeys[1] = -1;
        softTexts[0] = softTexts[1] = null;
    }

    public static void setSoftKey(int side, String text)
    {
        softTexts[side] = text;
    }

    public static String getItem(int n)
    {
        // Slots whose name is null return null without reading the manifest. An n outside 0..12
        // throws.
        return items[n] != null ? App.getInstance().getAppProperty(items[n]) : null;
    }

    public static int getWidth()
    {
        return canvas.getWidth();
    }

    public static int getHeight()
    {
        return canvas.getHeight();
    }

    // the game action as the number key that means it, else the key itself
    public static int getAction(int key)
    {
        // Maps game actions onto number keys so callers only compare number keys. A phone's up
        // arrow and key 2 both return KEY_NUM2; any other key comes back unchanged.
        switch(canvas.getGameAction(key))
        {
        case Canvas.UP:
            return Canvas.KEY_NUM2;
        case Canvas.LEFT:
            return Canvas.KEY_NUM4;
        case Canvas.FIRE:
            return Canvas.KEY_NUM5;
        case Canvas.RIGHT:
            return Canvas.KEY_NUM6;
        case Canvas.DOWN:
            return Canvas.KEY_NUM8;
        }
        return key;
    }

    public static GameController createMenu()
    {
        // Created on the first call and shared after that.
        if(menu == null)
            menu = new GameController();
        return menu;
    }
}
