/*
 * Signs and verifies item identity with HMAC-SHA256 over a length-prefixed payload. The secret
 * comes from a keyring of normalized key IDs, and exactly one of those keys is active.
 * loadOrGenerate reads the keyring file through parseKeyringLines, or writes a new single-key file
 * when none exists; both paths end in the keyring constructor, which validates and copies every
 * secret. sign always uses the active key and embeds its ID in the result. verifyDetailed reads
 * that ID back out of a signature and recomputes the MAC with the matching entry, so retired keys
 * still verify. Instances are immutable, and rotateKey returns a new signer instead of changing
 * this one.
 */
package codes.castled.allium.item;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Authenticates provider-owned item state with a versioned, key-ID-bound HMAC-SHA256
 * signature, so signatures cannot be forged and privileged items cannot be relabeled
 * with another Allium behavior.
 */
public final class ItemHmacSigner {

    /**
     * Key ID used by the single-secret constructor and written as the active entry of a freshly
     * generated keyring file.
     */
    public static final String DEFAULT_KEY_ID = "k1";
    /**
     * First field of every signature that sign produces, and also the first length-prefixed field
     * of the MAC payload; verifyDetailed reports any other leading field as UNSUPPORTED_VERSION.
     */
    public static final String SIGNATURE_VERSION = "v2";

    private static final String HMAC_ALGO = "HmacSHA256";
    /**
     * Length of generated secrets; secrets supplied by callers or files only need at least 16
     * bytes.
     */
    private static final int SECRET_BYTES = 32;
    private static final HexFormat HEX = HexFormat.of();

    private final String activeKeyId;
    /**
     * Maps each normalized key ID to its own clone of the secret; it is unmodifiable after
     * construction and iterates in the order entries were supplied.
     */
    private final Map<String, byte[]> keyring;

    /** The result of verifying one signature against a player's actual item instance. */
    public enum VerificationStatus {
        VALID,
        /**
         * Some required input, or the signature itself, was null or blank.
         */
        MISSING,
        /**
         * The signature is a well-formed v2 signature but names a key ID absent from the keyring.
         */
        UNKNOWN_KEY_ID,
        /**
         * The leading field is not the current version; the outcome still carries a best-effort
         * key ID.
         */
        UNSUPPORTED_VERSION,
        /**
         * Covers a malformed v2 signature, wrong-length or undecodable hex, field text that cannot
         * be encoded, and a MAC that does not match.
         */
        INVALID_MAC
    }

    /**
     * Redacted verification diagnostic. It intentionally contains only the status and
     * key ID, never the raw signature.
     */
    public record VerificationOutcome(VerificationStatus status, String keyId) {
        public boolean isValid() {
            return status == VerificationStatus.VALID;
        }
    }

    /**
     * Wraps one secret as a keyring holding only DEFAULT_KEY_ID, which is also the active key.
     */
    public ItemHmacSigner(byte[] secretKeyBytes) {
        this(DEFAULT_KEY_ID, Map.of(DEFAULT_KEY_ID, secretKeyBytes));
    }

