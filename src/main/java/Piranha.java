/*
 * Runs a phone application that browses a tree of navigation nodes, lists search results page by
 * page and opens item details. A Stack of NavigationNode objects holds the path from the root to
 * the node on screen, and each node's user data caches the Screen built for it. Searches go
 * through the shared PiranhaClient, whose SearchListener callbacks run off the UI thread; they
 * only record data and queue run() with callSerially, and run() then fills the current List and
 * adds the paging entries. Paging counters start from resetState and are advanced by onPage.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class Piranha extends MIDlet
    implements CommandListener, SearchListener, Runnable
{
    /**
     * When true, buildList gives each root child an icon loaded from "/images/<label>.png" and
     * leaves it without one if loading throws.
     */
    public static boolean imagesEnabled = false; /* IMAGES */

    /**
     * Commands are shared statics that commandAction tells apart by identity, so every screen,
     * SignOnForm included, must add these exact instances.
     */
    static Command s_exitCmd = new Command("Exit", Command.BACK, 2);
    static Command s_backCmd = new Command("Back", Command.BACK, 2);
    static Command s_cancelCmd = new Command("Cancel", Command.BACK, 2);
    static Command s_emptyCmd = new Command("", Command.SCREEN, 1);
    static Command s_openCmd = new Command("Open", Command.SCREEN, 1);
    static Command s_goCmd = new Command("Go", Command.SCREEN, 1);
    static Command s_logOnCmd = new Command("Log on", Command.SCREEN, 1);
    static Command s_logOffCmd = new Command("Log off", Command.BACK, 2);
    static Command s_showCmd = new Command("Show", Command.SCREEN, 1);
    /**
     * Kept apart from s_backCmd so the detail screen's Back rebuilds the list instead of popping
     * the history.
     */
    static Command s_itemBackCmd = new Command("Back", Command.BACK, 2);
    static Command s_cartCmd = new Command("Cart", Command.SCREEN, 1);
    static Command s_textBackCmd = new Command("Back", Command.BACK, 2);
    static Command s_findCmd = new Command("Find", Command.SCREEN, 1);
    static Command s_signOnBackCmd = new Command("Back", Command.BACK, 2);
    static Command s_signOnCmd = new Command("Log on", Command.SCREEN, 1);

    PiranhaClient session;
    ProductImageForm productScreen;

    public static int imageWidth = 100; /* IMAGES */
    public static int imageHeight = 100;/* IMAGES */

    public static boolean sshEnabled = false;

    /**
     * Stays null until the first startApp, which keeps a resume after pauseApp from rebuilding the
     * UI.
     */
    Display d_display = null;
    /**
     * Non-null only until run() first finishes; run() uses it to tell its first call from result
     * refreshes.
     */
    SplashCanvas d_splash = null;

    /**
     * The bottom entry is the root node pushed by run(); the top is the node now shown, either as
     * a list or as a search text box.
     */
    Stack d_history = new Stack();
    /**
     * Results of the current page only, in list order, so a list index maps straight to an entry
     * here; emptied by goBack and nextPage.
     */
    Vector d_results;
    Hashtable d_viewedItem; // The displayed item
    TimerTask d_refreshTask;
    Timer d_refreshTimer;
    /**
     * How many entries of d_results run() has already appended to the list.
     */
    int d_shownResultsCount;
    /**
     * Set by onPage and onError so the next run() appends the paging entries and the final title,
     * then cleared.
     */
    boolean d_gotResults;
    boolean d_networkError = false;

    // Searcher thread state
    int d_currentDepth;
    /**
     * -1 means there is no further page; any other value adds "More items...".
     */
    int d_continueFrom;

    // Paging of large results
    int d_firstItem;
    int d_lastItem;
    int d_lastPageSize;
    int d_thisPageSize;

    int d_totalResults;
    String d_error;

    public Piranha()
    {
	// The usessh application property only needs to exist; its value is not read.
	if (getAppProperty("usessh") != null) {
	    sshEnabled = true;
	}

        session = new PiranhaClient(Display.getDisplay(this).isColor());
        d_history = new Stack();
        // One product form is built here and reused for every item shown.
        productScreen = new ProductImageForm(this, session);
        productScreen.addCommand(s_itemBackCmd);
        productScreen.addCommand(s_cartCmd);
        productScreen.setCommandListener(this);
        d_results = new Vector();
        d_shownResultsCount = 0;
        d_gotResults = false;
        d_networkError = false;
        d_viewedItem = null;
	resetState();
    }

    public void startApp()
    {
        if (d_display == null) {
            d_splash = createSplash();
            d_display = Display.getDisplay(this);
	    d_display.setCurrent(d_splash);
	    // Forces the splash to paint before run() keeps the UI thread busy building the root list.
	    d_splash.serviceRepaints();
            run();
	}
    }

    public void pauseApp()
    {
        session.stopLoading();
    }

    public void destroyApp(boolean unconditional)
    {
        session.stopLoading();
    }

    private void resetState()
    {
	// These values make the first onPage set d_firstItem to 1, since d_lastItem starts at 0.
	d_currentDepth = 1;
	d_continueFrom = -1;
	d_firstItem = -1;
	d_lastItem = 0;
	d_lastPageSize = 0;
	d_thisPageSize = 0;
	d_totalResults = 0;
    }

    public void goBack()
    {
        resetState();
        d_results.removeAllElements();
        // Pops the node being left; for a keyword search that node goes back on the stack and its
        // text box is shown again, otherwise buildList reshows the parent's cached list.
        NavigationNode n = (NavigationNode) d_history.pop();
	if (n.getTarget() == null || n.getTarget() == "BrowseNodeSearch") {
	    d_display.setCurrent(buildList());
	} else {
	    d_history.push(n);
	    d_display.setCurrent(buildTextBox(n));
	}
    }

    public void previousPage()
    {
	// nextPage adds one again, so the net change is one page back.
	d_currentDepth -= 2;
	// From items 11-20 with 10-item pages: 11 - 10 - 1 = 0, so the following onPage gives
	// d_firstItem 1 and d_lastItem 10.
	d_lastItem = d_firstItem - d_lastPageSize - 1;
	d_thisPageSize = d_lastPageSize;
	nextPage();
    }

    public void nextPage()
    {
	/*  when getting next record */
        d_currentDepth++;
        d_results.removeAllElements();
        NavigationNode x = (NavigationNode) d_history.pop();
        // Dropping the cached list makes buildList create a fresh one and start the search for the
        // new depth.
        x.setUserData(null);
	showNode(x);
    }

    public void openItem(int index)
    {
	// A List reports -1 when nothing is selected.
	if (index < 0) {
	    return;
	}
        NavigationNode n = (NavigationNode) d_history.peek();
        if (!n.isLeaf()) {
            showNode(n.getChild(index));
        } else {
            // Leaf lists hold results in the order they were appended, so the index selects the
            // same item from d_results.
            d_viewedItem = (Hashtable) d_results.elementAt(index);
            d_display.setCurrent(showDetails(d_viewedItem));
        }
    }

    private void showNode(NavigationNode n)
    {
	if (n.getTarget() == "Preferences") {
	    // The preferences form is not pushed on the history; it receives the current screen to
	    // return to.
	    d_display.setCurrent(new PreferencesForm(this, session, d_display.getCurrent()));
	} else {
	    d_history.push(n);
	    // Returning to the first page of a keyword search through "Previous..." leaves d_firstItem
	    // at 11 (with 10-item pages), so a list is shown instead of the search text box.
	    if (d_currentDepth > 1 || d_firstItem > 10
		|| n.getTarget() == null || n.getTarget() == "BrowseNodeSearch") {
		d_display.setCurrent(buildList());
	    } else {
		d_display.setCurrent(buildTextBox(n));
	    }
	}
    }

    private Screen buildList()
    {
        // Pops the top node to inspect it and pushes it back at the end, so the stack is unchanged
        // on return.
        NavigationNode n = (NavigationNode) d_history.pop();
        Screen l = (Screen) n.getUserData();
        if (l == null) {
            l = new List("Piranha v2.3-UK", List.IMPLICIT);
            l.setCommandListener(this);
            // Only the root node is empty; it gets Log off where other lists get Back.
            if (!n.isEmpty()) {
                l.setTitle(n.getKey());
                l.addCommand(s_backCmd);
                if (!n.isLeaf()) {
                    l.addCommand(s_openCmd);
                }
            } else {
                l.addCommand(s_logOffCmd);
                l.addCommand(s_openCmd);
            }
            if (!n.isLeaf()) {
                if (n.isEmpty()) {
                    for (int i = 0; i < n.getChildCount(); ++i) {
                        Image image = null;
                        String label = n.getChildLabel(i);
			if ("search".equals(label)) {
			    // Clears the node's stored label; the local copy is still used for the icon name
			    // below.
			    n.setChildLabel(i, null);
			}
			int len;
			// Drops a three-character suffix starting with '-', so "abcd-xy" becomes "abcd".
			if ((len = label.length()) > 3 && label.charAt(len-3) == '-') {
			    label = label.substring(0, len-3);
			}
			if (imagesEnabled) { /* IMAGES */
			    try {
				image = Image.createImage("/images/"+label+".png");
			    } catch (Throwable e) {
			    }
			}
                        ((List) l).append(n.getChildKey(i), image);
                    }
                } else {
                    for (int i = 0; i < n.getChildCount(); ++i) {
                        ((List) l).append(n.getChildKey(i), null);
                    }
                }
            } else {
		// A leaf list starts with a placeholder entry that run() removes once the first result or
		// the page end arrives.
		l.setTitle(n.getKey() + "...");
                ((List) l).append("Connecting...", null);
		if (d_history.size() > 0) {
		    NavigationNode parent = (NavigationNode) d_history.peek();
		    // The parent's label goes with the search; the parent is the new top because n was
		    // popped.
		    session.search(this, n.getTarget(), parent.getLabel(),
		       n.getLabel(), d_currentDepth);
		} else {
		    session.search(this, n.getTarget(), "", n.getLabel(),
		       d_currentDepth);
		}
            }
            // Caching the list means later visits reuse it and do not search again.
            n.setUserData(l);
	}
        d_history.push(n);

	return l;
    }

    private List currentList()
    {
	// Search history for a list.
	List l = null;
	// Walks bottom to top and keeps the last List found, so the topmost node with a list wins;
	// text-box nodes cache nothing and are skipped, and null results if no list exists.
	Enumeration e = d_history.elements();
	while (e.hasMoreElements()) {
	    NavigationNode n = (NavigationNode) (e.nextElement());
	    if (n.getUserData() instanceof List) {
		l = (List) (n.getUserData());
	    }
	}
	return l;
    }


    private ProductImageForm showDetails(Hashtable item)
    {
	productScreen.showDetails(item);
	return productScreen;
    }

    private TextBox buildTextBox(NavigationNode n)
    {
	// The node label is the starting text, limited to 200 characters, with constraint 0 allowing
	// any input.
	TextBox t = new TextBox(n.getKey(), n.getLabel(), 200, 0);
	t.addCommand(s_textBackCmd);
	t.addCommand(s_findCmd);
	t.setCommandListener(this);
	return t;
    }

    public SplashCanvas createSplash()
    {
        SplashCanvas splashCanvas = new SplashCanvas(this);
        splashCanvas.setCommandListener(this);
	return splashCanvas;
    }

    public void commandAction(Command cmd, Displayable screen)
    {
	if (cmd == s_goCmd) {
	    // The root list was already built by run(), so this returns the cached one.
	    Screen nextScreen = buildList();

	    if (session.hasCookies()) {
		d_display.setCurrent(nextScreen);
	    } else {
		// Without session cookies the sign-on form comes first, returning to the splash on Back
		// and to the list on success.
		d_display.setCurrent(new SignOnForm(this, session, screen, nextScreen));
	    }
        } else if (cmd == s_itemBackCmd) {
            productScreen.cancelLoad();
            productScreen.clear();
            d_viewedItem = null;
	    // buildList returns the top node's cached list, so the shown results remain.
	    d_display.setCurrent(buildList());
        } else if (cmd == s_cartCmd) {
            productScreen.cancelLoad();
            if (d_viewedItem != null) {
                AddToCartForm f = new AddToCartForm(this, session, screen);
                d_display.setCurrent(f);
                session.addToCart(f, (String) d_viewedItem.get("Asin"));
            } else {
                System.err.println("Should never happend: no current entry.");
            }
	} else if (cmd == s_textBackCmd) {
            // Pops the search node so buildList shows its parent.
            d_history.pop();
	    d_display.setCurrent(buildList());
	} else if (cmd == s_backCmd) {
            session.stopLoading();
	    goBack();
        } else if (cmd == s_openCmd || cmd == List.SELECT_COMMAND) {
	    List l = currentList();

	    // Paging entries sit after the results, so they are matched by their text before the index
	    // is treated as a result.
	    if (l.getString(l.getSelectedIndex()) == "More items...") {
		nextPage();
	    } else if (l.getString(l.getSelectedIndex()) == "Previous...") {
		previousPage();
	    } else if (l.getString(l.getSelectedIndex()) == "(Not enough memory to show more results)") {
		// do nothing
	    } else {
		openItem(l.getSelectedIndex());
	    }
        } else			
	if (cmd == s_findCmd) {
	    NavigationNode nav = (NavigationNode) d_history.peek();
	    // The typed text becomes the node label and the cached list is dropped, so buildList runs
	    // a new search.
	    nav.setLabel(((TextBox) screen).getString());
	    nav.setUserData(null);
	    d_display.setCurrent(buildList());
	} else if (cmd == s_logOffCmd) {
	    Displayable nextScreen = createSplash();
	    nextScreen.addCommand(s_exitCmd);
	    nextScreen.addCommand(s_goCmd);

	    // Sign-on Back leads to a new splash with Exit and Go; a successful sign-on returns to the
	    // screen that was showing.
	    d_display.setCurrent(new SignOnForm(this, session, nextScreen, screen));
	} else if (cmd == s_exitCmd) {
            notifyDestroyed();
        }
    }

    public void startTitleAnimation()
    {
	// Only one animation task runs at a time.
	if (d_refreshTask == null) {
	    d_refreshTask = new TimerTask() {
		public void run() {
		    if (d_display.getCurrent() instanceof Screen) {
			Screen s = (Screen) d_display.getCurrent();
			String title = s.getTitle();
			if (title != null && title.length() > 0) {
			    // The dots cycle between two and five: "Connecting..." grows to five dots, then is
			    // cut back to two.
			    if (title.endsWith(".....")) {
				s.setTitle(title.substring(0, title.length() - 3));
			    } else {
				s.setTitle(title + ".");
			    }
			}
		    }
		}
	    };
	    d_refreshTimer = new Timer();
	    d_refreshTimer.scheduleAtFixedRate(d_refreshTask, 1000, 1000);
	}
    }

    public void stopTitleAnimation()
    {
	if (d_refreshTask != null) {
	    d_refreshTask.cancel();
	    d_refreshTask = null;
	    d_refreshTimer.cancel();
	}
        // Memory is reclaimed whenever an animation stops.
        System.gc();
    }

    // (None of these is called from the UI thread.)

    public void onStart()
    {
        // Clears the display counters for each new search.
        d_shownResultsCount = 0;
        d_gotResults = false;
        d_networkError = false;
    }

    public void onResult(Hashtable item)
    {
        d_results.addElement(item);

	d_display.callSerially(this);
	// Yields so the UI thread can take the queued refresh between results.
	Thread.yield();
    }

    public void onDone()
    {

    }

    public void onError(String err)
    {
        d_networkError = true;
        d_display.callSerially(this);
    }

    public void onPage(String error, int continueFrom, int pageSize, int totalResults)
    {
	// With 10 items per page out of 25, the first page gives 1-10, the second 11-20 and the third
	// 21-25.
	d_firstItem = d_lastItem;
	d_lastItem += pageSize;
	d_firstItem++;
	d_continueFrom = continueFrom;
	d_lastPageSize = d_thisPageSize;
	d_thisPageSize = pageSize;
	d_totalResults = totalResults;
	d_error = error;

	// Reaching the total ends paging even if continueFrom was not -1.
	if (d_lastItem == totalResults) {
	    d_continueFrom = -1;
	}

        // Set last: a refresh that a result queued may run now, and must not see a half-set page.
        d_gotResults = true;
        d_display.callSerially(this);
    }

    private static final String itemCountText(int count)
    {
	if (count == 1) {
	    return "1 item";
	} else {
	    return count + " items";
	}
    }

    /**
     * "Alpha Beta Gamma Delta Epsilon (Blue)" becomes "Alpha Beta Gamma Epsilon"; a name of four
     * words or fewer keeps all its words.
     */
    private static final String shortenName(String name)
    {
	// remove " (something)"
	int p = name.indexOf(" (");
	if (p != -1) {
	    name = name.substring(0, p);
	}

	// remove " with something"
	p = name.indexOf(" with");
	if (p != -1) {
	    name = name.substring(0, p);
	}

	// keep the first 3 words and the last one
	int p1 = name.indexOf(' ');
	if (p1 != -1) {
	    int p2 = name.indexOf(' ', p1+1);
	    if (p2 != -1) {
		int p3 = name.indexOf(' ', p2+1);
		if (p3 != -1) {
		    int p4 = name.lastIndexOf(' ');
		    if (p4 > p3) {
			name = name.substring(0, p3+1) + name.substring(p4+1);
		    }
		}
	    }
	}

	return name;
    }

    public void run() // called from startApp and via d_display.callSerially
    {
	// Builds the root list under the splash, then enables Exit and Go.
	if (d_splash != null) { // first entry into Run()
	    d_splash.setLoading(true);
	    d_splash.serviceRepaints();
	    // Set up initial list
	    d_history.push(new NavigationNode());
	    buildList();
	    d_splash.setLoading(false);
	    d_splash.addCommand(s_exitCmd);
	    d_splash.addCommand(s_goCmd);
	    d_splash = null;
	    return;
	}

        if (d_networkError) {
            Alert a = new Alert("Network error", "The server is not responding: please " +
                                "try again later.\n\n" +
                                "If this problem persists, please check for a " +
                                "new version of Piranha on the web at phoneapps.example",
				null, AlertType.ERROR);
            a.setTimeout(Alert.FOREVER);
            // The alert stays until dismissed and then returns to the screen that was showing.
            d_display.setCurrent(a, d_display.getCurrent());
            // Marks all received results as shown and requests the paging step, so the list is
            // finished as it stands.
            d_shownResultsCount = d_results.size();
	    d_networkError = false;
	    d_gotResults = true;
        }

        if (d_shownResultsCount < d_results.size()) {
	    System.gc();

            while (d_shownResultsCount < d_results.size()) {
                // At the first result the placeholder goes and Open is added, since leaf lists are
                // built without it.
                if (d_shownResultsCount == 0) {
		    if (currentList().size() > 0 
		        && currentList().getString(0) == "Connecting...") {
			currentList().delete(0);
		    }

                    currentList().addCommand(s_openCmd);
		}

                Hashtable result = (Hashtable) d_results.elementAt(d_shownResultsCount++);
                currentList().setTitle("Found " + itemCountText(d_shownResultsCount) + "...");

                // Falls back from OurPrice to ListPrice and shows "[n/a]" if neither exists.
                String price = (String)result.get("OurPrice");
                if (price == null) {
                    price = (String)result.get("ListPrice");
                }

		if (price != null) {
		    currentList().append(shortenName((String)result.get("ProductName")) 
									+ " [" + price + "]", null);
		} else {
		    currentList().append(shortenName((String)result.get("ProductName")) 
									+ " [n/a]", null);
		}

		if (currentList().size() == 1) {
		    currentList().setSelectedIndex(0, true);
		}
            }
        }

        if (d_gotResults) { // paging mechanics

            // An empty page still has its placeholder removed.
            if (d_results.size() == 0 && currentList().size() > 0
                && currentList().getString(0) == "Connecting...") {
                    currentList().delete(0);
            }

	    if (d_currentDepth > 1) {
		currentList().append("Previous...", null);
	    }

	    if (d_continueFrom > -1) {
		currentList().append("More items...", null);
	    }

	    if ("(Not enough memory to show more results)".equals(d_error)) {
		currentList().append(d_error, null);
	    }

	    System.gc();

	    // d_results holds only this page, so a larger total shows a range such as "11-20 of 45".
	    if (d_totalResults > d_results.size()) {
		currentList().setTitle(d_firstItem + "-" + d_lastItem + " of " + d_totalResults);
	    } else {
		currentList().setTitle("Found " + itemCountText(d_results.size()) + ".");
	    }

            // Cleared so later refreshes do not append the paging entries twice.
            d_gotResults = false;
        }
    }
}
