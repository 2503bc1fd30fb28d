/*
 * Caches images by id and steps a frame index through an image array as time passes. load and
 * loadSingle share one cache of single-image arrays, so each id is loaded through Device once
 * until init replaces the cache. update advances the frame, and width, height and draw all use the
 * current frame.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A picture with frames: steps to the next frame every 100 ms, looping or stopping on the last.
public class Label
{

    private static Hashtable cache = new Hashtable();

    Image[] frames;

    private boolean loop;

    int frame;

    private int time;

    public static Image[] load(int[] ids)
    {
        Image[] images = new Image[ids.length];
        for(int i = 0; i < ids.length; i++)
            images[i] = loadSingle(ids[i])[0];
        return images;
    }

    public static Image[] loadSingle(int id)
    {
        Integer key = new Integer(id);
        Image[] images = (Image[])cache.get(key);
        if(images == null)
        {
            images = new Image[] {
                Device.loadImage(id)
            };
            cache.put(key, images);
        }
        return images;
    }

    public static void init()
    {
        cache = new Hashtable();
    }

    public Label(Image[] frames, boolean loop)
    {
        this.frames = frames;
        this.loop = loop;
    }

    public void update(int elapsed)
    {
        // Spends time in 100 ms steps and keeps the remainder: 80 ms held plus 150 elapsed gives
        // two steps with 30 left over. Without loop, the frame stays on the last one.
        for(time += elapsed; time >= 100; time -= 100)
            if(frame < frames.length - 1)
                frame++;
            else
            if(loop)
                frame = 0;
    }

    public void setFrame(int i)
    {
        frame = i;
        time = 0;
    }

    public int width()
    {
        return frames[frame].getWidth();
    }

    public int height()
    {
        return frames[frame].getHeight();
    }

    public void draw(Graphics g, int x, int y)
    {
        g.drawImage(frames[frame], x, y, Graphics.HCENTER | Graphics.VCENTER);
    }
}
