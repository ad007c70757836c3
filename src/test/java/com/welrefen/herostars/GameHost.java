package com.welrefen.herostars;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.welrefen.herostars.wallet.HeroStarsWallet;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.security.Security;
import java.util.HexFormat;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import standin.AndroidKeyStoreProvider;
import standin.PhantomWallet;

/**
 * Does the device's and Unity's part around the plug-in under Robolectric: the running game
 * activity, the keystore, the installed wallet app, and the delivery of the wallet's answers.
 */
public final class GameHost {
  private static final PrintStream console = System.out;
  private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
  public final PhantomWallet wallet = new PhantomWallet();
  public final Activity activity;

  public GameHost(boolean walletInstalled) {
    Security.addProvider(new AndroidKeyStoreProvider());
    // The plug-in keeps its context for the process; each Robolectric test is a new process.
    ReflectionHelpers.setStaticField(HeroStarsWallet.class, "context", null);
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    UnityPlayer.currentActivity = activity;
    if (walletInstalled) {
      ComponentName app = new ComponentName("app.phantom", "app.phantom.MainActivity");
      IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
      links.addCategory(Intent.CATEGORY_DEFAULT);
      links.addDataScheme("https");
      links.addDataAuthority("phantom.app", null);
      shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
      shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, links);
    }
    System.setOut(new PrintStream(new ByteArrayOutputStream() {
      @Override public synchronized void write(byte[] bytes, int offset, int length) {
        unity.write(bytes, offset, length);
        console.write(bytes, offset, length);
      }
    }, true));
  }

  /** Waits for the wallet link that the plug-in opened. */
  public Uri openedLink() throws Exception {
    return await(() -> {
      Intent started = shadowOf(activity).getNextStartedActivity();
      return started == null ? null : started.getData();
    });
  }

  /** The wallet answers the link that the plug-in opened. */
  public Activity answer() throws Exception {
    return deliver(wallet.answer(openedLink()));
  }

  /** Android starts the activity that the manifest names for the link. */
  public Activity deliver(Intent link) throws Exception {
    String target = activity.getPackageManager()
        .resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
    return Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), link).setup().get();
  }

  /** Waits for the OnWalletResult that Unity receives for the request id. */
  public JSONObject result(String id) throws Exception {
    String tag = "\"id\":\"" + id + "\"";
    return await(() -> {
      for (String line : unity.toString("UTF-8").split("\n")) {
        if (line.contains(" OnWalletResult ") && line.contains(tag)) {
          return new JSONObject(line.substring(line.indexOf(" OnWalletResult ") + 16));
        }
      }
      return null;
    });
  }

  /** What the package manager reports of an APK or of the installed app, as a device would. */
  public static PackageInfo describe(PackageInfo info, String name, int versionCode, Signature... signers) {
    info.packageName = name;
    info.versionCode = versionCode;
    info.signingInfo = new SigningInfo();
    shadowOf(info.signingInfo).setSignatures(signers);
    return info;
  }

  /** The lowercase hex SHA-256 that the updater expects for an APK or a certificate. */
  public static String sha256(byte[] bytes) throws Exception {
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
  }

  private static <T> T await(Callable<T> probe) throws Exception {
    for (int tries = 0; tries < 1500; tries += 1) {
      shadowOf(Looper.getMainLooper()).idle();
      T value = probe.call();
      if (value != null) return value;
      Thread.sleep(10);
    }
    throw new AssertionError("Nothing arrived in time");
  }
}
