// STAND-IN, not the real servers: one small JDK-only replacement (Java 17) for every server the app com.dorretra
// calls: its backend stats-host.example (:80), the static XML on feed-server.example:8080, feed-host.example and
// feeds.example, iTunes search and top lists (https itunes.apple.com:443), YouTube gdata feeds (gdata.youtube.com)
// and the podcast feeds, media, images and pages of media.example, all worked out from the files in data/. State
// (statistics, comments, click counters, catalogue additions) lives in memory while it runs.
// Run (as root, ports 80, 8080, 443 on 127.0.0.1): java StandinServer.java <truststore.jks to write> [data dir]
//
// The JDK HttpServer reads a request target "//selectBannerListByDate" as an authority with an empty path (and
// answers 404 before any handler), and cuts a target at a raw space (the JDK client sends iTunes terms unencoded).
// So each public port has a small front that mends the request line (collapses "//", percent-encodes what is not
// legal in a URI), ends TLS on 443 with the key pair made here by keytool, and hands the request to one internal
// HttpServer (one request per connection).
import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.net.ssl.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public class StandinServer {
	static final String PW = "changeit";
	/**
	 * The key pair made in tls is self-signed for these names, so clients accept it only through
	 * the trust store written there. The public hosts present certificates that chain to CAs the
	 * JDK already trusts.
	 */
	static final String[] HTTPS_NAMES = {"itunes.apple.com", "maps.googleapis.com", "media.example", "localhost"};
	static final String[][] GENRES = {{"a", "1301", "Arts"}, {"b", "1321", "Business"}, {"c", "1303", "Comedy"},
		{"d", "1304", "Education"}, {"e", "1323", "Games & Hobbies"}, {"f", "1325", "Government & Organizations"},
		{"g", "1307", "Health"}, {"h", "1305", "Kids & Family"}, {"i", "1310", "Music"}, {"j", "1311", "News & Politics"},
		{"k", "1314", "Religion & Spirituality"}, {"l", "1315", "Science & Medicine"}, {"m", "1324", "Society & Culture"},
		{"n", "1316", "Sports & Recreation"}, {"o", "1309", "TV & Film"}, {"p", "1318", "Technology"}};
	static final long RANKING_WINDOW = Duration.ofDays(7).toMillis();
	static final ExecutorService pool = Executors.newCachedThreadPool();
	static final Object LOCK = new Object();
	static Path data;
	static int innerPort;

	static final class Podcast {
		String title, author, feed, image, donation, added;
		int genre, type, reverse;
		final Set<String> countries = new TreeSet<>(), store = new TreeSet<>(); // store: iTunes countries (file only)
	}
	record Event(String kind, String key, String locale, int score, long time, String episode) {}
	record Comment(String id, String nick, String text, String stars, String date) {}
	record Item(String channel, String title, String text, List<String> images) {}

	static final List<Podcast> catalogue = new ArrayList<>();
	static final List<Event> events = new ArrayList<>();
	static final Map<String, List<Comment>> comments = new HashMap<>(); // thread -> newest first
	static final List<String[]> banners = new ArrayList<>();
	static final Map<String, Integer> adClicks = new TreeMap<>();
	static final Map<String, Integer> addRequests = new TreeMap<>(); // NON_ADDRESS_REQUEST titles
	static final AtomicInteger commentSeq = new AtomicInteger(100);
	static final List<String[]> videos = new ArrayList<>();
	static final Map<String, Long> media = new HashMap<>(); // media.example path -> length (from the feeds)
	static final Map<String, Item> pages = new HashMap<>(); // media.example path -> page content (from the feeds)
	static final Map<String, byte[]> images = new ConcurrentHashMap<>();

	public static void main(String[] args) {
		try {
			start(args);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	static void start(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Path trust = Path.of(args.length > 0 ? args[0] : "../../target/standin/truststore.jks").toAbsolutePath();
		data = Path.of(args.length > 1 ? args[1] : "data").toAbsolutePath();
		load();
		HttpServer inner = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 100);
		inner.createContext("/", StandinServer::handle);
		inner.setExecutor(pool);
		inner.start();
		innerPort = inner.getAddress().getPort();
		SSLContext tls = tls(trust);
		front(80, null);
		front(8080, null);
		front(443, tls);
		System.out.println("STANDIN READY on 127.0.0.1:80,8080,443 (inner " + innerPort + "), trust store " + trust);
	}

	// ---------------------------------------------------------------- data files
	static List<String[]> tsv(String name) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(data.resolve(name))) {
			if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t", -1));
		}
		return rows;
	}

	static void load() throws Exception {
		for (String[] r : tsv("catalogue.tsv")) {
			Podcast p = new Podcast();
			p.title = r[0]; p.author = r[1]; p.feed = r[2]; p.genre = Integer.parseInt(r[3]);
			p.countries.addAll(Arrays.asList(r[4].toUpperCase().split(","))); p.store.addAll(p.countries); p.image = r[5];
			p.type = Integer.parseInt(r[6]); p.reverse = Integer.parseInt(r[7]); p.added = r[8]; p.donation = r[9];
			catalogue.add(p);
		}
		long now = System.currentTimeMillis();
		for (String[] r : tsv("stats.tsv")) events.add(new Event(r[0], key(r[1]), r[2].toUpperCase(), Integer.parseInt(r[3]), now, r.length > 4 ? r[4] : ""));
		banners.addAll(tsv("banners.tsv"));
		for (String[] r : tsv("comments.tsv")) {
			String date = stamp(LocalDateTime.now().minusMinutes(Long.parseLong(r[4])));
			comments.computeIfAbsent(r[0], k -> new ArrayList<>()).add(0, new Comment(r[1], r[2], r[5], r[3], date));
		}
		videos.addAll(tsv("youtube.tsv"));
		// media and pages of media.example are those the feed files name
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance(); // not namespace-aware: "itunes:summary" literal
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(data.resolve("static/media.example/feeds"), "*.xml")) {
			for (Path feed : ds) {
				Element ch = (Element) f.newDocumentBuilder().parse(feed.toFile()).getElementsByTagName("channel").item(0);
				String channel = text(ch, "title");
				List<Item> items = new ArrayList<>();
				NodeList nl = ch.getElementsByTagName("item");
				for (int i = 0; i < nl.getLength(); i++) {
					Element it = (Element) nl.item(i);
					long len = num(attr(it, "enclosure", "length"), 41700);
					for (String u : List.of(attr(it, "enclosure", "url"), attr(it, "media:content", "url"), text(it, "guid")))
						if (u.matches("http://media\\.example/media/.+\\.\\w{3,4}")) media.put(URI.create(u).getPath(), len);
					String desc = text(it, "description");
					List<String> imgs = new ArrayList<>();
					Matcher m = Pattern.compile("<img src=\"([^\"]+)\"").matcher(desc);
					while (m.find()) imgs.add(m.group(1));
					String summary = text(it, "itunes:summary"), link = text(it, "link");
					int h = summary.lastIndexOf("http://");
					Item item = new Item(channel, text(it, "title"), h < 0 ? summary : summary.substring(0, h), imgs);
					for (String u : List.of(h < 0 ? "" : summary.substring(h), link))
						if (u.startsWith("http://media.example/pages/")) pages.put(URI.create(u).getPath(), item);
					items.add(item);
				}
				String link = text(ch, "link");
				if (link.startsWith("http://media.example/pages/")) {
					String list = items.stream().map(Item::title).collect(Collectors.joining("\n"));
					pages.put(URI.create(link).getPath(), new Item(channel, channel, text(ch, "itunes:summary") + "\n" + list, List.of()));
				}
			}
		}
		System.out.println("catalogue " + catalogue.size() + ", media " + media.size() + ", pages " + pages.size() + ", videos " + videos.size());
	}

	static String text(Element e, String tag) {
		NodeList nl = e.getElementsByTagName(tag);
		return nl.getLength() == 0 ? "" : nl.item(0).getTextContent().trim();
	}

	static String attr(Element e, String tag, String name) {
		NodeList nl = e.getElementsByTagName(tag);
		return nl.getLength() == 0 ? "" : ((Element) nl.item(0)).getAttribute(name);
	}

	// ---------------------------------------------------------------- TLS (keytool) and the fronts
	static SSLContext tls(Path trust) throws Exception {
		Path dir = trust.getParent();
		Files.createDirectories(dir);
		Path ks = dir.resolve("standin-server.p12"), cer = dir.resolve("standin-server.cer");
		for (Path p : List.of(ks, cer, trust)) Files.deleteIfExists(p);
		String san = Arrays.stream(HTTPS_NAMES).map(n -> "dns:" + n).collect(Collectors.joining(",")) + ",ip:127.0.0.1";
		keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
			"-dname", "CN=itunes.apple.com, O=Stand-in", "-ext", "SAN=" + san,
			"-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", PW, "-keypass", PW);
		keytool("-exportcert", "-alias", "standin", "-rfc", "-file", cer.toString(), "-keystore", ks.toString(), "-storepass", PW);
		// the trust store holds the JDK's own CAs too, so the test JVM can still reach real https hosts if it must
		Path cacerts = Path.of(System.getProperty("java.home"), "lib", "security", "cacerts");
		if (Files.exists(cacerts)) keytool("-importkeystore", "-noprompt", "-srckeystore", cacerts.toString(), "-srcstorepass", PW,
			"-destkeystore", trust.toString(), "-deststoretype", "JKS", "-deststorepass", PW);
		keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cer.toString(),
			"-keystore", trust.toString(), "-storetype", "JKS", "-storepass", PW);
		KeyStore k = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(ks)) { k.load(in, PW.toCharArray()); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(k, PW.toCharArray());
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(kmf.getKeyManagers(), null, null);
		return c;
	}

	static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + out);
	}

	static void front(int port, SSLContext tls) throws IOException {
		ServerSocket ss = tls == null ? new ServerSocket() : tls.getServerSocketFactory().createServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 100);
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket c = ss.accept();
					pool.execute(() -> relay(c));
				} catch (IOException e) {
					System.out.println("accept " + port + ": " + e);
				}
			}
		}, "front-" + port);
		t.start();
	}

	static void relay(Socket c) {
		try (c; Socket b = new Socket(InetAddress.getLoopbackAddress(), innerPort)) {
			InputStream in = new BufferedInputStream(c.getInputStream());
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			for (int x, n = 0; n < 2; ) { // up to the empty line ending the header block
				if ((x = in.read()) < 0 || head.size() > 65536) return;
				if (x == '\n') n++; else if (x != '\r') n = 0;
				head.write(x);
			}
			String[] lines = head.toString(StandardCharsets.ISO_8859_1).split("\r?\n");
			StringBuilder out = new StringBuilder(mend(lines[0])).append("\r\n");
			for (int i = 1; i < lines.length; i++) {
				String l = lines[i].toLowerCase();
				if (!l.isEmpty() && !l.startsWith("connection:") && !l.startsWith("proxy-connection:")) out.append(lines[i]).append("\r\n");
			}
			out.append("Connection: close\r\n\r\n");
			OutputStream bo = b.getOutputStream();
			bo.write(out.toString().getBytes(StandardCharsets.ISO_8859_1));
			bo.flush();
			pool.execute(() -> { try { in.transferTo(bo); } catch (IOException ignored) { } });
			b.getInputStream().transferTo(c.getOutputStream());
		} catch (IOException ignored) {
		}
	}

	static String mend(String line) {
		int a = line.indexOf(' '), z = line.lastIndexOf(' ');
		if (a < 0 || z <= a || !line.startsWith("HTTP/", z + 1)) return line;
		String target = line.substring(a + 1, z);
		int q = target.indexOf('?');
		String path = (q < 0 ? target : target.substring(0, q)).replaceAll("/{2,}", "/");
		return line.substring(0, a + 1) + escape(path) + (q < 0 ? "" : "?" + escape(target.substring(q + 1))) + line.substring(z);
	}

	static String escape(String s) { // s holds bytes as ISO-8859-1 chars
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			boolean pct = ch == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0;
			if (ch > ' ' && ch < 127 && "\"<>\\^`{|}".indexOf(ch) < 0 && (ch != '%' || pct)) b.append(ch);
			else b.append(String.format("%%%02X", (int) ch & 0xff));
		}
		return b.toString();
	}

	// ---------------------------------------------------------------- dispatch and replies
	static void handle(HttpExchange ex) {
		try {
			String host = Objects.toString(ex.getRequestHeaders().getFirst("Host"), "").replaceAll(":\\d+$", "").toLowerCase();
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = form(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			if (body.length > 0) p.putAll(form(new String(body, StandardCharsets.ISO_8859_1)));
			System.out.println(Instant.now() + " " + ex.getRequestMethod() + " " + host + path + (p.isEmpty() ? "" : " " + p));
			switch (host) {
				case "stats-host.example" -> backend(ex, path, p);
				case "itunes.apple.com" -> itunes(ex, path);
				case "gdata.youtube.com" -> gdata(ex, ex.getRequestURI().getRawPath());
				// Every other host, the Maps host among them, gets only files under data/static,
				// generated images or a 404. The real Maps web service answers each request with a
				// JSON or XML status body instead.
				default -> files(ex, host, path);
			}
		} catch (Throwable t) {
			t.printStackTrace(System.out);
			try { send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8)); } catch (IOException ignored) { }
		} finally {
			ex.close();
		}
	}

	static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s != null) for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			m.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
		}
		return m;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		Headers h = ex.getResponseHeaders();
		h.set("Content-Type", type);
		h.set("Cache-Control", "no-cache");
		if (ex.getRequestMethod().equals("HEAD")) {
			h.set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(code, -1);
		} else {
			ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
		}
	}

	static void json(HttpExchange ex, int code, Object o) throws IOException {
		send(ex, code, "application/json; charset=UTF-8", toJson(o).getBytes(StandardCharsets.UTF_8));
	}

	static void xml(HttpExchange ex, String s) throws IOException {
		send(ex, 200, "text/xml; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
	}

	static void notFound(HttpExchange ex, String what) throws IOException {
		System.out.println("  UNSERVED " + what);
		send(ex, 404, "text/plain; charset=UTF-8", ("stand-in has no " + what + "\n").getBytes(StandardCharsets.UTF_8));
	}

	static String toJson(Object o) {
		if (o == null) return "null";
		if (o instanceof Number || o instanceof Boolean) return o.toString();
		if (o instanceof Map<?, ?> m) return m.entrySet().stream().map(e -> toJson(e.getKey().toString()) + ":" + toJson(e.getValue()))
			.collect(Collectors.joining(",", "{", "}"));
		if (o instanceof Collection<?> c) return c.stream().map(StandinServer::toJson).collect(Collectors.joining(",", "[", "]"));
		StringBuilder b = new StringBuilder("\"");
		for (char ch : o.toString().toCharArray()) {
			switch (ch) {
				case '"' -> b.append("\\\"");
				case '\\' -> b.append("\\\\");
				case '\n' -> b.append("\\n");
				case '\r' -> b.append("\\r");
				case '\t' -> b.append("\\t");
				default -> b.append(ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
			}
		}
		return b.append('"').toString();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	// ---------------------------------------------------------------- catalogue helpers
	/** Lenient title key: the app sanitises titles in several ways (' -> ^, & -> and, : -> _, ...). */
	static String key(String s) {
		StringBuilder b = new StringBuilder();
		s.toLowerCase().replace("&", "and").codePoints().filter(Character::isLetterOrDigit).forEach(b::appendCodePoint);
		return b.toString();
	}

	static Podcast find(String title) {
		String k = key(Objects.toString(title, ""));
		for (Podcast p : catalogue) if (!k.isEmpty() && key(p.title).equals(k)) return p;
		return null;
	}

	static String[] genre(int id) {
		for (String[] g : GENRES) if (g[1].equals(String.valueOf(id))) return g;
		return new String[] {"", String.valueOf(id), "Podcasts"};
	}

	/** Category text the app sends ("Comedy1", "health1", "Sports & Propessional1", "Comedy ") -> genre id, 0 if none. */
	static int genreOf(String category) {
		String w = Objects.toString(category, "").trim().toLowerCase().split("[^\\p{L}]+|\\d")[0];
		for (String[] g : GENRES) if (!w.isEmpty() && g[2].toLowerCase().startsWith(w)) return Integer.parseInt(g[1]);
		return 0;
	}

	static Map<String, Object> row(Podcast p) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("PODCAST_TITLE", p.title);
		m.put("PODCAST_ADDRESS", p.feed);
		m.put("PODCAST_AUTHOR", p.author);
		m.put("PODCAST_TYPE", String.valueOf(p.type));
		m.put("REVERSE_TYPE", String.valueOf(p.reverse));
		m.put("CATEGORY_TYPE", genre(p.genre)[0]);
		m.put("ICON_ADDRESS", p.image);
		m.put("DONATION_ADDRESS", p.donation);
		return m;
	}

	static <T> List<T> page(List<T> l, String start, String size, int defSize) {
		int a = (int) Math.max(0, num(start, 0)), n = (int) Math.max(0, num(size, defSize));
		return a >= l.size() ? List.of() : l.subList(a, Math.min(l.size(), a + n));
	}

	static long num(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	/** Search by word over title and author, best match first (exact, prefix, in title, in author, all words). */
	static List<Podcast> search(String word) {
		String w = key(Objects.toString(word, ""));
		if (w.isEmpty()) return List.of();
		String[] words = word.trim().split("\\s+");
		Map<Podcast, Integer> rank = new LinkedHashMap<>();
		for (Podcast p : catalogue) {
			if (p.feed.isEmpty()) continue;
			String t = key(p.title), a = key(p.author);
			int r = t.equals(w) ? 0 : t.startsWith(w) ? 1 : t.contains(w) ? 2 : a.contains(w) ? 3
				: Arrays.stream(words).allMatch(x -> (t + a).contains(key(x))) ? 4 : -1;
			if (r >= 0) rank.put(p, r);
		}
		return rank.keySet().stream().sorted(Comparator.comparing(rank::get)).toList();
	}

	static String stamp(LocalDateTime t) {
		return t.format(DateTimeFormatter.ofPattern("yyyy-MMM-dd HH:mm:ss", Locale.ENGLISH));
	}

	// ---------------------------------------------------------------- backend stats-host.example
	static void backend(HttpExchange ex, String path, Map<String, String> p) throws IOException {
		Map<String, Object> r = new LinkedHashMap<>();
		String cc = p.getOrDefault("countryCode", "US").trim().toUpperCase();
		String title = p.getOrDefault("podcastTitle", "");
		long now = System.currentTimeMillis();
		synchronized (LOCK) {
			switch (path.substring(path.lastIndexOf('/') + 1)) {
				case "selectBannerListByDate" -> {
					String date = p.getOrDefault("date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHH")));
					List<Object> list = new ArrayList<>();
					for (String[] b : banners) {
						Podcast q = find(b[3]);
						if (q == null || !b[0].equalsIgnoreCase(cc) || b[1].compareTo(date) > 0 || date.compareTo(b[2]) > 0) continue;
						Map<String, Object> m = row(q);
						m.put("BANNER_IMG_ADDRESS", b[4]);
						list.add(m);
					}
					r.put("result", list);
				}
				case "mergeAdvertismentLog" -> {
					String k = String.join(" | ", title, cc, p.getOrDefault("date", ""), p.getOrDefault("clickType", ""));
					r.put("result", "success");
					r.put("count", adClicks.merge(k, (int) num(p.get("count"), 1), Integer::sum));
				}
				case "searchRackingAtRealTime.do" -> { // catalogue of the country/category ordered by recent statistics
					String cat = p.getOrDefault("categoryType", "%%").replace("%", "").trim().toLowerCase();
					Map<Podcast, Integer> score = new HashMap<>();
					Map<Podcast, Map<String, Integer>> episodes = new HashMap<>(); // each podcast's score by episode
					for (Event e : events) {
						Podcast q = e.locale().equals(cc) && e.time() >= now - RANKING_WINDOW ? byKey(e.key()) : null;
						if (q != null) score.merge(q, e.score(), Integer::sum);
						if (q != null && !e.episode().isEmpty()) episodes.computeIfAbsent(q, k -> new HashMap<>()).merge(e.episode(), e.score(), Integer::sum);
					}
					List<Podcast> rows = catalogue.stream()
						.filter(q -> !q.feed.isEmpty() && (q.countries.contains(cc) || score.containsKey(q)))
						.filter(q -> cat.isEmpty() || genre(q.genre)[0].equals(cat))
						.sorted(Comparator.comparing(q -> -score.getOrDefault(q, 0))).toList();
					List<Object> list = new ArrayList<>();
					for (Podcast q : page(rows, p.get("intStart"), p.get("intEnd"), 50)) {
						Map<String, Object> m = row(q);
						m.put("SCORE", String.valueOf(score.getOrDefault(q, 0)));
						m.put("EPISODE_TITLE", episodes.getOrDefault(q, Map.of()).entrySet().stream()
							.max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(""));
						list.add(m);
					}
					r.put("result", list);
					// the same rows and the window's dates under the keys of the app's StatisticParser and StatisticDetailParser
					r.put("statisticList", list);
					r.put("searchDate", YearMonth.now().toString());
					r.put("startDate", LocalDate.now().minusDays(6).toString());
					r.put("endDate", LocalDate.now().toString());
				}
				case "selectSinglePodcast.do" -> {
					Podcast q = find(title);
					if (q != null && !q.feed.isEmpty()) r.put("singlepodcast", row(q));
				}
				case "selectNewPodcastList.do" -> { // newest first
					List<Podcast> rows = catalogue.stream().filter(q -> !q.feed.isEmpty() && q.countries.contains(cc))
						.sorted(Comparator.comparing((Podcast q) -> q.added).reversed()).toList();
					r.put("newPodcastList", page(rows, p.get("limitposition"), p.get("limitsize"), 50).stream().map(StandinServer::row).toList());
				}
				case "selectSearchbyWord.do" ->
					r.put("selectSearchbyWord", search(p.get("search_word")).stream().map(StandinServer::row).toList());
				case "commentsselect.do" -> {
					List<Object> list = new ArrayList<>();
					for (Comment c : page(comments.getOrDefault(title, List.of()), p.get("startRow"), p.get("numberOfRow"), 30)) {
						list.add(Map.of("COMMENT", c.text(), "ANDROID_ID", c.id(), "AUTO_DATE", c.date(), "NICK_NAME", c.nick(), "STARS", c.stars()));
					}
					r.put("commentsselect", list);
				}
				case "commentinsert.do" -> {
					String text = p.getOrDefault("comment", "").trim(), id = p.getOrDefault("android_id", "").trim();
					if (title.isEmpty() || text.isEmpty() || id.isEmpty()) { json(ex, 400, Map.of("result", "fail", "reason", "podcastTitle, comment and android_id are required")); return; }
					String stars = p.getOrDefault("podcastStars", "").trim();
					Comment c = new Comment(id + "_" + commentSeq.incrementAndGet(), p.getOrDefault("nickName", "").trim(),
						text, stars.matches("\\d+") ? stars : "0", stamp(LocalDateTime.now()));
					comments.computeIfAbsent(title, k -> new ArrayList<>()).add(0, c);
					r.put("result", "success");
					r.put("ANDROID_ID", c.id());
				}
				case "deletecommentAndroid.do" -> { // the one comment with that ANDROID_ID in that thread
					String id = p.getOrDefault("android_id", "");
					List<Comment> l = comments.getOrDefault(title, new ArrayList<>());
					int before = l.size();
					l.removeIf(c -> c.id().equals(id));
					r.put("result", before > l.size() ? "success" : "not found");
					r.put("deleted", before - l.size());
				}
				case "addPlus.do" -> {
					String addr = p.getOrDefault("podcastAddr", "").trim(), loc = p.getOrDefault("podcastLocale", cc).trim().toUpperCase();
					Podcast q = find(title);
					if (addr.isEmpty() || addr.equals("NON_ADDRESS_REQUEST")) {
						if (q == null && !title.isBlank()) addRequests.merge(title.trim() + " | " + loc, 1, Integer::sum);
					} else if (q == null && !title.isBlank()) {
						q = new Podcast();
						q.title = title.trim(); q.author = p.getOrDefault("podcastAuthor", ""); q.feed = addr;
						q.genre = genreOf(p.get("podcastCategory")); q.donation = ""; q.type = 2;
						q.image = "http://media.example/img/added-" + catalogue.size() + ".png";
						q.added = LocalDate.now().toString();
						catalogue.add(q);
					} else if (q != null && q.feed.isEmpty()) {
						q.feed = addr;
					}
					if (q != null) {
						q.countries.add(loc);
						events.add(new Event("addPlus", key(q.title), loc, 1, now, ""));
					}
					r.put("result", "success");
				}
				case "podcasttocoutryinsert.do" -> {
					String loc = p.getOrDefault("countrycd", "").trim().toUpperCase();
					Podcast q = find(title);
					if (q != null && !loc.isEmpty()) q.countries.add(loc);
					events.add(new Event("podcasttocoutryinsert", key(title), loc, 1, now, ""));
					r.put("result", "success");
				}
				case "scorePlus.do", "scorePlusScoreCheckerByDownload.do" -> {
					String kind = path.substring(path.lastIndexOf('/') + 1).replace(".do", "");
					events.add(new Event(kind, key(title), p.getOrDefault("locale", cc).trim().toUpperCase(), (int) num(p.get("score"), 1), now,
						p.getOrDefault("episodeTitle", "").trim()));
					r.put("result", "success");
				}
				default -> { notFound(ex, "backend path " + path); return; }
			}
		}
		json(ex, 200, r);
	}

	static Podcast byKey(String k) {
		for (Podcast p : catalogue) if (key(p.title).equals(k)) return p;
		return null;
	}

	// ---------------------------------------------------------------- iTunes
	static final Pattern TOP = Pattern.compile("/(\\w\\w)/rss/toppodcasts/limit=(\\d+)(?:/genre=(\\d+))?(?:/explicit=true)?/xml");

	static void itunes(HttpExchange ex, String path) throws IOException {
		// Matches follow the catalogue's own title and author ranking, not the store's relevance.
		// The entity, media, limit, country and lang parameters are cut off and ignored, although
		// the real Search API applies them all. Each result carries only the fields set below.
		if (path.equals("/search")) { // the term may hold '&' (the app does not encode it): take the rest of the query
			String q = Objects.toString(ex.getRequestURI().getRawQuery(), "");
			int i = q.indexOf("term=");
			String term = i < 0 ? "" : decode(q.substring(i + 5).replaceAll("&(entity|media|limit|country|lang)=.*$", ""));
			List<Object> results = new ArrayList<>();
			synchronized (LOCK) {
				for (Podcast p : search(term)) {
					if (p.type >= 30 || p.store.isEmpty()) continue; // iTunes knows the file's podcasts, no blogs
					Map<String, Object> m = new LinkedHashMap<>();
					String[] g = genre(p.genre);
					m.put("wrapperType", "track"); m.put("kind", "podcast");
					// The id is the catalogue position plus a fixed offset, so it matches no real
					// store id and shifts if the catalogue order changes.
					m.put("collectionId", 1000000000L + catalogue.indexOf(p)); m.put("artistName", p.author);
					m.put("collectionName", p.title); m.put("trackName", p.title); m.put("feedUrl", p.feed);
					m.put("artworkUrl30", p.image); m.put("artworkUrl60", p.image); m.put("artworkUrl100", p.image); m.put("artworkUrl600", p.image);
					m.put("primaryGenreName", g[2]); m.put("genreIds", List.of(g[1], "26")); m.put("genres", List.of(g[2], "Podcasts"));
					results.add(m);
				}
			}
			json(ex, 200, Map.of("resultCount", results.size(), "results", results));
			return;
		}
		Matcher m = TOP.matcher(path);
		if (!m.matches()) { notFound(ex, "iTunes path " + path); return; }
		String cc = m.group(1).toUpperCase();
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- stand-in iTunes top list -->\n")
			.append("<feed xmlns:im=\"http://itunes.apple.com/rss\" xmlns=\"http://www.w3.org/2005/Atom\" xml:lang=\"en\">\n")
			.append("  <id>https://itunes.apple.com").append(esc(path)).append("</id>\n")
			.append("  <title>iTunes Store: Top Podcasts").append(m.group(3) == null ? "" : " in " + esc(genre(Integer.parseInt(m.group(3)))[2])).append("</title>\n");
		synchronized (LOCK) {
			// Entries keep catalogue order, filtered by store country and genre and cut at the
			// limit, whereas the real top list is ordered by chart rank.
			catalogue.stream().filter(p -> p.type < 30 && p.store.contains(cc))
				.filter(p -> m.group(3) == null || m.group(3).equals(String.valueOf(p.genre)))
				.limit(num(m.group(2), 200)).forEach(p -> {
					String[] g = genre(p.genre);
					long id = 1000000000L + catalogue.indexOf(p);
					// An entry holds only id, title, name, artist, category and three images. The
					// real top-list feed also gives link, summary, price, content type and release
					// date elements.
					b.append("  <entry>\n    <id im:id=\"").append(id).append("\">https://itunes.apple.com/").append(cc.toLowerCase()).append("/podcast/id").append(id).append("</id>\n")
						.append("    <title>").append(esc(p.title + " - " + p.author)).append("</title>\n")
						.append("    <im:name>").append(esc(p.title)).append("</im:name>\n")
						.append("    <im:artist>").append(esc(p.author)).append("</im:artist>\n")
						.append("    <category im:id=\"").append(g[1]).append("\" term=\"").append(esc(g[2])).append("\" label=\"").append(esc(g[2])).append("\"/>\n");
					for (String h : List.of("55", "60", "170")) b.append("    <im:image height=\"").append(h).append("\">").append(esc(p.image)).append("</im:image>\n");
					b.append("  </entry>\n");
				});
		}
		xml(ex, b.append("</feed>\n").toString());
	}

	// ---------------------------------------------------------------- YouTube gdata
	static final Pattern VIDEOS = Pattern.compile("/feeds/(?:base|api)/videos/-/(.+)"), USERS = Pattern.compile("/feeds/(?:base|api)/users/([^/]+)/uploads");

	static void gdata(HttpExchange ex, String rawPath) throws IOException {
		Matcher v = VIDEOS.matcher(rawPath), u = USERS.matcher(rawPath);
		List<String[]> hits = new ArrayList<>();
		String name;
		if (v.matches()) { // keyword feed (RSS): every word must be in the channel name or the title
			name = decode(v.group(1)).replace('/', ' ');
			String[] words = Arrays.stream(name.split("\\s+")).map(StandinServer::key).toArray(String[]::new);
			for (String[] r : videos) if (Arrays.stream(words).allMatch(w -> key(r[1] + r[4]).contains(w) || key(r[1]).contains(w))) hits.add(r);
		} else if (u.matches()) {
			name = decode(u.group(1));
			for (String[] r : videos) if (r[0].equalsIgnoreCase(name)) hits.add(r);
			if (hits.isEmpty()) { notFound(ex, "YouTube user " + name); return; }
		} else {
			notFound(ex, "gdata path " + rawPath);
			return;
		}
		hits.sort(Comparator.comparing((String[] r) -> ZonedDateTime.parse(r[3], DateTimeFormatter.RFC_1123_DATE_TIME)).reversed());
		// The start index is always 1 and the page size 25, yet every hit is listed. The real
		// gdata API paged by start-index and max-results and returned at most that many entries.
		String head = "<openSearch:totalResults>" + hits.size() + "</openSearch:totalResults><openSearch:startIndex>1</openSearch:startIndex><openSearch:itemsPerPage>25</openSearch:itemsPerPage>\n";
		StringBuilder b = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>");
		if (v.matches()) { // gdata served one line up to </openSearch:itemsPerPage>; the app cuts the document there
			b.append("<rss version='2.0' xmlns:openSearch='http://a9.com/-/spec/opensearchrss/1.0/'><channel><title>Videos matching: ").append(esc(name))
				.append("</title><link>http://gdata.youtube.com/feeds/base/videos</link>").append(head);
			for (String[] r : hits) b.append("<item><title>").append(esc(r[4])).append("</title><link>http://www.youtube.com/watch?v=").append(r[2])
				.append("</link><pubDate>").append(r[3]).append("</pubDate><author>").append(esc(r[0])).append("</author><description>")
				.append(esc(thumbHtml(r))).append("</description></item>\n");
			b.append("</channel></rss>\n");
		} else {
			String self = "http://gdata.youtube.com/feeds/base/users/" + esc(name) + "/uploads";
			b.append("<feed xmlns='http://www.w3.org/2005/Atom' xmlns:openSearch='http://a9.com/-/spec/opensearchrss/1.0/'><id>").append(self)
				.append("</id><title type='text'>Uploads by ").append(esc(name)).append("</title><link rel='self' href='").append(self).append("'/>").append(head);
			for (String[] r : hits) b.append("<entry><id>http://gdata.youtube.com/feeds/base/videos/").append(r[2]).append("</id><published>")
				.append(ZonedDateTime.parse(r[3], DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()).append("</published><title type='text'>").append(esc(r[4]))
				.append("</title><content type='html'>").append(esc(thumbHtml(r))).append("</content><link rel='alternate' type='text/html' href='http://www.youtube.com/watch?v=")
				.append(r[2]).append("'/><author><name>").append(esc(r[0])).append("</name></author></entry>\n");
			b.append("</feed>\n");
		}
		xml(ex, b.toString());
	}

	/**
	 * Thumbnails point at pictures generated by this server on the media host, not at YouTube's
	 * own thumbnail images.
	 */
	static String thumbHtml(String[] r) {
		return "<div style=\"color:#000000;\"><table><tr><td><a href=\"http://www.youtube.com/watch?v=" + r[2] + "\"><img alt=\"\" src=\"http://media.example/img/yt/"
			+ r[2] + ".jpg\"></a></td><td>" + r[5] + "</td></tr></table></div>";
	}

	// ---------------------------------------------------------------- static XML, feeds, media, images, pages
	static void files(HttpExchange ex, String host, String path) throws IOException {
		Long len = host.equals("media.example") ? media.get(path) : null;
		if (len != null) { media(ex, path, len); return; }
		Item page = host.equals("media.example") ? pages.get(path) : null;
		if (page != null) {
			StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<!-- stand-in page -->\n<html><head><meta charset=\"utf-8\"><title>").append(esc(page.title()))
				.append("</title></head><body><h1>").append(esc(page.title())).append("</h1><h2>").append(esc(page.channel())).append("</h2><p>")
				.append(esc(page.text()).replace("\n", "<br/>")).append("</p>");
			for (String i : page.images()) b.append("<img src=\"").append(esc(i)).append("\"/>");
			send(ex, 200, "text/html; charset=UTF-8", b.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		Path root = data.resolve("static").resolve(host).normalize(), f = root.resolve(path.substring(1)).normalize();
		if (!host.isEmpty() && f.startsWith(root) && Files.isRegularFile(f)) {
			send(ex, 200, f.toString().endsWith(".xml") ? "text/xml; charset=UTF-8" : "application/octet-stream", Files.readAllBytes(f));
		} else if (path.matches("/.+\\.(png|jpg|jpeg|PNG|JPG|JPEG)")) {
			boolean png = path.toLowerCase().endsWith(".png");
			send(ex, 200, png ? "image/png" : "image/jpeg", images.computeIfAbsent(host + path, StandinServer::image));
		} else {
			notFound(ex, "file " + host + path);
		}
	}

	/** A small generated picture: colour from the name, size from a "_NNN" suffix (default 170). */
	static byte[] image(String name) {
		Matcher m = Pattern.compile("_(\\d{2,3})\\.\\w+$").matcher(name);
		int size = m.find() ? Math.max(16, Math.min(600, Integer.parseInt(m.group(1)))) : 170, h = name.hashCode();
		BufferedImage im = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(new Color(h & 0xffffff));
		g.fillRect(0, 0, size, size);
		g.setColor(new Color(~h & 0xffffff));
		g.fillOval(size / 4, size / 4, size / 2, size / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(im, name.toLowerCase().endsWith(".png") ? "png" : "jpg", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/** Media bytes: silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, 417 bytes each), any length; Range -> 206. */
	static void media(HttpExchange ex, String path, long len) throws IOException {
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		Headers h = ex.getResponseHeaders();
		// Every media type, pdf and epub included, is filled with the same MP3 frame bytes. A
		// player or reader given an .m4a, .mp4, .pdf or .epub file here cannot decode it as the
		// type it claims.
		h.set("Content-Type", switch (ext) {
			case "mp3" -> "audio/mpeg"; case "m4a" -> "audio/x-m4a"; case "mp4" -> "video/mp4";
			case "pdf" -> "application/pdf"; case "epub" -> "application/epub+zip"; default -> "application/octet-stream"; });
		h.set("Accept-Ranges", "bytes");
		long a = 0, z = len - 1;
		int code = 200;
		Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(Objects.toString(ex.getRequestHeaders().getFirst("Range"), "").trim());
		if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
			if (m.group(1).isEmpty()) a = Math.max(0, len - num(m.group(2), 0));
			else { a = num(m.group(1), 0); if (!m.group(2).isEmpty()) z = Math.min(z, num(m.group(2), z)); }
			if (a >= len || a > z) {
				h.set("Content-Range", "bytes */" + len);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			code = 206;
			h.set("Content-Range", "bytes " + a + "-" + z + "/" + len);
		}
		long n = z - a + 1;
		if (ex.getRequestMethod().equals("HEAD")) {
			h.set("Content-Length", String.valueOf(n));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, n);
		OutputStream o = ex.getResponseBody();
		byte[] buf = new byte[8192], frame = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0x64};
		for (long pos = a; pos <= z; ) {
			int k = (int) Math.min(buf.length, z - pos + 1);
			for (int i = 0; i < k; i++) {
				int off = (int) ((pos + i) % 417);
				buf[i] = off < 4 ? frame[off] : 0;
			}
			o.write(buf, 0, k);
			pos += k;
		}
	}
}
