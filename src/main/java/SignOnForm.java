/*
 * Collects an e-mail address and password, optionally saves them, and asks the shared
 * PiranhaClient to authenticate, with results coming back through SearchListener. Callbacks may
 * arrive on another thread, so they only set state and queue run() with callSerially. State 1
 * swaps the commands for Cancel while connecting; state 2 restores them and goes on to
 * returnScreen when the session holds cookies, or shows an alert otherwise. Back saves or clears
 * the credentials and returns to previousScreen.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class SignOnForm extends Form implements CommandListener, SearchListener, Runnable
{
    private Piranha piranha;
    private PiranhaClient session;
    private Displayable previousScreen;
    private Displayable returnScreen;
    private TextField emailField;
    private TextField passwordField;
    private ChoiceGroup saveChoice;
    /**
     * 0 before any attempt, 1 while connecting, 2 after a reply; run() acts on 1 and 2.
     */
    private int state = 0;
    /**
     * Filled by onPage and shown as a notice after a successful sign-on, then cleared.
     */
    private String errorMessage = null;

    public SignOnForm(Piranha piranha, PiranhaClient session, Displayable previousScreen, Displayable returnScreen)
    {
        super("Sign on to Amazon");
        this.piranha = piranha;
        this.session = session;
        this.previousScreen = previousScreen;
	this.returnScreen = returnScreen;

	// Loads stored credentials first so the fields start filled.
	this.session.loadCredentials();

        int passwordMask = TextField.PASSWORD;
        // When this property exists and no password is stored, the password field shows its text
        // (mask 0) instead of hiding it.
        if (this.piranha.getAppProperty("goofy.password.field") != null) {
            if (this.session.password == null || this.session.password.length() == 0) {
                passwordMask = 0;
            }
        }

        emailField = new TextField("E-mail address", session.accountId, 50, 
			TextField.EMAILADDR);
        passwordField = new TextField("Password", session.password, 50, passwordMask);
	saveChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[]{" Save "}, null);
	// Saving is selected by default.
	saveChoice.setSelectedIndex(0, true);

	append(emailField);
	append(passwordField);
	append(saveChoice);
	append(new StringItem(null, "\nIf you do not have an account, registration is free at Amazon's website."));

	addCommand(Piranha.s_signOnBackCmd);
	addCommand(Piranha.s_signOnCmd);

        setCommandListener(this);
    }

    public void commandAction(Command cmd, Displayable disp)
    {
	if (cmd == Piranha.s_signOnBackCmd) {
	    // Back keeps what was typed only if Save is ticked and writes that choice out either way.
	    if (!saveChoice.isSelected(0)) {
		session.clearCredentials();
	    } else {
		session.accountId = emailField.getString();
		session.password = passwordField.getString();
		session.credentialsSaved = true;
	    }
	    session.storeCredentials();

	    Display.getDisplay(piranha).setCurrent(previousScreen);
	} else if (cmd == Piranha.s_signOnCmd) {
	    int len = emailField.getString().length() + 
		passwordField.getString().length();
	    // A combined length under 2, such as both fields empty, is not sent; the reply path runs
	    // at once and, without cookies, shows the failure alert.
	    if (len > 1) {
		session.accountId = emailField.getString();
		session.password = passwordField.getString();
		session.credentialsSaved = saveChoice.isSelected(0);
		session.authenticate(this);
	    } else {
		// nothing usable entered
		onPage(null, -1, -1, -1);
	    }
	} else if (cmd == Piranha.s_cancelCmd) {
	    // Cancel stops the request and restores the idle title and commands.
	    session.stopLoading();
	    piranha.stopTitleAnimation();
	    setTitle("Sign on to Amazon");
	    removeCommand(Piranha.s_cancelCmd);
	    addCommand(Piranha.s_signOnBackCmd);
	    addCommand(Piranha.s_signOnCmd);
	}
    }

    public void onStart()
    {
	piranha.startTitleAnimation();
	state = 1;
	Display.getDisplay(piranha).callSerially(this);
    }

    public void onResult(java.util.Hashtable item) { }
    public void onDone() { }

    public void onError(String err) {  
	piranha.stopTitleAnimation();
	// No message is kept, so the outcome depends only on whether the session has cookies.
	state = 2;
	Display.getDisplay(piranha).callSerially(this);
    }

    public void onPage(String error, int continueFrom, int pageSize, int totalResults) { 
	piranha.stopTitleAnimation();
	state = 2;
	errorMessage = error;
	Display.getDisplay(piranha).callSerially(this);
    }

    public void run()
    {
	if (state == 1) {
	    setTitle("Connecting...");
	    addCommand(Piranha.s_cancelCmd);
	    removeCommand(Piranha.s_signOnBackCmd);
	    removeCommand(Piranha.s_signOnCmd);
	} else if (state == 2) {
	    removeCommand(Piranha.s_cancelCmd);
	    addCommand(Piranha.s_signOnBackCmd);
	    addCommand(Piranha.s_signOnCmd);
	    setTitle("Sign on to Amazon");
	    // Success is judged by the presence of cookies, not by which callback arrived.
	    if (session.hasCookies()) {
		if (session.credentialsSaved) {
		    session.storeCredentials();
		}
		if (errorMessage != null) {
		    Alert a = new Alert("Notice", errorMessage, null, AlertType.ERROR);
                    a.setTimeout(Alert.FOREVER);
                    Display.getDisplay(piranha).setCurrent(a, returnScreen);
		    errorMessage = null;
		} else {
		    Display.getDisplay(piranha).setCurrent(returnScreen);
		}
	    } else {
		Alert a = new Alert("Could not sign on", "Please check your Amazon ID and password, or try again later.\n\nYou need an Amazon account to use Piranha.", 
				    null, AlertType.ERROR);
                a.setTimeout(Alert.FOREVER);
		// The alert returns to the screen now showing, so the user can correct the fields.
		Display.getDisplay(piranha).setCurrent(a, Display.getDisplay(piranha).getCurrent());
	    }
	}
    }

}
