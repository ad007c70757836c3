/*
 * Runs Phantom wallet deep-link flows for a Unity game on Android: connecting a wallet, signing a
 * login challenge fetched from a game server, signing messages, and signing purchase transactions.
 * Unity calls request, which uses one background worker to build a flow record, encrypt it into a
 * keystore-backed preferences store and open a wallet link. The wallet returns through callback,
 * which decrypts the answer with the flow's NaCl box keys and either moves the flow to its next
 * stage or finishes it. Each finished result is pushed to Unity through UnitySendMessage and also
 * saved under "reply", so the game can poll for it and acknowledge it if the message is missed.
 * Only one unexpired flow may exist at a time, and stored sessions last a day.
 */
package com.welrefen.herostars.wallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.iwebpp.crypto.TweetNaclFast;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is static; the records kept across restarts live in the encrypted store under flow,
 * session, reply and signed-purchase, while purchaseContext and the diagnostics ring are held in
 * memory only.
 */
public final class HeroStarsWallet {
    private static final String ROOT = "https://phantom.app/ul/v1/";
    private static final String APP = "https://game.example";
    private static final String CALLBACK = "https://game.example/phantom-callback";
    private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    /**
     * A single thread, so request and callback jobs run one after another and never interleave
     * their reads and writes of the stored flow.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final SecureRandom random = new SecureRandom();
    /**
     * Holds at most 20 trace entries; see trace.
     */
    private static final ArrayDeque<JSONObject> diagnostics = new ArrayDeque<>();
    private static boolean diagnosticsEnabled;
    private static long sequence;
    private static Context context;
    private static JSONObject purchaseContext;

    private static Context ctx() {
        // Falls back to the current Unity activity's application context. callback sets context
        // directly, so the store is reachable there even if Unity never called request.
        if (context == null) context = UnityPlayer.currentActivity.getApplicationContext();
        return context;
    }

