import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/** <p>Allows the user to change their preferences. </p> */
public class PreferencesForm extends Form implements CommandListener {

  /** The midlet to which we belong. */
  private Piranha midlet;

  /** The settings for making web service calls. */
  private PiranhaClient settings;

  /** The screen to return to when we're finished. */
  private Displayable returnScreen;

  //- Start Form items -----------------------------------------------------------------

  /** The sort order of the results. */
  private ChoiceGroup sortChoice;

  /** Whether to show images. */
  private ChoiceGroup imagesChoice;

  //- Begin Constructors ----------------------------------------------------------------

  /** Create a new PreferencesForm. */
  public PreferencesForm(Piranha midlet, PiranhaClient settings, Displayable returnScreen) {
    super("Preferences");

    this.midlet = midlet;
    this.settings = settings;
    this.returnScreen = returnScreen;

    /*** SORT OPTION BEGINS ***/
    this.sortChoice = new ChoiceGroup("Sort results", Choice.EXCLUSIVE, new String[] {"Best sellers", "Lowest price", "Best ratings"}, null);
    this.append(this.sortChoice);
    /*** SORT OPTION ENDS ***/

    this.imagesChoice = new ChoiceGroup(null, Choice.MULTIPLE, new String[] {"Show images"}, null);
    this.imagesChoice.setSelectedIndex(0, this.settings.showImages);
    this.append(this.imagesChoice);
    this.append(new StringItem(null, "Images may not be shown if your device has insufficient memory.") );

    // If sortOrder matches no label, no selection is made here and the group's default selection
    // stays.
    if ("Best sellers".equals(this.settings.sortOrder)) {
      this.sortChoice.setSelectedIndex(0, true);
    } else if ("Lowest price".equals(this.settings.sortOrder)) {
      this.sortChoice.setSelectedIndex(1, true);
    } else if ("Best ratings".equals(this.settings.sortOrder)) {
      this.sortChoice.setSelectedIndex(2, true);
    }

    /*** COMMANDS BEGIN ***/
    this.addCommand(Piranha.s_itemBackCmd);
    this.setCommandListener(this);
    /*** COMMANDS END ***/
  }

  /**
  * <p>Handle the command events, saving the preferences when going back.</p>
  */
  public void commandAction(Command c, Displayable d) {

    /*** BACK BEGINS ***/
    if (c == Piranha.s_itemBackCmd) {
      this.setTitle("Saving...");
      int index = this.sortChoice.getSelectedIndex();

      if (index == 0) {
        this.settings.sortOrder = "Best sellers";
      } else if (index == 1) {
        this.settings.sortOrder = "Lowest price";
      } else if (index == 2) {
        this.settings.sortOrder = "Best ratings";
      }

      // Any error while reading the checkbox leaves the previous setting unchanged.
      try { this.settings.showImages = this.imagesChoice.isSelected(0); } catch (Throwable t) {}
      // The settings are saved before going back, so the return screen sees the new values.
      this.settings.storeCredentials();
      Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
      return;
    }
    /*** BACK ENDS ***/
  }
}
