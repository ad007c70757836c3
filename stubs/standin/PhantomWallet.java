/*
 * Stand-in for the Phantom wallet app. It takes a link that the game opened (connect,
 * signMessage, signTransaction), opens its payload with a NaCl box against the dapp key in the
 * link, and answers with the redirect link that the link names: connect gives its box key and
 * the encrypted {public_key, session} of its Ed25519 wallet; signMessage the Ed25519 signature of
 * the message; signTransaction the transaction with its first signature slot filled. Told to
 * decline, or given a session it did not issue, it answers with errorCode.
 */
package standin;

import android.content.Intent;
import android.net.Uri;

import com.iwebpp.crypto.TweetNaclFast;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

public final class PhantomWallet {
  private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
  private final TweetNaclFast.Box.KeyPair box = TweetNaclFast.Box.keyPair();
  public final TweetNaclFast.Signature.KeyPair signer = TweetNaclFast.Signature.keyPair();
  private final String session = encode(TweetNaclFast.randombytes(32));
  public boolean decline;

  /** The intent with the redirect link, as Android delivers it to the game. */
  public Intent answer(Uri link) throws Exception {
    Uri.Builder back = Uri.parse(link.getQueryParameter("redirect_link")).buildUpon();
    if (decline) return declined(back, "4001");
    TweetNaclFast.Box shared = new TweetNaclFast.Box(
        decode(link.getQueryParameter("dapp_encryption_public_key")), box.getSecretKey());
    JSONObject result = new JSONObject();
    String method = link.getLastPathSegment();
    if (method.equals("connect")) {
      back.appendQueryParameter("phantom_encryption_public_key", encode(box.getPublicKey()));
      result.put("public_key", encode(signer.getPublicKey())).put("session", session);
    } else {
      byte[] clear = shared.open(decode(link.getQueryParameter("payload")),
          decode(link.getQueryParameter("nonce")));
      JSONObject payload = new JSONObject(new String(clear, StandardCharsets.UTF_8));
      if (!session.equals(payload.getString("session"))) return declined(back, "4100");
      if (method.equals("signMessage")) {
        result.put("signature", encode(sign(decode(payload.getString("message")))));
      } else {
        byte[] wire = decode(payload.getString("transaction"));
        int count = 0;
        int at = 0;
        for (int shift = 0; ; shift += 7) {
          int item = wire[at++] & 0xff;
          count |= (item & 0x7f) << shift;
          if ((item & 0x80) == 0) break;
        }
        byte[] message = Arrays.copyOfRange(wire, at + count * 64, wire.length);
        System.arraycopy(sign(message), 0, wire, at, 64);
        result.put("transaction", encode(wire));
      }
    }
    byte[] nonce = TweetNaclFast.randombytes(24);
    back.appendQueryParameter("nonce", encode(nonce))
        .appendQueryParameter("data", encode(shared.box(result.toString().getBytes(StandardCharsets.UTF_8), nonce)));
    return new Intent(Intent.ACTION_VIEW, back.build());
  }

  private Intent declined(Uri.Builder back, String code) {
    return new Intent(Intent.ACTION_VIEW, back.appendQueryParameter("errorCode", code)
        .appendQueryParameter("errorMessage", "The request was declined").build());
  }

  private byte[] sign(byte[] message) {
    return new TweetNaclFast.Signature(null, signer.getSecretKey()).detached(message);
  }

  private static String encode(byte[] bytes) {
    StringBuilder text = new StringBuilder();
    for (BigInteger value = new BigInteger(1, bytes); value.signum() > 0; value = value.divide(BigInteger.valueOf(58))) {
      text.insert(0, ALPHABET.charAt(value.mod(BigInteger.valueOf(58)).intValue()));
    }
    for (int at = 0; at < bytes.length && bytes[at] == 0; at += 1) text.insert(0, '1');
    return text.toString();
  }

  private static byte[] decode(String text) {
    BigInteger value = BigInteger.ZERO;
    int zeros = 0;
    for (int at = 0; at < text.length(); at += 1) {
      if (value.signum() == 0 && text.charAt(at) == '1') zeros += 1;
      value = value.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(ALPHABET.indexOf(text.charAt(at))));
    }
    byte[] raw = value.signum() == 0 ? new byte[0] : value.toByteArray();
    int start = raw.length > 0 && raw[0] == 0 ? 1 : 0;
    byte[] result = new byte[zeros + raw.length - start];
    System.arraycopy(raw, start, result, zeros, raw.length - start);
    return result;
  }
}
