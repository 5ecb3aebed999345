/*
 * Reads a JSON release feed over HTTPS, validates it, and checks downloaded APKs against it.
 * latest fetches the fixed feed URL, reading at most 64 KiB. select then checks the schema,
 * channel and package before building a WalletRelease for one variant. The constructor rejects
 * out-of-range fields and any URL outside a fixed host and path pattern. verifyFile checks a
 * file's size and SHA-256. verifyUpgrade compares an archive with the installed package on package
 * name, expected version code and name, a strictly higher code, and an identical single signer.
 * The helpers switch APIs at Android P.
 */
package eu.norlabex.lkctwallet;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Bounded parser for the HTTPS-only release feed. */
final class WalletRelease {
  static final String PACKAGE = "eu.norlabex.lkctwallet";
  static final String FEED =
      "https://wallet-downloads.example/lkct/downloads/android-wallet-updates.json";

  final String version;
  final long code, bytes;
  final String sha256;
  final URL url;

  /**
   * Every key is required, since getString and getLong throw JSONException when it is absent.
   */
  private WalletRelease(JSONObject v) throws Exception {
    version = v.getString("version_name");
    code = v.getLong("version_code");
    bytes = v.getLong("size_bytes");
    sha256 = v.getString("sha256");
    URI apk = new URI(v.getString("url"));
    // The version is 1 to 64 characters, and the URL must be https with exactly that authority, so
    // no port or user info is allowed. The file name must start with a letter or digit, contain no
    // slash and end in .apk. For example "/lkct/downloads/wallet-2.apk" passes, while
    // "/lkct/downloads/../x.apk" fails on its leading dot.
    if (code <= 0 || bytes <= 0 || version.isEmpty() || version.length() > 64 ||
        !sha256.matches("[0-9a-f]{64}") || !"https".equals(apk.getScheme()) ||
        !"wallet-downloads.example".equals(apk.getRawAuthority()) ||
        !apk.getRawPath().matches("/lkct/downloads/[A-Za-z0-9][A-Za-z0-9._-]*\\.apk") ||
        apk.getRawQuery() != null || apk.getRawFragment() != null)
      throw new IOException("Invalid wallet release");
    url = apk.toURL();
  }

  /**
   * This throws on a wrong header or a missing variants object, and returns null when the variant
   * is absent or not an object.
   */
  static WalletRelease select(JSONObject feed, String variant) throws Exception {
    if (feed.getInt("schema") != 1 || !"release".equals(feed.getString("channel")) ||
        !PACKAGE.equals(feed.getString("package")))
      throw new IOException("Invalid wallet channel");
    JSONObject candidate = feed.getJSONObject("variants").optJSONObject(variant);
    return candidate == null ? null : new WalletRelease(candidate);
  }

  /**
   * The same flags are used for installed and archive lookups so that signerOf finds signatures on
   * both.
   */
  static int signatureFlags() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
        PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
  }

  static long codeOf(PackageInfo info) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
        info.getLongVersionCode() : info.versionCode;
  }

  static PackageInfo installed(Context context) throws Exception {
    if (!PACKAGE.equals(context.getPackageName()))
      throw new IOException("Unexpected installed package");
    return context.getPackageManager().getPackageInfo(PACKAGE, signatureFlags());
  }

  /**
   * Each byte becomes two lowercase digits, so 0x0A gives "0a" and -1 gives "ff". The & 0xFF stops
   * sign extension from shifting ones into the high digit. The output matches the lowercase hash
   * format required elsewhere.
   */
  static String hex(byte[] value) {
    StringBuilder out = new StringBuilder(value.length * 2);
    for (byte b : value) {
      out.append(Character.forDigit((b & 0xFF) >>> 4, 16));
      out.append(Character.forDigit(b & 0x0F, 16));
    }
    return out.toString();
  }

  static String signerOf(PackageInfo info) throws Exception {
    Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
        (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()) :
        info.signatures;
    // Exactly one signer is required, and none or several throw. The identity is the SHA-256 of
    // that certificate's encoding.
    if (signatures == null || signatures.length != 1)
      throw new IOException("Unexpected signing identity");
    return hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()));
  }

  private static HttpsURLConnection open(URL target) throws IOException {
    HttpsURLConnection connection = (HttpsURLConnection) target.openConnection();
    // Redirects are not followed, so a 3xx response fails the HTTP_OK check.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(12000);
    connection.setReadTimeout(25000);
    connection.setUseCaches(false);
    // Identity encoding means the size limit in latest counts raw body bytes.
    connection.setRequestProperty("Accept-Encoding", "identity");
    try {
      if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
        throw new IOException("HTTP " + connection.getResponseCode());
      return connection;
    } catch (IOException e) {
      connection.disconnect();
      throw e;
    }
  }

  static WalletRelease latest(String variant) throws Exception {
    HttpsURLConnection connection = open(new URL(FEED));
    try (InputStream in = connection.getInputStream()) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int read; (read = in.read(buffer)) != -1;) {
        // The check runs before writing, so a body of exactly 65536 bytes passes and 65537 throws.
        if (bytes.size() + read > 65536) throw new IOException("Oversize manifest");
        bytes.write(buffer, 0, read);
      }
      // Bad UTF-8 or invalid JSON surfaces as an exception from select's callers.
      return select(new JSONObject(new String(bytes.toByteArray(),
          StandardCharsets.UTF_8)), variant);
    } finally { connection.disconnect(); }
  }

  static File directory(Context context) {
    return new File(context.getCacheDir(), "wallet-updates");
  }

  static boolean verifyFile(File file, String sha256, long bytes) throws Exception {
    // A missing file has length 0 and fails here without being hashed.
    if (file.length() != bytes) return false;
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] buffer = new byte[65536];
    try (FileInputStream in = new FileInputStream(file)) {
      for (int read; (read = in.read(buffer)) != -1;) digest.update(buffer, 0, read);
    }
    // The expected hash must be lowercase to match hex output.
    return sha256.equals(hex(digest.digest()));
  }

  static void verifyUpgrade(Context context, File apk, long expectedCode,
      String expectedVersion) throws Exception {
    PackageInfo installed = installed(context);
    // getPackageArchiveInfo returns null for an unparsable file, which is rejected below.
    PackageInfo update = context.getPackageManager()
        .getPackageArchiveInfo(apk.getPath(), signatureFlags());
    // The code must equal the feed value and exceed the installed one, so with 41 installed a 42
    // passes and a 41 fails.
    if (update == null || !PACKAGE.equals(update.packageName) ||
        codeOf(update) != expectedCode || expectedCode <= codeOf(installed) ||
        !expectedVersion.equals(update.versionName) ||
        !signerOf(installed).equals(signerOf(update)))
      throw new IOException("Incompatible wallet update");
  }
}
