/*
 * Feeds PiranhaClient's parser a product search answer and checks the items that reach the
 * listener as Hashtables of fields.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.Test;

public class PiranhaClientTest {

  @Test
  public void parsingReportsEachItemsFieldsAndStopsAfterTheTotal() throws Exception {
    // The declaration, a DOCTYPE with '>' inside brackets and a comment holding '>' must all be
    // skipped whole.
    String xml = "<?xml version=\"1.0\" encoding=\"us-ascii\"?><!DOCTYPE ProductInfo [<!ELEMENT a (b)>]>"
        + "<!-- a > b --><ProductInfo><TotalResults>2</TotalResults>"
        + "<Details url=\"http://service.example/p?a=1&amp;b=2\"><Asin>1</Asin>"
        + "<ProductName>Fish &amp; Chips &lt;Deluxe&gt;</ProductName><Authors><Author>Ann</Author>"
        + "<Author>Bob</Author></Authors><ListPrice>&#163;12.99</ListPrice><OurPrice>&#xa3;9.99</OurPrice>"
        + "<Empty/></Details><Details><Asin>2</Asin><ProductName>&quot;Tea&apos; &unknown;</ProductName>"
        + "</Details><Details><Asin>3</Asin></Details></ProductInfo>";
    Vector results = new Vector();
    PiranhaClient client = new PiranhaClient(true);
    client.listener = new SearchListener() {
      public void onStart() {}
      public void onResult(Hashtable item) { results.addElement(item); }
      public void onDone() {}
      public void onError(String err) {}
      public void onPage(String error, int continueFrom, int pageSize, int totalResults) {}
    };
    // parse reads nothing unless keepParsing is set first.
    client.keepParsing = true;
    client.parse(new ByteArrayInputStream(xml.getBytes("US-ASCII")));

    // There are three Details elements, but TotalResults is 2, so the third item is never
    // reported.
    assertEquals(2, results.size());
    Hashtable first = (Hashtable) results.elementAt(0);
    assertEquals("Fish & Chips <Deluxe>", first.get("ProductName"));
    // Attributes become fields too, with &amp; unescaped.
    assertEquals("http://service.example/p?a=1&b=2", first.get("url"));
    // Repeated Author elements are joined with ", ".
    assertEquals("Ann, Bob", first.get("Author"));
    // A self-closing element gives an empty string.
    assertEquals("", first.get("Empty"));
    assertEquals("\u00a312.99", first.get("ListPrice"));
    assertEquals("24%", PiranhaClient.calculateSavings((String) first.get("ListPrice"), (String) first.get("OurPrice")));
    // &quot; and &apos; decode, while an unknown entity stays as written.
    assertEquals("\"Tea' &unknown;", ((Hashtable) results.elementAt(1)).get("ProductName"));
  }
}
