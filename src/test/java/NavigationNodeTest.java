/*
 * Checks the default navigation tree that a new NavigationNode holds, and how readNavigation turns
 * text lines into flat arrays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import org.junit.Test;

public class NavigationNodeTest {

  /**
   * Concatenates each child's string form, which the assertions expect as [name:search type].
   */
  static String children(NavigationNode node) {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < node.getChildCount(); i++) s.append(node.getChild(i));
    return s.toString();
  }

  @Test
  public void theShippedFileGivesTheRootEntriesAndTheirSearches() {
    NavigationNode root = new NavigationNode();
    assertTrue(root.isEmpty());
    assertEquals("[Books:null][Music:null][Search all:BlendedSearch][Preferences:Preferences]", children(root));
    NavigationNode books = root.getChild(0);
    assertEquals("books-uk", books.getLabel());
    assertEquals("[Keyword search:KeywordSearch][Author search:AuthorSearch][Bestsellers:BrowseNodeSearch]",
                 children(books));
    assertEquals("", books.getChild(0).getLabel());
    assertEquals("1025612", books.getChild(2).getLabel());
    assertEquals("music", root.getChildLabel(1));
    assertEquals("[Keyword search:KeywordSearch][Artist search:ArtistSearch][Bestsellers:BrowseNodeSearch]",
                 children(root.getChild(1)));
    assertEquals("search", root.getChildLabel(2));
  }

  static Object[] read(String text) throws Exception {
    // ISO-8859-1 gives one byte per character.
    return NavigationNode.readNavigation(new ByteArrayInputStream(text.getBytes("ISO-8859-1")));
  }

  @Test
  public void readingMapsEachTypeLetterSkipsBlankLinesAndRejectsOthers() throws Exception {
    // The first line, 2, matches the two top-level entries. Each line reads name|label|field: a
    // number gives that many child lines, and a letter gives a search type. Blank lines are
    // skipped.
    Object[] nodes = read("2\n\nFilms|dvd|5\nActor||C\n\nDirector||D\nMaker||M\nAsin||N\nUpc||U\nKey|k|K\n");
    assertEquals("Films", nodes[0]);
    assertEquals("dvd", nodes[1]);
    assertEquals(Arrays.asList("Actor", "", "ActorSearch", "Director", "", "DirectorSearch", "Maker", "",
                               "ManufacturerSearch", "Asin", "", "AsinSearch", "Upc", "", "UpcSearch"),
                 Arrays.asList((Object[]) nodes[2]));
    // Top-level entries take three slots each, so the second entry's search type sits at index 5.
    assertEquals("KeywordSearch", nodes[5]);
    // A count with no entry lines gives null.
    assertNull(read("3"));
    // A count that is not a number, or an unknown type letter, throws IllegalArgumentException.
    for (String bad : new String[] {"x\n", "1\nKey|k|Z\n"}) {
      try {
        read(bad);
        fail(bad);
      } catch (IllegalArgumentException expected) {
      }
    }
  }
}