    /**
     * Returns the AES key that protects every stored record and creates it in the Android keystore
     * on first use; later calls find the alias and reuse the same key. The key is limited to GCM
     * without padding, which matches the cipher that save and read use.
     */
    private static SecretKey storageKey() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        String alias = "HeroStars.Phantom.Transport.v1";
        if (!ks.containsAlias(alias)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
            generator.generateKey();
        }
        return (SecretKey) ks.getKey(alias, null);
    }

    /**
     * Encrypts the JSON with a fresh GCM cipher and stores the IV and ciphertext as a Base64
     * envelope under the record name. The IV is read from the cipher after init because the
     * keystore chooses it. The record name is bound as associated data, so an envelope copied from
     * "flow" into "reply" fails authentication in read. It holds the class lock, which
     * cancelRequest and acknowledgeReply take around their check and remove, so they never delete
     * a record saved in between.
     */
    private static synchronized void save(String kind, JSONObject value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, storageKey());
        cipher.updateAAD(kind.getBytes(StandardCharsets.UTF_8));
        JSONObject envelope = new JSONObject()
            .put("iv", b64(cipher.getIV()))
            .put("data", b64(cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8))));
        // commit, not apply, so the write is on disk before the caller continues, for example
        // before the wallet link opens; a failed write surfaces as SERVICE_UNAVAILABLE.
        if (!ctx().getSharedPreferences("HeroStars.Phantom.v1", Context.MODE_PRIVATE)
            .edit().putString(kind, envelope.toString()).commit()) {
            throw new IllegalStateException("SERVICE_UNAVAILABLE");
        }
    }

    /**
     * Returns null when nothing is stored. Otherwise it reverses save using the stored IV, a
     * 128-bit tag and the same record name as associated data; a tampered or mismatched envelope
     * makes doFinal throw.
     */
    private static JSONObject read(String kind) throws Exception {
        String raw = ctx().getSharedPreferences("HeroStars.Phantom.v1", Context.MODE_PRIVATE)
            .getString(kind, "");
        if (raw.isEmpty()) return null;
        JSONObject envelope = new JSONObject(raw);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, storageKey(),
            new GCMParameterSpec(128, Base64.decode(envelope.getString("iv"), Base64.NO_WRAP)));
        cipher.updateAAD(kind.getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(cipher.doFinal(Base64.decode(
            envelope.getString("data"), Base64.NO_WRAP)), StandardCharsets.UTF_8));
    }

    /**
     * Also commits synchronously; removing a name that is not stored is not an error.
     */
    private static void remove(String kind) {
        if (!ctx().getSharedPreferences("HeroStars.Phantom.v1", Context.MODE_PRIVATE)
            .edit().remove(kind).commit()) {
            throw new IllegalStateException("SERVICE_UNAVAILABLE");
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Encodes big-endian bytes as base58. Repeated division by 58 yields digits least significant
     * first, then one '1' is added for each leading zero byte, and the text is reversed. Example:
     * {0, 1} has value 1, which gives digit '2', plus one '1' for the zero byte, so "12".
     */
    private static String base58(byte[] bytes) {
        BigInteger value = new BigInteger(1, bytes);
        BigInteger base = BigInteger.valueOf(58);
        StringBuilder text = new StringBuilder();
        while (value.signum() > 0) {
            BigInteger[] divided = value.divideAndRemainder(base);
            text.append(ALPHABET.charAt(divided[1].intValue()));
            value = divided[0];
        }
        for (byte item : bytes) if (item != 0) break; else text.append('1');
        return text.reverse().toString();
    }

    /**
     * Decodes base58 and rejects empty text, text with foreign characters and results longer than
     * maxBytes. The two-characters-per-byte guard bounds the BigInteger work before parsing
     * starts.
     */
    private static byte[] un58(String text, int maxBytes) {
        if (text == null || text.isEmpty() || text.length() > maxBytes * 2) {
            throw new IllegalStateException("INVALID_CALLBACK");
        }
        BigInteger value = BigInteger.ZERO;
        for (int at = 0; at < text.length(); at += 1) {
            int digit = ALPHABET.indexOf(text.charAt(at));
            if (digit < 0) throw new IllegalStateException("INVALID_CALLBACK");
            value = value.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(digit));
        }
        // toByteArray may add a leading zero sign byte, which is dropped, and each leading '1'
        // becomes a zero byte. Example: "11" parses to zero, raw is {0}, start is 1, and the
        // result is two zero bytes.
        byte[] raw = value.toByteArray();
        int start = raw[0] == 0 ? 1 : 0;
        int zeros = 0;
        while (zeros < text.length() && text.charAt(zeros) == '1') zeros += 1;
        byte[] result = new byte[raw.length - start + zeros];
        System.arraycopy(raw, start, result, zeros, raw.length - start);
        // Re-encoding must give back the input exactly, as a final check on the decoded length and
        // value.
        if (result.length > maxBytes || !base58(result).equals(text)) {
            throw new IllegalStateException("INVALID_CALLBACK");
        }
        return result;
    }

    /**
     * Sets whether trace records anything and always empties the buffer. sequence is not reset, so
     * numbers keep rising across sessions.
     */
    public static synchronized void beginDiagnostics(boolean enabled) {
        diagnosticsEnabled = enabled;
        diagnostics.clear();
    }

    /**
     * Returns the buffered entries oldest first as {"entries": [...]}, or "{}" if building the
     * JSON fails.
     */
    public static synchronized String paymentDiagnostics() {
        try {
            return new JSONObject()
                .put("entries", new JSONArray(diagnostics.toArray()))
                .toString();
        } catch (Exception exception) {
            return "{}";
        }
    }

    /**
     * Appends an entry with a running sequence number and drops the oldest once 20 are held; bytes
     * is -1 where no size applies.
     */
    private static synchronized void trace(String stage, int bytes) {
        if (!diagnosticsEnabled) return;
        try {
            if (diagnostics.size() == 20) diagnostics.removeFirst();
            diagnostics.addLast(new JSONObject()
                .put("sequence", ++sequence)
                .put("stage", stage)
                .put("code", "OK")
                .put("bytes", bytes));
        } catch (Exception ignore) {}
    }

    /**
     * Holds the order for the next sign request in memory only. request consumes it, so each
     * prepared order allows one signing attempt.
     */
    public static void preparePurchase(String orderId, String wallet, String expiresAt) throws Exception {
        purchaseContext = new JSONObject().put("orderId", orderId).put("wallet", wallet)
            .put("expiresAt", expiresAt);
    }

    /**
     * Returns the saved signed transaction only when it belongs to the given wallet; an empty
     * string means a different wallet or nothing saved.
     */
    public static String signedPurchase(String wallet) throws Exception {
        JSONObject value = read("signed-purchase");
        return value != null && wallet.equals(value.optString("wallet")) ? value.toString() : "";
    }

    /**
     * Deletes the saved signed transaction only when it matches orderId, so a clear for another
     * order leaves the current one in place. While the record exists, request refuses sign actions
     * with ORDER_ALREADY_SENT.
     */
    public static void clearSignedPurchase(String orderId) throws Exception {
        JSONObject value = read("signed-purchase");
        if (value != null && orderId.equals(value.optString("orderId"))) {
            remove("signed-purchase");
        }
    }

    /**
     * Lets Unity fetch a result by request id in case OnWalletResult was missed, returning "" for
     * another id. Only one reply is stored, and each new reply replaces it.
     */
    public static String pollReply(String id) throws Exception {
        JSONObject value = read("reply");
        return value != null && id.equals(value.optString("id")) ? value.toString() : "";
    }

    /**
     * Removes the stored reply after Unity has handled it, but only if the id matches.
     */
    public static synchronized void acknowledgeReply(String id) throws Exception {
        JSONObject value = read("reply");
        if (value != null && id.equals(value.optString("id"))) {
            remove("reply");
        }
    }

    /**
     * Drops the pending flow if it carries this id, which frees request from its WALLET_BUSY check
     * before the ten-minute expiry.
     */
    public static synchronized void cancelRequest(String id) throws Exception {
        JSONObject value = read("flow");
        if (value != null && id.equals(value.optString("id"))) remove("flow");
    }

    /**
     * Finishes a flow. An empty error means success, and value holds the Base64 signature or
     * transaction. The result is saved before the flow is removed and before Unity is told, so it
     * can already be polled when the flow slot frees up.
     */
    private static void reply(JSONObject flow, String value, String error) throws Exception {
        JSONObject result = new JSONObject()
            .put("id", flow.getString("id"))
            .put("wallet", flow.optString("wallet"))
            .put("value", value)
            .put("error", error)
            .put("challengeId", flow.optString("challengeId"));
        save("reply", result);
        remove("flow");
        UnityPlayer.UnitySendMessage(flow.getString("receiver"), "OnWalletResult", result.toString());
    }

    /**
     * Opens the link on the UI thread, which starting an activity needs. If no app handles the
     * link or starting fails, the caller cannot see the error, so a worker job answers whatever
     * flow is stored at that point with WALLET_NOT_AVAILABLE.
     */
    private static void open(String url) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) throw new IllegalStateException("WALLET_ACTIVITY_UNAVAILABLE");
        trace("PHANTOM_LINK_CREATED", -1);
        activity.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (intent.resolveActivity(activity.getPackageManager()) == null) {
                    throw new IllegalStateException("WALLET_NOT_AVAILABLE");
                }
                activity.startActivity(intent);
                trace("ANDROID_INTENT_STARTED", -1);
            } catch (Exception exception) {
                worker.execute(() -> {
                    try {
                        JSONObject flow = read("flow");
                        if (flow != null) reply(flow, "", "WALLET_NOT_AVAILABLE");
                    } catch (Exception ignore) {}
                });
            }
        });
    }

    /**
     * Encrypts the payload in a NaCl box between the dapp secret key and the wallet's public key,
     * using a fresh random 24-byte nonce. The nonce and ciphertext go into the link as base58. The
     * flow is saved before the link opens, so callback can find the keys and stage when the wallet
     * returns.
     */
    private static void encryptedRequest(JSONObject flow, String method, JSONObject payload) throws Exception {
        byte[] nonce = new byte[24];
        random.nextBytes(nonce);
        byte[] encrypted = new TweetNaclFast.Box(un58(flow.getString("phantomKey"), 32),
            un58(flow.getString("dappSecret"), 32)).box(
                payload.toString().getBytes(StandardCharsets.UTF_8), nonce);
        save("flow", flow);
        Uri.Builder uri = Uri.parse(ROOT + method).buildUpon()
            .appendQueryParameter("dapp_encryption_public_key", flow.getString("dappPublic"))
            .appendQueryParameter("nonce", base58(nonce))
            .appendQueryParameter("redirect_link", CALLBACK)
            .appendQueryParameter("payload", base58(encrypted));
        open(uri.build().toString());
    }

    /**
     * Entry point for Unity. receiver is the object that gets OnWalletResult and id tags the
     * request. prepared is the login request JSON for login or connect, or Base64 bytes for sign
     * and message. Every error ends in fail with this flow.
     */
    public static void request(String receiver, String id, String action, String prepared) {
        // Resolves and caches the context on the caller's thread before handing work to the
        // worker.
        ctx();
        worker.execute(() -> {
            JSONObject flow = new JSONObject();
            try {
                // receiver and id are set first so fail can still answer when a later step throws.
                flow.put("receiver", receiver).put("id", id);
                JSONObject current = read("flow");
                // A stored flow that has not expired blocks a new one; an expired flow is simply
                // overwritten later.
                if (current != null && current.optLong("expiresAt") > System.currentTimeMillis()) {
                    throw new IllegalStateException("WALLET_BUSY");
                }
                // Every flow gets ten minutes (600000 ms) unless a shorter limit applies below.
                flow.put("expiresAt", System.currentTimeMillis() + 600000L);

                if (action.equals("disconnect")) {
                    remove("session");
                    reply(flow, "", "");
                    return;
                }
                if (action.equals("send")) throw new IllegalStateException("WALLET_SEND_UNSUPPORTED");

                JSONObject session = read("session");
                // A live session is reused: connect replies at once and login goes straight to the
                // challenge. Otherwise a new box key pair is made, and the CONNECT stage is saved
                // before the wallet opens because callback reads the dapp secret from it.
                if (action.equals("login") || action.equals("connect")) {
                    flow.put("action", action).put("loginRequest", prepared);
                    if (session != null && session.optLong("expiresAt") > System.currentTimeMillis()) {
                        copySession(session, flow);
                        if (action.equals("login")) startLogin(flow);
                        else reply(flow, "", "");
                        return;
                    }
                    TweetNaclFast.Box.KeyPair pair = TweetNaclFast.Box.keyPair();
                    flow.put("stage", "CONNECT").put("dappPublic", base58(pair.getPublicKey()))
                        .put("dappSecret", base58(pair.getSecretKey()));
                    save("flow", flow);
                    Uri uri = Uri.parse(ROOT + "connect").buildUpon()
                        .appendQueryParameter("app_url", APP)
                        .appendQueryParameter("dapp_encryption_public_key", flow.getString("dappPublic"))
                        .appendQueryParameter("redirect_link", CALLBACK).build();
                    open(uri.toString());
                    return;
                }

                // sign and message need a live session.
                if (session == null || session.optLong("expiresAt") <= System.currentTimeMillis()) {
                    throw new IllegalStateException("SESSION_EXPIRED");
                }
                copySession(session, flow);
                if (action.equals("sign")) {
                    // A prepared order must exist and must be for the connected wallet.
                    if (purchaseContext == null || !purchaseContext.getString("wallet").equals(flow.getString("wallet"))) {
                        throw new IllegalStateException("WALLET_CHANGED");
                    }
                    if (read("signed-purchase") != null) throw new IllegalStateException("ORDER_ALREADY_SENT");
                    flow.put("orderId", purchaseContext.getString("orderId"))
                        .put("stage", "TRANSACTION").put("prepared", prepared);
                    // The flow expires at the earlier of now plus ten minutes and the order's
                    // ISO-8601 expiry. Example: an order expiring in three minutes gives now plus
                    // 180000 ms. purchaseContext is cleared before the expiry check, so an expired
                    // order must be prepared again.
                    long signatureExpiry = java.time.Instant.parse(
                        purchaseContext.getString("expiresAt")).toEpochMilli();
                    flow.put("expiresAt", Math.min(flow.getLong("expiresAt"), signatureExpiry));
                    purchaseContext = null;
                    if (flow.getLong("expiresAt") <= System.currentTimeMillis()) {
                        throw new IllegalStateException("ORDER_EXPIRED");
                    }
                    trace("PHANTOM_TRANSACTION_STARTED", -1);
                    // The transaction arrives as Base64 and is re-encoded as base58 for the
                    // wallet.
                    encryptedRequest(flow, "signTransaction", new JSONObject()
                        .put("transaction", base58(Base64.decode(prepared, Base64.NO_WRAP)))
                        .put("session", flow.getString("session")));
                } else if (action.equals("message")) {
                    flow.put("stage", "MESSAGE");
                    encryptedRequest(flow, "signMessage", new JSONObject()
                        .put("message", base58(Base64.decode(prepared, Base64.NO_WRAP)))
                        .put("session", flow.getString("session")).put("display", "utf8"));
                } else {
                    throw new IllegalStateException("WALLET_INVALID_ACTION");
                }
            } catch (Exception exception) {
                fail(flow, exception);
            }
        });
    }

    /**
     * Copies the five fields that make up a connection: from a stored session into a flow, or in
     * callback from a flow into a new session record. A missing field throws from getString.
     */
    private static void copySession(JSONObject session, JSONObject flow) throws Exception {
        for (String name : new String[]{"dappPublic", "dappSecret", "phantomKey", "session", "wallet"}) {
            flow.put(name, session.getString(name));
        }
    }

    /**
     * Checks the login request, fetches a challenge over HTTP for the connected wallet, checks
     * that challenge and sends it to the wallet to sign, moving the flow to LOGIN. It runs on the
     * worker, so the blocking network call stays off the UI thread.
     */
    private static void startLogin(JSONObject flow) throws Exception {
        JSONObject loginRequest = new JSONObject(flow.getString("loginRequest"));
        String wallet = flow.getString("wallet");
        String expected = loginRequest.optString("expectedWallet");
        // An expectedWallet that differs from the connected wallet stops the login; an empty value
        // accepts any wallet.
        if (!expected.isEmpty() && !expected.equals(wallet)) {
            throw new IllegalStateException("DISCONNECT_BEFORE_SWITCHING_WALLET");
        }
        // Only two fixed origins are accepted.
        String origin = loginRequest.getString("origin");
        if (!origin.equals("https://updates.example") &&
            !origin.equals("https://api.example")) {
            throw new IllegalStateException("CLOUD_NOT_CONFIGURED");
        }
        HttpURLConnection connection =
            (HttpURLConnection) new URL(origin + "/api/auth/challenge?wallet=" + wallet + "&purpose=login").openConnection();
        connection.setConnectTimeout(25000);
        connection.setReadTimeout(25000);
        // Redirects are not followed, so a 3xx response fails the 200 check below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("X-HeroStars-Platform", "android");
        connection.setRequestProperty("X-HeroStars-Channel", "beta");
        connection.setRequestProperty("X-HeroStars-Native-Version", String.valueOf(loginRequest.getInt("nativeCode")));
        connection.setRequestProperty("X-HeroStars-Content-Version", loginRequest.getString("contentVersion"));
        connection.setRequestProperty("X-HeroStars-Catalog-Version", String.valueOf(loginRequest.getInt("catalogVersion")));
        JSONObject challenge;
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("SERVICE_UNAVAILABLE");
            }
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] block = new byte[1024];
                int read;
                // Reads in 1024-byte blocks with a cap of 16384 bytes; a longer body fails as
                // INVALID_CHALLENGE.
                while ((read = input.read(block)) != -1) {
                    if (raw.size() + read > 16384) throw new IllegalStateException("INVALID_CHALLENGE");
                    raw.write(block, 0, read);
                }
            }
            challenge = new JSONObject(raw.toString("UTF-8"));
        } finally {
            // Runs even when the status check or the read throws.
            connection.disconnect();
        }
        // The challenge must name this wallet and the expected domain, carry an id, and start with
        // the fixed prefix.
        if (!wallet.equals(challenge.optString("wallet")) ||
            !"web.example".equals(challenge.optString("domain")) ||
            challenge.optString("challengeId").isEmpty() ||
            !challenge.optString("message").startsWith("Hero Stars ")) {
            throw new IllegalStateException("INVALID_CHALLENGE");
        }
        // challengeId is kept in the flow so reply can return it alongside the signature.
        flow.put("challengeId", challenge.getString("challengeId")).put("stage", "LOGIN");
        // Same rule as for orders: the flow expires no later than the challenge does.
        long signatureExpiry = java.time.Instant.parse(
            challenge.getString("expiresAt")).toEpochMilli();
        flow.put("expiresAt", Math.min(flow.getLong("expiresAt"), signatureExpiry));
        trace("LOGIN_SIGN_STARTED", -1);
        encryptedRequest(flow, "signMessage", new JSONObject()
            .put("message", base58(challenge.getString("message").getBytes(StandardCharsets.UTF_8)))
            .put("session", flow.getString("session")).put("display", "utf8"));
    }

    /**
     * Handles a redirect from the wallet. Links of another form, or links that arrive with no
     * stored flow, are ignored without any reply; everything else ends in reply or fail.
     */
    public static void callback(Context activityContext, Uri source) {
        // Stored here so ctx works even if Unity has not called request in this process.
        context = activityContext.getApplicationContext();
        worker.execute(() -> {
            JSONObject flow = null;
            boolean connectedSession = false;
            try {
                // Accept either the https app link or the custom-scheme link with an empty path.
                boolean cloudCallback = "https".equals(source.getScheme()) &&APP.equals("https://" + source.getHost()) &&
                    source.getPort() == -1 && "/phantom-callback".equals(source.getPath());
                boolean gameCallback = "herostars".equals(source.getScheme()) && "phantom-callback".equals(source.getHost()) &&
                    (source.getPath() == null || source.getPath().isEmpty());
                if (!cloudCallback && !gameCallback) return;
                if (source.getFragment() != null || source.getUserInfo() != null) return;
                flow = read("flow");
                if (flow == null) return;
                trace("PHANTOM_CALLBACK_RECEIVED", -1);
                // An expired flow fails with WALLET_TIMEOUT even if the wallet did answer.
                if (flow.getLong("expiresAt") <= System.currentTimeMillis()) {
                    throw new IllegalStateException("WALLET_TIMEOUT");
                }
                String stage = flow.getString("stage");
                // Any errorCode counts as a decline; its value is not used.
                if (source.getQueryParameter("errorCode") != null) {
                    throw new IllegalStateException(stage.equals("CONNECT")
                        ? "PHANTOM_CONNECT_REJECTED" : "WALLET_REJECTED");
                }
                if (!Arrays.asList("CONNECT", "LOGIN", "MESSAGE", "TRANSACTION").contains(stage)) {
                    throw new IllegalStateException("INVALID_CALLBACK");
                }
                // Only the connect answer carries the wallet's public key; later stages use the
                // key saved in the flow. If the parameter is missing, put with null stores
                // nothing, getString throws, and the catch reports PHANTOM_CONNECT_INVALID.
                if (stage.equals("CONNECT")) {
                    flow.put("phantomKey", source.getQueryParameter("phantom_encryption_public_key"));
                }
                // un58 caps lengths but can return fewer bytes, so exact sizes are checked next;
                // data longer than 4096 bytes is refused before opening.
                byte[] nonce = un58(source.getQueryParameter("nonce"), 24);
                byte[] phantomKey = un58(flow.getString("phantomKey"), 32);
                if (nonce.length != 24 || phantomKey.length != 32) throw new IllegalStateException("INVALID_CALLBACK");
                byte[] clear = new TweetNaclFast.Box(phantomKey,
                    un58(flow.getString("dappSecret"), 32)).open(
                        un58(source.getQueryParameter("data"), 4096), nonce);
                // open returns null when authentication fails, for example with a wrong key or
                // altered data.
                if (clear == null || clear.length > 4096) throw new IllegalStateException("INVALID_CALLBACK");
                JSONObject value = new JSONObject(new String(clear, StandardCharsets.UTF_8));
                if (stage.equals("CONNECT")) {
                    trace("WALLET_CONNECT_CALLBACK", -1);
                        String wallet = value.getString("public_key");
                        String session = value.getString("session");
                        // The wallet key must decode to exactly 32 bytes; the session is kept as
                        // given, up to 4096 characters.
                        if (un58(wallet, 32).length != 32 || session.isEmpty() ||
                            session.length() > 4096) throw new IllegalStateException("INVALID_CALLBACK");
                        flow.put("wallet", wallet).put("session", session);
                        JSONObject storedSession = new JSONObject();
                        copySession(flow, storedSession);
                        // Session lifetime is 24 hours (86400000 ms).
                        storedSession.put("expiresAt", System.currentTimeMillis() + 24L * 60L * 60L * 1000L);
                        save("session", storedSession);
                        // From here on a failure, such as one in startLogin, is no longer
                        // relabeled as a connect error, because the session is already saved.
                        connectedSession = true;
                        trace("PHANTOM_CONNECT_CALLBACK_OK", -1);
                    if (flow.getString("action").equals("login")) startLogin(flow);
                    else reply(flow, "", "");
                    return;
                }
                if (stage.equals("TRANSACTION")) {
                    trace("TRANSACTION_SIGN_CALLBACK", -1);
                    Object signed = value.get("transaction");
                    if (!(signed instanceof String) || ((String) signed).isEmpty() ||
                        ((String) signed).length() > 4096) {
                        throw new IllegalStateException("INVALID_CALLBACK");
                    }
                    // The signed wire transaction must decode to between 100 and 1500 bytes.
                    byte[] wire = un58((String) signed, 1500);
                    if (wire.length < 100) throw new IllegalStateException("INVALID_CALLBACK");
                    // Saved before reply so the signed bytes survive even if Unity misses the
                    // message; it blocks further sign requests until clearSignedPurchase.
                    save("signed-purchase", new JSONObject()
                        .put("orderId", flow.getString("orderId")).put("wallet", flow.getString("wallet"))
                        .put("signedTransactionBase64", b64(wire)));
                    trace("SIGNED_WIRE_SAVED", wire.length);
                    reply(flow, b64(wire), "");
                    return;
                }
                if (stage.equals("LOGIN") || stage.equals("MESSAGE")) {
                    // The signature must be exactly 64 bytes.
                    byte[] signature = un58(value.getString("signature"), 64);
                    if (signature.length != 64) throw new IllegalStateException("INVALID_CALLBACK");
                    if (stage.equals("LOGIN")) trace("LOGIN_SIGN_CALLBACK", -1);
                    reply(flow, b64(signature), "");
                }
            } catch (Exception exception) {
                // With no flow loaded, the error is dropped.
                if (flow != null) {
                    // A failed connect always reaches Unity as one of two codes:
                    // PHANTOM_CONNECT_REJECTED when the wallet declined, PHANTOM_CONNECT_INVALID
                    // otherwise.
                    if (!connectedSession && "CONNECT".equals(flow.optString("stage"))) {
                        String code = "PHANTOM_CONNECT_REJECTED"
                            .equals(exception.getMessage())
                            ? "PHANTOM_CONNECT_REJECTED"
                            : "PHANTOM_CONNECT_INVALID";
                        trace(code, -1);
                        fail(flow, new IllegalStateException(code));
                    } else {
                        if ("TRANSACTION".equals(flow.optString("stage")) &&
                            !"WALLET_REJECTED".equals(exception.getMessage())) {
                            trace("TRANSACTION_CALLBACK_INVALID", -1);
                        }
                        fail(flow, exception);
                    }
                }
            }
        });
    }

    /**
     * Turns an exception into an error result. Messages outside the known list, including JSON and
     * crypto exceptions, are reported as INVALID_CALLBACK.
     */
    private static void fail(JSONObject original, Exception exception) {
        String message = exception.getMessage();
        if (!(exception instanceof IllegalStateException) || !Arrays.asList(
            "WALLET_BUSY", "WALLET_CHANGED", "WALLET_SEND_UNSUPPORTED",
            "WALLET_INVALID_ACTION", "WALLET_NOT_AVAILABLE", "WALLET_ACTIVITY_UNAVAILABLE",
            "WALLET_TIMEOUT", "WALLET_REJECTED", "SESSION_EXPIRED",
            "ORDER_ALREADY_SENT", "ORDER_EXPIRED",
            "DISCONNECT_BEFORE_SWITCHING_WALLET", "CLOUD_NOT_CONFIGURED",
            "SERVICE_UNAVAILABLE", "INVALID_CHALLENGE",
            "INVALID_CALLBACK", "INVALID_SIGNED_TRANSACTION",
            "PHANTOM_CONNECT_REJECTED",
            "PHANTOM_CONNECT_INVALID").contains(message)) {
            message = "INVALID_CALLBACK";
        }
        try {
            // If another request's unexpired flow is stored, for example when this one failed with
            // WALLET_BUSY, Unity is told directly and the other flow and the stored reply are left
            // alone.
            JSONObject current = read("flow");
            if (current != null && current.optLong("expiresAt") > System.currentTimeMillis() &&
                !current.optString("id").equals(original.optString("id"))) {
                UnityPlayer.UnitySendMessage(original.getString("receiver"), "OnWalletResult",
                    new JSONObject().put("id", original.getString("id")).put("error", message).toString());
                return;
            }
            // A rejected login signature also forgets the session, so the next login connects
            // again.
            if (original.optString("stage").equals("LOGIN") && message.equals("WALLET_REJECTED")) {
                remove("session");
            }
            // Otherwise the error goes through reply, which saves it and removes the stored flow;
            // a storage failure here is swallowed.
            reply(original, "", message);
        } catch (Exception ignore) {}
    }
}
