/*
 * Stand-in for the platform's APK parser where Robolectric's falls short: its
 * getPackageArchiveInfo returns null whenever signing certificates are asked for. This shadow asks
 * it for the rest (package name, version code and name) and adds the signers of the archive's v1
 * (JAR) signature, which every entry must carry, as the platform's verifier requires.
 */
package eu.norlabex.host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.security.CodeSigner;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class PackageParser extends ShadowApplicationPackageManager {
    private static final int SIGNING = PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES;

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~SIGNING);
        if (info == null || (flags & SIGNING) == 0) return info;
        Signature[] signers = signers(path);
        if (signers == null) return null;
        info.signingInfo = signingInfo(signers);
        if ((flags & PackageManager.GET_SIGNATURES) != 0) info.signatures = signers;
        return info;
    }

    static SigningInfo signingInfo(Signature... signers) {
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(signers);
        return info;
    }

    /** Null when the archive is unsigned, or when its entries are not all signed alike. */
    private static Signature[] signers(String path) {
        // Only the v1 JAR signature is read: an APK signed by v2 or v3 alone gives null here,
        // though the platform accepts it, and no key rotation history is kept.
        try (JarFile jar = new JarFile(path, true)) {
            CodeSigner[] common = null;
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // A JarFile checks an entry's digest, and knows its signers, once it is read through.
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {}
                }
                CodeSigner[] signers = entry.getCodeSigners();
                if (signers == null || (common != null && !Arrays.equals(common, signers))) return null;
                common = signers;
            }
            if (common == null) return null;
            Signature[] result = new Signature[common.length];
            for (int i = 0; i < common.length; i++) {
                result[i] = new Signature(common[i].getSignerCertPath().getCertificates().get(0).getEncoded());
            }
            return result;
        } catch (Exception unreadable) {
            return null;
        }
    }
}
