import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

/**
 * Class to manage network logic with Piranha services.
 *
 */
public class PiranhaClient extends AsciiDecoder implements Runnable,
    RecordFilter, RecordComparator {

  /**
   * Interface for callbacks to return search results.
   *
   */
  protected SearchListener listener;
  
  /**
   *
   * User setting: The preferred sort order for search results.
   */
  public String sortOrder;
  
  /**
   * User setting: Whether product details show the product's picture.
   */
  public boolean showImages;
  
  /**
   * User credential: The user's Amazon ID.
   */
  public String accountId;
  
  /**
   * User credential: The user's Amazon password.
   */
  public String password;
  
  /**
   * Whether credentials are present to be stored with the preferences.
   */
  public boolean credentialsSaved;
  
  /**
   * Persistent Amazon login session cookies.
   */
  private String cookies;
    
  /**
   * Worker Thread used to post a search to Amazon and parse the result.
   */
  private Thread worker;
  
  /**
   * Running total of items found in the current results page.
   */
  private int itemCount;
  
  /**
   * Most recent item found in current results page.
   */
  private Hashtable currentItem;
  
  /**
   * Most recent text value parsed from the stream.
   */
  private String currentValue;
  
  /**
   * Stream-ready buffer used to build fragmented text values.
   */
  private StringBuffer textBuffer;
  
  /**
   * Most recent total-results count from search responses.
   */
  private int totalResults;

  /**
   * Most recent result page number.
   */
  private int pageNumber;
  
  /**
   * The host and path of the upcoming request.
   */
  protected String requestPath;
  
  /**
   * The upcoming HTTP POST request to go to the server.
   */
  protected String requestBody;
  
  /**
   * Flag set per request; cleared when the server redirects.
   */
  protected boolean initialRequest;
  
  /**
   * Whether the upcoming request should be encrypted.
   */
  protected boolean secure;
  
  /**
   * Selects the branch run() takes. It is set after reset() and before startRequest() so the new
   * worker sees it.
   */
  protected byte mode;
  private static final byte AUTHENTICATE = 0;
  private static final byte SEARCH = 1;
  private static final byte CART = 2;
  
  /**
   * Baseline measurement of available memory.
   */
  private long memoryBaseline;
  
  /**
   * The streaming connection to the server.
   */
  private HttpConnection connection;

  /**
   * An input stream from the current connection.  Used to close the connection
   * after the parser has stopped.
   */
  private InputStream inputStream;
  
  /**
   * Construct a new PiranhaClient.
   */
  public PiranhaClient (boolean showImages) {
    this.showImages = showImages;
    listener = null;
    sortOrder = "salesrank";
    accountId = "";
    password = "";
    credentialsSaved = false;
    cookies = null;
    textBuffer = new StringBuffer();
    // reset() leaves listener null, so the constructor starts with no request pending.
    reset();
    loadCredentials();
  }
  
  public boolean hasCookies () {
    return cookies != null;
  }

  /**
   * Begin authenticating the user with the Piranha server.
   */
  public void authenticate (SearchListener listener) {
    if (listener == null) throw new IllegalArgumentException
      ("listener is required");

    // Stopping first clears keepParsing and the listener, so an older worker stops parsing and
    // reports nothing. reset() then drops its thread reference, so that thread no longer counts as
    // current and leaves the shared stream and connection fields alone.
    cancelPending();
    reset();
    
    this.listener = listener;
    mode = AUTHENTICATE;

    String poster
      = "password=" + urlEncode(password);
    if (cookies != null) poster += "&cookies=" + urlEncode(cookies);

    startRequest(false, Piranha.sshEnabled, "service.example/piranha/authenticate/"
                 + urlEncode("v2.3-UK") + '/' + urlEncode(accountId),
                 poster);
  }
  
  /**
   * Begin searching and retrieving details results from Amazon.
   */
  public void search (SearchListener listener, String indexType, 
                      String site, String query, int page) {
    // A null index starts no request and never calls the listener.
    if (indexType == null) return;

    // A non-null site becomes an extra "&mode=" parameter; null adds nothing.
    if (site == null) site = "";
    else site = "&mode=" + site;

    if (query == null) query = "";
    
    if (listener == null) throw new IllegalArgumentException
        ("listener is required");
    
    cancelPending();

    // Reclaim memory before starting a new search.
    System.gc();
    // -1 marks the baseline as not yet measured; the first closing Details tag takes the reading.
    memoryBaseline = -1L;
    
    reset();
    this.listener = listener;

    pageNumber = page;
    if (pageNumber < 1) pageNumber = 1;

    String order = "+salesrank";
    if ("Best ratings".equals(sortOrder)) {
      order = "+reviewrank";
    } else if ("Lowest price".equals(sortOrder)) {
      order = "+price";
      // Books and toys sort by "+pricerank" instead of "+price".
      if (indexType.equals("books")) order = "+pricerank";
      if (indexType.equals("toys")) order = "+pricerank";
    }

    mode = SEARCH;
    // The locale is the last two characters of the tag, lower-cased, so "UK" becomes "uk".
    int versionLength = "v2.3-UK".length();
    startRequest(false, false, 
	"xml-eu.amazon.com/onca/xml3",
        "t=ASSOCIATE_TAG&dev-t=DEVELOPER_TOKEN&" + indexType + '='
        + urlEncode(query) + site
        + "&type=lite&sort=" + order
        + "&f=xml&locale="
        + "v2.3-UK".substring(versionLength - 2, versionLength).toLowerCase());
  }
  
  /**
   * Begin retrieving the Amazon URL for purchasing the item.
   */
  public void addToCart (SearchListener listener, String url) {
    if (listener == null) throw new IllegalArgumentException
      ("listener is required");

    cancelPending();

    reset();
    this.listener = listener;
    mode = CART;
    // cookies must be non-null here, because urlEncode reads its argument's characters.
    startRequest(false, Piranha.sshEnabled, "service.example/piranha/cart/"
                 + urlEncode("v2.3-UK") + '/' + urlEncode(accountId)
                 + '/' + urlEncode(url),
                 "cookies=" + urlEncode(cookies));
  }
  
  /**
   * Reset to default state
   */
  private void reset () {
    listener = null;
    worker = null;
    requestPath = null;
    requestBody = null;
    currentItem = null;
    currentValue = null;
    textBuffer.setLength(0);
    pageNumber = 0;
    // Without a parsed TotalResults tag, a page is taken to hold 10 items.
    totalResults = 10;
    itemCount = 0;
  }
  
  /**
   * Prepare and start the thread to send the request.
   */
  private void startRequest (boolean login, boolean ssl, String path,
                             String body) {
    initialRequest = login;
    secure = ssl;
    requestPath = path;
    requestBody = body;
    worker = new Thread(this);
    // Lowest priority so network and parsing work yields to the UI thread.
    worker.setPriority(Thread.MIN_PRIORITY);
    worker.start();
  }
  
  /**
   * Cancel any running network operations.
   */
  public void cancelPending () {
    if (isRunning()) stopLoading();
  }
  
  /**
   * Cancel any running network operations.
   */
  public void stopLoading () {
    // worker is left set, so isRunning() stays true until the worker itself calls reset().
    keepParsing = false;
    listener = null;
  }

  /**
   * @return true if the search thread is running.
   */
  public boolean isRunning () {
    // worker is non-null from startRequest() until reset().
    return worker != null;
  }
  
  /**
   * Encode a String for sending in POST content.
   */
  private static final String urlEncode (String s) {
    // to stays null while every character is unreserved, so such input is returned as the same
    // string.
    StringBuffer to = null;
    char[] from = s.toCharArray();
    for (int i = 0; i < from.length; i++) {
      char c = from[i];
      if ((c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a'
           && c <= 'z') || c == '.' || c == '-' || c == '*' || c == '_') {
        if (to != null) to.append(c);
      } else {
        if (to == null) {
          // On the first character that needs escaping, the unreserved prefix before it is copied
          // in.
          to = new StringBuffer(s.substring(0, i));
        }
        
        if (c == ' ') to.append('+');
        else {
	  // The cast keeps only the low 8 bits. '/' (0x2F) gives "%2f", and '\n' (0x0A) gets the
	  // leading zero, giving "%0a". Hex digits are lower case.
	  int octet = ((byte) c) & 0xff;
	  to.append('%');
	  if (octet < 0x10) to.append('0');
	  to.append(Integer.toHexString(octet));
	}
      }
    }

    if (to == null) return s;
    else return to.toString();
  }
  
  /**
   * Convert a pair of price strings to a percentage savings.
   */
  public static final String calculateSavings (String listPrice,
                                               String ourPrice) {
    if (listPrice == null) return null;
    if (ourPrice == null) return null;

    try {
      StringBuffer sb = new StringBuffer(listPrice);
      for (int i = 0; i < sb.length(); i++) {
        // i-- re-checks the same index after a deletion, so "£12.99" becomes "1299".
        if (!Character.isDigit(sb.charAt(i))) sb.deleteCharAt(i--);
      }
      // Adding 1 to both prices keeps the divisor above zero. List "£20.00" gives 2001 and ours
      // "£15.00" gives 1501, so 100 - 150100/2001 = 100 - 75 = 25, returned as "25%".
      int x = Integer.parseInt(sb.toString()) + 1;
      sb.setLength(0);
      
      sb.append(ourPrice);
      for (int i = 0; i < sb.length(); i++) {
        if (!Character.isDigit(sb.charAt(i))) sb.deleteCharAt(i--);
      }
      int y = 1 + Integer.parseInt(sb.toString());
      
      int pct = 100 - (y * 100 / x);
      // A zero saving gives null, and a higher price of ours gives a negative percentage. A price
      // with no digits fails to parse and also ends in null.
      if (pct == 0) return null;
      return Integer.toString(pct) + '%';
    } catch (Throwable e) {
      System.err.println("Error calculating savings: "
                         + listPrice + " : " + ourPrice);
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * Start a new item when a Details tag opens.
   *
   * @param names names the attributes in the active tag.
   * @param values values corresponding to each name in names array.
   */
  public void startTag (String name, Vector names, Vector values)
    throws IOException
  {
    if ("Details".equals(name)) {
      currentItem = new Hashtable();
      // Only the url attribute of a Details tag is kept on the item.
      int i = names.indexOf("url");
      if (i != -1) currentItem.put("url", values.elementAt(i));
    }
  }
  
  /**
   * Save tag text as the current item attribute, clear the textBuffer.
   */
  public void endTag (String name) throws IOException {
    if ("Details".equals(name)) {
      // Each item is handed over when its Details tag closes. The reference is then dropped so
      // later tags don't write into it.
      if (listener != null) listener.onResult(currentItem);
      currentItem = null;
      
      itemCount++;
      // Parsing stops once the reported total has been read.
      if (itemCount == totalResults) {
        keepParsing = false;
        
      } else {

        // Guard against running out of memory while results accumulate.
        if (memoryBaseline == -1L) {
          memoryBaseline = Runtime.getRuntime().freeMemory();
        } else {
          long freeMemory = Runtime.getRuntime().freeMemory();
          // Garbage collection can raise free memory, so the baseline moves up with it.
          if (freeMemory > memoryBaseline) {
            memoryBaseline = freeMemory;
          } else {
            // The average cost per item is (baseline - free) / itemCount. With baseline 400000 and
            // free 100000 after 10 items, the average is 30000, and 4 x 30000 = 120000 exceeds
            // 100000, so the error is thrown and run() reports it as a short page.
            if (freeMemory < (4 * (memoryBaseline - freeMemory)) / itemCount) {
              throw new OutOfMemoryError();
            }
          }
        }
      }
      
    } else if ("TotalResults".equals(name)) {
      try {
        totalResults = Integer.parseInt(textBuffer.toString());
      } catch (Throwable e) {
        // An unparsable total falls back to the same default as reset().
        totalResults = 10;
      }
    } else if (currentItem != null) {
      if ("Author".equals(name) || "Artist".equals(name)) {
        currentValue = (String) currentItem.get(name);
              
        // Join repeated values into a comma-separated list.
        if (currentValue != null) {
          // Inserting in reverse order joins a repeated tag's values: "A" and then "B" give "A,
          // B".
          textBuffer.insert(0, ' ').insert(0, ',').insert(0, currentValue);
        }
      } else {
        currentValue = (String) currentItem.get(name);
        if (currentValue != null) {
          textBuffer.insert(0, ' ').insert(0, ',').insert(0, currentValue);
        }
      }
      
      currentItem.put(name, textBuffer.toString());
    }
    
    // Cleared after every closing tag so text never carries into the next element.
    textBuffer.setLength(0);
  }
  
  /**
   * Push the buffer onto the textBuffer stack.
   */
  public void characters (char[] b, int start, int length) throws IOException {
    textBuffer.append(b, start, length);
  }
  
  /**
	 * Load the preferences stored on the user's device.
   */
  public boolean loadCredentials() {
    RecordStore db = null;
    try {
      // false: a missing store is not created. The exception is caught and false is returned.
      db = RecordStore.openRecordStore("piranha.prefs", false);
      RecordEnumeration re = db.enumerateRecords(this, this, false);

      if (re.hasNextElement()) {
	String lineBreak = "\n";
	int lineStart = 0;
	int lineEnd = 0;
	
	// Record lines, in order: sort order, 1 or 0 for images, account ID, password, cookies and an
	// optional extra cookie value. Each line needs a trailing newline, and reading stops at the
	// first line without one.
	String config = new String(re.nextRecord());
	
	lineEnd = config.indexOf(lineBreak, lineStart);
	if (lineEnd != -1) {
	  sortOrder = config.substring(lineStart, lineEnd);
	  
	  lineStart = lineEnd + 1;
	  lineEnd = config.indexOf(lineBreak, lineStart);
	  if (lineEnd != -1) {
	    showImages
	      = Integer.parseInt(config.substring(lineStart, lineEnd)) > 0;

	    lineStart = lineEnd + 1;
	    lineEnd = config.indexOf(lineBreak, lineStart);
	    if (lineEnd != -1) {
	      accountId = config.substring(lineStart, lineEnd);
	      
	      lineStart = lineEnd + 1;
	      lineEnd = config.indexOf(lineBreak, lineStart);
	      if (lineEnd != -1) {
		password = config.substring(lineStart, lineEnd);

		lineStart = lineEnd + 1;
		lineEnd = config.indexOf(lineBreak, lineStart);
		if (lineEnd != -1) {
		  cookies = config.substring(lineStart, lineEnd);
		  
		  lineStart = lineEnd + 1;
		  lineEnd = config.indexOf(lineBreak, lineStart);
		  if (lineEnd != -1) {
		    // With a sixth line, cookies becomes "x-main=<sixth>;ubid-main=<fifth>".
		    cookies = "x-main=" + config.substring(lineStart, lineEnd)
		      + ";ubid-main=" + cookies;
		  }
		}
	      }

	      // Set as soon as an account ID line exists, even if password or cookies are absent.
	      credentialsSaved = true;
	    }
	  }
	}
	// Returns true whenever a record exists, however many fields it held.
	return true;
      }
    } catch (Throwable t) {
    } finally {
      try {
	if (db != null) db.closeRecordStore();
      } catch (Throwable t) {}
    }
    
    return false;
  }
  
  /**
   * Save the user's preferences
   */
  public boolean storeCredentials () {
    RecordStore db = null;
    try {
      db = RecordStore.openRecordStore("piranha.prefs", true);
      if (db != null) {
	RecordEnumeration re = db.enumerateRecords(this, this, false);
	// Every old record is deleted so exactly one preferences record remains.
	if (re != null) while (re.hasNextElement()) {
	  db.deleteRecord(re.nextRecordId());
	}
	
	StringBuffer config = new StringBuffer();
	config.append(sortOrder).append('\n');
	if (showImages) config.append('1').append('\n');
	else config.append('0').append('\n');

	// Without saved credentials only two lines are written, and loading them leaves
	// credentialsSaved false.
	if (credentialsSaved) {
	  config.append(accountId).append('\n');
	  config.append(password).append('\n');
	  if (cookies != null) config.append(cookies).append('\n');
	}
	
	byte[] data = config.toString().getBytes();
	db.addRecord(data, 0, data.length);
	return true;
      } else {
        System.err.println("storeCredentials: openRecordStore returned null");
      }
    } catch (Throwable t) {
      System.err.println("storeCredentials: unexpected exception from "
                         + "enumerateRecords: ");
      t.printStackTrace();
    } finally {
      try {
	if (db != null) db.closeRecordStore();
      } catch (Throwable t) {}
    }
    return false;
  }

  /**
	 * Forget the user's credentials and cookies, keeping the other settings.
   */
  public boolean clearCredentials () {
    credentialsSaved = false;
    accountId = "";
    password = "";
    cookies = null;
    return true;
  }
  
  /**
   * No-op to always match when enumerating preferences records.
   */
  public boolean matches (byte[] bs) {
    // Every record matches, and the order is irrelevant.
    return true;
  }
  
  /**
   * No-op, since only one preferences record should match.
   */
  public int compare (byte[] b1, byte[] b2) {
    return 0;
  }

  /**
   * Open a connection to the given server.
   */
  private InputStream openConnection (String method, boolean ssl, String url,
                                      String postData)
    throws IOException { 
    if (ssl) url = "https://" + url;
    else url = "http://" + url;

    while (url != null) {
      try {
	// method is compared by reference, so callers must pass the literal "POST".
	if (method != "POST") {
	  if (postData != null) {
	    // For other methods the data travels in the query string.
	    url += '?' + postData;
	  }
	}
	connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE,
                                                     true);
	
	String ua = System.getProperty("microedition.platform");
	if (ua == null) ua = "Profile/MIDP-1.0 Configuration/CLDC-1.0";
	connection.setRequestProperty("User-Agent", ua);

	
	connection.setRequestProperty("Accept", "*/*");
	connection.setRequestProperty("Content-Language", "en-UK");
	connection.setRequestProperty("Connection", "close");
	if (cookies != null) connection.setRequestProperty("Cookie", cookies);

	connection.setRequestMethod(method);
	if (method == "POST") {
	  connection.setRequestProperty("IF-Modified-Since",
					"20 Jan 2001 16:19:14 GMT");
	  
	  connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
	  connection.setRequestMethod(HttpConnection.POST);

	  if (postData != null) {
	    // The character count equals the byte count written only for single-byte characters, as
	    // urlEncode output is.
	    connection.setRequestProperty("Content-Length",
					String.valueOf(postData.length()));
	    OutputStream out = connection.openOutputStream();
	    out.write(postData.getBytes());
	    out.close();
	  }
	}

	inputStream = connection.openInputStream();
	// A worker that has been superseded stops here without reading. run() treats null as that
	// case.
	if (worker == null) return null;
	if (Thread.currentThread() != worker) return null;

	switch (connection.getResponseCode()) {
	case HttpConnection.HTTP_MOVED_PERM:
	case HttpConnection.HTTP_MOVED_TEMP:
	case HttpConnection.HTTP_TEMP_REDIRECT:
	case HttpConnection.HTTP_SEE_OTHER:

	  // Make another attempt if the server redirects us.
	  url = connection.getHeaderField("Location");
	  // Each redirect is followed without a body and no longer counts as the initial request.
	  postData = null;
	  initialRequest = false;
	  
	  if (url != null) {
	    inputStream.close();
	    if (url.startsWith("/")) {
	      StringBuffer sb = new StringBuffer();
	      sb.append(connection.getProtocol());
	      sb.append("://");
	      sb.append(connection.getHost());
	      sb.append(':');
	      sb.append(connection.getPort());
	      sb.append(url);
	              
	      url = sb.toString();
	    }
	  }
	  
	  // A null Location leaves url null and ends the loop.
	  connection.close();
	  break;

	default:
	  return inputStream;
	}
      } catch (IOException ioe) {
	ioe.printStackTrace();
	throw ioe;
      }
    }
    
    // Reached when a redirect gives no Location.
    return inputStream;
  }

  /**
   * Worker that performs the pending request according to the current mode.
   */
  public void run () {
    // Cleared by stopLoading() or by the read helpers, and checked by the parser and after the
    // request.
    keepParsing = true;

    InputStream in = null;
    String serverBulletin = null;
    boolean errorReported = false;

    if (listener != null) listener.onStart();
    
    // Lets the UI thread handle onStart before network work begins.
    Thread.yield();
    try {
      switch (mode) {

      case AUTHENTICATE:
	// The old session already went into the POST body. Clearing it keeps it out of the Cookie
	// header and leaves it null if authentication fails.
	cookies = null;
	in = openConnection("POST", secure, requestPath, requestBody);
	// null means a newer request took over. The finally block still runs and calls onDone.
	if (in == null) return;
	serverBulletin = connection.getHeaderField("Server-Bulletin");
	
	int status = connection.getResponseCode();
	if (status < HttpConnection.HTTP_MULT_CHOICE) {
	  // Any status below 300 counts as success, and the whole body becomes the session cookies.
	  readCookies(in);
	  
	} else {
	  System.err.println("Authentication failed: " + connection
                             .getResponseCode());
	  System.err.println(connection.getResponseMessage());
	  keepParsing = false;
	}
	break;
	
      case SEARCH:
	in = openConnection("POST", secure, requestPath, requestBody
			    + "&page=" + pageNumber);
	if (in == null) return;
	if (connection.getResponseCode() < HttpConnection.HTTP_MULT_CHOICE) {
	  readResults(in);
	} else {
	  System.err.println("Fetch failed: " + connection.getResponseCode());
	  System.err.println(connection.getResponseMessage());
	  keepParsing = false;
	}
	break;
	
      case CART:
	in = openConnection("POST", secure, requestPath, requestBody);
	if (in == null) return;
	serverBulletin = connection.getHeaderField("Server-Bulletin");

	int code = connection.getResponseCode();
	// 304 Not Modified is handled as a success.
	if (code >= HttpConnection.HTTP_MULT_CHOICE
            && code != HttpConnection.HTTP_NOT_MODIFIED) {
	  System.err.println("Cart operation failed: " + connection
                             .getResponseCode());
	  System.err.println(connection.getResponseMessage());
	  serverBulletin = "Error: " + connection.getResponseMessage() + " ("
            + connection.getResponseCode() + ')';
	  // A failed cart request drops the session, so hasCookies() turns false.
	  cookies = null;
	  keepParsing = false;
	} else {
	  serverBulletin = readBody(in);
	}
	break;
	
      default:
	System.err.println("unrecognized mode");
	if (listener != null) listener.onError(null);
	break;
      }
    } catch (IOException ioe) {
      keepParsing = false;
      System.err.println("Communications error:");
      ioe.printStackTrace();
      if (listener != null) listener.onError(null);
      errorReported = true;
      
    } catch (OutOfMemoryError oome) {
      System.err.println("Caught: out of memory:");
      keepParsing = false;
      oome.printStackTrace();
      
      if (listener != null) listener.onPage("(Not enough memory to show more"
		  + " results)", -1, itemCount, totalResults);
      
      // Only clean up if no newer request has taken over.
      if (worker == null || Thread.currentThread() == worker) {
        reset();
      }
    } catch (Throwable t) {
      System.err.println("Exception while reading from server:");
      keepParsing = false;
      t.printStackTrace();
      if (listener != null) listener.onError(null);
      errorReported = true;
      
    } finally {
      // The stream and connection fields belong to a newer request once one has taken over.
      boolean current = worker == null || Thread.currentThread() == worker;
      try {
	if (inputStream != null && current) {
	  inputStream.close();
	}
      } catch (Throwable t) {
	System.err.println("Error closing input stream: ");
	t.printStackTrace();
      }

      try {
	if (in != null) {
	  in.close();
	}
      } catch (Throwable t) {
	System.err.println("Error closing reader: ");
	t.printStackTrace();
      }

      try {
	if (connection != null && current) {
	  connection.close();
	}
      } catch (Throwable t) {
	System.err.println("Error closing connection: ");
	t.printStackTrace();
      }

      if (current) {
        inputStream = null;
        connection = null;
      }
      in = null;
	
      // onDone is sent whenever the listener is still set, on success and failure alike.
      if (listener != null) listener.onDone();
    }
    
    // With no items, the total becomes 0, so the 0 == 0 check below still reports the page, for
    // example the bulletin from an authentication or cart request.
    if (itemCount == 0) totalResults = 0;
    
    // A request that ended in onError is not also reported as an empty page.
    if (!errorReported && (keepParsing || itemCount == totalResults)) {
      if (listener != null) {
        // pageNumber + 1 is the next page to request.
        listener.onPage(serverBulletin, pageNumber + 1, itemCount, totalResults);
      }
    }
    
    // Only clean up if no newer request has taken over.
    if (worker == null || Thread.currentThread() == worker) {
      reset();
    }
  }
  
  
  
  /**
   * Read the response body as the session cookies.
   */
  private boolean readCookies (final InputStream in) throws IOException {
    // The body is consumed whole rather than parsed, so run() reports the page through the
    // itemCount == totalResults branch.
    keepParsing = false;

    ByteArrayOutputStream content = new ByteArrayOutputStream();
    for (int c; (c = in.read()) != -1;) {
      content.write(c);
    } 
    
    // Bytes are decoded with the platform's default encoding.
    cookies = content.toString();
    return true;
  }
  
  /**
   * Capture and parse the XML response stream for display in item UI.
   */
  private boolean readResults (final InputStream in) throws IOException {
    parse(in);
    return true;
  }
  
  /**
   * Capture and return the contents of an HTTP response stream as a String.
   */
  private String readBody (final InputStream in) throws IOException {
    // Like readCookies(), this marks parsing as done, so the page report depends on the item
    // count.
    keepParsing = false;
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    for (int c; (c = in.read()) != -1;) {
	    content.write(c);
    }
    
    return new String(content.toByteArray());
  }
}
