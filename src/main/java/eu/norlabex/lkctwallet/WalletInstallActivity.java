/*
 * Checks a cached APK and then hands it to the system package installer. The launching intent
 * supplies the hash, size, version code, version name and a node flag. A background thread checks
 * the file's size and SHA-256, then runs either NodePackage.verify or WalletRelease.verifyUpgrade.
 * On success the UI thread either sends the user to the unknown-sources settings screen or starts
 * the installer through a FileProvider URI. The waiting field records which result is outstanding
 * and is saved across recreation. Any failure shows a dialog that finishes the activity.
 */
package eu.norlabex.lkctwallet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

/** Verifies a downloaded APK and hands it to the package installer. */
public final class WalletInstallActivity extends Activity {
  /**
   * These request codes double as values of waiting, where 0 means no result is pending.
   */
  private static final int PERMISSION = 1;
  private static final int INSTALL = 2;

  private int waiting;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    setTitle(R.string.wallet_update_title);
    // A non-zero restored value means a settings or installer result is still due through
    // onActivityResult, so verification is not started again.
    waiting = saved == null ? 0 : saved.getInt("waiting");
    if (waiting == 0) verifyAndContinue();
  }

  @Override protected void onSaveInstanceState(Bundle out) {
    out.putInt("waiting", waiting);
    super.onSaveInstanceState(out);
  }

  private void fail(int message) {
    // Verification ends on another thread, so the activity may already be gone when a failure is
    // reported.
    if (isDestroyed() || isFinishing()) return;
    new AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, (d, w) -> finish())
        .setOnCancelListener(d -> finish()).show();
  }

  private void verifyAndContinue() {
    Intent start = getIntent();
    String sha256 = start.getStringExtra("sha256");
    // Only 64 lowercase hex digits pass, and the hash becomes the file name, so the value cannot
    // form any other name.
    if (sha256 == null || !sha256.matches("[0-9a-f]{64}")) {
      fail(R.string.wallet_update_verify_error);
      return;
    }
    boolean node = start.getBooleanExtra("node", false);
    File apk = new File(node ? NodePackage.directory(this)
        : WalletRelease.directory(this), sha256 + ".apk");
    Thread verify = new Thread(() -> {
      try {
        // A missing bytes extra gives -1, which never equals File.length(), so the check fails.
        if (!WalletRelease.verifyFile(apk, sha256, start.getLongExtra("bytes", -1)))
          throw new IOException("APK checksum mismatch");
        if (node) NodePackage.verify(this, apk, start.getLongExtra("code", -1));
        else WalletRelease.verifyUpgrade(this, apk, start.getLongExtra("code", -1),
            start.getStringExtra("version"));
        runOnUiThread(() -> confirm(apk));
      } catch (Exception e) {
        // Every exception, including a hash mismatch, ends in the same message.
        runOnUiThread(() -> fail(R.string.wallet_update_verify_error));
      }
    }, "wallet-update-verification");
    verify.start();
  }

  private void confirm(File apk) {
    // This is checked again because the result posted from the verification thread can arrive
    // after finish.
    if (isFinishing() || isDestroyed()) return;
    try {
      if (!getPackageManager().canRequestPackageInstalls()) {
        waiting = PERMISSION;
        startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + getPackageName())), PERMISSION);
        return;
      }
      Uri apkUri = FileProvider.getUriForFile(this,
          getPackageName() + ".walletupdates", apk);
      Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE, apkUri);
      // The ClipData together with FLAG_GRANT_READ_URI_PERMISSION lets the installer read the
      // content URI.
      intent.setClipData(ClipData.newRawUri("LKCT Wallet", apkUri));
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // With EXTRA_RETURN_RESULT the installer reports its outcome to onActivityResult.
      intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
      waiting = INSTALL;
      startActivityForResult(intent, INSTALL);
    } catch (RuntimeException e) {
      waiting = 0;
      fail(R.string.wallet_update_install_error);
    }
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // The flag is cleared first so that a later recreation does not wait for a result already
    // delivered.
    waiting = 0;
    if (request == PERMISSION) {
      // Full verification runs again rather than reusing the earlier result.
      if (getPackageManager().canRequestPackageInstalls()) verifyAndContinue();
      else fail(R.string.wallet_update_permission);
    } else if (request == INSTALL) {
      // RESULT_FIRST_USER is the installer's failure code, while both success and cancel just
      // finish.
      if (result == Activity.RESULT_FIRST_USER) fail(R.string.wallet_update_install_error);
      else finish();
    }
  }
}
