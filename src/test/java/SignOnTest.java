/*
 * Tests signing on: a cancelled and then completed sign-on and what it stores, Log off with and
 * without Save, and rejected credentials.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.Test;

public class SignOnTest extends MidletHarness {

  String email() {
    return ((TextField) ((Form) current()).get(0)).getString();
  }

  @Test
  public void aListedAccountSignsOnAfterConnectingAndIsStored() throws Exception {
    unanswered(() -> {
      signOn("jane@mail.example", "piranha", true);
      waitForTitle("Connecting...");
      // While connecting, Cancel replaces Sign on.
      assertTrue(shows(Piranha.s_cancelCmd) && !shows(Piranha.s_signOnCmd));
      press(Piranha.s_cancelCmd);
      assertEquals("Sign on to Amazon", current().getTitle());
    });
    press(Piranha.s_signOnCmd);
    waitForTitle("Piranha v2.3-UK");
    assertEquals(Arrays.asList("Books", "Music", "Search all", "Preferences"), entries());
    // With Save ticked, the record holds the two preference lines, the account, the password and
    // the server's session cookie.
    assertTrue(stored().startsWith("salesrank\n1\njane@mail.example\npiranha\nsession-id="));
  }

  @Test
  public void logOffKeepsASavedAccountAndBackClearsAnUnsavedOne() throws Exception {
    signOn("jane@mail.example", "piranha", true);
    waitForTitle("Piranha v2.3-UK");
    press(Piranha.s_logOffCmd);
    assertTrue(current() instanceof SignOnForm);
    assertEquals("jane@mail.example", email());
    press(Piranha.s_signOnBackCmd);
    assertTrue(current() instanceof SplashCanvas && shows(Piranha.s_exitCmd));
    press(Piranha.s_goCmd);
    // Go now leads straight to the root list, without showing the sign-on form.
    assertEquals("Piranha v2.3-UK", current().getTitle());

    press(Piranha.s_logOffCmd);
    ((ChoiceGroup) ((Form) current()).get(2)).setSelectedIndex(0, false);
    press(Piranha.s_signOnBackCmd);
    // With Save cleared, leaving the form drops the account lines.
    assertEquals("salesrank\n1\n", stored());
    press(Piranha.s_goCmd);
    assertEquals("", email());
  }

  @Test
  public void aWrongPasswordOrEmptyFieldsCannotSignOn() throws Exception {
    // The stub answers a wrong password with 401, which shows as this title.
    signOn("jane@mail.example", "wrong", false);
    waitForTitle("Could not sign on");
    press(Alert.DISMISS_COMMAND);
    assertTrue(current() instanceof SignOnForm);
    unanswered(() -> {
      ((TextField) ((Form) current()).get(0)).setString("");
      ((TextField) ((Form) current()).get(1)).setString("");
      press(Piranha.s_signOnCmd);
      waitForTitle("Could not sign on");
      // Empty fields are refused before any request starts.
      assertFalse(midlet.session.isRunning());
    });
  }
}
