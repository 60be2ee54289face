/*
 * Each service request goes through guarded, which checks the Authorization header against tokens
 * issued by token or against the configured user's basic credentials. It answers
 * /management/health itself and otherwise passes the path below its context to docArchive or
 * securityAdmin; send always replies with JSON. Documents, users and tokens live only in
 * concurrent in-memory structures, so nothing outlasts the process. Until setCredentials is
 * called, the configuration is null, so every guarded call and every grant is refused.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import de.marketmaker.pmweb.exda.AuthConfig;
import de.marketmaker.pmweb.exda.AuthMode;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Stand-in for the REST services the plug-in talks to, one small HTTP(S) server on 127.0.0.1:
 * the document archive (/docarchive), the security admin (/secadmin), the token endpoint (any
 * POST to /auth/.../token), /management/health per service and a receiver (/log) printing what
 * ServerLogAppender posts. Everything is kept in memory. The services refuse a call without a
 * bearer token issued here or the configuration's user with the accepted password. Over HTTPS
 * clients are asked for a certificate, any is taken; in AM_X_509 mode the token endpoint refuses a
 * grant without one.
 */
public class RestStandIn {

  private static final ObjectMapper JSON = new ObjectMapper();
  private static final Pattern DOCUMENTS = Pattern.compile("/routers/([^/]+)/documents");
  private static final Pattern DOCUMENT = Pattern.compile("/routers/([^/]+)/documents/([^/]+)(/read-status|/read)?");
  private static final Pattern POSTBOX = Pattern.compile("/routers/([^/]+)/postboxes/([^/]+)/documents");
  private static final Pattern USER = Pattern.compile("/users/([^/]+)");

  private final HttpServer server;
  private final String baseUrl;
  private final Map<String, ObjectNode> documents = new ConcurrentHashMap<>();
  private final Map<String, ObjectNode> users = new ConcurrentHashMap<>();
  private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
  private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
  private final List<String> logEvents = new ArrayList<>();
  private volatile AuthConfig auth;
  private volatile String grantPassword;

