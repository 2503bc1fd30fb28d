import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The "More games" page, offered when the manifest has the More-Games property.
public final class OptionsMenu
{
    private static Form form;

    // one row per entry: its icon, its title and its info
    public static void show(String[] titles, Image[] pictures, String[] infos, Image[] icons)
    {
        form = App.getInstance().createScreen();
        form.setup(1, titles.length, 0);
        form.setTitle(Device.getString(141), null);
        for(int i = 0; i < titles.length; i++)
        {
            form.addText(i, 1, titles[i] + "\\n" + infos[i], icons[i] == null ? null : new Image[] { icons[i] }, -1);
        }
        Tutorial.open(form);
    }

    public static void handleKey(int k, int type)
    {
        form.handleKey(k, type);
    }

    public static int update(int elapsed)
    {
        return Tutorial.closed(form.update(elapsed));
    }

    public static void paint(Graphics g)
    {
        form.paint(g, 0, 0);
    }
}
