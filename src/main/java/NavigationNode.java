import java.io.IOException;
import java.io.InputStream;

/** A node in the navigation tree. */
public class NavigationNode {

  /** The index of this node. */
  int index;

  /** The data upon which this object is based. */
  Object[] data;

  /** The children of this node. */
  Object[] children;

  /** Any user data you want to add to this node. */
  Object userData;

  /** Create a new, empty NavigationNode. */
  public NavigationNode() {
    this.index = 0;
    this.data = null;
    InputStream in = null;
    try {
      // The root node has no data of its own; its children are the top-level entries of
      // /navigation.txt, or null if reading fails.
      in = this.getClass().getResourceAsStream("/navigation.txt");
      this.children = NavigationNode.readNavigation(in);
    } catch (Throwable t) {
      System.err.println("Error reading navigation file:");
      t.printStackTrace();
      this.children = null;
    } finally {
      try {
        if (in != null) in.close();
      } catch (Throwable t) {}
    }
  }

  /**
  * <p>Create a new NavigationNode with a parent.</p> The child will begin at a specific
  * offset of the parent's data.
  */
  protected NavigationNode(NavigationNode parent, int index) {
    // Entries are flat triples in the parent's array: key, label, then either a target String or a
    // nested Object[] of children.
    this.data = parent.children;
    this.index = index;
    // For example, index 2 reads slots 6, 7 and 8, and slot 8 holds either a target or a child
    // array.
    if (data[this.index*3+2] instanceof Object[]) {
      this.children = (Object[])data[this.index*3+2];
    } else {
      this.children = null;
    }
  }

  /** Returns true if this navigation object is empty. */
  public boolean isEmpty() {
    return (this.data == null);
  }

  /** Returns true if this node's target is a leaf. */
  public boolean isLeaf() {
    return (this.children == null);
  }

  /** Returns the key for this node, as it appeared in the file. */
  public String getKey() {
    if (this.data == null) return null;
    return (String)this.data[this.index*3];
  }

  /** <p>Returns the target of this node, as it appeared in the file.</p>If this is not a leaf node, will return null.  */
  public String getTarget() {
    if (this.data == null) return null;
    Object t = this.data[this.index*3+2];
    if (t instanceof String) return (String)t;
    return null;
  }

  /** Returns the friendly label of this node. */
  public String getLabel() {
    if (this.data == null) return null;
    return (String)this.data[this.index*3+1];
  }

  /** Set the friendly label of this node. */
  public void setLabel(String label) {
    // Writes into the shared array, so the new label is seen by the parent and any other node
    // built from the same array.
    this.data[this.index*3 + 1] = label;
  }

  /** Returns the number of children this node has. */
  public int getChildCount() {
    if (this.children == null) return 0;
    // Three slots make one child, so 12 slots give 4 children.
    return this.children.length / 3;
  }

  /** Returns the key of the specified child. */
  public String getChildKey(int n) {
    return (String)this.children[n*3];
  }

  /** Returns the label of the specified child. */
  public String getChildLabel(int n) {
    return (String)this.children[n*3+1];
  }

  /** Changes the label of the specified child.*/
  public void setChildLabel(int n, String label) {
    this.children[n*3+1] = label;
  }

  /** Get a child of this node. */
  public NavigationNode getChild(int n) {
    return new NavigationNode(this, n);
  }

  /** Get the user data of this object. */
  public Object getUserData() {
    return this.userData;
  }

  /** Set the user data of this object. */
  public void setUserData(Object data) {
    this.userData = data;
  }

  /** Returns a friendly representation of this node. */
  public String toString() {
    return "[" + this.getKey() + ":" + this.getTarget() + "]";
  }

  /**
  * <p>Read an array of navigational information from a stream.</p>
  * The first line holds the number of entries; the entries follow.
  */
  public static Object[] readNavigation(InputStream in) throws IOException {
    // The count line can be at most 10 bytes; a longer line throws ArrayIndexOutOfBoundsException.
    byte[] buffer = new byte[10];
    int index = 0;
    int c;
    while ((c = in.read()) != -1) {
      if (c == '\n') {
        try {
          // Parses the entry count and multiplies by 3 to get the slot count, e.g. "5" gives 15
          // slots.
          return NavigationNode.readNodes(in, Integer.parseInt(AsciiDecoder.decode(buffer, 0, index))*3);
        } catch (Throwable t) {
          t.printStackTrace();
          throw new IllegalArgumentException("Unrecognized file format.");
        }
      }
      buffer[index++] = (byte)c;
    }
    System.err.println("Returning null for primary navigation data.");
    // A stream with no newline yields null, which the root node treats as having no children.
    return null;
  }

  /**
  * Read navigational data from an InputStream. Fields are separated by '|', entries end
  * with a newline; the last field is either a one-letter search type or a count of nested entries.
  */
  private static Object[] readNodes(InputStream in, int size) throws IOException {
    int c;
    int readSoFar = 0;
    int index = 0;
    Object[] nodes = new Object[size];
    byte[] buffer = new byte[255];
    Object children = null;
    // Stops once all slots are filled, so the nested entries are read in place from the same
    // stream.
    while ((readSoFar < size) && ((c = in.read()) != -1)) {
      if ((c == '|') || (c == '\n')) {
        // Empty lines are skipped.
        if ((c == '\n') && (index == 0)) continue;
        if (c == '\n') {
          // Only the first byte of the last field is checked; any other value is parsed as the
          // count of nested entries that follow.
          switch (buffer[0]) {
            case 'A':
              children = "AuthorSearch";
              break;

            case 'R':
              children = "ArtistSearch";
              break;

            case 'A'+2:
              children = "ActorSearch";
              break;

            case 'A'+3:
              children = "DirectorSearch";
              break;

            case 'M':
              children = "ManufacturerSearch";
              break;

            case 'N':
              children = "AsinSearch";
              break;

            case 'U':
              children = "UpcSearch";
              break;

            case 'K':
              children = "KeywordSearch";
              break;

            case 'B':
              children = "BrowseNodeSearch";
              break;

            case 'O':
              children = "BlendedSearch";
              break;

            case 'P':
              children = "Preferences";
              break;

            default:
              try {
                children = NavigationNode.readNodes(in, Integer.parseInt(AsciiDecoder.decode(buffer, 0, index))*3);
              } catch (Throwable t) {
                t.printStackTrace();
                throw new IllegalArgumentException("Unrecognized input: " + AsciiDecoder.decode(buffer, 0, index));
              }
              break;
          }
        }
        // Each field, or its mapped search type or child array, fills exactly one slot.
        nodes[readSoFar++] = (children != null) ? children : AsciiDecoder.decode(buffer, 0, index);
        children = null;
        index = 0;
      } else {
        buffer[index++] = (byte)c;
      }
    }
    return nodes;
  }
}
