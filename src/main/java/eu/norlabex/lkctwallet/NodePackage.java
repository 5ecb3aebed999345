/*
 * Checks and installs a separate node app identified by package ID and signing-certificate digest.
 * verify checks a downloaded APK against the expected version code and any installed copy. daemon
 * locates the executable inside an installed copy, and install moves a downloaded file into a
 * cache directory under its hash and hands it to WalletInstallActivity. Signer extraction and
 * version codes come from WalletRelease.
 */
package eu.norlabex.lkctwallet;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.IOException;

public final class NodePackage {
    private static final String ID = "eu.norlabex.lkctnode";
    private static final String SIGNER = "1b3d41701d48947aa30fd6a95e691bb71146189b5a8f2ab48f684e75e50f071b";

    /**
     * Downloaded node APKs are stored here, named by their SHA-256 hex.
     */
    static File directory(Context context) {
        return new File(context.getCacheDir(), "node-updates");
    }

    /**
     * A package qualifies only when both its name and the digest from WalletRelease.signerOf match
     * the constants; null info is rejected.
     */
    private static boolean trusted(PackageInfo info) throws Exception {
        return info != null && ID.equals(info.packageName)
            && SIGNER.equals(WalletRelease.signerOf(info));
    }

    static void verify(Context context, File apk, long expectedCode) throws Exception {
        final PackageManager packages = context.getPackageManager();
        final PackageInfo archive = packages.getPackageArchiveInfo(apk.getPath(), WalletRelease.signatureFlags());
        // The archive must carry exactly the expected version code, and that code must be at least
        // 12002; for example, expectedCode 12001 fails even for a correctly signed APK.
        if (!trusted(archive) || WalletRelease.codeOf(archive) != expectedCode || expectedCode < 12002) {
            throw new IOException("Invalid LKCT node package");
        }
        try {
            final PackageInfo installed = packages.getPackageInfo(ID, WalletRelease.signatureFlags());
            // An installed copy with another signer or a higher version code blocks the install;
            // an equal code passes, but a downgrade does not.
            if (!trusted(installed) || WalletRelease.codeOf(installed) > expectedCode) {
                throw new IOException("Incompatible update");
            }
        } catch (PackageManager.NameNotFoundException missing) {
            // First installation is trusted only by the signer and package ID checked above.
        }
    }

    /**
     * Returns the absolute path of the executable in the installed node's native library
     * directory. Returns an empty string when the package is missing, has another signer, is below
     * 12002, or the file is not executable.
     */
    public static String daemon(final Context context) {
        try {
            final PackageManager packages = context.getPackageManager();
            final PackageInfo installed = packages.getPackageInfo(ID, WalletRelease.signatureFlags());
            if (trusted(installed) && WalletRelease.codeOf(installed) >= 12002) {
                final File path = new File(installed.applicationInfo.nativeLibraryDir, "liblajktod.so");
                if (path.canExecute()) return path.getAbsolutePath();
            }
        } catch (final Exception unavailable) {
            // Only an installed, signature- and version-compatible node package is trusted.
        }
        return "";
    }

    public static boolean install(Context context, String path, String hash, long size, int code) {
        try {
            final File trustedDirectory = directory(context);
            // The hash must be exactly 64 lowercase hex characters, so the file name built from it
            // contains no path separators.
            if (!hash.matches("[0-9a-f]{64}")
                || (!trustedDirectory.isDirectory() && !trustedDirectory.mkdirs())) return false;
            final File trusted = new File(trustedDirectory, hash + ".apk");
            // renameTo returns false when the move cannot be done, for example across file
            // systems, and the source file then stays where it is.
            if (!new File(path).renameTo(trusted)) return false;
            // The extras carry the hash, the version code widened to long, and the byte size to
            // WalletInstallActivity.
            final Intent intent = new Intent(context, WalletInstallActivity.class)
                .putExtra("node", true)
                .putExtra("sha256", hash)
                .putExtra("code", (long) code)
                .putExtra("bytes", size)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_ACTIVITY_NEW_TASK allows the start from a context that is not an Activity.
            context.startActivity(intent);
            return true;
        } catch (RuntimeException unavailable) {
            return false;
        }
    }
}
