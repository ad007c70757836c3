/*
 * Checks HeroStarsUpdater.install against a device faked through Robolectric's package manager.
 * The fake device has the game installed at version 5, and an update archive at version 6 sits in
 * the update folder; both are signed by one certificate. Each test calls install with a path, the
 * APK's hex SHA-256, the certificate's hex SHA-256 and an expected version code. It then reads
 * either the activity that install started or the code carried by the SecurityException it threw.
 * setUp puts the file, the package records and the permission into a passing state, so each test
 * changes only the one thing it checks.
 */
package com.welrefen.herostars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class HeroStarsUpdaterTest {
  private static final String PACKAGE = "com.welrefen.herostars";
  /**
   * The certificate hash passed as expected is the SHA-256 of these bytes; the tests use a
   * signature built from other bytes as a foreign signer.
   */
  private static final Signature SIGNER = new Signature(new byte[]{1, 2, 3, 4});
  private Activity activity;
  private ShadowPackageManager packages;
  private File apk;
  private String apkHash;
  private String certHash;

  @Before
  public void setUp() throws Exception {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    UnityPlayer.currentActivity = activity;
    packages = shadowOf(activity.getPackageManager());
    // This is the internal-storage path and file name that the updater accepts; the hash is taken
    // from the bytes that write puts there.
    apk = write(new File(activity.getFilesDir(), "HeroStarsUpdates/apk/update.apk"));
    apkHash = GameHost.sha256(Files.readAllBytes(apk.toPath()));
    certHash = GameHost.sha256(SIGNER.toByteArray());
    installed(5);
    // Starts without the unknown-sources permission, so the first install call is sent to the
    // settings screen instead of the installer.
    packages.setCanRequestPackageInstalls(false);
    archive(apk, PACKAGE, SIGNER);
  }

  private void installed(int versionCode) {
    // Mutates the package manager's own record of the installed game, so a later call replaces the
    // version that install compares against.
    GameHost.describe(packages.getInternalMutablePackageInfo(PACKAGE), PACKAGE, versionCode, SIGNER);
  }

  private void archive(File file, String name, Signature... signers) {
    // The archive always reports version 6, so tests vary the installed version or the expected
    // version code to make the comparison fail.
    packages.setPackageArchiveInfo(file.getPath(), GameHost.describe(new PackageInfo(), name, 6, signers));
  }

  private static File write(File file) throws Exception {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), "update package".getBytes());
    return file;
  }

  private static void refused(String code, ThrowingRunnable install) {
    // Both the exception type and the exact message must match, so a refusal for a different
    // reason fails the test.
    assertEquals(code, assertThrows(SecurityException.class, install).getMessage());
  }

  @Test
  public void verifiedUpdateAsksForPermissionThenOpensInstaller() throws Exception {
    // The uppercase APK hash is still accepted, so the hash comparison does not depend on letter
    // case.
    assertEquals("permission", HeroStarsUpdater.install(apk.getPath(), apkHash.toUpperCase(), certHash, 6));
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:com.welrefen.herostars", settings.getDataString());

    // Once the permission is granted, the same call goes on to the installer and returns
    // "installer".
    packages.setCanRequestPackageInstalls(true);
    assertEquals("installer", HeroStarsUpdater.install(apk.getPath(), apkHash, certHash, 6));
    Intent installer = shadowOf(activity).getNextStartedActivity();
    // The file under filesDir/HeroStarsUpdates/apk becomes the provider root named updates,
    // followed by the file's path relative to that root.
    assertEquals("content://com.welrefen.herostars.updates/updates/update.apk", installer.getDataString());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void onlyUpdateApkInTheUpdateFoldersIsAccepted() throws Exception {
    File other = write(new File(activity.getFilesDir(), "HeroStarsUpdates/other.apk"));
    refused("APK_PATH", () -> HeroStarsUpdater.install(other.getPath(), apkHash, certHash, 6));
    String climbing = activity.getFilesDir() + "/HeroStarsUpdates/apk/../other.apk";
    refused("APK_PATH", () -> HeroStarsUpdater.install(climbing, apkHash, certHash, 6));

    // This copy has the same bytes as the internal one, so apkHash still matches; only the storage
    // root differs.
    File external = write(new File(activity.getExternalFilesDir(null), "HeroStarsUpdates/apk/update.apk"));
    archive(external, PACKAGE, SIGNER);
    packages.setCanRequestPackageInstalls(true);
    HeroStarsUpdater.install(external.getPath(), apkHash, certHash, 6);
    // An update in external files maps to the root named external_updates.
    assertEquals("content://com.welrefen.herostars.updates/external_updates/update.apk",
        shadowOf(activity).getNextStartedActivity().getDataString());
  }

  @Test
  public void contentMustMatchTheExpectedHash() {
    // Passing the certificate hash as the APK hash gives a valid-looking hex value that does not
    // match the file.
    refused("APK_HASH", () -> HeroStarsUpdater.install(apk.getPath(), certHash, certHash, 6));
  }

  @Test
  public void packageAndVersionMustMatchAndExceedTheInstalledOne() {
    // The archive reports 6 but 7 is expected, so the identity check fails even though 6 is newer
    // than the installed 5.
    refused("APK_IDENTITY_VERSION", () -> HeroStarsUpdater.install(apk.getPath(), apkHash, certHash, 7));
    archive(apk, "com.other.game", SIGNER);
    refused("APK_IDENTITY_VERSION", () -> HeroStarsUpdater.install(apk.getPath(), apkHash, certHash, 6));
    // With the installed version raised to 6, an archive at version 6 is no longer newer, so it is
    // refused even with the right package name.
    installed(6);
    archive(apk, PACKAGE, SIGNER);
    refused("APK_IDENTITY_VERSION", () -> HeroStarsUpdater.install(apk.getPath(), apkHash, certHash, 6));
  }

  @Test
  public void signerMustBeSingleSameAsInstalledAndExpected() {
    // The APK hash given as the expected certificate hash can never match the signer.
    refused("APK_CERTIFICATE", () -> HeroStarsUpdater.install(apk.getPath(), apkHash, apkHash, 6));
    Signature other = new Signature(new byte[]{9, 9});
    archive(apk, PACKAGE, other);
    refused("APK_CERTIFICATE", () -> HeroStarsUpdater.install(apk.getPath(), apkHash, certHash, 6));
    // Two signers are refused even when one of them is the expected certificate.
    archive(apk, PACKAGE, SIGNER, other);
    refused("APK_CERTIFICATE", () -> HeroStarsUpdater.install(apk.getPath(), apkHash, certHash, 6));
  }
}
