/*
 * Runs the plug-in through one scripted session inside a single test method. The wallet steps are
 * connect, a reused connect, login, two messages, a purchase signature with its saved and polled
 * replies, a request made while another is pending, cancel, diagnostics, disconnect and a message
 * after it. The updater steps are the permission path, the installer path and a wrong-hash
 * refusal. Nothing is asserted, and the values are printed; the later steps depend on the earlier
 * ones, because login and the purchase reuse the wallet address from the first connect.
 */
package com.welrefen.herostars;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Base64;

import com.welrefen.herostars.wallet.HeroStarsWallet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Does Unity's part: calls the plug-in as the game would, with Robolectric as the Android host and
 * GameHost doing the device's part, and prints every OnWalletResult (through the UnityPlayer
 * stand-in) and every value that the plug-in returns. Not part of the test run:
 * mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
  /**
   * Registers the wallet app and routes standard output through the capture that result() reads,
   * and a new one is built for each test instance.
   */
  private final GameHost host = new GameHost(true);

  /** Sends one request and lets the wallet app answer each link that the plug-in opens for it. */
  private JSONObject request(String id, String action, String prepared, int walletAnswers) throws Exception {
    HeroStarsWallet.request("GameManager", id, action, prepared);
    for (int at = 0; at < walletAnswers; at += 1) host.answer();
    // Blocks until Unity's output holds an OnWalletResult line with this id, and fails with an
    // AssertionError after the host's retry limit.
    return host.result(id);
  }

  private static String text(String value) {
    // Messages travel as Base64 of their UTF-8 bytes, and NO_WRAP keeps the value on one line.
    return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
  }

  @Test
  public void run() throws Exception {
    // An empty expectedWallet lets the first connect accept whichever wallet answers.
    JSONObject login = new JSONObject().put("origin", "https://api.example").put("expectedWallet", "")
        .put("nativeCode", 7).put("contentVersion", "1.2.0").put("catalogVersion", 3);
    String wallet = request("connect-1", "connect", login.toString(), 1).getString("wallet");
    // No answer is needed, because the second connect is served from the session that connect-1
    // saved.
    request("connect-2", "connect", login.toString(), 0);
    // put changes login itself, so the login request now names the address that connect-1
    // returned.
    request("login-1", "login", login.put("expectedWallet", wallet).toString(), 1);
    request("message-1", "message", text("First message"), 1);
    request("message-2", "message", text("Second message"), 1);

    // The first byte is 1, followed by one 64-byte slot and 120 message bytes; the wallet test
    // reads the signature from bytes 1 to 64 and checks it over bytes 65 onward.
    byte[] transaction = new byte[1 + 64 + 120];
    transaction[0] = 1;
    // The sign request needs a prepared order for the same wallet with an expiry still in the
    // future, here five minutes away.
    HeroStarsWallet.preparePurchase("order-1", wallet, Instant.now().plusSeconds(300).toString());
    request("purchase-1", "sign", Base64.encodeToString(transaction, Base64.NO_WRAP), 1);
    System.out.println("signedPurchase: " + HeroStarsWallet.signedPurchase(wallet));
    HeroStarsWallet.clearSignedPurchase("order-1");
    // The quotes make the empty string visible once the order has been cleared.
    System.out.println("signedPurchase after clearSignedPurchase: '" + HeroStarsWallet.signedPurchase(wallet) + "'");
    System.out.println("pollReply: " + HeroStarsWallet.pollReply("purchase-1"));
    HeroStarsWallet.acknowledgeReply("purchase-1");
    System.out.println("pollReply after acknowledgeReply: '" + HeroStarsWallet.pollReply("purchase-1") + "'");

    HeroStarsWallet.beginDiagnostics(true);
    // This request is sent without waiting; openedLink then takes its link off the
    // started-activity queue without answering it, which leaves message-3 pending.
    HeroStarsWallet.request("GameManager", "message-3", "message", text("Left pending"));
    host.openedLink();
    // Zero answers are passed because the plug-in settles this request itself while message-3 is
    // still pending.
    request("message-4", "message", text("While another is pending"), 0);
    HeroStarsWallet.cancelRequest("message-3");
    System.out.println("paymentDiagnostics: " + HeroStarsWallet.paymentDiagnostics());
    // Disconnect is settled without the wallet app, and message-5 then runs without a session.
    request("disconnect-1", "disconnect", "", 0);
    request("message-5", "message", text("After disconnect"), 0);

    String name = host.activity.getPackageName();
    File apk = new File(host.activity.getFilesDir(), "HeroStarsUpdates/apk/update.apk");
    apk.getParentFile().mkdirs();
    Files.write(apk.toPath(), "update package".getBytes(StandardCharsets.UTF_8));
    Signature signer = new Signature(new byte[]{1, 2, 3, 4});
    ShadowPackageManager packages = shadowOf(host.activity.getPackageManager());
    // Sets up the same device as the updater test: the game installed at version 5 and the archive
    // at version 6, both with one signer.
    GameHost.describe(packages.getInternalMutablePackageInfo(name), name, 5, signer);
    packages.setPackageArchiveInfo(apk.getPath(), GameHost.describe(new PackageInfo(), name, 6, signer));
    String apkHash = GameHost.sha256(Files.readAllBytes(apk.toPath()));
    String certHash = GameHost.sha256(signer.toByteArray());
    // Without the permission, install starts the unknown-sources settings screen; after it is
    // granted, the second call starts the installer with a content link.
    packages.setCanRequestPackageInstalls(false);
    System.out.println("install: " + HeroStarsUpdater.install(apk.getPath(), apkHash, certHash, 6));
    System.out.println("started: " + shadowOf(host.activity).getNextStartedActivity().getAction());
    packages.setCanRequestPackageInstalls(true);
    System.out.println("install: " + HeroStarsUpdater.install(apk.getPath(), apkHash, certHash, 6));
    System.out.println("started: " + shadowOf(host.activity).getNextStartedActivity().getData());
    try {
      // The certificate hash given in place of the APK hash makes install throw, and the message
      // is the refusal code.
      HeroStarsUpdater.install(apk.getPath(), certHash, certHash, 6);
    } catch (SecurityException refused) {
      System.out.println("install with a wrong hash: " + refused.getMessage());
    }
  }
}
