/*
 * Runs a MIDlet's lifecycle and its frame loop. startApp builds one full-screen canvas and starts
 * a thread that, about every 40 ms, drains the key events the canvas queued, calls the subclass's
 * update and then repaints synchronously. Key presses arrive on the UI thread and reach handleKey
 * only through the synchronized queue, so the subclass's key and update code run on the frame
 * thread. Soft keys are remapped to commands from Device.softKeys, whose labels the canvas draws
 * over the subclass's picture. Setting exitRequested ends the loop, which then destroys the
 * MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// The MIDlet base: a full-screen canvas, the frame thread, the key queue and the soft key labels.
public abstract class App extends MIDlet implements Runnable
{
    /**
     * Set by the constructor, so getInstance and launchUrl work only once a MIDlet has been
     * constructed; the last one constructed wins.
     */
    private static App instance;

    /**
     * Read by the frame loop on each pass; once true, the loop finishes its current frame and then
     * calls destroyApp(true).
     */
    public boolean exitRequested;

    /**
     * Makes destroyApp run its body once, whether the platform calls it or the loop's end does.
     */
    private boolean destroyed;

    private Canvas canvas;

    private long lastFrame;

    private int elapsed;

    // key events waiting for the frame thread: code, type pairs
    private final int[] keyQueue = new int[64];

    /**
     * Number of ints in use, always even; the 64 slots hold 32 events, and queue drops new events
     * while the queue is full.
     */
    private int queued;

    public App()
    {
        instance = this;
    }

    public static App getInstance()
    {
        return instance;
    }

    public abstract Form createScreen();

    public abstract void handleKey(int key, int type);

    public abstract void onStateChange(int event);

    public abstract void update(int elapsed);

    public abstract void paint(Graphics g);

    protected void startApp()
    {
        // A canvas already exists, so this is a resume after a pause: report event 1 rather than
        // building the canvas again.
        if(canvas != null)
        {
            onStateChange(1);
            return;
        }
        canvas = new Screen();
        canvas.setFullScreenMode(true);
        Device.canvas = canvas;
        Display.getDisplay(this).setCurrent(canvas);
        // Event 2 marks the first start, and the frame thread begins only after the canvas is
        // current.
        onStateChange(2);
        new Thread(this).start();
    }

    protected void pauseApp()
    {
        onStateChange(0);
    }

    public void destroyApp(boolean unconditional)
    {
        if(destroyed)
            return;
        destroyed = exitRequested = true;
        Device.stopAll();
        notifyDestroyed();
    }

    public void run()
    {
        resetClock();
        while(!exitRequested)
        {
            long now = System.currentTimeMillis();
            // Milliseconds since the previous pass, or since resetClock on the first pass; passed
            // to update and to the menu timer.
            elapsed = (int)(now - lastFrame);
            lastFrame = now;
            while(true)
            {
                int key;
                int type;
                synchronized(keyQueue)
                {
                    if(queued == 0)
                        break;
                    key = keyQueue[0];
                    type = keyQueue[1];
                    queued -= 2;
                    // Pops the oldest pair by shifting the rest down while holding the lock, so
                    // the canvas cannot append meanwhile.
                    System.arraycopy(keyQueue, 2, keyQueue, 0, queued);
                }
                // Key -6 maps to soft key slot 0 and -7 to slot 1, the left and right labels in
                // paint. Only a press with a command assigned reaches handleKey, as that command
                // with type 3; soft key releases are dropped.
                if(key == -6 || key == -7)
                {
                    int command = Device.softKeys[-6 - key];
                    if(type == 0 && command >= 0)
                        handleKey(command, 3);
                } else
                {
                    handleKey(key, type);
                }
            }
            update(elapsed);
            if(Device.menu != null)
                Device.menu.advanceTimer(elapsed);
            canvas.repaint();
            // Waits for paint to finish, so drawing never overlaps the next update.
            canvas.serviceRepaints();
            try
            {
                // Aims for a 40 ms frame: a pass that took 12 ms sleeps 28 ms, and one that took
                // 50 ms still sleeps 5 ms.
                Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
            }
            catch(InterruptedException _ex) { }
        }
        destroyApp(true);
    }

    public int getElapsed()
    {
        return elapsed;
    }

    public void resetClock()
    {
        lastFrame = System.currentTimeMillis();
        elapsed = 0;
    }

    // menus give the other threads time
    public static void tick()
    {
        Thread.yield();
    }

    public static void launchUrl(String url)
    {
        try
        {
            instance.platformRequest(url);
        }
        catch(Exception _ex) { }
    }

    private final class Screen extends Canvas
    {
        protected void paint(Graphics g)
        {
            App.this.paint(g);
            g.setClip(0, 0, getWidth(), getHeight());
            Font font = Device.keyFont;
            g.setFont(font);
            for(int side = 0; side < 2; side++)
            {
                int command = Device.softKeys[side];
                if(command < 0)
                    continue;
                int anchor = Graphics.BOTTOM | (side == 0 ? Graphics.LEFT : Graphics.RIGHT);
                int x = side == 0 ? 1 : getWidth() - 1;
                Image icon = Device.keyIcons[command];
                // The per-side text overrides the command's default label, and an icon, if the
                // command has one, is drawn instead of either.
                String text = Device.softTexts[side] != null ? Device.softTexts[side] : Device.keyTexts[command];
                if(icon != null)
                {
                    g.drawImage(icon, x, getHeight() - 1, anchor);
                } else
                if(text != null)
                {
                    // A dark box 4 pixels wider than the text sits in the bottom corner, with the
                    // white text drawn 2 pixels in from the edge.
                    int tw = font.stringWidth(text) + 4;
                    g.setColor(0x202020);
                    g.fillRect(side == 0 ? 0 : getWidth() - tw, getHeight() - font.getHeight() - 2, tw, font.getHeight() + 2);
                    g.setColor(0xffffff);
                    g.drawString(text, side == 0 ? 2 : getWidth() - 2, getHeight() - 1, anchor);
                }
            }
        }

        protected void keyPressed(int key)
        {
            queue(key, 0);
        }

        protected void keyReleased(int key)
        {
            queue(key, 1);
        }

        protected void showNotify()
        {
            // lastFrame stays 0 until the frame thread calls resetClock, so a show before the loop
            // starts does not report a resume.
            if(lastFrame != 0)
                onStateChange(1);
        }

        protected void hideNotify()
        {
            onStateChange(0);
        }

        private void queue(int key, int type)
        {
            synchronized(keyQueue)
            {
                if(queued < keyQueue.length)
                {
                    keyQueue[queued++] = key;
                    keyQueue[queued++] = type;
                }
            }
        }
    }
}
