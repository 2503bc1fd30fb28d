import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The tutorial page, offered when the manifest has the Tutorial property.
public final class Tutorial
{
    private static Form form;

    public static void show(String text)
    {
        form = App.getInstance().createScreen();
        form.setup(1, 1, 0);
        form.setTitle(Device.getString(144), null);
        form.addText(0, 1, text, (Image[])null, -1);
        open(form);
    }

    // sets up a page's Back key and shows it (More games too)
    static void open(Form page)
    {
        page.setLayout(5, 1);
        page.layout(Device.getWidth(), Device.getHeight());
        page.show();
    }

    public static void handleKey(int k, int type)
    {
        form.handleKey(k, type);
    }

    // 1 once Back is chosen, else 0
    public static int update(int elapsed)
    {
        return closed(form.update(elapsed));
    }

    static int closed(int[] event)
    {
        return event != null && event[0] == 0 && event[1] == 5 ? 1 : 0;
    }

    public static void paint(Graphics g)
    {
        form.paint(g, 0, 0);
    }
}
