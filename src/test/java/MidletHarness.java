import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import org.junit.Before;

/**
 * Starts the MIDlet as MicroEmulator does (headless, in this JVM, with the servers of stubs/ as
 * its HTTP proxy) and drives its screens through the commands they show.
 */
public abstract class MidletHarness {
  static int stubPort;
  protected Piranha midlet;

  @Before
  public void startMidlet() throws Exception {
    // One stub server serves every test in the JVM; it is started on a free port the first time
    // only.
    if (stubPort == 0) stubPort = StubServer.start(0).getAddress().getPort();
    proxyTo(stubPort);
    org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--quiet", "Piranha"});
    midlet = (Piranha) org.microemu.MIDletBridge.getCurrentMIDlet();
    // The MIDlet starts asynchronously; the splash's Go is the first sign that it is ready.
    waitFor("the splash's Go", () -> shows(Piranha.s_goCmd));
  }

  static void proxyTo(int port) {
    System.setProperty("http.proxyHost", "localhost");
    System.setProperty("http.proxyPort", Integer.toString(port));
  }

  /**
   * Runs the steps with the proxy pointed at a server that never answers, then lets the requests
   * left waiting on it fail and waits until the client is done with them.
   */
  void unanswered(Runnable steps) throws Exception {
    // The socket accepts connections into its backlog but never answers, so requests wait; closing
    // it at the end of the block makes them fail. The proxy is restored even if a step throws.
    try (ServerSocket silent = new ServerSocket(0)) {
      proxyTo(silent.getLocalPort());
      steps.run();
    } finally {
      proxyTo(stubPort);
    }
    waitFor("the unanswered request to end", () -> !midlet.session.isRunning());
  }

  /** A port that nothing listens on. */
  static int closedPort() throws Exception {
    // The port is free once the socket closes, so connecting to it is refused unless something
    // else takes it meanwhile.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  Displayable current() {
    return Display.getDisplay(midlet).getCurrent();
  }

  static Object call(Displayable d, String method) {
    try {
      // getCommands and getCommandListener are not public MIDP API, so they are reached by
      // reflection among Displayable's own declared methods.
      Method m = Displayable.class.getDeclaredMethod(method);
      m.setAccessible(true);
      return m.invoke(d);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** The value of an object's private field, such as the thread running its work. */
  static Object field(Object owner, String name) {
    try {
      // Only fields declared by the object's own class are found, not inherited ones.
      Field f = owner.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  boolean shows(Command c) {
    Displayable d = current();
    return d != null && ((Vector) call(d, "getCommands")).contains(c);
  }

  /** Presses the command on the current screen, as its soft key does. */
  void press(Command c) {
    assertTrue(c.getLabel() + " on " + current(), shows(c));
    Displayable d = current();
    ((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
    settle();
  }

  /** Waits until the display has handled what was asked of it so far, such as a new screen. */
  void settle() {
    if (org.microemu.MIDletBridge.getCurrentMIDlet() != midlet) return;
    CountDownLatch done = new CountDownLatch(1);
    // callSerially runs the count-down after the calls already queued on the display, so the latch
    // opening means those have run.
    Display.getDisplay(midlet).callSerially(done::countDown);
    try {
      assertTrue("the display's queue", done.await(10, TimeUnit.SECONDS));
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  void waitFor(String what, BooleanSupplier condition) {
    // Polls every 20 ms for up to 10 s; the condition is checked at least once, and a timeout
    // reports the screen shown.
    for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
      if (System.currentTimeMillis() > end) fail("waited for " + what + "; showing " + describe());
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  void waitForTitle(String title) {
    waitFor(title, () -> current() != null && title.equals(current().getTitle()));
  }

  String describe() {
    Displayable d = current();
    return d == null ? "nothing" : d.getClass().getName() + " '" + d.getTitle() + "' " + entries();
  }

  /** The entries of the current list, or the texts of the current form. */
  java.util.List<String> entries() {
    java.util.List<String> texts = new java.util.ArrayList<>();
    if (current() instanceof List) {
      List l = (List) current();
      for (int i = 0; i < l.size(); i++) texts.add(l.getString(i));
    } else if (current() instanceof Form) {
      Form f = (Form) current();
      for (int i = 0; i < f.size(); i++) {
        // Any form item other than a StringItem, such as an ImageItem, reads as "[image]".
        texts.add(f.get(i) instanceof StringItem ? ((StringItem) f.get(i)).getText() : "[image]");
      }
    }
    return texts;
  }

  /** Opens the entry of the current list that reads text. */
  void open(String text) {
    // The first entry with exactly that text is chosen.
    int i = entries().indexOf(text);
    assertTrue(text + " in " + entries(), i >= 0);
    ((List) current()).setSelectedIndex(i, true);
    press(Piranha.s_openCmd);
  }

  /** The preferences record that the MIDlet keeps in its record store. */
  static String stored() throws Exception {
    // false: the store must already exist. The first record enumerated is read with the platform's
    // default charset.
    RecordStore db = RecordStore.openRecordStore("piranha.prefs", false);
    String record = new String(db.enumerateRecords(null, null, false).nextRecord());
    db.closeRecordStore();
    return record;
  }

  /** Signs on from the splash screen with the account and password, Save ticked or not. */
  void signOn(String account, String password, boolean save) {
    press(Piranha.s_goCmd);
    waitForTitle("Sign on to Amazon");
    // The sign-on form holds the account, the password and the Save choice at items 0, 1 and 2.
    Form form = (Form) current();
    ((TextField) form.get(0)).setString(account);
    ((TextField) form.get(1)).setString(password);
    ((javax.microedition.lcdui.ChoiceGroup) form.get(2)).setSelectedIndex(0, save);
    press(Piranha.s_signOnCmd);
  }
}
