/*
 * Reads a per-edition JSON release feed, downloads the announced APK into the cache, and keeps it
 * only after size, time, checksum, package, version and signer checks. check() picks the feed and
 * turns at most 16 KiB into a Release via parse(). download() hashes Release.apk while writing a
 * temporary file, runs validate(), and only then renames the file into place. Every request goes
 * through open(), which accepts only HTTPS addresses on FEED's host and port. Each connection is
 * given back through RequestScope.release.
 */
package de.eldanex.auroratv;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

final class AppUpdates {
  static final String FEED = "https://aurora-tv-player.pages.dev/release.json";
  static final String LEGACY_FEED = "https://aurora-tv-player.pages.dev/legacy-release.json";
  /**
   * Upper limit for the APK: 128 × 1024 × 1024 = 134,217,728 bytes. It is checked against the
   * announced Content-Length and again against the bytes actually read.
   */
  static final long MAX_APK = 128L * 1024 * 1024;

  static String feedFor(String packageName) throws IOException {
    if ("app.aurora.tvplayer".equals(packageName)) return FEED;
    if ("de.eldanex.auroratv".equals(packageName)) return LEGACY_FEED;
    throw new IOException(AppText.text("ui.the_update_channel_does_not_match_the_installed_edition"));
  }

  static final class Release {
    final String version;
    final String packageName;
    final String hash;
    final int code;
    final URL apk;
    Release(String version, String packageName, String hash, int code, URL apk) {
      this.version = version;
      this.packageName = packageName;
      this.hash = hash;
      this.code = code;
      this.apk = apk;
    }
  }

  /**
   * The apk field is resolved against the feed URL, so a relative value such as "app.apk" lands in
   * the feed's directory, while an absolute one must still pass trusted().
   */
  static Release parse(String json, URL base) throws Exception {
    JSONObject data = new JSONObject(json);
    String version = data.getString("version");
    String packageName = data.getString("applicationId");
    String hash = data.getString("sha256");
    int code = data.getInt("versionCode");
    URL apk = new URL(base, data.getString("apk"));
    if (version.length() > 40 || packageName.length() > 160 || !hash.matches("[0-9a-fA-F]{64}")
        || code < 1 || !trusted(apk, base)) {
      throw new IOException(AppText.text("ui.invalid_update_metadata"));
    }
    // Reaching here means version is at most 40 chars, package at most 160, the hash is exactly 64
    // hex digits and versionCode is at least 1. Lowercasing the hash lets download() compare it
    // with its own hex output.
    return new Release(version, packageName, hash.toLowerCase(Locale.ROOT), code, apk);
  }

  private static boolean trusted(URL candidate, URL base) {
    return "https".equals(candidate.getProtocol())
        && candidate.getHost().equals(base.getHost())
        && candidate.getPort() == base.getPort()
        && candidate.getUserInfo() == null
        && candidate.getRef() == null;
  }

  // Redirects are followed by hand so every hop is checked against the feed host.
  private static HttpURLConnection open(URL url) throws Exception {
    // The first URL and every Location target are compared with FEED, also when the legacy feed is
    // fetched. At most five requests are made.
    URL base = new URL(FEED);
    for (int redirect = 0; redirect < 5; redirect++) {
      if (!trusted(url, base)) throw new IOException("Unsichere Update-Adresse.");
      HttpURLConnection connection = RequestScope.open(url);
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(20000);
      connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("User-Agent", "ZapFasterIPTV/0.2.9 Android");
      // Identity encoding keeps the body uncompressed, so the byte counts and the hash see the
      // bytes as served.
      connection.setRequestProperty("Accept-Encoding", "identity");
      int status;
      try {
        status = connection.getResponseCode();
      } catch (Exception error) {
        RequestScope.release(connection);
        throw error;
      }
      // A 200 connection is returned still open; the caller must release it.
      if (status == 200) return connection;
      if (status < 300 || status >= 400) {
        RequestScope.release(connection);
        throw new IOException(AppText.text("ui.update_server_returned_http") + status + ".");
      }
      // Any other 3xx, including 304, counts as a redirect. Without a Location header the loop
      // stops and the method fails; a relative Location is resolved against the current URL.
      String next = connection.getHeaderField("Location");
      RequestScope.release(connection);
      if (next == null) break;
      url = new URL(url, next);
    }
    throw new IOException("Update-Weiterleitung fehlgeschlagen.");
  }

