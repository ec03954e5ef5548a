/*
 * Stand-in for Android's APK signature check, which Robolectric's package manager can't do: it
 * parses a downloaded APK as Robolectric does and reads its signer from the APK's JAR signature,
 * verifying every entry, as the device would before reporting signing certificates. Registered
 * for the tests and the start in src/test/resources/robolectric.properties.
 */
package com.AlreZo.ktmarkeetapk.stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ArchiveParser extends ShadowApplicationPackageManager {
    private static final int SIGNING =
            PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES;

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~SIGNING);
        if (info == null || (flags & SIGNING) == 0) return info;
        Signature signer;
        try {
            signer = new Signature(signingCertificate(new File(path)));
        } catch (IOException unsigned) {
            return null;
        }
        info.signatures = new Signature[]{signer};
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(info.signatures);
        return info;
    }

    /** The certificate that signed every entry of the APK; reading an entry verifies it. */
    static byte[] signingCertificate(File apk) throws IOException {
        try (JarFile jar = new JarFile(apk, true)) {
            Certificate signer = null;
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {
                        // Read to the end, where the JAR verifier checks the entry's digest.
                    }
                }
                Certificate[] chain = entry.getCertificates();
                if (chain == null || chain.length == 0) throw new IOException("unsigned " + apk);
                signer = chain[0];
            }
            if (signer == null) throw new IOException("empty " + apk);
            return signer.getEncoded();
        } catch (CertificateEncodingException | SecurityException e) {
            throw new IOException(e);
        }
    }
}