    /**
     * Key IDs are limited to a conservative path/PDC-safe alphabet. Retired keys remain
     * loadable by ID only for verifying existing items; signing always uses the single
     * active key.
     */
    public ItemHmacSigner(String activeKeyId, Map<String, byte[]> keyring) {
        Objects.requireNonNull(activeKeyId, "activeKeyId");
        Objects.requireNonNull(keyring, "keyring");
        // Normalizing first makes ' K1 ' and 'k1' name the same key; a null ID becomes empty and
        // then fails the pattern check.
        String normalizedActiveKeyId = normalizeKeyId(activeKeyId);
        if (!isValidKeyId(normalizedActiveKeyId)) {
            throw new IllegalArgumentException("activeKeyId must use letters, digits, dots, underscores, or hyphens");
        }
        Map<String, byte[]> copy = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> entry : keyring.entrySet()) {
            String keyId = normalizeKeyId(entry.getKey());
            byte[] secret = entry.getValue();
            // Secrets shorter than 16 bytes are rejected here, the same floor that
            // parseKeyringLines applies to file entries.
            if (!isValidKeyId(keyId) || secret == null || secret.length < 16) {
                throw new IllegalArgumentException("Each keyring entry must have a non-empty keyId and >= 16-byte secret");
            }
            // Cloning keeps later changes to the caller's arrays out of the keyring, and
            // putIfAbsent catches IDs that differ only before normalization, such as 'K1' and
            // 'k1'.
            if (copy.putIfAbsent(keyId, secret.clone()) != null) {
                throw new IllegalArgumentException("Duplicate normalized keyId '" + keyId + "'");
            }
        }
        // Checked after the loop, so the active ID must match one of the normalized entries.
        if (!copy.containsKey(normalizedActiveKeyId)) {
            throw new IllegalArgumentException("keyring must contain activeKeyId '" + normalizedActiveKeyId + "'");
        }
        this.activeKeyId = normalizedActiveKeyId;
        this.keyring = Collections.unmodifiableMap(copy);
    }

    public String activeKeyId() {
        return activeKeyId;
    }

    /**
     * Returns a view of the unmodifiable keyring, so callers cannot add or remove IDs through it.
     */
    public Set<String> keyIds() {
        return keyring.keySet();
    }

    /** Constructs a signer with a fresh random secret. */
    public static ItemHmacSigner randomEphemeral() {
        // The secret is kept only in this signer and is not written anywhere by this method.
        byte[] bytes = new byte[SECRET_BYTES];
        new SecureRandom().nextBytes(bytes);
        return new ItemHmacSigner(bytes);
    }

    public static ItemHmacSigner randomEphemeral(String activeKeyId) {
        byte[] bytes = new byte[SECRET_BYTES];
        new SecureRandom().nextBytes(bytes);
        // The ID is normalized once so the active ID and the map key agree; an invalid ID is still
        // rejected by the constructor.
        String normalized = normalizeKeyId(activeKeyId);
        return new ItemHmacSigner(normalized, Map.of(normalized, bytes));
    }

    /**
     * Creates a new active signing key while retaining all existing verification keys.
     * Existing items continue to authenticate by their embedded key ID until rewritten.
     */
    public ItemHmacSigner rotateKey(String newActiveKeyId, byte[] newSecretBytes) {
        String normalized = normalizeKeyId(newActiveKeyId);
        // Reusing an ID would replace a secret that existing signatures may still need, so any ID
        // already present after normalization is refused.
        if (keyring.containsKey(normalized)) {
            throw new IllegalArgumentException("Rotation requires a new keyId to preserve retired verification keys");
        }
        // Copies the current entries in order and appends the new one; the constructor then
        // re-validates and clones every secret, including checking the new secret's length.
        Map<String, byte[]> next = new LinkedHashMap<>(keyring);
        next.put(normalized, newSecretBytes.clone());
        return new ItemHmacSigner(normalized, next);
    }

    /**
     * Loads a versioned keyring (or a legacy single-key file), creating a new keyring
     * only when the file is absent. Other read failures propagate rather than silently
     * generating a new key that would later reject persisted privileged items.
     */
    public static ItemHmacSigner loadOrGenerate(Path secretFile) throws IOException {
        Objects.requireNonNull(secretFile, "secretFile");
        try {
            // Only NoSuchFileException falls through to generation; any other read or parse
            // failure propagates and leaves the file untouched.
            return parseKeyringLines(Files.readAllLines(secretFile, StandardCharsets.UTF_8));
        } catch (NoSuchFileException absentFile) {
            // Continue below through an atomic creation attempt. Two processes may race
            // to create the first file, but createNew ensures only one key is persisted;
            // the loser re-reads and adopts the winner's key.
        }
        Path parent = secretFile.getParent();
        if (parent != null) Files.createDirectories(parent);
        // The key is generated before the file is created, so the same bytes go to disk and into
        // the returned signer.
        byte[] bytes = new byte[SECRET_BYTES];
        new SecureRandom().nextBytes(bytes);
        String encoded = HEX.formatHex(bytes);
        String content = "# Allium Privileged Item HMAC Keyring (DO NOT SHARE PUBLICLY)" + System.lineSeparator()
                + "# Include this file in server backups and copy across backend servers that share item state."
                + System.lineSeparator()
                + "# To rotate keys: move the current active key to 'retired=<keyId>:<hex>' and set a new 'active=<newKeyId>:<hex>'."
                + System.lineSeparator() + "active=k1:" + encoded + System.lineSeparator();
        // CREATE_NEW makes the open fail with FileAlreadyExistsException if another process
        // created the file after the read above.
        java.util.Set<StandardOpenOption> createNew =
                java.util.Set.of(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        try {
            SeekableByteChannel channel;
            try {
                // Owner-only read and write permissions are requested at creation time; file
                // systems without POSIX attributes throw UnsupportedOperationException and fall
                // back to default permissions.
                channel = Files.newByteChannel(
                        secretFile,
                        createNew,
                        PosixFilePermissions.asFileAttribute(java.util.EnumSet.of(
                                PosixFilePermission.OWNER_READ,
                                PosixFilePermission.OWNER_WRITE
                        ))
                );
            } catch (UnsupportedOperationException nonPosix) {
                channel = Files.newByteChannel(secretFile, createNew);
            }
            try (SeekableByteChannel writer = channel) {
                ByteBuffer output = StandardCharsets.UTF_8.encode(content);
                // A channel write may accept only part of the buffer, so the loop repeats until
                // every byte is written.
                while (output.hasRemaining()) {
                    writer.write(output);
                }
            }
        } catch (java.nio.file.FileAlreadyExistsException raced) {
            // Another process won the creation race, so its file is parsed instead and the key
            // generated in this call is discarded.
            return parseKeyringLines(Files.readAllLines(secretFile, StandardCharsets.UTF_8));
        }
        // Uses the same key ID as the active line just written to the file.
        return new ItemHmacSigner(DEFAULT_KEY_ID, Map.of(DEFAULT_KEY_ID, bytes));
    }

    private static ItemHmacSigner parseKeyringLines(List<String> lines) throws IOException {
        // A single bare hex line is the legacy format and is accepted as the sole active
        // key so persisted signatures made with it remain valid.
        List<String> nonBlank = lines.stream()
                .map(String::trim)
                .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                .toList();
        // Lines were trimmed and blank or '#' lines dropped first, so a file holding only comments
        // counts as empty and is refused rather than replaced.
        if (nonBlank.isEmpty()) {
            throw new IOException("Existing item HMAC keyring is empty; restore a valid keyring from backup");
        }
        // Legacy detection requires exactly one remaining line with no '='; its hex becomes the
        // DEFAULT_KEY_ID secret.
        if (nonBlank.size() == 1 && !nonBlank.get(0).contains("=")) {
            byte[] bytes = decodeHexSafe(nonBlank.get(0));
            if (bytes == null || bytes.length < 16) {
                throw new IOException("Invalid legacy item HMAC secret; existing file was preserved");
            }
            return new ItemHmacSigner(bytes);
        }
        String active = null;
        Map<String, byte[]> ring = new LinkedHashMap<>();
        for (String line : nonBlank) {
            // Each entry has the form active=<keyId>:<hex> or retired=<keyId>:<hex>; the prefix
            // only decides whether the ID becomes the active one.
            boolean isActive = line.startsWith("active=");
            if (!isActive && !line.startsWith("retired=")) {
                throw new IOException("Unrecognized item HMAC keyring entry; existing file was preserved");
            }
            String value = line.substring(line.indexOf('=') + 1).trim();
            // The first colon splits the ID from the secret; a colon at index 0 means an empty ID
            // and a missing colon gives -1, and both are rejected.
            int colon = value.indexOf(':');
            if (colon <= 0) throw new IOException("Invalid item HMAC keyring entry; expected keyId:hexSecret");
            String keyId = normalizeKeyId(value.substring(0, colon));
            byte[] secret = decodeHexSafe(value.substring(colon + 1).trim());
            if (!isValidKeyId(keyId) || secret == null || secret.length < 16) {
                throw new IOException("Invalid item HMAC key ID or secret; existing file was preserved");
            }
            // Duplicate IDs are rejected across active and retired entries alike, so one ID cannot
            // be listed twice with different secrets.
            if (ring.putIfAbsent(keyId, secret) != null) {
                throw new IOException("Duplicate item HMAC key ID '" + keyId + "'; existing file was preserved");
            }
            if (isActive) {
                // Exactly one active line is required; a second one fails here, and having none
                // fails after the loop.
                if (active != null) throw new IOException("Item HMAC keyring must have exactly one active key");
                active = keyId;
            }
        }
        if (active == null) {
            throw new IOException("Item HMAC keyring has no active key; restore it without discarding retired keys");
        }
        return new ItemHmacSigner(active, ring);
    }

    private static byte[] decodeHexSafe(String candidate) {
        try {
            // Returns null instead of throwing, so callers can map bad hex to their own error or
            // status; odd-length input and non-hex characters both end here.
            return HEX.parseHex(candidate);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    /**
     * Signs with empty provider state.
     */
    public String sign(String provider, String itemId, String behaviorId, String instanceUuid) {
        // An empty map encodes as '0:', so this matches the full overload called with an empty or
        // null state.
        return sign(provider, itemId, behaviorId, instanceUuid, Map.of());
    }

    /**
     * Produces {@code v2:<keyId>:<hex>}. The prefix fields are signed, and the provider is
     * part of the signed payload, so local Allium IDs cannot collide with IDs imported
     * from other providers.
     */
    public String sign(String provider, String itemId, String behaviorId, String instanceUuid,
                       Map<String, String> providerState) {
        Objects.requireNonNull(provider, "provider");
        Objects.requireNonNull(itemId, "itemId");
        Objects.requireNonNull(behaviorId, "behaviorId");
        Objects.requireNonNull(instanceUuid, "instanceUuid");
        // The constructor guarantees the active ID is in the keyring, so this lookup always finds
        // a secret.
        byte[] activeSecret = keyring.get(activeKeyId);
        byte[] hmac = computeMac(activeSecret, activeKeyId, provider, itemId, behaviorId, instanceUuid, providerState);
        // With key ID k1, for example, the result is v2:k1: followed by 64 lowercase hex
        // characters, which encode the 32-byte SHA-256 MAC.
        return SIGNATURE_VERSION + ":" + activeKeyId + ":" + HEX.formatHex(hmac);
    }

    public boolean verify(String provider, String itemId, String behaviorId, String instanceUuid, String candidateSignature) {
        return verifyDetailed(provider, itemId, behaviorId, instanceUuid, Map.of(), candidateSignature).isValid();
    }

    public boolean verify(String provider, String itemId, String behaviorId, String instanceUuid,
                          Map<String, String> providerState, String candidateSignature) {
        return verifyDetailed(provider, itemId, behaviorId, instanceUuid, providerState, candidateSignature).isValid();
    }

    /**
     * Verifies a signature against the keyring entry named by its embedded key ID.
     *
     * <p>Provider state is part of the authenticated payload so an otherwise-genuine
     * item signed with one state cannot be tampered with to carry a different state in
     * PersistentData.
     */
    public VerificationOutcome verifyDetailed(String provider, String itemId, String behaviorId, String instanceUuid,
                                              Map<String, String> providerState, String candidateSignature) {
        // Blank inputs return MISSING before any parsing, so a null signature never reaches split.
        if (provider == null || provider.isBlank() || itemId == null || itemId.isBlank()
                || behaviorId == null || behaviorId.isBlank()
                || instanceUuid == null || instanceUuid.isBlank()
                || candidateSignature == null || candidateSignature.isBlank()) {
            return new VerificationOutcome(VerificationStatus.MISSING, null);
        }

        String candidate = candidateSignature.trim();
        // A limit of -1 keeps trailing empty fields, so 'v2:k1:' yields three parts with an empty
        // MAC instead of two parts.
        String[] parts = candidate.split(":", -1);
        if (!SIGNATURE_VERSION.equals(parts[0])) {
            // This only labels the diagnostic: a two-part 'k1:abc' reports k1, a signature with
            // three or more parts reports its second field, and a single field reports no ID.
            String legacyKeyId = parts.length == 2
                    ? normalizeKeyId(parts[0])
                    : parts.length >= 3 ? normalizeKeyId(parts[1]) : null;
            return new VerificationOutcome(VerificationStatus.UNSUPPORTED_VERSION, legacyKeyId);
        }
        String keyId = parts.length > 1 ? normalizeKeyId(parts[1]) : null;
        // Extra colons, or an ID outside the allowed pattern, make the signature malformed rather
        // than unknown.
        if (parts.length != 3 || !isValidKeyId(keyId)) {
            return new VerificationOutcome(VerificationStatus.INVALID_MAC, keyId);
        }
        String mac = parts[2];
        // Despite its name, this is the secret for the embedded key ID, which may be a retired
        // key.
        byte[] activeSecret = keyring.get(keyId);
        if (activeSecret == null) {
            return new VerificationOutcome(VerificationStatus.UNKNOWN_KEY_ID, keyId);
        }
        // The key lookup runs before this length check, so a short MAC under an unknown ID reports
        // UNKNOWN_KEY_ID; 64 hex characters are the 32 bytes of a SHA-256 MAC.
        if (mac.length() != 64) {
            return new VerificationOutcome(VerificationStatus.INVALID_MAC, keyId);
        }
        // Uppercase hex is accepted because it is lowercased before decoding.
        byte[] candidateBytes = decodeHexSafe(mac.toLowerCase(Locale.ROOT));
        if (candidateBytes == null) {
            return new VerificationOutcome(VerificationStatus.INVALID_MAC, keyId);
        }
        byte[] expectedBytes;
        try {
            expectedBytes = computeMac(activeSecret, keyId, provider, itemId, behaviorId, instanceUuid, providerState);
        } catch (IllegalArgumentException invalidText) {
            // Field text that UTF-8 cannot encode, such as an unpaired surrogate, and state keys
            // that collide after normalization both end here as INVALID_MAC instead of propagating
            // an exception.
            return new VerificationOutcome(VerificationStatus.INVALID_MAC, keyId);
        }
        // MessageDigest.isEqual takes the same time wherever the two arrays first differ.
        boolean matches = MessageDigest.isEqual(expectedBytes, candidateBytes);
        return new VerificationOutcome(
                matches ? VerificationStatus.VALID : VerificationStatus.INVALID_MAC,
                keyId
        );
    }

    /**
     * Canonical, collision-resistant serialization of provider state.
     * Format: count, then for every sorted key: length-prefixed-key/value pair.
     */
    public static String encodeCanonicalState(Map<String, String> providerState) {
        // TreeMap orders the keys, so the same entries encode identically whatever the input map's
        // iteration order.
        TreeMap<String, String> sorted = new TreeMap<>();
        if (providerState != null) {
            for (Map.Entry<String, String> entry : providerState.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) continue;
                // Keys are trimmed and lowercased, the same way AlliumItemDefinition normalizes
                // default state; entries with a null part or an empty key are skipped.
                String key = entry.getKey().trim().toLowerCase(Locale.ROOT);
                if (key.isEmpty()) continue;
                // Two input keys that normalize alike, such as 'Color' and 'color', would be
                // ambiguous, so they throw instead of one silently winning.
                if (sorted.putIfAbsent(key, entry.getValue()) != null) {
                    throw new IllegalArgumentException("Duplicate normalized item state key '" + key + "'");
                }
            }
        }
        // For example, a map holding Color=red encodes as 1:5:color3:red; the count and length
        // prefixes keep every boundary unambiguous.
        StringBuilder encoded = new StringBuilder().append(sorted.size()).append(':');
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            appendLengthPrefixed(encoded, entry.getKey());
            appendLengthPrefixed(encoded, entry.getValue());
        }
        return encoded.toString();
    }

    private static void appendLengthPrefixed(StringBuilder payload, String value) {
        // The prefix is the UTF-16 char count, so 'ab' then 'c' gives 2:ab1:c while 'a' then 'bc'
        // gives 1:a2:bc.
        payload.append(value.length()).append(':').append(value);
    }

    private static boolean isValidKeyId(String keyId) {
        // An ID must start with a lowercase letter or digit; callers normalize first, so uppercase
        // input is lowercased rather than rejected.
        return keyId != null && keyId.matches("[a-z0-9][a-z0-9_.-]*");
    }

    public static String normalizeKeyId(String keyId) {
        // Null becomes empty, so callers can pass the result straight to isValidKeyId, which
        // rejects it.
        return keyId == null ? "" : keyId.trim().toLowerCase(Locale.ROOT);
    }

    private static byte[] computeMac(byte[] secretKey,
                                     String keyId,
                                     String providerRaw,
                                     String itemIdRaw,
                                     String behaviorIdRaw,
                                     String instanceRaw,
                                     Map<String, String> providerState
    ) {
        try {
            // Mac instances hold per-computation state, so each call gets its own.
            Mac mac = Mac.getInstance(HMAC_ALGO);
            mac.init(new SecretKeySpec(secretKey, HMAC_ALGO));
            StringBuilder payload = new StringBuilder();
            // The version and key ID are inside the MAC, so moving a signature to a different
            // version or ID prefix breaks verification.
            appendLengthPrefixed(payload, SIGNATURE_VERSION);
            appendLengthPrefixed(payload, keyId);
            appendLengthPrefixed(payload, providerRaw.trim().toLowerCase(Locale.ROOT));
            // The item ID is trimmed but keeps its case, while provider, behavior and instance are
            // lowercased; signing and verifying share this method, so they always agree.
            appendLengthPrefixed(payload, itemIdRaw.trim());
            appendLengthPrefixed(payload, behaviorIdRaw.trim().toLowerCase(Locale.ROOT));
            appendLengthPrefixed(payload, instanceRaw.trim().toLowerCase(Locale.ROOT));
            appendLengthPrefixed(payload, encodeCanonicalState(providerState));
            // A fresh CharsetEncoder reports malformed input as CharacterCodingException, whereas
            // String.getBytes would substitute replacement bytes.
            ByteBuffer encoded = StandardCharsets.UTF_8.newEncoder().encode(CharBuffer.wrap(payload));
            mac.update(encoded);
            return mac.doFinal();
        } catch (java.nio.charset.CharacterCodingException invalidUnicode) {
            throw new IllegalArgumentException("Item signature fields must contain valid Unicode", invalidUnicode);
        } catch (java.security.GeneralSecurityException e) {
            // Algorithm or key failures are not input problems, so they surface as
            // IllegalStateException, which verifyDetailed does not catch.
            throw new IllegalStateException("Failed to compute HmacSHA256 for item signature", e);
        }
    }
}
