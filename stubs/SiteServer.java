/*
 * Stand-in for the site's two hosts, m.datingsite.example and f.partner.example, which can't be
 * had here: one small HTTPS server on 127.0.0.1:443. It keeps the members of stubs/members.txt and
 * those registered while it runs, checks credentials, registers, issues tokens (one member each)
 * and serves the legal texts of stubs/ and the login gateway page. Its certificate, for both
 * names, is made with keytool into target/site.p12 on the first start; the tests trust that file
 * and map both names to this machine with stubs/hosts.
 *
 * Run it from the project's root: java stubs/SiteServer.java
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SiteServer {

    static final Path KEYSTORE = Path.of("target/site.p12");
    static final String PASSWORD = "changeit";
    static final String GATEWAY = "/f/logingateway/redirect/";

    /** login to {password, email} */
    static final Map<String, String[]> members = new ConcurrentHashMap<>();
    /** token to login */
    static final Map<String, String> tokens = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of("stubs/members.txt"))) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 3) {
                members.put(fields[0], new String[] {fields[1], fields[2]});
            }
        }

        if (!Files.exists(KEYSTORE)) {
            Files.createDirectories(KEYSTORE.getParent());
            new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", KEYSTORE.toString(), "-storepass", PASSWORD, "-alias", "site",
                    "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=m.datingsite.example",
                    "-ext", "SAN=dns:m.datingsite.example,dns:f.partner.example").inheritIO().start().waitFor();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(KEYSTORE.toFile(), PASSWORD.toCharArray()), PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", e.toString());
            }
        });
        server.start();
        System.out.println("Site stand-in on https://127.0.0.1:443");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());

        if (method.equals("POST") && path.equals("/ws/public/auth")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            String login = field(body, "login");
            String password = field(body, "password");
            if (login.isEmpty() || password.isEmpty()) {
                send(exchange, 200, "application/json", "{\"success\":false}");
                return;
            }
            String[] member = members.get(login);
            if (member == null || !member[0].equals(password)) {
                send(exchange, 401, "application/json", "{\"success\":false}");
                return;
            }
            send(exchange, 200, "application/json", "{\"success\":true,\"jwt\":" + quote(token(login)) + "}");
        } else if (method.equals("GET") && path.equals("/tool-register-form/register")) {
            register(exchange, query);
        } else if (method.equals("GET") && path.matches("/ws/legals/(termsOfServices|privacyPolicy|legalsNotices)")) {
            String html = Files.readString(Path.of("stubs", path.substring("/ws/legals/".length()) + ".html"));
            send(exchange, 200, "application/json", "{\"data\":" + quote(html) + "}");
        } else if (method.equals("GET") && path.equals(GATEWAY)) {
            String login = tokens.get(query.getOrDefault("jwt", ""));
            if (login == null) {
                send(exchange, 401, "text/html", "<html><body><h1>Session inconnue</h1></body></html>");
            } else {
                send(exchange, 200, "text/html", "<html><body><h1>Bonjour " + login + "</h1></body></html>");
            }
        } else {
            send(exchange, 404, "text/plain", "Not found");
        }
    }

    static void register(HttpExchange exchange, Map<String, String> query) throws IOException {
        String name = query.getOrDefault("params[displayName]", "").trim();
        String email = query.getOrDefault("params[email]", "").trim();
        Map<String, String> errors = new LinkedHashMap<>();

        if (name.isEmpty()) {
            errors.put("displayName", "Le pseudo est obligatoire.");
        } else if (members.containsKey(name)) {
            errors.put("displayName", "Ce pseudo est déjà pris.");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.put("email", "L'adresse e-mail n'est pas valide.");
        } else if (members.values().stream().anyMatch(member -> member[1].equalsIgnoreCase(email))) {
            errors.put("email", "Cette adresse e-mail est déjà utilisée.");
        }
        if (!"1".equals(query.get("params[cgu]"))) {
            errors.put("cgu", "Vous devez accepter les CGU.");
        }
        if (!query.getOrDefault("params[gender-select]", "").matches("[123]")) {
            errors.put("gender-select", "Choisissez femme, homme ou couple.");
        }
        try {
            if (LocalDate.parse(query.getOrDefault("params[bornDate]", "")).isAfter(LocalDate.now().minusYears(18))) {
                errors.put("bornDate", "Vous devez avoir au moins 18 ans.");
            }
        } catch (RuntimeException e) {
            errors.put("bornDate", "La date de naissance n'est pas valide.");
        }

        if (!errors.isEmpty()) {
            StringBuilder json = new StringBuilder();
            errors.forEach((key, message) -> json.append(json.length() == 0 ? "" : ",").append(quote(key)).append(':').append(quote(message)));
            send(exchange, 200, "application/json", "{\"errors\":{" + json + "}}");
            return;
        }

        String password = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
        members.put(name, new String[] {password, email});
        // The site e-mails the password; this stand-in prints it.
        System.out.println("Registered " + name + " <" + email + ">, password " + password);
        String location = "https://m.datingsite.example" + GATEWAY + "?jwt=" + token(name);
        send(exchange, 200, "application/json", "{\"location\":" + quote(location) + "}");
    }

    static String token(String login) {
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.put(token, login);
        return token;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], UTF_8) : "");
            }
        }
        return query;
    }

    /** The string value of a top-level field of a flat JSON object, or "" when it has none. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) {
            return "";
        }
        return Pattern.compile("\\\\(?:u([0-9a-fA-F]{4})|(.))").matcher(m.group(1)).replaceAll(escape -> Matcher.quoteReplacement(
                escape.group(1) != null ? String.valueOf((char) Integer.parseInt(escape.group(1), 16))
                : escape.group(2).equals("n") ? "\n" : escape.group(2).equals("t") ? "\t" : escape.group(2)));
    }

    static String quote(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            json.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return json.append('"').toString();
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