  static Release check(String packageName) throws Exception {
    URL url = new URL(feedFor(packageName));
    HttpURLConnection connection = open(url);
    try (InputStream input = connection.getInputStream();
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int read;
      while ((read = input.read(buffer)) != -1) {
        // The check runs before writing, so the body may be at most 16,384 bytes. With 14,000
        // stored, a further 4,096-byte read gives 18,096 and aborts.
        if (output.size() + read > 16 * 1024)
          throw new IOException(AppText.text("ui.update_metadata_too_large"));
        output.write(buffer, 0, read);
      }
      return parse(output.toString("UTF-8"), url);
    } finally {
      RequestScope.release(connection);
    }
  }

  static File download(Context context, Release release) throws Exception {
    if (!context.getPackageName().equals(release.packageName)) {
      throw new IOException(AppText.text("ui.this_update_belongs_to_a_different_zapfaster_edition_your"));
    }
    File directory = new File(context.getCacheDir(), "updates");
    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new IOException(AppText.text("ui.update_storage_unavailable"));
    }
    File part = new File(directory, "download.part");
    File apk = new File(directory, "aurora-update.apk");
    // A leftover APK is removed first, so a failed download never leaves a stale file under the
    // final name.
    if (apk.exists() && !apk.delete()) {
      throw new IOException(AppText.text("ui.could_not_replace_update_file"));
    }
    HttpURLConnection connection = open(release.apk);
    try {
      // An unknown length is reported as -1 and passes this check; the running total below still
      // enforces the limit.
      if (connection.getContentLengthLong() > MAX_APK) {
        throw new IOException(AppText.text("ui.update_file_too_large"));
      }
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // The five-minute deadline and thread interruption are checked only after each chunk, so a
      // blocked read is bounded by the 20-second read timeout instead.
      long deadline = System.currentTimeMillis() + 5L * 60L * 1000L;
      long total = 0;
      try (InputStream input = connection.getInputStream();
           OutputStream output = new FileOutputStream(part)) {
        byte[] buffer = new byte[32 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
          if (Thread.currentThread().isInterrupted() || System.currentTimeMillis() > deadline) {
            throw new IOException("Update-Download abgebrochen.");
          }
          total += read;
          if (total > MAX_APK) {
            throw new IOException(AppText.text("ui.update_file_too_large"));
          }
          digest.update(buffer, 0, read);
          output.write(buffer, 0, read);
        }
      }
      // Each byte is masked to 0-255 and printed as two lowercase hex digits, e.g. -1 becomes ff.
      StringBuilder hash = new StringBuilder();
      for (byte value : digest.digest()) {
        hash.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      }
      if (!hash.toString().equals(release.hash)) {
        throw new IOException(AppText.text("ui.update_checksum_mismatch_file_discarded"));
      }
      // Validation runs on the temporary file, so aurora-update.apk appears only after every check
      // has passed.
      validate(context, part, release);
      if (!part.renameTo(apk)) {
        throw new IOException(AppText.text("ui.could_not_save_update"));
      }
      return apk;
    } finally {
      RequestScope.release(connection);
      // After a successful rename the part file is gone; on any failure it is deleted here.
      if (part.exists()) part.delete();
    }
  }

  static void validate(Context context, File file, Release release) throws Exception {
    PackageManager packageManager = context.getPackageManager();
    // The pre-28 branch passes a raw flag value, and signatures() reads info.signatures for that
    // branch.
    int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : 64;
    PackageInfo archive = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
    PackageInfo installed = packageManager.getPackageInfo(context.getPackageName(), flags);
    // The archive must parse and carry both this app's and the release's package name. It must
    // also match the announced versionCode exactly and be strictly newer than the installed
    // versionCode.
    if (archive == null
        || !context.getPackageName().equals(archive.packageName)
        || !release.packageName.equals(archive.packageName)
        || archive.versionCode != release.code
        || archive.versionCode <= installed.versionCode) {
      throw new IOException(AppText.text("ui.apk_does_not_match_this_installation_or_is_not"));
    }
    if (!signatures(installed).equals(signatures(archive))) {
      throw new IOException(AppText.text("ui.update_signature_mismatch_installation_refused"));
    }
  }

  /**
   * Fingerprints each signer certificate as the Base64 of its SHA-256 digest. Collecting into a
   * set makes the equality check ignore order and duplicates; a missing or empty signer list
   * throws.
   */
  private static Set<String> signatures(PackageInfo info) throws Exception {
    Signature[] values = Build.VERSION.SDK_INT >= 28
        ? info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()
        : info.signatures;
    if (values == null || values.length == 0) throw new IOException("Signatur fehlt.");
    Set<String> result = new HashSet<>();
    for (Signature value : values) {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      result.add(Base64.encodeToString(digest.digest(value.toByteArray()), Base64.NO_WRAP));
    }
    return result;
  }
}
