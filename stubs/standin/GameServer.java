/*
 * Stand-in for the game's server, run as its own process: serves GET /api/auth/challenge over
 * HTTPS on port 443, issuing a fresh login challenge for the wallet that asks. Arguments: the
 * PKCS12 key store (password changeit), then one address=domain pair for each site it serves.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HexFormat;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GameServer {
  private static final SecureRandom random = new SecureRandom();

  public static void main(String[] args) throws Exception {
    char[] password = "changeit".toCharArray();
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (FileInputStream input = new FileInputStream(args[0])) {
      store.load(input, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    for (int at = 1; at < args.length; at += 1) {
      String[] site = args[at].split("=");
      HttpsServer server = HttpsServer.create(new InetSocketAddress(site[0], 443), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(tls));
      server.createContext("/api/auth/challenge", exchange -> challenge(exchange, site[1]));
      server.start();
      System.out.println("Game server stand-in for " + site[1] + " on https://" + site[0] + ":443");
    }
  }

  private static void challenge(HttpExchange exchange, String domain) throws java.io.IOException {
    String wallet = null;
    String purpose = null;
    String query = exchange.getRequestURI().getQuery();
    for (String pair : query == null ? new String[0] : query.split("&")) {
      if (pair.startsWith("wallet=")) wallet = pair.substring(7);
      if (pair.startsWith("purpose=")) purpose = pair.substring(8);
    }
    int status = 200;
    String body;
    if (!"GET".equals(exchange.getRequestMethod()) || !"login".equals(purpose)
        || wallet == null || !wallet.matches("[1-9A-HJ-NP-Za-km-z]{32,44}")) {
      status = 400;
      body = "{\"error\":\"BAD_REQUEST\"}";
    } else {
      byte[] nonce = new byte[16];
      random.nextBytes(nonce);
      Instant expiresAt = Instant.now().plusSeconds(300);
      body = "{\"challengeId\":\"" + UUID.randomUUID() + "\",\"wallet\":\"" + wallet
          + "\",\"domain\":\"" + domain + "\",\"message\":\"Hero Stars sign-in\\nDomain: " + domain
          + "\\nWallet: " + wallet + "\\nNonce: " + HexFormat.of().formatHex(nonce)
          + "\\nExpires: " + expiresAt + "\",\"expiresAt\":\"" + expiresAt + "\"}";
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(bytes);
    }
  }
}
