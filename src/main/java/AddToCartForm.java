import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Form used to handle a request to add an item to the Amazon shopping cart.
 *
 */
public class AddToCartForm extends Form
  implements CommandListener, SearchListener, Runnable {

  private Piranha app;

  /**
   * The network transport and parsing machine.
   */
  private PiranhaClient client;

  /**
   * This screen that summoned the form.
   */
  private Displayable returnScreen;

  /**
   * Used to report status, including success or failure, to the user.
   */
  private StringItem statusItem;

  /**
   * Status message to show the user.
   */
  private String message;
  
  /**
   * Construct an AddToCartForm.
   */
  public AddToCartForm (Piranha app, PiranhaClient client,
                        Displayable returnScreen) {
    super("Add To Cart");
    this.app = app;
    this.client = client;
    this.returnScreen = returnScreen;
    statusItem = new StringItem(null, "Adding to your Amazon shopping cart...");
    this.append(statusItem);

    this.addCommand(Piranha.s_itemBackCmd);
    this.setCommandListener(this);
  }
  
  /**
   * Handle navigation and stop the worker thread.
   */
  public void commandAction (Command c, Displayable d) {
    // Stopping the client clears its listener, so callbacks from the worker that arrive after the
    // user leaves no longer reach this form.
    if (c == Piranha.s_itemBackCmd) {
      client.stopLoading();
      Display.getDisplay(app).setCurrent(returnScreen);
    }
  }

  /**
   * Only the final page text or an error changes the status line, so the start, result and done
   * callbacks do nothing.
   */
  public void onStart () {}
  
  public void onResult (final Hashtable result) {}
  
  public void onDone () {}
  
  public void onError (String error) {
    message = "Could not add to your cart at this time.\n"
      + "\nPlease try again later.\n"
      + "\nIf this problem persists, please check for a new version of"
      + " Piranha at http://www.service.example.";
    // Callbacks arrive on the client's worker thread, so the status update is handed to the UI
    // thread through run().
    Display.getDisplay(app).callSerially(this);
  }
  
  public void onPage (String bulletin, int page, int shown, int totalResults) {
    message = bulletin;
    
    // Use the foreground thread to update the UI.
    Display.getDisplay(app).callSerially(this);
  }
  
  public void run () {
    statusItem.setText(message);
      
    // Refresh the display if this form is showing.
    if (Display.getDisplay(app).getCurrent() == this) {
      // Setting the same screen again makes the new text show. This is skipped once the user has
      // navigated away, so the form is not pulled back into view.
      Display.getDisplay(app).setCurrent(this);
    }
  }
}





// eof
