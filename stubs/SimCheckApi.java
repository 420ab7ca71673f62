/*
 * Stand-in for the SIM check API, which can't be had here. It serves https://api.example on
 * 127.0.0.1:443 (stubs/hosts points the name here) with a self-signed certificate that keytool makes
 * into the trust store named by javax.net.ssl.trustStore. It holds the sessions that tests and the
 * example open, answers the config GET and the report POST that FnfSimCheck makes, and keeps each
 * posted report for reading back.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class SimCheckApi {
  private static final String PATH = "/api/v1/sim-check/device/", ID_CHARS = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final Map<String, JSONObject> SESSIONS = new ConcurrentHashMap<>();
  private static HttpsServer server;

  /** Starts the server once per JVM, making its certificate first when there is none. */
  public static synchronized void start() throws Exception {
    if (server != null) return;
    String store = System.getProperty("javax.net.ssl.trustStore"); char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    if (!new File(store).exists() && new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store,
        "-storepass", new String(password), "-alias", "api", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=api.example", "-ext", "SAN=dns:api.example")
        .inheritIO().start().waitFor() != 0) throw new IOException("keytool failed");
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(store)) { keys.load(in, password); }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); factory.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS"); ssl.init(factory.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext(PATH, SimCheckApi::handle);
    server.start();
  }

  /** Opens a session and gives its id and token. */
  public static String[] open(String packageName, String countryHint, boolean ussdEnabled) throws JSONException {
    StringBuilder id = new StringBuilder();
    for (int i = 0; i < 26; i++) id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
    byte[] token = new byte[32]; RANDOM.nextBytes(token);
    String[] session = {id.toString(), Base64.getUrlEncoder().withoutPadding().encodeToString(token)};
    SESSIONS.put(session[0], new JSONObject().put("token", session[1]).put("package_name", packageName).put("country_hint", countryHint).put("ussd_enabled", ussdEnabled));
    return session;
  }

  /** The report posted for a session, or null while none is. */
  public static JSONObject report(String id) { return SESSIONS.get(id).optJSONObject("report"); }

  private static void handle(HttpExchange exchange) throws IOException {
    String[] path = exchange.getRequestURI().getPath().substring(PATH.length()).split("/");
    JSONObject session = SESSIONS.get(path[0]); int code = 200; String message = null; JSONObject data = new JSONObject();
    try {
      if (session == null) { code = 404; message = "Unknown check session."; }
      else if (!session.getString("token").equals(exchange.getRequestHeaders().getFirst("X-FNF-Check-Token"))) { code = 401; message = "Invalid check token."; }
      else if (path.length == 1 && "GET".equals(exchange.getRequestMethod()))
        data.put("package_name", session.get("package_name")).put("country_hint", session.get("country_hint")).put("ussd_enabled", session.get("ussd_enabled"));
      else if (path.length == 2 && "report".equals(path[1]) && "POST".equals(exchange.getRequestMethod())) synchronized (session) {
        if (session.has("report")) { code = 409; message = "This check session is already completed."; }
        else {
          session.put("report", new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
          data.put("id", path[0]).put("status", "completed").put("report", session.get("report"));
        }
      }
      else { code = 404; message = "Not found."; }
    } catch (JSONException e) { code = 400; message = "Invalid report."; }
    byte[] body;
    try { body = (message == null ? new JSONObject().put("ok", true).put("data", data)
        : new JSONObject().put("ok", false).put("error", new JSONObject().put("message", message))).toString().getBytes(StandardCharsets.UTF_8); }
    catch (JSONException e) { throw new IOException(e); }
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, body.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
  }

  private SimCheckApi() {}
}
