import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

/**
 * <p>An feature-rich details form.</p>  You can give this form the details of a product,
 * in which case it will display those details along with a picture of the product's image.
 *
 */
public class ProductImageForm extends Form implements Runnable {

  /** The midlet to which we belong. */
  private Piranha midlet;

  /** The settings for making web service calls. */
  private PiranhaClient settings;

  /** The thread that downloads the image in the background. */
  private Thread loaderThread;

  /** True if we're currently loading an image. */
  private boolean loading;

  /** The base URL from which to download the image. */
  private String baseUrl;

  /** The URL of the image to download. */
  private String pendingUrl;

  /** The downloaded image. */
  private Image image;

  /** Create a new ProductImageForm. */
  public ProductImageForm(Piranha midlet, PiranhaClient settings) {
    // The title starts empty and is replaced by the price line once showDetails runs.
    super("");
    this.midlet = midlet;
    this.settings = settings;
    this.pendingUrl = null;
    this.image = null;
    this.loaderThread = null;
    this.loading = false;

    // The base URL ends in '/' and encodes color mode, color count and screen size, e.g.
    // ".../color/4096/128/160/" for a 128x160 color screen; loadImage appends the product image
    // path to it.
    StringBuffer buffer = new StringBuffer();
    buffer.append("http://images.vendor.example/images/");
    buffer.append("piranha").append("v2.3-UK").append('/');
    if (Display.getDisplay(this.midlet).isColor()) {
      buffer.append("color");
    } else {
      buffer.append("gray");
    }
    buffer.append('/').append(Integer.toString(Display.getDisplay(this.midlet).numColors())).append('/');
    buffer.append(Integer.toString(Piranha.imageWidth)).append('/');
    buffer.append(Integer.toString(Piranha.imageHeight)).append('/');

    this.baseUrl = buffer.toString();
  }

  /** Clear all details from this form. */
  public void clear() {
    this.setTitle("");
    // A load still running for the details cleared here no longer belongs to this form's items.
    this.loaderThread = null;
    // Always deletes index 0 so the loop ends once every item is gone, whatever their count.
    while (this.size() > 0) {
      this.delete(0);
    }
  }

	/**  Show the details of a product. */
  public void showDetails(Hashtable details) {
    this.clear();
    // A null map leaves the form cleared with an empty title.
    if (details == null) return;

    /*** TITLE BEGINS ***/
    String title =  (String)details.get("OurPrice");
    if (title == null) title = (String)details.get("ListPrice");
    if (title == null) {
      title = "Price not available";
    }
    title = title.trim();
    this.setTitle(title);

    // Only a title under 12 characters after trimming gets the savings suffix, so the price line
    // stays short.
    if (title.length() < 12) {
      // Append savings
      String saveAmount = PiranhaClient.calculateSavings((String)details.get("ListPrice"),
                                                         (String)details.get("OurPrice"));
      if (saveAmount != null) {
        this.setTitle(title + " (" + "save" + " " + saveAmount + ")");
      }
    }
    /*** TITLE ENDS ***/

    /*** IMAGE BEGINS ***/
    if (this.settings.showImages && (details.get("ImageUrlMedium") != null)) {
      // This placeholder becomes item 0, and the loader's final step deletes item 0 to remove it,
      // so it must be appended before any other item.
      this.append("[Loading image...]\n");
      this.loadImage((String)details.get("ImageUrlMedium"));
    }
    /*** IMAGE ENDS ***/

    /*** PRODUCT NAME BEGINS ***/
    this.append((String)details.get("ProductName"));
    /*** PRODUCT NAME ENDS ***/

    /*** ATTRIBUTION BEGINS ***/
    if (details.get("Author") != null) {
      this.append("\nby " + details.get("Author"));
    }

    if (details.get("Artist") != null) {
      this.append("\nby " + details.get("Artist"));
    }

    if (details.get("Manufacturer") != null) {
      if (details.get("ReleaseDate") != null) {
        this.append("\n(" + details.get("Manufacturer") + ": " + details.get("ReleaseDate") + ")");
      } else {
        this.append("\n(" + details.get("Manufacturer") + ")");
      }
    }
    /*** ATTRIBUTION ENDS ***/

    /*** COST BEGINS ***/
    String listPrice = (String)details.get("ListPrice");
    String ourPrice = (String)details.get("OurPrice");
    if ((listPrice != null) && !listPrice.equals(ourPrice)) {
      this.append("\nList Price: " + listPrice);
    }
    if (ourPrice != null) {
      this.append("\nOur Price: " + ourPrice);
    }
    /*** COST ENDS ***/

    /*** CATEGORY BEGINS ***/
    if (details.get("Catalog") != null) {
      this.append("\nCategory: " + details.get("Catalog"));
    }
    /*** CATEGORY ENDS ***/
  }