  /**
   * Starts the server on the given port (0: any free one); with a keystore, HTTPS.
   */
  public RestStandIn(int port, String pkcs12Keystore, String keystorePassword) throws Exception {
    InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
    if (pkcs12Keystore == null || pkcs12Keystore.isEmpty()) {
      server = HttpServer.create(address, 0);
    } else {
      char[] password = keystorePassword == null ? new char[0] : keystorePassword.toCharArray();
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(pkcs12Keystore)) {
        keyStore.load(in, password);
      }
      KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagers.init(keyStore, password);
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(keyManagers.getKeyManagers(), new TrustManager[] { new AnyClientCertificate() }, null);
      HttpsServer https = HttpsServer.create(address, 0);
      https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
        @Override
        public void configure(HttpsParameters params) {
          params.setWantClientAuth(true);
        }
      });
      server = https;
    }
    server.createContext("/docarchive", guarded(this::docArchive));
    server.createContext("/secadmin", guarded(this::securityAdmin));
    server.createContext("/auth", this::token);
    server.createContext("/log", this::log);
    server.start();
    baseUrl = (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  /**
   * The credentials accepted: the configuration's client, user and offline token, and the password
   * the token endpoint and basic authentication take.
   */
  public void setCredentials(AuthConfig auth, String grantPassword) {
    this.auth = auth;
    this.grantPassword = grantPassword;
  }

  public synchronized List<String> getLogEvents() {
    return new ArrayList<>(logEvents);
  }

  public void stop() {
    server.stop(0);
  }

  /** One call of a service: status and JSON answer. */
  private interface Service {
    Reply serve(String method, String path, Map<String, List<String>> query, JsonNode body) throws IOException;
  }

  private static final class Reply {
    final int status;
    final Object body;

    Reply(int status, Object body) {
      this.status = status;
      this.body = body;
    }
  }

  private static Reply error(int status, String message) {
    return new Reply(status, JSON.createObjectNode().put("message", message));
  }

  private HttpHandler guarded(Service service) {
    return exchange -> {
      try {
        if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
          send(exchange, error(401, "Unauthorized"));
          return;
        }
        String context = exchange.getHttpContext().getPath();
        String path = exchange.getRequestURI().getPath().substring(context.length());
        byte[] raw = exchange.getRequestBody().readAllBytes();
        JsonNode body = raw.length == 0 ? null : JSON.readTree(raw);
        if (path.equals("/management/health")) {
          send(exchange, new Reply(200, JSON.createObjectNode().put("status", "UP")));
        } else {
          send(exchange, service.serve(exchange.getRequestMethod(), path, query(exchange.getRequestURI()), body));
        }
      } catch (Exception e) {
        send(exchange, error(500, String.valueOf(e)));
      }
    };
  }

  private boolean authorized(String header) {
    AuthConfig config = auth;
    if (header == null || config == null) {
      return false;
    }
    if (header.startsWith("Bearer ")) {
      return accessTokens.contains(header.substring(7));
    }
    String basic = config.getUserName() + ":" + grantPassword;
    return header.equals("Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8)));
  }

  private Reply docArchive(String method, String path, Map<String, List<String>> query, JsonNode body) {
    Matcher postbox = POSTBOX.matcher(path);
    if (postbox.matches() && method.equals("GET")) {
      List<ObjectNode> found = new ArrayList<>();
      for (ObjectNode document : documents.values()) {
        if (document.path("router").asText().equals(postbox.group(1))
            && document.path("postbox").asText().equals(postbox.group(2))) {
          ObjectNode meta = document.deepCopy();
          meta.remove(List.of("content", "router", "postbox", "read", "read_date"));
          found.add(meta);
        }
      }
      for (String sort : query.getOrDefault("sort", List.of())) {
        // List.sort is stable, so with sort=a&sort=b the list ends up ordered by b, with ties left
        // in a order. Values compare as text, so "10" sorts before "9".
        found.sort(Comparator.comparing(d -> d.path(sort).asText()));
      }
      ObjectNode answer = JSON.createObjectNode();
      answer.putArray("data").addAll(found);
      return new Reply(200, answer);
    }
    Matcher upload = DOCUMENTS.matcher(path);
    if (upload.matches() && method.equals("POST")) {
      List<String> postboxes = query.getOrDefault("postbox_id", List.of());
      if (body == null || postboxes.isEmpty() || postboxes.contains("")) {
        return error(400, "A document and the ids of its postboxes are required");
      }
      ObjectNode answer = JSON.createObjectNode();
      ArrayNode rels = answer.putArray("document_rels");
      for (String postboxId : postboxes) {
        String id = UUID.randomUUID().toString();
        ObjectNode document = ((ObjectNode) body).deepCopy().put("document_id", id)
            .put("router", upload.group(1)).put("postbox", postboxId).put("read", false);
        documents.put(id, document);
        rels.addObject().put("document_id", id).put("person_id", postboxId);
      }
      return new Reply(201, answer);
    }
    Matcher single = DOCUMENT.matcher(path);
    if (!single.matches()) {
      return error(404, "No such resource: " + path);
    }
    ObjectNode document = documents.get(single.group(2));
    if (document == null || !document.path("router").asText().equals(single.group(1))) {
      return error(404, "Document " + single.group(2) + " not found");
    }
    String action = method + (single.group(3) == null ? "" : single.group(3));
    switch (action) {
      case "PUT":
        if (body == null) {
          return error(400, "The document is required");
        }
        document.setAll((ObjectNode) body);
        document.put("document_id", single.group(2));
        return new Reply(200, JSON.createObjectNode().put("document_id", single.group(2)).put("message", "Document updated"));
      case "DELETE":
        documents.remove(single.group(2));
        return new Reply(200, JSON.createObjectNode().put("document_id", single.group(2)).put("message", "Document deleted"));
      case "POST/read":
        document.put("read", true).put("read_date", DateTime.now(DateTimeZone.UTC).toString());
        return readStatus(document);
      case "GET/read-status":
        return readStatus(document);
      default:
        return error(405, action + " not allowed");
    }
  }

  private static Reply readStatus(ObjectNode document) {
    ObjectNode answer = JSON.createObjectNode();
    ObjectNode status = answer.putArray("read_statuses").addObject()
        .put("person_id", document.path("postbox").asText()).put("read", document.path("read").asBoolean());
    if (document.has("read_date")) {
      status.put("date", document.path("read_date").asText());
    }
    return new Reply(200, answer);
  }

  private Reply securityAdmin(String method, String path, Map<String, List<String>> query, JsonNode body) {
    if (path.equals("/users") && method.equals("POST")) {
      if (body == null || !body.path("email").asText().contains("@")) {
        return error(400, "A user with a valid email address is required");
      }
      String id = UUID.randomUUID().toString();
      ObjectNode user = ((ObjectNode) body).deepCopy().put("id", id);
      users.put(id, user);
      return new Reply(201, user);
    }
    Matcher single = USER.matcher(path);
    ObjectNode user = single.matches() ? users.get(single.group(1)) : null;
    if (user == null) {
      return error(404, "No such user: " + path);
    }
    if (method.equals("PUT") && body != null) {
      user.setAll((ObjectNode) body);
      user.put("id", single.group(1));
    }
    return new Reply(200, user);
  }

  /**
   * Password and refresh-token grants. The client is checked against the configuration, given by
   * basic authentication or as form fields.
   */
  private void token(HttpExchange exchange) throws IOException {
    Map<String, List<String>> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    AuthConfig config = auth;
    String client = first(form, "client_id") + ":" + first(form, "client_secret");
    String header = exchange.getRequestHeaders().getFirst("Authorization");
    if (header != null && header.startsWith("Basic ")) {
      client = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
    }
    boolean granted = false;
    if (config != null && (config.getMode() != AuthMode.AM_X_509 || clientCertificate(exchange))
        && exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().endsWith("/token")
        && client.equals(config.getClientId() + ":" + config.getClientSecret())) {
      String grant = first(form, "grant_type");
      String refresh = first(form, "refresh_token");
      granted = grant.equals("password") && first(form, "username").equals(config.getUserName())
          && first(form, "password").equals(grantPassword)
          || grant.equals("refresh_token") && (refreshTokens.contains(refresh) || refresh.equals(config.getOfflineToken()));
    }
    if (!granted) {
      send(exchange, new Reply(401, JSON.createObjectNode().put("error", "invalid_grant")
          .put("error_description", "Invalid client or user credentials")));
      return;
    }
    String accessToken = UUID.randomUUID().toString();
    String refreshToken = UUID.randomUUID().toString();
    accessTokens.add(accessToken);
    refreshTokens.add(refreshToken);
    // Tokens issued here stay in the sets until the server stops: expires_in is only announced,
    // whereas an OAuth 2.0 server lets the access token lapse after that many seconds.
    send(exchange, new Reply(200, JSON.createObjectNode().put("access_token", accessToken).put("token_type", "bearer")
        .put("expires_in", 300).put("refresh_token", refreshToken)));
  }

  private static boolean clientCertificate(HttpExchange exchange) {
    try {
      return exchange instanceof HttpsExchange && ((HttpsExchange) exchange).getSSLSession().getPeerCertificates().length > 0;
    } catch (SSLPeerUnverifiedException e) {
      return false;
    }
  }

  /** Takes any client certificate; the token endpoint only asks whether one came. */
  private static final class AnyClientCertificate implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }

  private void log(HttpExchange exchange) throws IOException {
    String event = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    synchronized (this) {
      logEvents.add(event);
    }
    System.err.println("[remote log] " + event);
    send(exchange, new Reply(200, JSON.createObjectNode()));
  }

  private static Map<String, List<String>> query(URI uri) {
    return parse(uri.getRawQuery());
  }

  private static Map<String, List<String>> parse(String encoded) {
    Map<String, List<String>> result = new LinkedHashMap<>();
    if (encoded != null && !encoded.isEmpty()) {
      for (String pair : encoded.split("&")) {
        int eq = pair.indexOf('=');
        String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
        String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        result.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
      }
    }
    return result;
  }

  private static String first(Map<String, List<String>> form, String name) {
    List<String> values = form.get(name);
    return values == null ? "" : values.get(0);
  }

  private static void send(HttpExchange exchange, Reply reply) throws IOException {
    byte[] bytes = JSON.writeValueAsBytes(reply.body);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(reply.status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
