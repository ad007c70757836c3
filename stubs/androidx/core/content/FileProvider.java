/*
 * Stand-in for androidx.core's FileProvider, which the reachable registries do not serve: only
 * getUriForFile, reading the roots from the paths resource of the provider that the manifest
 * declares for the authority (files-path and external-files-path entries).
 */
package androidx.core.content;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;

public class FileProvider {
  public static Uri getUriForFile(Context context, String authority, File file) {
    ProviderInfo provider = context.getPackageManager()
        .resolveContentProvider(authority, PackageManager.GET_META_DATA);
    if (provider == null) throw new IllegalArgumentException("No provider for " + authority);
    try (XmlResourceParser paths = provider.loadXmlMetaData(context.getPackageManager(),
        "android.support.FILE_PROVIDER_PATHS")) {
      String target = file.getCanonicalPath();
      for (int event = paths.next(); event != XmlPullParser.END_DOCUMENT; event = paths.next()) {
        if (event != XmlPullParser.START_TAG) continue;
        // Only files-path and external-files-path entries are mapped in this stub; androidx's
        // FileProvider also accepts cache-path, external-path, external-cache-path and root-path
        // entries.
        File base = paths.getName().equals("files-path") ? context.getFilesDir()
            : paths.getName().equals("external-files-path") ? context.getExternalFilesDir(null) : null;
        if (base == null) continue;
        String root = new File(base, paths.getAttributeValue(null, "path")).getCanonicalPath();
        if (target.startsWith(root + "/")) {
          return new Uri.Builder().scheme("content").authority(authority)
              .encodedPath("/" + Uri.encode(paths.getAttributeValue(null, "name")) + "/"
                  + Uri.encode(target.substring(root.length() + 1), "/"))
              .build();
        }
      }
    } catch (IOException | org.xmlpull.v1.XmlPullParserException exception) {
      throw new IllegalArgumentException(exception);
    }
    throw new IllegalArgumentException("No configured root holds " + file);
  }
}
