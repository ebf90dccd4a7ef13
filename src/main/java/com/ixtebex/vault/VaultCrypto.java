/*
 * Serializes a vault payload to JSON with Gson, encrypts it with AES-GCM under a key derived by
 * PBKDF2 from the master password, and wraps the salt, IV, iteration count and Base64 ciphertext
 * in an Envelope JSON. decryptPayload reverses these steps, reading the iteration count back from
 * the envelope, so vaults written with another count still open. The class also generates random
 * passwords from fixed character sets and estimates password entropy. The SecureRandom and Gson
 * instances are static and shared by all calls.
 */
package com.ixtebex.vault;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Zero-Knowledge Cryptographic Module:
 * PBKDF2-HMAC-SHA256 (600,000 iterations) + AES-256-GCM (128-bit tag).
 */
public final class VaultCrypto {

    private static final SecureRandom RNG = new SecureRandom();
    /**
     * Pretty printing applies to both the envelope output and the encrypted payload JSON.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static final int DEFAULT_ITERATIONS = 600_000;
    private static final int GCM_TAG_BITS = 128;
    /**
     * A new 16-byte salt and 12-byte IV are drawn on every encryption.
     */
    private static final int SALT_BYTES = 16;
    private static final int IV_BYTES = 12;

    // Character sets for password generation (excluding confusing characters). The four sets hold
    // 24, 25, 8 and 18 characters, so a pool using all of them has 75.
    private static final String UPPER   = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final String LOWER   = "abcdefghijkmnopqrstuvwxyz";
    private static final String DIGITS  = "23456789";
    private static final String SYMBOLS = "!@#$%^&*()-_=+[]{}";

    private VaultCrypto() {}

    /** Encrypted envelope format */
    public static final class Envelope {
        /**
         * These defaults form the envelope header; when reading, only app is checked and only
         * iterations is used, while the other header fields are ignored.
         */
        public String app = "n7sd-vault";
        public int version = 1;
        public String kdf = "PBKDF2-SHA256";
        public int iterations = DEFAULT_ITERATIONS;
        public String cipher = "AES-256-GCM";
        public String salt;
        public String iv;
        public String ciphertext;
        public String updatedAt;
    }

    public static final class VaultPayload {
        /**
         * Wraps the entry list so the encrypted JSON is an object with an items array.
         */
        public List<VaultEntry> items = new ArrayList<>();
    }

    /**
     * Rejects a null or empty password before any work is done, and returns a 256-bit AES key.
     */
    private static SecretKey deriveKey(String password, byte[] salt, int iterations) throws Exception {
        if (password == null || password.isEmpty()) {
            throw new IllegalArgumentException("Master password is required");
        }
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
        byte[] keyBytes = factory.generateSecret(spec).getEncoded();
        return new SecretKeySpec(keyBytes, "AES");
    }

