/*
 * Reads XML bytes one at a time, each byte taken as the character of the same code, and reports
 * startTag, characters and endTag calls in document order. Text gathers until the next '<' and is
 * then unescaped. readTag then takes everything up to the matching '>', so quoted values, DOCTYPE
 * brackets and comments stay whole. Tags starting with '?' or '!' give no call. keepParsing must
 * be set before parse, and a callback clears it to stop.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Streaming reader of XML sent as ASCII bytes: subclasses are handed the tags and the text as
 * they arrive, and stop the reading by clearing keepParsing.
 */
public abstract class AsciiDecoder {

  /**
   * Reading goes on while this is true.
   */
  protected boolean keepParsing;

  private static final String[] ENTITIES = { "amp", "lt", "gt", "quot", "apos" };
  private static final String ENTITY_CHARS = "&<>\"'";

  /**
   * The bytes as characters, one byte each.
   */
  public static String decode (byte[] bytes, int offset, int length) {
    char[] chars = new char[length];
    for (int i = 0; i < length; i++) {
      // The mask stops sign extension: the byte -93 becomes char 163, not 65443.
      chars[i] = (char) (bytes[offset + i] & 0xff);
    }
    return new String(chars);
  }

  public abstract void startTag (String name, Vector names, Vector values)
    throws IOException;

  public abstract void endTag (String name) throws IOException;

  public abstract void characters (char[] b, int start, int length)
    throws IOException;

  /**
   * Read the stream until its end or until keepParsing is false, skipping the XML declaration,
   * comments and DOCTYPE.
   */
  public void parse (InputStream in) throws IOException {
    StringBuffer text = new StringBuffer();
    int c;
    while (keepParsing && (c = in.read()) != -1) {
      if (c != '<') {
        text.append((char) c);
        continue;
      }
      if (text.length() > 0) {
        char[] chars = unescape(text.toString()).toCharArray();
        text.setLength(0);
        characters(chars, 0, chars.length);
      }
      String tag = readTag(in);
      // Rechecked because the characters call may have cleared keepParsing; the tag just read is
      // then dropped.
      if (!keepParsing || tag.startsWith("?") || tag.startsWith("!")) continue;

      if (tag.startsWith("/")) {
        endTag(tag.substring(1).trim());
      } else {
        // <Empty/> arrives as "Empty/"; the slash is cut from the name, and endTag follows
        // startTag at once.
        boolean empty = tag.endsWith("/");
        if (empty) tag = tag.substring(0, tag.length() - 1);
        int i = 0;
        while (i < tag.length() && tag.charAt(i) > ' ') i++;
        String name = tag.substring(0, i);
        Vector names = new Vector();
        Vector values = new Vector();
        // The first non-blank character after each '=' delimits the value, and i moves past its
        // close, so in url="p?a=1" the inner '=' is never taken as a new attribute.
        for (int eq; (eq = tag.indexOf('=', i)) != -1; ) {
          int start = eq + 1;
          while (start < tag.length() && tag.charAt(start) <= ' ') start++;
          // A trailing '=' or an unclosed value ends the scan; the attributes found before it are
          // still passed.
          if (start == tag.length()) break;
          int end = tag.indexOf(tag.charAt(start), start + 1);
          if (end == -1) break;
          names.addElement(tag.substring(i, eq).trim());
          values.addElement(unescape(tag.substring(start + 1, end)));
          i = end + 1;
        }
        startTag(name, names, values);
        if (empty) endTag(name);
      }
    }
  }

  /**
   * Read what stands between '<' and the '>' that closes it.
   */
  private static String readTag (InputStream in) throws IOException {
    StringBuffer tag = new StringBuffer();
    boolean comment = false;
    int quote = 0;
    // Counts '[' minus ']' so that the '>' inside [<!ELEMENT a (b)>] does not end the tag.
    int brackets = 0;
    int c;
    while ((c = in.read()) != -1) {
      int n = tag.length();
      // Inside a comment, '>' ends the tag only after "--" and once at least five characters are
      // held, so "!-->" stays open.
      if (c == '>' && quote == 0 && brackets == 0 && (!comment || n >= 5
          && tag.charAt(n - 1) == '-' && tag.charAt(n - 2) == '-')) {
        break;
      }
      if (!comment) {
        if (c == quote) quote = 0;
        else if (quote == 0 && (c == '"' || c == '\'')) quote = c;
        else if (quote == 0 && c == '[') brackets++;
        else if (quote == 0 && c == ']') brackets--;
      }
      tag.append((char) c);
      // n was taken before the append, so n == 2 means three characters are now held.
      if (n == 2 && "!--".equals(tag.toString())) comment = true;
    }
    return tag.toString();
  }

  /**
   * Replace the entity and character references in s by the characters they stand for.
   */
  private static String unescape (String s) {
    int amp = s.indexOf('&');
    if (amp == -1) return s;
    StringBuffer sb = new StringBuffer();
    int done = 0;
    // done marks the end of the text already copied; a '&' with no later ';' ends the loop, and
    // the rest is copied as it stands.
    for (int semi; amp != -1 && (semi = s.indexOf(';', amp)) != -1;
         amp = s.indexOf('&', done)) {
      String entity = s.substring(amp + 1, semi);
      sb.append(s.substring(done, amp));
      done = semi + 1;
      if (entity.startsWith("#x")) {
        // "#xa3" gives parseInt("a3", 16) = 163; a name that is not a number throws
        // NumberFormatException out of parse.
        sb.append((char) Integer.parseInt(entity.substring(2), 16));
      } else if (entity.startsWith("#")) {
        sb.append((char) Integer.parseInt(entity.substring(1)));
      } else {
        // An unknown name such as "unknown" is written back as "&unknown;".
        int i = ENTITIES.length - 1;
        while (i >= 0 && !ENTITIES[i].equals(entity)) i--;
        if (i >= 0) sb.append(ENTITY_CHARS.charAt(i));
        else sb.append('&').append(entity).append(';');
      }
    }
    return sb.append(s.substring(done)).toString();
  }
}
