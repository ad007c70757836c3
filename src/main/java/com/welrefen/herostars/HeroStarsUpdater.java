/*
 * Checks a downloaded update APK and then hands it to the system package installer, using the
 * expected file hash, signer-certificate hash and version code passed in. The checks run in a
 * fixed order: file path, SHA-256 of the file, package name and version, then the signer. Any
 * failed check throws a SecurityException carrying a short code. Otherwise the method returns
 * "permission" or "installer" to say which screen it opened.
 */
package com.welrefen.herostars;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public final class HeroStarsUpdater {
  private static String toHex(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    for (byte item : bytes) {
      // Masking with 0xff stops negative bytes from sign-extending, so each byte gives exactly two
      // hex digits; for example, -1 becomes ff.
      out.append(String.format("%02x", item & 0xff));
    }
    return out.toString();
  }

  public static String install(String path, String expectedApkHash, String expectedCertHash, int expectedVersionCode) throws Exception {
    Activity activity = UnityPlayer.currentActivity;
    // Canonicalizing resolves ".." segments and symlinks before the comparison, so only the exact
    // update.apk file in one of the two update folders passes.
    File file = new File(path).getCanonicalFile();
    String internalDir = new File(activity.getFilesDir(), "HeroStarsUpdates/apk").getCanonicalPath();
    File externalBase = activity.getExternalFilesDir(null);
    String externalDir = externalBase == null ? "" : new File(externalBase, "HeroStarsUpdates/apk").getCanonicalPath();
    if (!file.getPath().equals(internalDir + "/update.apk") && !file.getPath().equals(externalDir + "/update.apk")) {
      throw new SecurityException("APK_PATH");
    }
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (FileInputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[64 * 1024];
      int read;
      while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
    }
    if (!toHex(digest.digest()).equalsIgnoreCase(expectedApkHash)) throw new SecurityException("APK_HASH");
    android.content.pm.PackageManager manager = activity.getPackageManager();
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES
        : android.content.pm.PackageManager.GET_SIGNATURES;
    android.content.pm.PackageInfo archive = manager.getPackageArchiveInfo(file.getPath(), flags);
    android.content.pm.PackageInfo current = manager.getPackageInfo(activity.getPackageName(), flags);
    // A null archive means the file could not be parsed. The version code must equal the expected
    // one and be strictly greater than the installed version code.
    if (archive == null || !"com.welrefen.herostars".equals(archive.packageName)
        || !archive.packageName.equals(current.packageName)
        || archive.versionCode != expectedVersionCode || expectedVersionCode <= current.versionCode) {
      throw new SecurityException("APK_IDENTITY_VERSION");
    }
    android.content.pm.Signature[] candidate = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? archive.signingInfo.getApkContentsSigners()
        : archive.signatures;
    android.content.pm.Signature[] installed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? current.signingInfo.getApkContentsSigners()
        : current.signatures;
    // Each side must have exactly one signer, the two signers must be equal, and the SHA-256 of
    // the signer's encoded bytes must match expectedCertHash.
    if (candidate.length != 1 || installed.length != 1 || !candidate[0].equals(installed[0])
        || !toHex(MessageDigest.getInstance("SHA-256").digest(candidate[0].toByteArray())).equalsIgnoreCase(expectedCertHash)) {
      throw new SecurityException("APK_CERTIFICATE");
    }
    // Without permission to install unknown apps, this opens that settings page for the app and
    // returns without installing, so a later call is needed.
    if (!manager.canRequestPackageInstalls()) {
      Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          android.net.Uri.parse("package:" + activity.getPackageName()));
      activity.runOnUiThread(() -> activity.startActivity(settings));
      return "permission";
    }
    // The ".updates" authority must match a FileProvider that the app declares; the read-URI grant
    // lets the installer open the file.
    android.net.Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", file);
    Intent intent = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // The returned value means only that the installer screen was started, not that the
    // installation finished.
    activity.runOnUiThread(() -> activity.startActivity(intent));
    return "installer";
  }
}
