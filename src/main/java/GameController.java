/*
 * Runs a gated start screen: the constructor reads settings and, when an attempt limit is set,
 * increments a persisted attempt counter and checks whether a record store can be written. update
 * builds four forms on first use, shows the one indexed by state, and turns the events of that
 * form into a countdown start, a URL launch or an exit. handleEvent and advanceTimer change state
 * from outside, and the next update call shows the matching form. A nonzero return from update
 * resets state and drops the forms so they are rebuilt.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameController implements Runnable {
    // index of the form currently shown
    private int state;
    private Image[] pics;       // screen images
    private int limit;          // attempts allowed before final screen
    private int count;          // current attempt count
    private boolean failed;     // failed save test
    private String url;
    private boolean show_link;
    /**
     * Indexed by state (0 start, 1 limit reached, 2 timeout, 3 storage failure); null until the
     * first update and again after each reset.
     */
    private Form f[];           // created form objects
    private int timeMax;        // countdown limit in ms
    private int timer;          // time spent
    private boolean bCountdown; // countdown running/stopped
    private Form current;
    /**
     * Once set, update, paint and pointerPressed do nothing further.
     */
    private boolean bExit;


    public GameController() {
        state = 0;

        url = Device.getItem(10);
        // The comparison is made on the literal, so a missing item still leaves show_link true.
        show_link = !"nolink".equals(url);
        
        String att = Device.getItem(11);
        if (att != null) {
            // Seconds become milliseconds, e.g. "30" gives 30000; a missing item leaves 0, which
            // advanceTimer treats as no timeout.
            timeMax = Integer.parseInt(att) * 1000;
        }

        att = Device.getItem(12);
        if (att != null) {
        // read limit
            limit = Integer.parseInt(att);
        // zero - no attempt counting
            if (limit == 0) return;

            failed = false;
            byte[] bt = new byte[1];
            bt[0] = (byte)1;
            // A throwaway store is written, closed and deleted; any exception marks storage as
            // unusable, so handleEvent later picks form 3.
            try {
                RecordStore db = RecordStore.openRecordStore("epc", true);
                db.addRecord(bt, 0, bt.length);
                db.closeRecordStore();
                RecordStore.deleteRecordStore("epc");
            } catch (Exception ex) {
                failed = true;
            }

            byte[] dt = Device.readRecord("pc");
            if (dt != null) {
                // The byte is sign-extended, so counts past 127 wrap: a stored 128 reads back as
                // -128.
                count = (int)dt[0];
            } else {
                dt = new byte[1];
            }
            // Each construction counts as one attempt; a first run with no record gives 1.
            count++;
            dt[0] = (byte)count;
            Device.writeRecord("pc", dt);

            // With limit 3, the fourth run gives count 4 > 3 and starts on form 1.
            if (count > limit)
                state = 1;
        }
    }

    public final boolean handleEvent(int event) {
    	// State is recomputed from the storage test and the count, and the storage failure wins
    	// over the limit.
    	if (event == 2) {
            Device.setEnabled(false);
            if (failed) {
            // record store test failed
                state = 3;
            } else if (count > limit) {
            // attempt limit exceeded
                state = 1;
            } else
            	state = 0;
            return true;
        } else if (event == 4) {
            bCountdown = false;
            state = 2;        	
            return true;
    	}
    	return false;
    }
    
    public final int getTitle() {
        return 4;
    }

    public final String getScreenId() {
    	return Device.getString(163);
    }

    public final int getInitialState() {
        return 0;
    }

    public final int update(int tm) {
        int next = 0;
        if (bExit) return 0;
        if (f == null) buildForms();
        // Forms are compared by reference, so a call that switches forms shows the new one and
        // reads no events on that tick.
        if (current == null || current != f[state]) {
            current = f[state];
            current.show();
        } else {
            int[] ev; // user events
            if ((ev = current.update(tm)) != null) {
                // Codes 1 and 5 both start the countdown and return 4 to the caller.
                if (ev[1] == 1) {
                    bCountdown = true;
                    next = 4;
                } else if (ev[1] == 24) {
                    // Only French and Dutch add a language parameter; other languages leave url as
                    // it is.
                    if (Device.getLanguage().equals("fr"))
                        url = url.concat("&lng=fr");
                    else if (Device.getLanguage().equals("nl"))
                        url = url.concat("&lng=nl");
                    App.launchUrl(url);
                    bExit = true; 
                } else if (ev[1] == 5) {
                    bCountdown = true;
                    next = 4;
                } else if (ev[1] == 6) {
                	bExit = true; 
                }
            }
        }

        // Dropping the forms makes the next update call buildForms again, so texts reflect the
        // current count.
        if (next != 0) {
            state = 0;
            Device.reset();
            current = null;
            f = null;
        }

        if (bExit) {
            try {
                // Exceptions are ignored; bExit already keeps later calls inactive.
                App.getInstance().destroyApp(false);
            } catch (Exception ex) {/**/}
        }
        return next;
    }

    public final void paint(Graphics g) {
        if (bExit)  return;
        if (current != null) current.paint(g, 0, 0);
    }

    public final void pointerPressed(int x, int y) {
        if (bExit)  return;
        if (current != null) current.handleKey(x, y);
    }
    
    public final void run() {
    }
    
    private void buildForms() {
        pics = new Image[]{Device.loadImage(65538)};
        
    	String s, s1, s2, s3;
        
    	
    	// dialogue texts for the forms
        s = Device.getString(155);
        s1 = Device.getString(150);
        if (limit > 0) {
            // Remaining attempts is limit - count + 1, e.g. limit 3 and count 1 give 3.
            s += "\\n" + Device.format(Device.getString(156), new String[]{"" + (limit - count + 1)});
	            if (count > limit)
	            	s2 = Device.getString(157);
	            else
	            	s2 = Device.getString(158);
           }
        else
        	s2 = Device.getString(158);
        
        // With a link, form 1 gets text 159 and form 2 gets 160; without one, both use 161.
        if (show_link) {
        	Device.defineKey(24, 110, null, 0);
        	s3 = Device.getString(159);
        	s2 = s2 + "\\n" + s3;
        	s3 = Device.getString(160);
        } else {
        	s3 = Device.getString(161);
        	s2 = s2 + "\\n" + s3;        	
        }
        
    	f = new Form[4];
        String sct = Device.getString(162);
        f[0] = App.getInstance().createScreen();
        f[0].setup(1, 2, 1);
        f[0].setTitle(sct, null);
        f[0].addText(0, 1, null, pics, 0);
        f[0].addText(1, 1, s, (Image[]) null, 0);
        f[0].setLayout(1, 0);
        f[0].layout(Device.getWidth(), Device.getHeight());
        
        f[1] = App.getInstance().createScreen();
        f[1].setup(1, 2, 1);
        f[1].setTitle(sct, null);
        f[1].addText(0, 1, null, pics, 0);
        f[1].addText(1, 1, s2, (Image[]) null, 0);
        if (show_link)
        	f[1].setLayout(24, 0);
        f[1].setLayout(6, 1);
        f[1].layout(Device.getWidth(), Device.getHeight());
        
        // shown when the record store test failed
        f[3] = App.getInstance().createScreen();
        f[3].setup(1, 2, 1);
        f[3].setTitle(sct, null);
        f[3].addText(0, 1, null, pics, 0);
        f[3].addText(1, 1, s1, (Image[]) null, 0);
        f[3].setLayout(6, 1);
        f[3].layout(Device.getWidth(), Device.getHeight());
        
        // shown after a timeout event
        f[2] = App.getInstance().createScreen();
        f[2].setup(1, 2, 1);
        f[2].setTitle(sct, null);
        f[2].addText(0, 1, null, pics, 0);
        f[2].addText(1, 1, s3, (Image[]) null, 0);
        if (show_link)
        	f[2].setLayout(24, 0);
        // Over the limit, form 2 offers code 6 (exit); otherwise it offers 5, which restarts the
        // countdown in update.
        if (count > limit)
        	f[2].setLayout(6, 1);
        else 
        	f[2].setLayout(5, 1);
        f[2].layout(Device.getWidth(), Device.getHeight());
    }
    
	public final void advanceTimer(int delta) {
        if (!bCountdown) return;
        if (timeMax != 0) {
            timer += delta;
            // timer must pass timeMax strictly; it is not reset here, and the next update shows
            // form 1.
            if (timer > timeMax) {
                state = 1;
                bCountdown = false;
                App.getInstance().onStateChange(5);
            }
        }
    }
}
