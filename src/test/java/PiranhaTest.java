/*
 * Tests the splash screen: its drawing, the root list prepared behind it, the Go, Back and Exit
 * commands, and the About alert that a number key opens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import org.junit.Test;

public class PiranhaTest extends MidletHarness {

  @Test
  public void theSplashShowsTheProductThenGoSignsOnAndExitEnds() {
    SplashCanvas splash = (SplashCanvas) current();
    assertTrue(shows(Piranha.s_exitCmd));
    int w = splash.getWidth(), h = splash.getHeight();
    Image drawn = Image.createImage(w, h);
    splash.paint(drawn.getGraphics());
    int[] pixels = new int[w * h];
    drawn.getRGB(pixels, 0, w, 0, 0, w, h);
    // Looks for any pixel whose RGB, with alpha masked off, equals the title colour the test
    // expects.
    assertTrue("the product's title", Arrays.stream(pixels).anyMatch(p -> (p & 0xffffff) == 0x4f00));

    // The root list exists before sign-on, as the user data of the node on top of d_history.
    List root = (List) ((NavigationNode) midlet.d_history.peek()).getUserData();
    Vector commands = (Vector) call(root, "getCommands");
    assertTrue(commands.contains(Piranha.s_logOffCmd) && commands.contains(Piranha.s_openCmd));

    press(Piranha.s_goCmd);
    assertTrue(current() instanceof SignOnForm);
    press(Piranha.s_signOnBackCmd);
    assertSame(splash, current());
    press(Piranha.s_exitCmd);
    // After Exit, the bridge no longer reports this MIDlet.
    assertNotSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void aNumberKeyShowsAboutUntilDismissed() {
    Displayable splash = current();
    ((SplashCanvas) splash).keyPressed(Canvas.KEY_POUND);
    settle();
    assertSame(splash, current());
    ((SplashCanvas) splash).keyPressed(Canvas.KEY_NUM7);
    settle();
    assertTrue(current() instanceof Alert);
    assertEquals("Piranha v2.3-UK", current().getTitle());
    press(Alert.DISMISS_COMMAND);
    assertSame(splash, current());
  }
}
