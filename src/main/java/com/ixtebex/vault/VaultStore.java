/*
 * Keeps one encrypted vault file in app storage and an in-memory unlocked session made of the
 * password, the decrypted entry list and a last-activity time, all held in static fields and
 * guarded by the class monitor. createOrUnlock either decrypts the existing file or writes a new
 * empty one. Edits change the in-memory list, then re-encrypt the whole list and write it through
 * a temp file and a rename. isUnlocked applies a ten-minute idle lock, and the reading and editing
 * methods call it first and touch afterwards. findMatches picks entries for a web domain or an app
 * package name using normalizeHost.
 */
package com.ixtebex.vault;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class VaultStore {
    private static final String FILE_NAME = "vault.n7vault";

    // 10 minutes of inactivity before the session is locked
    private static final long AUTO_LOCK_MS = 10 * 60 * 1000L;

    /**
     * masterPassword and unlockedItems are set and cleared together, so either one being null
     * means the session is locked.
     */
    private static volatile String masterPassword = null;
    private static volatile List<VaultEntry> unlockedItems = null;
    private static volatile long lastActivityMs = 0;

    private VaultStore() {
    }

    public static File getVaultFile(Context ctx) {
        return new File(ctx.getFilesDir(), FILE_NAME);
    }

    public static synchronized boolean hasVault(Context ctx) {
        File f = getVaultFile(ctx);
        // A zero-length file counts as no vault, so createOrUnlock would write a fresh empty vault
        // over it.
        return f.exists() && f.length() > 0L;
    }

    public static boolean isUnlocked() {
        synchronized (VaultStore.class) {
            if (masterPassword == null || unlockedItems == null) return false;
            // Touched at time t and checked at t + 600001 ms, the difference exceeds the limit and
            // the session locks; at exactly t + 600000 it stays open.
            if (System.currentTimeMillis() - lastActivityMs > AUTO_LOCK_MS) {
                lock();
                return false;
            }
            return true;
        }
    }

    public static synchronized void touch() {
        lastActivityMs = System.currentTimeMillis();
    }

    public static synchronized void lock() {
        masterPassword = null;
        unlockedItems = null;
        lastActivityMs = 0;
    }

    public static synchronized List<VaultEntry> getItems() {
        if (!isUnlocked()) return new ArrayList<>();
        touch();
        // Callers get a copy of the list, so adding or removing items there does not change the
        // session, though the entry objects are shared.
        return new ArrayList<>(unlockedItems);
    }

    public static String readRawEnvelope(Context ctx) throws Exception {
        synchronized (VaultStore.class) {
            File f = getVaultFile(ctx);
            if (!f.exists()) return null;
            try (FileInputStream fis = new FileInputStream(f)) {
                // The buffer is sized from the file length; the loop stops at end of stream or
                // when the buffer is full, and only the bytes read are decoded.
                byte[] buf = new byte[(int) f.length()];
                int r, off = 0;
                while ((r = fis.read(buf, off, buf.length - off)) > 0) off += r;
                return new String(buf, 0, off, StandardCharsets.UTF_8);
            }
        }
    }

    public static synchronized void writeRawEnvelope(Context ctx, String rawJson) throws Exception {
        File f = getVaultFile(ctx);
        File tmp = new File(ctx.getFilesDir(), FILE_NAME + ".tmp");

        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            fos.write(rawJson.getBytes(StandardCharsets.UTF_8));
            // The data is synced to disk before the rename, so the renamed file already holds the
            // full contents.
            fos.getFD().sync();
        }

        // Renaming over the old file replaces it in one step, so a vault file exists at every moment
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Removes the encrypted vault on disk and clears any in-memory session. */
    public static synchronized void resetVault(Context ctx) {
        // The session is cleared first, so no unlocked list outlives the deleted file.
        lock();
        File f = getVaultFile(ctx);
        if (f.exists()) {
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        }
    }

    public static synchronized void createOrUnlock(Context ctx, String masterPassword) throws Exception {
        if (hasVault(ctx)) {
            String raw = readRawEnvelope(ctx);
            // If decryption throws, the assignments below are skipped and the session keeps its
            // previous state.
            VaultCrypto.VaultPayload payload = VaultCrypto.decryptPayload(raw, masterPassword);
            VaultStore.masterPassword = masterPassword;
            unlockedItems = new ArrayList<>(payload.items);
        } else {
            VaultStore.masterPassword = masterPassword;
            unlockedItems = new ArrayList<>();
            // The first unlock with no vault writes an encrypted empty list, so hasVault is true
            // afterwards.
            persistLocked(ctx);
        }
        touch();
    }

    public static synchronized void upsertEntry(Context ctx, VaultEntry entry) throws Exception {
        if (!isUnlocked()) throw new IllegalStateException("Vault is locked");
        
        // The caller's entry object is changed in place, gaining an id if it had none and a fresh
        // updatedAt.
        if (entry.id == null || entry.id.isEmpty()) {
            entry.id = UUID.randomUUID().toString();
        }
        entry.updatedAt = System.currentTimeMillis();
        
        int idx = -1;
        for (int i = 0; i < unlockedItems.size(); i++) {
            if (entry.id.equals(unlockedItems.get(i).id)) {
                idx = i;
                break;
            }
        }
        
        if (idx >= 0) {
            unlockedItems.set(idx, entry);
        } else {
            // New entries go to the front, so the list and findMatches results run newest-first
            // for added items.
            unlockedItems.add(0, entry);
        }
        
        // The in-memory change is made before writing, so if persisting throws, the list keeps the
        // change and touch is skipped.
        persistLocked(ctx);
        touch();
    }

    public static synchronized void deleteEntry(Context ctx, String id) throws Exception {
        if (!isUnlocked()) throw new IllegalStateException("Vault is locked");
        // A null id removes nothing, but the file is still rewritten.
        unlockedItems.removeIf(e -> id != null && id.equals(e.id));
        persistLocked(ctx);
        touch();
    }

    public static synchronized void reloadFromDisk(Context ctx) throws Exception {
        if (!isUnlocked()) return;
        String raw = readRawEnvelope(ctx);
        if (raw == null) return;
        // The stored session password is reused, so the file must have been written with that same
        // password.
        VaultCrypto.VaultPayload payload = VaultCrypto.decryptPayload(raw, masterPassword);
        unlockedItems = new ArrayList<>(payload.items);
        touch();
    }

    /**
     * Called only from synchronized methods, and it relies on the session fields being non-null.
     */
    private static void persistLocked(Context ctx) throws Exception {
        VaultCrypto.VaultPayload payload = new VaultCrypto.VaultPayload();
        payload.items = new ArrayList<>(unlockedItems);
        String encrypted = VaultCrypto.encryptPayload(payload, masterPassword);
        writeRawEnvelope(ctx, encrypted);
    }

    public static String normalizeHost(String raw) {
        if (raw == null || raw.trim().isEmpty()) return "";
        String s = raw.trim().toLowerCase(Locale.ROOT);
        
        // Assume https when no http(s) scheme is given
        if (!s.startsWith("http://") && !s.startsWith("https://")) {
            s = "https://" + s;
        }
        
        try {
            URI uri = URI.create(s);
            String host = uri.getHost();
            if (host != null) {
                // Remove www. prefix for better matching
                return host.startsWith("www.") ? host.substring(4) : host;
            }
        } catch (Exception ignored) {
        }
        
        // Reached when parsing throws or there is no host, e.g. "My Bank" fails on the space and
        // returns "my bank".
        return raw.trim().toLowerCase(Locale.ROOT).replaceFirst("^www\\.", "");
    }

    public static synchronized List<VaultEntry> findMatches(String webDomain, String packageName) {
        List<VaultEntry> result = new ArrayList<>();
        if (!isUnlocked()) return result;
        touch();

        final String d = normalizeHost(webDomain);
        final String p = (packageName == null) ? "" : packageName.toLowerCase(Locale.ROOT);

        // Extract a few "significant" words from the package name (e.g. com.facebook.katana -> facebook, katana)
        List<String> pkgTokens = new ArrayList<>();
        // Parts shorter than three characters and the listed words are dropped, so
        // "org.example.app" leaves only "example".
        for (String part : p.split("\\.")) {
            // Skip common prefixes/suffixes, but keep application identifiers
            if (part.length() >= 3 && !part.equals("com") && !part.equals("org") && !part.equals("net") 
                    && !part.equals("android") && !part.equals("app") && !part.equals("mobile") 
                    && !part.equals("client") && !part.equals("google")) {
                pkgTokens.add(part);
            }
        }

        for (VaultEntry e : unlockedItems) {
            boolean matched = false;
            
            String entryHost = normalizeHost(e.url);
            String titleLow = (e.title == null) ? "" : e.title.toLowerCase(Locale.ROOT);
            List<String> hostLabels = Arrays.asList(entryHost.split("\\."));
            // Splitting on runs of non-letters and non-digits turns "My Bank (personal)" into my,
            // bank, personal.
            List<String> titleWords = Arrays.asList(titleLow.split("[^\\p{L}\\p{N}]+"));
            
            // 1. Precise Domain Matching (Web)
            if (!d.isEmpty() && !entryHost.isEmpty()) {
                // The dot prefix means "login.example.com" matches an entry for "example.com" in
                // either direction, but "notexample.com" does not.
                if (entryHost.equals(d) || d.endsWith("." + entryHost) || entryHost.endsWith("." + d)) {
                    matched = true;
                }
            }

            // 2. Native App Match
            if (!matched && !p.isEmpty()) {
                // Package name contained in the URL field
                if (e.url != null && e.url.toLowerCase(Locale.ROOT).contains(p)) {
                    matched = true;
                } else {
                    // Token match: a part of the package name must be a whole label of the entry host or a whole word of its title
                    for (String tok : pkgTokens) {
                        // Only whole labels or words count, so token "bank" matches host
                        // "bank.co.uk" but not "mybank.com".
                        if (hostLabels.contains(tok) || titleWords.contains(tok)) {
                            matched = true;
                            break;
                        }
                    }
                }
            }

            if (matched) {
                result.add(e);
            }
        }

        return result;
    }
}