    /** Encrypt payload using master password with AES-GCM + PBKDF2 */
    public static String encryptPayload(VaultPayload payload, String password, int iterations) throws Exception {
        // A fresh salt gives a fresh key, and a fresh IV keeps any key and IV pair from ever being
        // reused under GCM.
        byte[] salt = new byte[SALT_BYTES];
        byte[] iv = new byte[IV_BYTES];
        RNG.nextBytes(salt);
        RNG.nextBytes(iv);

        SecretKey key = deriveKey(password, salt, iterations);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));

        byte[] plaintext = GSON.toJson(payload).getBytes(StandardCharsets.UTF_8);
        // GCM appends the 16-byte tag, so the ciphertext is 16 bytes longer than the plaintext
        // JSON.
        byte[] ciphertext = cipher.doFinal(plaintext);

        Envelope env = new Envelope();
        env.iterations = iterations;
        env.salt = Base64.getEncoder().encodeToString(salt);
        env.iv = Base64.getEncoder().encodeToString(iv);
        env.ciphertext = Base64.getEncoder().encodeToString(ciphertext);
        env.updatedAt = Instant.now().toString();

        return GSON.toJson(env);
    }

    public static String encryptPayload(VaultPayload payload, String password) throws Exception {
        return encryptPayload(payload, password, DEFAULT_ITERATIONS);
    }

    /** Decrypt encrypted envelope JSON string */
    public static VaultPayload decryptPayload(String envelopeJson, String password) throws Exception {
        // Requires the app marker and all three Base64 fields before it tries to decode anything.
        Envelope env = GSON.fromJson(envelopeJson, Envelope.class);
        if (env == null || !"n7sd-vault".equals(env.app) || env.salt == null || env.iv == null || env.ciphertext == null) {
            throw new IllegalArgumentException("Invalid vault format");
        }

        byte[] salt = Base64.getDecoder().decode(env.salt);
        byte[] iv = Base64.getDecoder().decode(env.iv);
        byte[] ciphertext = Base64.getDecoder().decode(env.ciphertext);

        // A missing or non-positive count falls back to 600000.
        int iterations = env.iterations > 0 ? env.iterations : DEFAULT_ITERATIONS;
        SecretKey key = deriveKey(password, salt, iterations);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
        // A wrong password or altered data fails the tag check here and throws, so no plaintext is
        // returned.
        byte[] plaintext = cipher.doFinal(ciphertext);

        String json = new String(plaintext, StandardCharsets.UTF_8);
        VaultPayload payload = GSON.fromJson(json, VaultPayload.class);
        // Empty or null JSON still yields a payload with an empty item list, so callers never get
        // null.
        if (payload == null) payload = new VaultPayload();
        if (payload.items == null) payload.items = new ArrayList<>();
        return payload;
    }

    /**
     * Runs the same structural checks as decryptPayload without decrypting, and turns any parse
     * error into false.
     */
    public static boolean isValidEnvelopeJson(String raw) {
        try {
            Envelope env = GSON.fromJson(raw, Envelope.class);
            return env != null && "n7sd-vault".equals(env.app) && env.salt != null && env.iv != null && env.ciphertext != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** Securely generate random password */
    public static String generatePassword(int length, boolean useUpper, boolean useLower, boolean useDigits, boolean useSymbols) {
        // The length is clamped to 8..64, so 5 becomes 8, 100 becomes 64 and 20 stays 20.
        int safeLen = Math.max(8, Math.min(64, length));
        List<String> sets = new ArrayList<>();
        if (useLower) sets.add(LOWER);
        if (useUpper) sets.add(UPPER);
        if (useDigits) sets.add(DIGITS);
        if (useSymbols) sets.add(SYMBOLS);
        // When every set is switched off, lowercase and digits are used.
        if (sets.isEmpty()) {
            sets.add(LOWER);
            sets.add(DIGITS);
        }

        StringBuilder pool = new StringBuilder();
        List<Character> pwdChars = new ArrayList<>(safeLen);

        // Guaranteed at least one character of each set
        for (String s : sets) {
            // Adds each set to the pool and takes one character from it, so every enabled set
            // appears at least once.
            pool.append(s);
            pwdChars.add(s.charAt(RNG.nextInt(s.length())));
        }

        String all = pool.toString();
        // For length 20 with all sets, 4 characters are already guaranteed and the other 16 are
        // drawn from the 75-character pool.
        while (pwdChars.size() < safeLen) {
            pwdChars.add(all.charAt(RNG.nextInt(all.length())));
        }
        // Shuffling keeps the guaranteed characters from always sitting at the start in set order.
        Collections.shuffle(pwdChars, RNG);

        StringBuilder sb = new StringBuilder(safeLen);
        for (char c : pwdChars) sb.append(c);
        return sb.toString();
    }

    /** Calculate entropy bits: length * log2(pool_size) */
    public static int estimateEntropyBits(String pw) {
        // Example: abc123 has a pool of 26 + 10 = 36, so 6 times log2 36 (about 5.17) gives 31.02,
        // which rounds to 31.
        if (pw == null || pw.isEmpty()) return 0;
        int pool = 0;
        if (pw.matches(".*[a-z].*")) pool += 26;
        if (pw.matches(".*[A-Z].*")) pool += 26;
        if (pw.matches(".*[0-9].*")) pool += 10;
        // Any character that is not an ASCII letter or digit counts, including spaces and
        // non-ASCII letters, and adds 32 to the pool once.
        if (pw.matches(".*[^a-zA-Z0-9].*")) pool += 32;
        if (pool == 0) return 0;
        return (int) Math.round(pw.length() * (Math.log(pool) / Math.log(2)));
    }
}
