// Stand-in for the lecture service's web server (smart_main.asp, smart_path.asp), which can't be had here.
// Serves the lectures of stubs/lectures.txt on loopback; the app reaches it through the JVM's
// http.proxyHost/http.proxyPort setting. Run: java stubs/LectureServer.java PORT [DATA_FILE] (port 0: any free port).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LectureServer {
	private static final List<String[]> lectures = new ArrayList<>();	// {courseID, lectureID, video address}

	public static void main(String[] args) throws IOException {
		for (String line : Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/lectures.txt"))) {
			if (!line.isBlank() && !line.startsWith("#")) {
				lectures.add(line.trim().split("\\s+"));
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", LectureServer::handle);
		server.start();
		System.out.println("LectureServer listening on " + server.getAddress().getHostString() + ":" + server.getAddress().getPort());
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String answer;
		if (path.endsWith("/smart_path.asp")) {
			answer = videoPath(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		} else if (path.endsWith("/smart_main.asp")) {
			answer = mainPage(params(exchange.getRequestURI().getRawQuery()));
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", path.endsWith("main.asp") ? "text/html; charset=utf-8" : "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// RESULT_CD 0 with vedioPath: the course has the lecture; 1: it has no such lecture; 2: an id is missing
	private static String videoPath(Map<String, String> params) {
		String courseID = params.get("courseID"), lectureID = params.get("lectureID");
		String result = "<RESULT_CD>2</RESULT_CD>";
		if (courseID != null && !courseID.isEmpty() && lectureID != null && !lectureID.isEmpty()) {
			result = "<RESULT_CD>1</RESULT_CD>";
			for (String[] lecture : lectures) {
				if (lecture[0].equals(courseID) && lecture[1].equals(lectureID)) {
					result = "<RESULT_CD>0</RESULT_CD>\n<vedioPath>" + lecture[2] + "</vedioPath>";
				}
			}
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<RESULT>\n" + result + "\n</RESULT>\n";
	}

	// the course's lectures, each a player link whose ids the app decodes with Base64Crypto.getBase64decode
	private static String mainPage(Map<String, String> params) {
		StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>\n<ul>\n");
		for (String[] lecture : lectures) {
			if (lecture[0].equals(params.get("courseID"))) {
				page.append("<li><a href=\"m2msmartplayer38cn://play?courseID=").append(link(lecture[0]))
						.append("&lectureID=").append(link(lecture[1])).append("\">").append(lecture[1]).append("</a></li>\n");
			}
		}
		return page.append("</ul>\n<a href=\"m2mscan38cn://scan\">QR</a>\n</body></html>\n").toString();
	}

	// Base64 of the id, URL-encoded once for the app's decoder and once for the link's query
	private static String link(String id) {
		String base64 = Base64.getEncoder().encodeToString(id.getBytes(StandardCharsets.UTF_8));
		return URLEncoder.encode(URLEncoder.encode(base64, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
	}

	// name=value pairs whose values Base64Crypto.getBase64encode made: URL-encoded, then Base64, then URL-encoded again
	private static Map<String, String> params(String query) {
		Map<String, String> params = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				String raw = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				String decoded = new String(Base64.getMimeDecoder().decode(raw), StandardCharsets.UTF_8);
				params.put(pair.substring(0, eq), URLDecoder.decode(decoded, StandardCharsets.UTF_8));
			}
		}
		return params;
	}
}
