/*
 * Stand-in for the servers that the MIDlet talks to and that cannot be reached here, for a run
 * and for the tests. The MIDlet's JVM reaches it as its HTTP proxy (-Dhttp.proxyHost=localhost
 * -Dhttp.proxyPort=<port>), so the code's own URLs stay as they are; it tells the services apart
 * by path:
 * - POST /piranha/authenticate/...: a plain sign-in stand-in over stubs/accounts.txt;
 * - POST /onca/xml3: a replacement of the product search over stubs/catalogue.txt;
 * - GET /images/...: a plain image server stand-in that draws a picture from the image's name;
 * - POST /piranha/cart/...: a replacement of the shopping cart, kept in memory.
 * Run it as: java stubs/StubServer.java <port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class StubServer {
  static final String AUTHENTICATE = "/piranha/authenticate/v2.3-UK/";
  static final String CART = "/piranha/cart/v2.3-UK/";
  static final String IMAGES = "/images/piranhav2.3-UK/";
  static final int PAGE_SIZE = 10;

  // Catalogue columns.
  static final int MODE = 0, CATALOG = 1, ASIN = 2, UPC = 3, NODE = 4, NAME = 5, BY = 6,
      DATE = 7, MAKER = 8, IMAGE = 9, LIST = 10, OUR = 11, RANK = 12, RATING = 13;

  final Map<String, String> passwords = new HashMap<>();
  final List<String[]> catalogue = new ArrayList<>();
  final Map<String, String> sessions = new ConcurrentHashMap<>();
  final Map<String, List<String>> carts = new ConcurrentHashMap<>();
  final SecureRandom random = new SecureRandom();

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]));
  }

  /** Starts the server on the port (0 for a free one), with its data read from stubs/. */
  public static HttpServer start(int port) throws IOException {
    StubServer stub = new StubServer();
    for (String line : data("accounts.txt")) {
      String[] f = line.split(" ", 2);
      stub.passwords.put(f[0], f[1]);
    }
    for (String line : data("catalogue.txt")) {
      stub.catalogue.add(line.split("\\|", -1));
    }
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", exchange -> {
      try {
        stub.handle(exchange);
      } finally {
        exchange.close();
      }
    });
    server.start();
    return server;
  }

  static List<String> data(String name) throws IOException {
    List<String> lines = new ArrayList<>();
    for (String line : Files.readAllLines(Path.of("stubs", name), StandardCharsets.UTF_8)) {
      if (!line.isBlank() && !line.startsWith("#")) lines.add(line);
    }
    return lines;
  }

  void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    Map<String, String> form = new HashMap<>();
    for (String pair : new String(exchange.getRequestBody().readAllBytes(),
                                  StandardCharsets.ISO_8859_1).split("&")) {
      String[] f = pair.split("=", 2);
      if (f.length == 2) form.put(f[0], URLDecoder.decode(f[1], StandardCharsets.ISO_8859_1));
    }
    if (path.startsWith(AUTHENTICATE)) {
      String account = path.substring(AUTHENTICATE.length());
      String password = form.get("password");
      if (password == null || !password.equals(passwords.get(account))) {
        send(exchange, 401, "text/plain", "Unknown account or password");
        return;
      }
      String cookie = "session-id=" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
      sessions.put(cookie, account);
      send(exchange, 200, "text/plain", cookie);
    } else if (path.equals("/onca/xml3")) {
      send(exchange, 200, "text/xml", search(form));
    } else if (path.startsWith(IMAGES)) {
      image(exchange, path.substring(IMAGES.length()).split("/", 5));
    } else if (path.startsWith(CART)) {
      String[] f = path.substring(CART.length()).split("/");
      String[] item = find(ASIN, f[f.length - 1]);
      if (f.length != 2 || !f[0].equals(sessions.get(form.get("cookies")))) {
        send(exchange, 403, "text/plain", "Not signed on");
      } else if (item == null) {
        send(exchange, 404, "text/plain", "No such product");
      } else {
        List<String> cart = carts.computeIfAbsent(f[0], k -> new ArrayList<>());
        cart.add(item[ASIN]);
        send(exchange, 200, "text/plain", "Added " + item[NAME] + " to your shopping cart, which now holds "
             + cart.size() + (cart.size() == 1 ? " item." : " items."));
      }
    } else {
      send(exchange, 404, "text/plain", "Not found");
    }
  }

  String[] find(int column, String value) {
    return catalogue.stream().filter(item -> item[column].equals(value)).findFirst().orElse(null);
  }

  /** The search's answer: the asked page of the matching items, in the asked order, as XML. */
  String search(Map<String, String> form) {
    List<String[]> found = new ArrayList<>();
    String mode = form.get("mode");
    for (String[] item : catalogue) {
      if (mode == null || mode.equals(item[MODE])) {
        for (Map.Entry<String, String> e : form.entrySet()) {
          if (e.getKey().endsWith("Search") && matches(item, e.getKey(), e.getValue())) {
            found.add(item);
            break;
          }
        }
      }
    }
    String sort = form.getOrDefault("sort", "").replaceAll("[ +-]", "");
    Comparator<String[]> order = Comparator.comparingInt(item -> Integer.parseInt(item[RANK]));
    if (sort.equals("price") || sort.equals("pricerank")) {
      order = Comparator.comparingDouble(item -> Double.parseDouble(item[OUR].isEmpty() ? item[LIST] : item[OUR]));
    } else if (sort.equals("reviewrank")) {
      order = Comparator.comparingDouble(item -> -Double.parseDouble(item[RATING]));
    }
    found.sort(order);

    int page = Math.max(1, Integer.parseInt(form.getOrDefault("page", "1")));
    StringBuilder xml = new StringBuilder("<ProductInfo><TotalResults>" + found.size() + "</TotalResults>");
    for (String[] item : found.subList(Math.min(found.size(), (page - 1) * PAGE_SIZE),
                                       Math.min(found.size(), page * PAGE_SIZE))) {
      xml.append("<Details url=\"http://service.example/product/").append(item[ASIN]).append("\">");
      element(xml, "Asin", item[ASIN]);
      element(xml, "ProductName", item[NAME]);
      element(xml, "Catalog", item[CATALOG]);
      String person = item[CATALOG].equals("Music") ? "Artist" : "Author";
      xml.append('<').append(person).append("s>");
      for (String name : item[BY].split(";")) element(xml, person, name);
      xml.append("</").append(person).append("s>");
      element(xml, "ReleaseDate", item[DATE]);
      element(xml, "Manufacturer", item[MAKER]);
      element(xml, "ImageUrlMedium", item[IMAGE]);
      element(xml, "ListPrice", item[LIST].isEmpty() ? "" : "\u00a3" + item[LIST]);
      element(xml, "OurPrice", item[OUR].isEmpty() ? "" : "\u00a3" + item[OUR]);
      xml.append("</Details>");
    }
    return xml.append("</ProductInfo>").toString();
  }

  static boolean matches(String[] item, String type, String query) {
    String q = query.toLowerCase();
    switch (type) {
      case "KeywordSearch":
      case "BlendedSearch":
        String text = (item[NAME] + ' ' + item[BY] + ' ' + item[MAKER]).toLowerCase();
        for (String word : q.split("\\s+")) {
          if (!text.contains(word)) return false;
        }
        return true;
      case "AuthorSearch":
      case "ArtistSearch":
        return !q.isBlank() && item[BY].toLowerCase().contains(q.trim());
      case "ManufacturerSearch":
        return !q.isBlank() && item[MAKER].toLowerCase().contains(q.trim());
      case "AsinSearch":
        return item[ASIN].equalsIgnoreCase(q.trim());
      case "UpcSearch":
        return item[UPC].equals(q.trim());
      case "BrowseNodeSearch":
        return item[NODE].equals(q.trim());
      default:
        return false;
    }
  }

  /** Appends the element, with non-ASCII characters as numeric references; none when empty. */
  static void element(StringBuilder xml, String name, String value) {
    if (value.isEmpty()) return;
    xml.append('<').append(name).append('>');
    for (char c : value.toCharArray()) {
      if (c == '&') xml.append("&amp;");
      else if (c == '<') xml.append("&lt;");
      else if (c == '>') xml.append("&gt;");
      else if (c > 126) xml.append("&#").append((int) c).append(';');
      else xml.append(c);
    }
    xml.append("</").append(name).append('>');
  }

  /** A PNG of the asked size for an image that the catalogue names, drawn from that name. */
  void image(HttpExchange exchange, String[] f) throws IOException {
    if (f.length < 5 || find(IMAGE, "http://" + f[4]) == null) {
      send(exchange, 404, "text/plain", "No such image");
      return;
    }
    int width = Integer.parseInt(f[2]);
    int height = Integer.parseInt(f[3]);
    BufferedImage picture = new BufferedImage(width, height,
        f[0].equals("gray") ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
    Random pattern = new Random(f[4].hashCode());
    int background = pattern.nextInt(0x1000000);
    int stripe = pattern.nextInt(0x1000000);
    int stripes = 2 + pattern.nextInt(6);
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        boolean inStripe = ((x + y) * stripes / Math.max(1, width)) % 2 == 0;
        picture.setRGB(x, y, (inStripe ? stripe : background) ^ pattern.nextInt(0x10));
      }
    }
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(picture, "png", png);
    exchange.getResponseHeaders().set("Content-Type", "image/png");
    exchange.sendResponseHeaders(200, png.size());
    exchange.getResponseBody().write(png.toByteArray());
  }

  static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }
}
