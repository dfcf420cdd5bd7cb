/*
 * Tests browsing and searching from the root list after sign-on. The tests cover category lists
 * and their text boxes, paged results, a late answer to an abandoned search, network failure and
 * the sort preference. Some hold requests back, either with unanswered or by accepting the
 * connection and relaying it to the stub only when told.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import org.junit.Before;
import org.junit.Test;

public class SearchTest extends MidletHarness {

  @Before
  public void signOnFirst() {
    signOn("jane@mail.example", "piranha", false);
    waitForTitle("Piranha v2.3-UK");
  }

  void find(String text) {
    ((TextBox) current()).setString(text);
    press(Piranha.s_findCmd);
  }

  @Test
  public void browsingOpensCategoriesAndTheirTextSearches() {
    Displayable root = current();
    open("Books");
    assertEquals("Books", current().getTitle());
    assertEquals(Arrays.asList("Keyword search", "Author search", "Bestsellers"), entries());
    press(Piranha.s_backCmd);
    assertSame(root, current());
    open("Books");
    Displayable books = current();
    open("Author search");
    assertEquals("Author search", current().getTitle());
    assertEquals("", ((TextBox) current()).getString());
    // Text boxes have their own back command, distinct from the lists' s_backCmd.
    press(Piranha.s_textBackCmd);
    assertSame(books, current());
  }

  @Test
  public void aTextSearchListsItsResultsTenAPage() throws Exception {
    open("Books");
    open("Keyword search");
    unanswered(() -> {
      find("history");
      // While waiting, the results screen shows the search name with "..." and a single Connecting
      // entry.
      assertEquals("Keyword search...", current().getTitle());
      assertEquals(Arrays.asList("Connecting..."), entries());
      press(Piranha.s_backCmd);
    });
    // Back from a pending search returns to the text box with the query kept.
    assertEquals("history", ((TextBox) current()).getString());
    press(Piranha.s_findCmd);
    waitForTitle("1-10 of 23");
    // Ten of the 23 items, plus a "More items..." entry.
    assertEquals(11, entries().size());
    assertEquals("The History of Tea [\u00a314.00]", entries().get(0));
    assertEquals("More items...", entries().get(10));
    open("More items...");
    waitForTitle("11-20 of 23");
    // Page two adds "Previous..." at index 10 and "More items..." at 11, since 23 exceeds 20.
    assertEquals(Arrays.asList("Previous...", "More items..."), entries().subList(10, 12));
    open("Previous...");
    waitForTitle("1-10 of 23");
    assertEquals("The History of Tea [\u00a314.00]", entries().get(0));
    press(Piranha.s_backCmd);
    assertEquals("history", ((TextBox) current()).getString());
  }

  /** Waits for the next request to reach the server; the step returned hands it on to the stub. */
  static Runnable held(ServerSocket server) throws IOException {
    // Blocks until the MIDlet's request connects; nothing is forwarded until the returned step
    // runs.
    Socket client = server.accept();
    Socket stub = new Socket("localhost", stubPort);
    return () -> {
      relay(client, stub);
      // One relay per direction, each copying until its source ends.
      relay(stub, client);
    };
  }

  static void relay(Socket from, Socket to) {
    Thread t = new Thread(() -> {
      try {
        // An IOException ends the relay silently.
        from.getInputStream().transferTo(to.getOutputStream());
      } catch (IOException e) {
      }
    });
    // Daemon threads do not keep the JVM running after the tests.
    t.setDaemon(true);
    t.start();
  }

  @Test
  public void aSearchLeftForANewOneThatAnswersLateLeavesTheNewOneAlone() throws Exception {
    open("Books");
    open("Keyword search");
    try (ServerSocket slow = new ServerSocket(0); ServerSocket slower = new ServerSocket(0)) {
      proxyTo(slow.getLocalPort());
      find("castles");
      Runnable answerFirst = held(slow);
      // Kept so the test can wait for the first search's thread to end.
      Thread first = (Thread) field(midlet.session, "worker");
      press(Piranha.s_backCmd);
      proxyTo(slower.getLocalPort());
      find("flight");
      Runnable answerSecond = held(slower);
      // The first answer arrives while the second search still waits.
      answerFirst.run();
      first.join(10000);
      answerSecond.run();
      waitForTitle("Found 1 item.");
      // Only the flight result shows, so the late castles answer did not replace it.
      assertEquals(Arrays.asList("History of Flight [\u00a312.00]"), entries());
    } finally {
      proxyTo(stubPort);
    }
  }

  @Test
  public void searchAllSpansCategoriesAndBestsellersNeedNoText() {
    open("Search all");
    find("history");
    // 24 matches, one more than Books alone gives for the same query.
    waitForTitle("1-10 of 24");
    press(Piranha.s_backCmd);
    press(Piranha.s_textBackCmd);
    open("Music");
    open("Bestsellers");
    // Bestsellers needs no text box and searches at once.
    waitForTitle("Found 3 items.");
    assertEquals(Arrays.asList("Northern Lights [\u00a39.99]", "Songs from the Valley [\u00a38.99]",
                               "History of Jazz: Years [\u00a314.99]"), entries());
  }

  @Test
  public void aSearchWithNoServerEndsInANetworkError() throws Exception {
    // closedPort's socket is already closed, so connecting fails.
    proxyTo(closedPort());
    open("Books");
    open("Bestsellers");
    waitForTitle("Network error");
  }

  @Test
  public void preferencesAreStoredAndOrderTheNextSearch() throws Exception {
    Displayable root = current();
    open("Preferences");
    ((ChoiceGroup) ((Form) current()).get(0)).setSelectedIndex(1, true);
    ((ChoiceGroup) ((Form) current()).get(1)).setSelectedIndex(0, false);
    press(Piranha.s_itemBackCmd);
    assertSame(root, current());
    // Leaving the form stores the record, one line per setting.
    assertEquals("Lowest price\n0\n", stored());
    open("Preferences");
    assertEquals(1, ((ChoiceGroup) ((Form) current()).get(0)).getSelectedIndex());
    assertFalse(((ChoiceGroup) ((Form) current()).get(1)).isSelected(0));
    press(Piranha.s_itemBackCmd);
    open("Books");
    open("Keyword search");
    find("history");
    waitForTitle("1-10 of 23");
    // With the lowest price first, the £5.59 item now heads the list instead of the tea book.
    assertEquals("A History of Football [\u00a35.59]", entries().get(0));
  }
}
