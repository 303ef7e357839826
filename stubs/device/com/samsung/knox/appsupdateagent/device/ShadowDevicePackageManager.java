/*
 * Stand-in for two parts of the device's package manager that Robolectric lacks: it cannot read an
 * APK's signatures, so getPackageArchiveInfo(path, GET_SIGNATURES) parses the package with flags 0
 * and takes the signer certificates from the APK's jar signature itself; and
 * getResourcesForApplicationAsUser answers as the device does, throwing NameNotFoundException for a
 * package that is not there.
 */
package com.samsung.knox.appsupdateagent.device;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowDevicePackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, 0);
        if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0)
            info.signatures = signers(archiveFilePath);
        return info;
    }

    @Implementation
    protected Resources getResourcesForApplicationAsUser(String appPackageName, int userId)
            throws PackageManager.NameNotFoundException {
        // userId is ignored here: resources come from Robolectric's single package manager,
        // whereas the device looks among that user's packages.
        return RuntimeEnvironment.getApplication().getPackageManager().getResourcesForApplication(appPackageName);
    }

    private static Signature[] signers(String apkPath) {
        try {
            List<Signature> signatures = new ArrayList<>();
            for (X509Certificate cert : certificates(apkPath))
                signatures.add(new Signature(cert.getEncoded()));
            return signatures.isEmpty() ? null : signatures.toArray(new Signature[0]);
        } catch (Exception e) {
            return null;
        }
    }

    /* the certificates that signed the APK's AndroidManifest.xml */
    static List<X509Certificate> certificates(String apkPath) throws IOException {
        List<X509Certificate> certs = new ArrayList<>();
        try (JarFile jar = new JarFile(apkPath, true)) {
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            try (InputStream in = jar.getInputStream(manifest)) {
                in.readAllBytes();
            }
            if (manifest.getCodeSigners() != null)
                for (CodeSigner signer : manifest.getCodeSigners())
                    certs.add((X509Certificate) signer.getSignerCertPath().getCertificates().get(0));
        }
        return certs;
    }
}
