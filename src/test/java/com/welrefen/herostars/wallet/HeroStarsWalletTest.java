package com.welrefen.herostars.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import com.iwebpp.crypto.TweetNaclFast;
import com.welrefen.herostars.GameHost;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeroStarsWalletTest {
  private static final String LOGIN = "{\"origin\":\"https://api.example\",\"expectedWallet\":\"\","
      + "\"nativeCode\":7,\"contentVersion\":\"1.2.0\",\"catalogVersion\":3}";

  /**
   * Answers exactly one link and insists on an empty error, so a later request in the same test
   * reuses this session.
   */
  private static String connect(GameHost host, String id) throws Exception {
    HeroStarsWallet.request("Wallet", id, "connect", LOGIN);
    host.answer();
    JSONObject result = host.result(id);
    assertEquals("", result.getString("error"));
    return result.getString("wallet");
  }

  /** The error of a request that is answered without the wallet app. */
  private static String error(GameHost host, String id, String action, String prepared) throws Exception {
    HeroStarsWallet.request("Wallet", id, action, prepared);
    return host.result(id).getString("error");
  }

  private static String b64(byte[] bytes) {
    return Base64.encodeToString(bytes, Base64.NO_WRAP);
  }

  private static boolean signedByWallet(GameHost host, byte[] message, byte[] signature) {
    return new TweetNaclFast.Signature(host.wallet.signer.getPublicKey(), null)
        .detached_verify(message, signature);
  }

  @Test
  public void connectSavesSessionThatTheNextConnectReuses() throws Exception {
    GameHost host = new GameHost(true);
    String wallet = connect(host, "c1");
    // This request gets its result without host.answer, which shows that the saved session served
    // it.
    HeroStarsWallet.request("Wallet", "c2", "connect", LOGIN);
    assertEquals(wallet, host.result("c2").getString("wallet"));
  }

  @Test
  public void loginConnectsFetchesChallengeAndRepliesWithSignature() throws Exception {
    GameHost host = new GameHost(true);
    HeroStarsWallet.request("Wallet", "l1", "login", LOGIN);
    // Login first connects through one link, then opens a second link whose last path segment is
    // signMessage for the challenge.
    host.answer();
    Uri signLink = host.openedLink();
    assertEquals("signMessage", signLink.getLastPathSegment());
    host.deliver(host.wallet.answer(signLink));
    JSONObject result = host.result("l1");
    assertEquals("", result.getString("error"));
    // The value is a Base64 signature of 64 bytes.
    assertEquals(64, Base64.decode(result.getString("value"), Base64.NO_WRAP).length);
    assertFalse(result.getString("challengeId").isEmpty());
  }

  @Test
  public void messageIsSignedThroughTheSession() throws Exception {
    GameHost host = new GameHost(true);
    connect(host, "c1");
    byte[] message = "Hello from the game".getBytes(StandardCharsets.UTF_8);
    HeroStarsWallet.request("Wallet", "m1", "message", b64(message));
    host.answer();
    byte[] signature = Base64.decode(host.result("m1").getString("value"), Base64.NO_WRAP);
    assertTrue(signedByWallet(host, message, signature));
  }

  @Test
  public void purchaseSavesSignedTransactionUntilCleared() throws Exception {
    GameHost host = new GameHost(true);
    String wallet = connect(host, "c1");
    byte[] wire = new byte[1 + 64 + 120];
    wire[0] = 1;
    // Only the message part after the 64-byte slot is filled, and bytes 1 to 64 stay zero for the
    // wallet to sign into.
    Arrays.fill(wire, 65, wire.length, (byte) 7);
    HeroStarsWallet.preparePurchase("order-1", wallet, Instant.now().plusSeconds(300).toString());
    HeroStarsWallet.request("Wallet", "p1", "sign", b64(wire));
    host.answer();
    String signed = host.result("p1").getString("value");
    byte[] signedWire = Base64.decode(signed, Base64.NO_WRAP);
    // The wallet's signature must sit in bytes 1 to 64 of the signed wire and cover the original
    // bytes from 65 on.
    assertTrue(signedByWallet(host, Arrays.copyOfRange(wire, 65, wire.length), Arrays.copyOfRange(signedWire, 1, 65)));
    assertEquals(signed, new JSONObject(HeroStarsWallet.signedPurchase(wallet)).getString("signedTransactionBase64"));
    // A saved purchase is given only for the wallet it was prepared for, and any other address
    // gets an empty string.
    assertEquals("", HeroStarsWallet.signedPurchase("another wallet"));
    // Clearing with a different order id leaves the saved purchase in place; only order-1 removes
    // it.
    HeroStarsWallet.clearSignedPurchase("order-2");
    assertNotEquals("", HeroStarsWallet.signedPurchase(wallet));
    HeroStarsWallet.clearSignedPurchase("order-1");
    assertEquals("", HeroStarsWallet.signedPurchase(wallet));
  }

  @Test
  public void purchaseRulesRefuseChangedWalletSentOrderAndExpiredOrder() throws Exception {
    GameHost host = new GameHost(true);
    String wallet = connect(host, "c1");
    String later = Instant.now().plusSeconds(300).toString();
    HeroStarsWallet.preparePurchase("order-1", "another wallet", later);
    // A prepared wallet that differs from the connected one is refused before any link opens.
    assertEquals("WALLET_CHANGED", error(host, "p1", "sign", "AAAA"));
    HeroStarsWallet.preparePurchase("order-1", wallet, Instant.now().minusSeconds(1).toString());
    // An expiry already one second past gives ORDER_EXPIRED.
    assertEquals("ORDER_EXPIRED", error(host, "p2", "sign", "AAAA"));
    assertEquals("WALLET_CHANGED", error(host, "p3", "sign", "AAAA"));

    byte[] wire = new byte[1 + 64 + 100];
    wire[0] = 1;
    HeroStarsWallet.preparePurchase("order-1", wallet, later);
    HeroStarsWallet.request("Wallet", "p4", "sign", b64(wire));
    host.answer();
    assertEquals("", host.result("p4").getString("error"));
    HeroStarsWallet.preparePurchase("order-2", wallet, later);
    // The same transaction bytes prepared under a new order id are refused as already sent.
    assertEquals("ORDER_ALREADY_SENT", error(host, "p5", "sign", b64(wire)));
  }

  @Test
  public void lateWalletAnswerTimesOut() throws Exception {
    GameHost host = new GameHost(true);
    String wallet = connect(host, "c1");
    // The order expires 1.5 seconds from now, and the answer is held back 2 seconds, so it arrives
    // after the deadline and is turned into WALLET_TIMEOUT.
    HeroStarsWallet.preparePurchase("order-1", wallet, Instant.now().plusMillis(1500).toString());
    HeroStarsWallet.request("Wallet", "p1", "sign", b64(new byte[1 + 64 + 100]));
    Uri link = host.openedLink();
    Thread.sleep(2000);
    host.deliver(host.wallet.answer(link));
    assertEquals("WALLET_TIMEOUT", host.result("p1").getString("error"));
  }

  @Test
  public void disconnectForgetsSessionAndOtherActionsAreRefused() throws Exception {
    GameHost host = new GameHost(true);
    connect(host, "c1");
    assertEquals("", error(host, "d1", "disconnect", ""));
    // After disconnect, a message has no session; send is refused as unsupported even without a
    // session.
    assertEquals("SESSION_EXPIRED", error(host, "m1", "message", "AAAA"));
    assertEquals("WALLET_SEND_UNSUPPORTED", error(host, "s1", "send", ""));
    connect(host, "c2");
    // An unknown action name is refused even with a live session.
    assertEquals("WALLET_INVALID_ACTION", error(host, "x1", "transfer", ""));
  }

  @Test
  public void replyIsKeptForPollingUntilAcknowledged() throws Exception {
    GameHost host = new GameHost(true);
    String wallet = connect(host, "c1");
    // pollReply returns the same JSON that Unity received, keyed by request id, and an empty
    // string for ids it does not hold.
    assertEquals(wallet, new JSONObject(HeroStarsWallet.pollReply("c1")).getString("wallet"));
    assertEquals("", HeroStarsWallet.pollReply("c2"));
    // Acknowledging a different id leaves c1's reply in place.
    HeroStarsWallet.acknowledgeReply("c2");
    assertNotEquals("", HeroStarsWallet.pollReply("c1"));
    HeroStarsWallet.acknowledgeReply("c1");
    assertEquals("", HeroStarsWallet.pollReply("c1"));
  }

  @Test
  public void pendingRequestMakesOthersBusyUntilCancelled() throws Exception {
    GameHost host = new GameHost(true);
    HeroStarsWallet.request("Wallet", "c1", "connect", LOGIN);
    // Consumes c1's link without answering it, so c1 stays pending and the next answered link
    // belongs to c3.
    host.openedLink();
    assertEquals("WALLET_BUSY", error(host, "c2", "connect", LOGIN));
    // c2 was refused and never became pending; cancelling c1 is what frees the plug-in for c3.
    HeroStarsWallet.cancelRequest("c2");
    HeroStarsWallet.cancelRequest("c1");
    connect(host, "c3");
  }

  @Test
  public void diagnosticsRecordStagesOnlyWhileEnabled() throws Exception {
    GameHost host = new GameHost(true);
    HeroStarsWallet.beginDiagnostics(true);
    connect(host, "c1");
    String entries = HeroStarsWallet.paymentDiagnostics();
    for (String stage : new String[]{"PHANTOM_LINK_CREATED", "ANDROID_INTENT_STARTED",
        "PHANTOM_CALLBACK_RECEIVED", "PHANTOM_CONNECT_CALLBACK_OK"}) {
      // The stage name is the assertion message, so a failure names the stage that was missing.
      assertTrue(stage, entries.contains(stage));
    }
    HeroStarsWallet.beginDiagnostics(false);
    HeroStarsWallet.request("Wallet", "m1", "message", "AAAA");
    host.answer();
    host.result("m1");
    // Zero entries here, despite the stages recorded by the first connect, shows that turning
    // diagnostics off also empties what was recorded.
    assertEquals(0, new JSONObject(HeroStarsWallet.paymentDiagnostics()).getJSONArray("entries").length());
  }

  @Test
  public void walletReturnHandsLinkOnAndBringsGameForward() throws Exception {
    GameHost host = new GameHost(true);
    HeroStarsWallet.request("Wallet", "c1", "connect", LOGIN);
    Activity callback = host.answer();
    // The callback activity hands off to the Unity activity with REORDER_TO_FRONT, so the running
    // game instance comes forward.
    Intent launch = shadowOf(callback).getNextStartedActivity();
    assertEquals("com.unity3d.player.UnityPlayerActivity", launch.getComponent().getClassName());
    assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    // The callback activity finishes itself right after the handoff.
    assertTrue(callback.isFinishing());
    assertEquals("", host.result("c1").getString("error"));
  }

  @Test
  public void foreignLinkIsIgnoredAndTheWalletAnswerStillCounts() throws Exception {
    GameHost host = new GameHost(true);
    HeroStarsWallet.request("Wallet", "c1", "connect", LOGIN);
    Intent answer = host.wallet.answer(host.openedLink());
    // A link with the same query but another path is delivered first; c1 still succeeds
    // afterwards, so that link neither completed nor failed the request.
    host.deliver(new Intent(Intent.ACTION_VIEW,
        Uri.parse("herostars://phantom-callback/elsewhere?" + answer.getData().getEncodedQuery())));
    host.deliver(answer);
    assertEquals("", host.result("c1").getString("error"));
  }

  @Test
  public void declinedOrAlteredAnswersFail() throws Exception {
    GameHost host = new GameHost(true);
    host.wallet.decline = true;
    HeroStarsWallet.request("Wallet", "c1", "connect", LOGIN);
    host.answer();
    // A declined connect reports PHANTOM_CONNECT_REJECTED.
    assertEquals("PHANTOM_CONNECT_REJECTED", host.result("c1").getString("error"));
    host.wallet.decline = false;
    HeroStarsWallet.request("Wallet", "c2", "connect", LOGIN);
    host.deliver(altered(host.wallet.answer(host.openedLink())));
    // An altered connect answer fails as PHANTOM_CONNECT_INVALID, while an altered answer inside a
    // session gives INVALID_CALLBACK.
    assertEquals("PHANTOM_CONNECT_INVALID", host.result("c2").getString("error"));
    connect(host, "c3");
    HeroStarsWallet.request("Wallet", "m1", "message", "AAAA");
    host.deliver(altered(host.wallet.answer(host.openedLink())));
    assertEquals("INVALID_CALLBACK", host.result("m1").getString("error"));
  }

  /**
   * Switches the sixth character of the data parameter between A and B, then rebuilds the link by
   * text replacement; data must therefore have at least six characters.
   */
  private static Intent altered(Intent answer) {
    Uri link = answer.getData();
    String data = link.getQueryParameter("data");
    String changed = (data.charAt(5) == 'A' ? "B" : "A");
    return new Intent(Intent.ACTION_VIEW, Uri.parse(link.toString()
        .replace(data, data.substring(0, 5) + changed + data.substring(6))));
  }

  @Test
  public void loginRulesRefuseOtherWalletOriginAndChallengeAndDeclineForgetsSession() throws Exception {
    GameHost host = new GameHost(true);
    String wallet = connect(host, "c1");
    JSONObject request = new JSONObject(LOGIN).put("expectedWallet", wallet + "x");
    // Asking for a different wallet than the connected one is refused until the game disconnects.
    assertEquals("DISCONNECT_BEFORE_SWITCHING_WALLET", error(host, "l1", "login", request.toString()));
    request.put("expectedWallet", wallet).put("origin", "https://elsewhere.example");
    // An origin that the plug-in has no server for gives CLOUD_NOT_CONFIGURED.
    assertEquals("CLOUD_NOT_CONFIGURED", error(host, "l2", "login", request.toString()));
    // updates.example is served by a server that issues challenges for another domain.
    request.put("origin", "https://updates.example");
    assertEquals("INVALID_CHALLENGE", error(host, "l3", "login", request.toString()));

    host.wallet.decline = true;
    request.put("origin", "https://api.example");
    // The session already matches the expected wallet, so only the signMessage link opens; the
    // wallet declines it.
    HeroStarsWallet.request("Wallet", "l4", "login", request.toString());
    host.answer();
    assertEquals("WALLET_REJECTED", host.result("l4").getString("error"));
    // The declined login also drops the session, so the next message finds none.
    assertEquals("SESSION_EXPIRED", error(host, "m1", "message", "AAAA"));
  }

  @Test
  public void missingWalletAppGivesWalletNotAvailable() throws Exception {
    // Without the wallet app there is no activity for the wallet link, so connect fails at once
    // instead of waiting.
    GameHost host = new GameHost(false);
    assertEquals("WALLET_NOT_AVAILABLE", error(host, "c1", "connect", LOGIN));
  }

  @Test
  public void recordMovedUnderAnotherNameFailsToOpen() throws Exception {
    GameHost host = new GameHost(true);
    connect(host, "c1");
    SharedPreferences store = host.activity.getSharedPreferences("HeroStars.Phantom.v1", Context.MODE_PRIVATE);
    // The encrypted session value is copied, unchanged, under the reply entry of the same
    // preferences file.
    store.edit().putString("reply", store.getString("session", "")).commit();
    // Opening it under that name fails AEAD authentication, so each stored value is bound to the
    // name it was saved under.
    assertThrows(AEADBadTagException.class, () -> HeroStarsWallet.pollReply("c1"));
  }
}