  /** Load an image from the supplied URL in a background thread. */
  private void loadImage(String url) {
    if (url.startsWith("http://")) {
      this.pendingUrl = this.baseUrl + url.substring(7);
    }
    else {
      this.pendingUrl = this.baseUrl + url;
    }

    // A new thread is made for every load; the previous one is not joined or stopped here.
    this.loaderThread = new Thread(this);
    loaderThread.setPriority(Thread.MIN_PRIORITY);
    // The loader thread is started from the display's event thread.
    Display.getDisplay(midlet).callSerially(
      new Runnable() {
        private final Thread thread = loaderThread;

        public void run() {
          // The thread made for this load is started from inside the display's serial queue, after
          // any pending display events.
          this.thread.start();
        }
      }
    );
  }

  /**
  * <p>Stop loading an image in the background.</p>  This doesn't guarantee that the download
  * will stop immediately -- when you call this, we flag a boolean that the background thread
  * is supposed to check.  It will stop downloading as soon as possible.
  */
  public void cancelLoad() {
    // Only clears the flag; run() checks it between steps and after every byte read.
    this.loading = false;
  }

  /**
  * <p>Load images in a background thread.  This will behave eratically if you call it directly,
  * so call loadImage for best results.</p>
  */
  public void run() {
    HttpConnection connection = null;
    InputStream stream = null;
    byte[] bytes = null;
    // Set to true at start, so a cancelLoad made before this point has no effect on this download.
    this.loading = true;
    try {
      Thread.yield();
      if (this.loading) {
        connection = (HttpConnection)Connector.open(this.pendingUrl);
        // The latest load clears the URL once the connection is open, so each pending URL is used
        // only once.
        if (this.loaderThread == Thread.currentThread()) this.pendingUrl = null;

        if (this.loading) {
          // A length of -1 or 0 takes the ByteArrayOutputStream path below.
          int length = (int)(connection.getLength());
          if (this.loading) {
            stream = connection.openInputStream();

            if (length > 0) {
              // The length is known, so allocate a new byte array and starting reading into it.
              bytes = new byte[length];
              int b;
              int index = 0;
              // Reads one byte at a time so a cancel is seen after every byte; if the server sends
              // more than the stated length, the array index goes out of bounds and the catch
              // below drops the bytes.
              while (((b = stream.read()) != -1) && this.loading) {
                bytes[index++] = (byte)b;
              }
              stream.close();
            } else {
              // The length is unknown, so read into an OutputStream.
              ByteArrayOutputStream streamOut = new ByteArrayOutputStream();
              int b;
              while (((b = stream.read()) != -1) && this.loading) {
                streamOut.write(b);
              }
              streamOut.close();
              bytes = streamOut.toByteArray();
              stream.close();
            }
          }
        }
      }
    } catch (Throwable t) {
      System.err.println("Error while loading image: ");
      t.printStackTrace();
      // Any failure, including a partial read, discards the bytes so no image is built.
      bytes = null;
    } finally {
      try {
        if (stream != null) stream.close();
      } catch (Throwable t2) {}
      if (connection != null) {
        try {
          connection.close();
        } catch (Throwable t2) {
          System.err.println("Error while closing connection: ");
          t2.printStackTrace();
        }
      }
    }
    // Responses of 350 bytes or fewer are not decoded, and neither is a download that was
    // cancelled or that a later load or a cleared form has replaced.
    if ((bytes != null) && (bytes.length > 350) && this.loading
        && (this.loaderThread == Thread.currentThread())) {
      try {
        this.image = Image.createImage(bytes, 0, bytes.length);
      } catch (Throwable t) {
        System.err.println("Error creating image: ");
        t.printStackTrace();
        this.image = null;
      }
    }

    Display.getDisplay(this.midlet).callSerially(
      new Runnable() {
        private final Thread thread = Thread.currentThread();

        public void run() {
          // A load that a later load or a cleared form has replaced leaves the items alone.
          if (loaderThread != this.thread) return;
          loaderThread = null;
          // Removes the "[Loading image...]" placeholder.
          if (size() > 0) {
            delete(0);
          }
          if (image != null) {
            insert(0, new StringItem(null, "\n") );
            insert(0, new ImageItem(null, image, ImageItem.LAYOUT_CENTER, "[Can't display image]"));
            // The image is dropped from the field once inserted, so it is not inserted again.
            image = null;
          }
          // Calling setCurrent again on the form already shown makes it refresh after the items
          // change.
          if (Display.getDisplay(midlet).getCurrent() == ProductImageForm.this) {
            Display.getDisplay(midlet).setCurrent(ProductImageForm.this);
          }
        }
      }
    );
  }
}
