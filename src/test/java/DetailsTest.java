/*
 * Tests a product's details screen, with the stub server as proxy: each test signs on, runs a
 * keyword search and opens a result. They check the title's price and savings and the order of the
 * form's picture and texts. They also check that the picture is fetched only while the session
 * shows images, and that Add To Cart counts items for the session.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.util.Arrays;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextBox;
import org.junit.Before;
import org.junit.Test;

public class DetailsTest extends MidletHarness {

  @Before
  public void signOnFirst() {
    signOn("jane@mail.example", "piranha", false);
    waitForTitle("Piranha v2.3-UK");
  }

  void search(String query, String title) {
    open("Books");
    open("Keyword search");
    ((TextBox) current()).setString(query);
    press(Piranha.s_findCmd);
    waitForTitle(title);
  }

  @Test
  public void aResultsDetailsShowPriceSavingsTextAndPicture() {
    search("castles", "Found 1 item.");
    Displayable results = current();
    open("A History of Castles [\u00a310.50]");
    // A list price of £15.00 less our £10.50 saves £4.50, which is 30% of the list price.
    assertEquals("\u00a310.50 (save 30%)", current().getTitle());
    // The picture arrives after the screen does; entries() then shows the first form item as
    // "[image]".
    waitFor("the picture", () -> entries().get(0).equals("[image]"));
    assertEquals(Arrays.asList("[image]", "\n", "A History of Castles", "\nby Ian Ross, Jo Ross",
                               "\n(Harbour Books: 22 May, 1999)", "\nList Price: \u00a315.00",
                               "\nOur Price: \u00a310.50", "\nCategory: Book"), entries());
    assertTrue(((Form) current()).get(0) instanceof ImageItem);
    press(Piranha.s_itemBackCmd);
    // Back returns the very same results screen, not a rebuilt one.
    assertSame(results, current());
    assertEquals("Found 1 item.", current().getTitle());
  }

  @Test
  public void thePictureIsAskedForOnlyWhenImagesAreShown() throws Exception {
    open("Preferences");
    ((ChoiceGroup) ((Form) current()).get(1)).setSelectedIndex(0, false);
    press(Piranha.s_itemBackCmd);
    search("flight", "Found 1 item.");
    open("History of Flight [\u00a312.00]");
    assertEquals("\u00a312.00", current().getTitle());
    assertEquals(Arrays.asList("History of Flight", "\nby Owen Hart", "\n(Oak Tree: 19 June, 2001)",
                               "\nOur Price: \u00a312.00", "\nCategory: Book"), entries());
    midlet.session.showImages = true;
    press(Piranha.s_itemBackCmd);
    Thread[] loader = new Thread[1];
    // The image request now never gets an answer, so the form holds the loading placeholder.
    unanswered(() -> {
      open("History of Flight [\u00a312.00]");
      assertEquals("[Loading image...]\n", entries().get(0));
      loader[0] = (Thread) field(midlet.productScreen, "loaderThread");
      press(Piranha.s_itemBackCmd);
      midlet.session.showImages = false;
      // Reopened with images off while the first loader still waits.
      open("History of Flight [\u00a312.00]");
    });
    // The loader fails once unanswered has closed the silent socket.
    loader[0].join(10000);
    settle();
    // The late loader must not have put its picture or placeholder into the reopened screen.
    assertEquals("History of Flight", entries().get(0));
  }

  @Test
  public void cartAddsItemsForTheSessionAndReportsAnUnknownOne() throws Exception {
    search("history", "1-10 of 23");
    Displayable results = current();
    String[] items = {entries().get(0), entries().get(1)};
    for (int i = 0; i < items.length; i++) {
      open(items[i]);
      Displayable details = current();
      waitFor("the picture", () -> !entries().get(0).startsWith("[Loading"));
      press(Piranha.s_cartCmd);
      assertEquals("Add To Cart", current().getTitle());
      // The cart lives for the session, so the count grows from 1 to 2.
      String held = i == 0 ? "holds 1 item." : "holds 2 items.";
      waitFor(held, () -> entries().get(0).endsWith(held));
      assertTrue(entries().get(0).startsWith("Added "));
      press(Piranha.s_itemBackCmd);
      assertSame(details, current());
      press(Piranha.s_itemBackCmd);
      assertSame(results, current());
    }
    // A fresh server has its own sessions, so it refuses this session's cookie; startMidlet points
    // the next test back at the shared stub.
    HttpServer other = StubServer.start(0);
    try {
      proxyTo(other.getAddress().getPort());
      open(items[0]);
      press(Piranha.s_cartCmd);
      waitFor("an error", () -> entries().get(0).startsWith("Could not add to your cart at this time."));
    } finally {
      other.stop(0);
    }
  }
}
