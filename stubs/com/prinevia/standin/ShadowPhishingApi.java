// Stands in for libzcloud's phishing lookups behind com.prinevia.siteinsight.PhishingApi (the
// native library is not had): a Robolectric shadow, registered in
// src/test/resources/robolectric.properties. openResources reads the databases the app's own
// phishing update tasks write into its files dir (phishing_blacklist.zmini, phishing_whitelist.zmini:
// 32-byte SHA-256 entries; phishing_safebrowsing.zmini: 4-byte prefixes; each a native-order header
// of format, 1, entry count and slice count, then the slices, then the sorted entries); the checks
// answer whether a digest is in them; closeResources lets them go.
package com.prinevia.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@Implements(className = "com.prinevia.siteinsight.PhishingApi", isInAndroidSdk = false)
public class ShadowPhishingApi {

    private Set<ByteBuffer> blacklist = Collections.emptySet();
    private Set<ByteBuffer> whitelist = Collections.emptySet();
    private Set<ByteBuffer> safebrowsing = Collections.emptySet();

    @Implementation
    protected boolean openResources(String fileDir) {
        blacklist = read(new File(fileDir, "phishing_blacklist.zmini"), 32);
        whitelist = read(new File(fileDir, "phishing_whitelist.zmini"), 32);
        safebrowsing = read(new File(fileDir, "phishing_safebrowsing.zmini"), 4);
        return true;
    }

    @Implementation
    protected boolean closeResources() {
        blacklist = whitelist = safebrowsing = Collections.emptySet();
        return true;
    }

    @Implementation protected boolean checkBlacklisted(byte[] digest) { return blacklist.contains(ByteBuffer.wrap(digest)); }
    @Implementation protected boolean checkWhitelisted(byte[] digest) { return whitelist.contains(ByteBuffer.wrap(digest)); }

    @Implementation
    protected boolean checkSafebrowsing(byte[] digest) {
        return safebrowsing.contains(ByteBuffer.wrap(Arrays.copyOf(digest, 4)));
    }

    /** No classifier model stands in, so no host scores as phishing. */
    @Implementation
    protected boolean checkZPhish(String host, float matchScore) {
        return false;
    }

    /** A missing or malformed database holds nothing. */
    private static Set<ByteBuffer> read(File file, int entrySize) {
        Set<ByteBuffer> entries = new HashSet<>();
        if (!file.exists()) return entries;
        try {
            ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.nativeOrder());
            if (in.getInt() != 2) return entries;
            in.getLong();
            int count = in.getInt();
            int slices = in.getInt();
            in.position(in.position() + slices * entrySize);
            for (int i = 0; i < count && in.remaining() >= entrySize; i++) {
                byte[] entry = new byte[entrySize];
                in.get(entry);
                entries.add(ByteBuffer.wrap(entry));
            }
        } catch (IOException | RuntimeException e) {
            entries.clear();
        }
        return entries;
    }
}
