// Stand-in for the payment site, which can't be had here. Run: java stubs/ReportServer.java PORT (on 127.0.0.1).
// POST /api/report/{pid}?token=...: recomputes the JSON body's sign as core/XArrPayMobileReport.sign() does;
// answers 200 and prints the report when it matches, 403 when not, 400 when pid, token or sign is missing.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportServer {
    static final Pattern FIELD = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    static final Pattern ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");

    static String unescape(String value) { // JSON string escapes
        return ESCAPE.matcher(value).replaceAll(m -> Matcher.quoteReplacement(switch (m.group(1).charAt(0)) {
            case 'u' -> String.valueOf((char) Integer.parseInt(m.group(1).substring(1), 16));
            case 'n' -> "\n"; case 't' -> "\t"; case 'r' -> "\r"; case 'b' -> "\b"; case 'f' -> "\f";
            default -> m.group(1);
        }));
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/report/", exchange -> {
            String pid = exchange.getRequestURI().getPath().substring(12), token = "";
            for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&"))
                if (pair.startsWith("token=")) token = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
            TreeMap<String, String> fields = new TreeMap<>();
            Matcher m = FIELD.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            while (m.find()) fields.put(unescape(m.group(1)), unescape(m.group(2)));
            StringJoiner payload = new StringJoiner("&");
            fields.forEach((k, v) -> { if (!k.equals("sign") && !v.isBlank()) payload.add(k + "=" + v); });
            int code = 400;
            if (pid.matches("[1-9][0-9]*") && fields.containsKey("sign") && !token.isBlank()) try {
                byte[] md5 = MessageDigest.getInstance("MD5").digest((payload + token).getBytes(StandardCharsets.UTF_8));
                code = HexFormat.of().formatHex(md5).equals(fields.get("sign")) ? 200 : 403;
            } catch (Exception e) { throw new RuntimeException(e); }
            if (code == 200) System.out.println("report pid=" + pid + " " + fields);
            byte[] answer = ("{\"code\":" + (code == 200 ? 0 : code) + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }
}
