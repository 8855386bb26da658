/*
 * Reads and rewrites offline players' .dat files so that an edit never races a login or another
 * edit of the same player. A map holds one LockState per UUID with online, fence and I/O flags.
 * Login code calls beginLoginFence, then markOnline or clearLoginFence, and markOffline on quit;
 * load and save throw LoginFencedException while the player is online, fenced or has a fence
 * pending. load returns the raw bytes with their SHA-256, and save takes that hash back as a
 * compare-and-swap token, writing through a temp file and checking DataVersion and BukkitValues at
 * each stage.
 */
package codes.castled.allium.moderation;

import codes.castled.allium.mail.PlayerDataReceiptProof;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import org.bukkit.inventory.ItemStack;

public final class OfflinePlayerDataStore {
    /**
     * Upper bound of 8 * 1024 * 1024 = 8,388,608 bytes, applied to every file read through
     * readBoundedFile and to codec output before it is written.
     */
    public static final long MAX_COMPRESSED_BYTES = 8L * 1024L * 1024L;

    private final Path playerDataDir;
    private final PlayerDataCodec codec;
    /**
     * One LockState per UUID, created on first use by lockState and never removed in this class;
     * its monitor guards all of that UUID's flags and is the object that wait and notifyAll run
     * on.
     */
    private final ConcurrentHashMap<UUID, LockState> locks = new ConcurrentHashMap<>();

    public OfflinePlayerDataStore(Path playerDataDir, PlayerDataCodec codec) {
        // Stored absolute and normalized so the startsWith and getParent checks in
        // resolvePlayerFile and save compare paths of the same form.
        this.playerDataDir = Objects.requireNonNull(playerDataDir, "playerDataDir").toAbsolutePath().normalize();
        this.codec = Objects.requireNonNull(codec, "codec");
    }

    public Path playerDataDir() {
        return playerDataDir;
    }

    public int currentDataVersion() {
        return codec.currentDataVersion();
    }

    public void runCodecSelfTest() throws IOException {
        codec.selfTest();
    }

    public Path resolvePlayerFile(UUID uuid) throws IOException {
        Objects.requireNonNull(uuid, "uuid");
        Path resolved = playerDataDir.resolve(uuid + ".dat").normalize();
        // Accepts only a file directly inside playerDataDir; any path that climbs out or lands in
        // a subdirectory is refused.
        if (!resolved.startsWith(playerDataDir) || !resolved.getParent().equals(playerDataDir)) {
            throw new IOException("Refusing invalid player data path for " + uuid);
        }
        return resolved;
    }

    /**
     * Waits up to timeoutMillis for a running save to finish, then sets loginFenced so no new load
     * or save can start. While it waits, pendingLoginFences is already raised, which blocks new
     * loads and saves and makes isOnlineOrFenced true. The finally lowers the count and wakes
     * waiters whether the fence was set or the wait timed out. A negative timeout counts as zero,
     * so it throws at once if a write is in flight and succeeds at once otherwise.
     */
    public void beginLoginFence(UUID uuid, long timeoutMillis) throws InterruptedException, TimeoutException {
        Objects.requireNonNull(uuid, "uuid");
        LockState state = lockState(uuid);
        // Deadline in nanoseconds; for example, timeoutMillis 2000 puts it 2,000,000,000 ns after
        // now.
        long deadline = System.nanoTime() + Math.max(0L, timeoutMillis) * 1_000_000L;
        synchronized (state) {
            state.pendingLoginFences++;
            try {
                while (state.writeInFlight) {
                    long remainingNanos = deadline - System.nanoTime();
                    if (remainingNanos <= 0L) {
                        throw new TimeoutException("Timed out waiting for offline player data write for " + uuid);
                    }
                    // Rounds the remaining time up to whole milliseconds and waits at least 1 ms,
                    // because wait(0) would block with no limit; 1,500,000 ns left gives
                    // (1,500,000 + 999,999) / 1,000,000 = 2 ms. The loop re-checks writeInFlight
                    // after every wakeup, spurious ones included.
                    long waitMs = Math.max(1L, (remainingNanos + 999_999L) / 1_000_000L);
                    state.wait(waitMs);
                }
                state.loginFenced = true;
            } finally {
                state.pendingLoginFences--;
                state.notifyAll();
            }
        }
    }

    /**
     * Drops a fence whose login did not finish. A player already marked online is left alone,
     * because markOnline has cleared the fence and the online flag alone blocks I/O. It never
     * creates a LockState.
     */
    public void clearLoginFence(UUID uuid) {
        if (uuid == null) return;
        LockState state = locks.get(uuid);
        if (state == null) return;
        synchronized (state) {
            if (!state.online) {
                state.loginFenced = false;
                state.notifyAll();
            }
        }
    }

    /**
     * Creates the state if absent, so an online player blocks load and save even when no fence
     * came first; the online flag takes over from the fence.
     */
    public void markOnline(UUID uuid) {
        if (uuid == null) return;
        LockState state = lockState(uuid);
        synchronized (state) {
            state.online = true;
            state.loginFenced = false;
            state.notifyAll();
        }
    }

    /**
     * Clears both blocking flags so offline edits may start again; a UUID with no state needs
     * nothing done.
     */
    public void markOffline(UUID uuid) {
        if (uuid == null) return;
        LockState state = locks.get(uuid);
        if (state == null) return;
        synchronized (state) {
            state.online = false;
            state.loginFenced = false;
            state.notifyAll();
        }
    }

    /**
     * A UUID that has never been seen reports false.
     */
    public boolean isOnlineOrFenced(UUID uuid) {
        if (uuid == null) return false;
        LockState state = locks.get(uuid);
        if (state == null) return false;
        synchronized (state) {
            return state.online || state.loginFenced || state.pendingLoginFences > 0;
        }
    }

    public boolean isWriteInFlight(UUID uuid) {
        if (uuid == null) return false;
        LockState state = locks.get(uuid);
        if (state == null) return false;
        synchronized (state) {
            return state.writeInFlight;
        }
    }

    /**
     * Claims the UUID's I/O slot, waiting in 50 ms steps while another load or save holds it, and
     * throws LoginFencedException as soon as the player is online, fenced or pending. It rejects a
     * file whose DataVersion is newer than the server's before decoding, then returns the raw
     * bytes with their SHA-256 for a later save. ioActive is cleared in the finally, even when an
     * exception is thrown.
     */
    public LoadedSnapshot load(UUID uuid, InspectionLayout.InspectionType type) throws IOException {
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(type, "type");
        LockState state = lockState(uuid);
        synchronized (state) {
            // Uses timed waits and checks the fence flags inside the loop, so a login that arrives
            // while this caller waits makes it give up instead of queueing behind the current I/O.
            while (state.ioActive) {
                if (state.loginFenced || state.online || state.pendingLoginFences > 0) {
                    throw new LoginFencedException(uuid);
                }
                try {
                    state.wait(50L);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted waiting for player data lock", interrupted);
                }
            }
            // Repeated after the loop because the loop body never runs when the slot was already
            // free.
            if (state.loginFenced || state.online || state.pendingLoginFences > 0) {
                throw new LoginFencedException(uuid);
            }
            // Only the flag is set under the monitor; the disk work runs outside it, so fence and
            // online calls are not held up by file I/O.
            state.ioActive = true;
        }
        try {
            Path target = resolvePlayerFile(uuid);
            if (!Files.isRegularFile(target)) {
                throw new FileNotFoundException("Player data file does not exist: " + target.getFileName());
            }
            byte[] rawBytes = readBoundedFile(target);
            // The header inspection supplies the version, BukkitValues and selected slot;
            // codec.read below supplies only the decoded slots.
            PlayerDataReceiptProof.Snapshot proof = PlayerDataReceiptProof.inspect(rawBytes);
            int currentVersion = codec.currentDataVersion();
            if (proof.dataVersion() > currentVersion) {
                throw new PlayerDataCodec.DataVersionTooNewException(proof.dataVersion(), currentVersion);
            }
            PlayerDataCodec.LoadedData decoded = codec.read(rawBytes, type);
            // Hash of the exact bytes read; save expects this value back as expectedHash.
            byte[] hash = sha256(rawBytes);
            return new LoadedSnapshot(
                    uuid,
                    proof.dataVersion(),
                    rawBytes,
                    hash,
                    proof.bukkitValues(),
                    decoded.slots(),
                    proof.selectedItemSlot());
        } finally {
            synchronized (state) {
                state.ioActive = false;
                state.notifyAll();
            }
        }
    }

    /**
     * Writes editedSlots over baseRawBytes and replaces the file only if its current SHA-256 still
     * equals expectedHash. Order: claim the slot with writeInFlight, check the hash, encode,
     * verify in memory, write the temp file and fsync it, read it back, verify and decode it, then
     * recheck the fences and the hash under the monitor and move. The returned bytes and hash can
     * serve as the base and token for a further save.
     */
    public SavedSnapshot save(UUID uuid, InspectionLayout.InspectionType type, byte[] expectedHash,
                              byte[] baseRawBytes, Map<String, String> expectedBukkitValues,
                              ItemStack[] editedSlots) throws IOException {
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(expectedHash, "expectedHash");
        Objects.requireNonNull(baseRawBytes, "baseRawBytes");
        Objects.requireNonNull(expectedBukkitValues, "expectedBukkitValues");
        Objects.requireNonNull(editedSlots, "editedSlots");

        LockState state = lockState(uuid);
        synchronized (state) {
            while (state.ioActive) {
                if (state.loginFenced || state.online || state.pendingLoginFences > 0) {
                    throw new LoginFencedException(uuid);
                }
                try {
                    state.wait(50L);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted waiting for player data lock", interrupted);
                }
            }
            if (state.loginFenced || state.online || state.pendingLoginFences > 0) {
                throw new LoginFencedException(uuid);
            }
            state.ioActive = true;
            // Only save sets writeInFlight, and beginLoginFence waits on it; a read sets only
            // ioActive, so a login is never held back by a load.
            state.writeInFlight = true;
        }

        Path target = resolvePlayerFile(uuid);
        // The random UUID suffix, together with CREATE_NEW below, gives each save its own temp
        // file.
        Path temp = playerDataDir.resolve(uuid + ".dat." + UUID.randomUUID() + ".tmp").normalize();
        if (!temp.startsWith(playerDataDir) || !temp.getParent().equals(playerDataDir)) {
            // The slot is already claimed here and the try/finally below does not cover this
            // throw, so it is released by hand.
            releaseWriteState(state);
            throw new IOException("Invalid temp path");
        }

        try {
            // An early hash check skips encoding and writing when the file has already changed;
            // the check is repeated just before the move.
            verifyTargetMatchesCas(target, expectedHash);

            // The expected version comes from the base bytes, not from the current file; each
            // later stage must produce exactly this version, so a codec that changes it fails with
            // DataVersionRewriteException.
            int expectedDataVersion = PlayerDataReceiptProof.inspect(baseRawBytes).dataVersion();
            int currentVersion = codec.currentDataVersion();
            if (expectedDataVersion > currentVersion) {
                throw new PlayerDataCodec.DataVersionTooNewException(expectedDataVersion, currentVersion);
            }

            byte[] updatedBytes = codec.write(baseRawBytes, type, editedSlots);
            // Output above the cap is refused, because readBoundedFile would reject it on
            // read-back and on the next load.
            if (updatedBytes.length > MAX_COMPRESSED_BYTES) {
                throw new IOException("Updated player data exceeds compressed size bound");
            }

            PlayerDataReceiptProof.Snapshot memProof = PlayerDataReceiptProof.inspect(updatedBytes);
            verifyPreservedMetadata(memProof, expectedBukkitValues, expectedDataVersion, currentVersion, "memory output");

            try (FileChannel channel = FileChannel.open(temp,
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                ByteBuffer buf = ByteBuffer.wrap(updatedBytes);
                while (buf.hasRemaining()) {
                    channel.write(buf);
                }
                // force(true) flushes both data and metadata to the device before the read-back
                // and the move.
                channel.force(true);
            }

            byte[] tempReadBack = readBoundedFile(temp);
            PlayerDataReceiptProof.Snapshot tempProof = PlayerDataReceiptProof.inspect(tempReadBack);
            verifyPreservedMetadata(tempProof, expectedBukkitValues, expectedDataVersion, currentVersion, "temp read-back");
            // The result is discarded; this call only proves that the written temp file decodes
            // for this inspection type, and a failure leaves the target untouched.
            codec.read(tempReadBack, type);

            // pendingLoginFences is left out here, because a pending fence is itself waiting for
            // this write to end; an online mark made during the write still stops the move.
            synchronized (state) {
                if (state.loginFenced || state.online) {
                    throw new LoginFencedException(uuid);
                }
                // The second hash check and the move both run while holding the monitor, so no
                // fence or online change can fall between them.
                verifyTargetMatchesCas(target, expectedHash);
                try {
                    Files.move(temp, target,
                            StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (AtomicMoveNotSupportedException fallback) {
                    Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
                }
                // Inspects the file now at the target path, so the check covers what was actually
                // stored.
                PlayerDataReceiptProof.Snapshot postMove = PlayerDataReceiptProof.inspect(target);
                verifyPreservedMetadata(postMove, expectedBukkitValues, expectedDataVersion, currentVersion, "post-move");
            }

            return new SavedSnapshot(updatedBytes, sha256(updatedBytes));
        } finally {
            try {
                // After a successful move the temp file is gone and this does nothing; after a
                // failure it removes the partial file. Delete errors are dropped so they do not
                // replace the original exception.
                Files.deleteIfExists(temp);
            } catch (IOException ignored) {
            }
            releaseWriteState(state);
        }
    }

    private void releaseWriteState(LockState state) {
        synchronized (state) {
            state.writeInFlight = false;
            state.ioActive = false;
            state.notifyAll();
        }
    }

    /**
     * Reads the whole file and compares its SHA-256 with MessageDigest.isEqual. A missing file
     * gives FileNotFoundException and a different hash gives CasConflictException; both are
     * IOException subtypes that callers can tell apart.
     */
    private static void verifyTargetMatchesCas(Path target, byte[] expectedHash) throws IOException {
        if (!Files.isRegularFile(target)) {
            throw new FileNotFoundException("Player data file disappeared: " + target.getFileName());
        }
        byte[] actualHash = sha256(readBoundedFile(target));
        if (!MessageDigest.isEqual(actualHash, expectedHash)) {
            throw new CasConflictException("Player data changed concurrently on disk for "
                    + target.getFileName());
        }
    }

    /**
     * Checks run in this order: a version above the server's is a plain IOException, any other
     * version change is DataVersionRewriteException, and the map is compared with Map.equals, so
     * entry order is ignored but any added, removed or changed key fails; stage names the step in
     * the messages.
     */
    private static void verifyPreservedMetadata(PlayerDataReceiptProof.Snapshot proof,
                                                Map<String, String> expectedBukkitValues,
                                                int expectedDataVersion,
                                                int currentDataVersion,
                                                String stage) throws IOException {
        if (proof.dataVersion() > currentDataVersion) {
            throw new IOException("Invalid DataVersion after " + stage + ": " + proof.dataVersion());
        }
        if (proof.dataVersion() != expectedDataVersion) {
            throw new DataVersionRewriteException(expectedDataVersion, proof.dataVersion());
        }
        if (!expectedBukkitValues.equals(proof.bukkitValues())) {
            throw new IOException("BukkitValues mismatch during " + stage + " verification");
        }
    }

    private static byte[] readBoundedFile(Path file) throws IOException {
        // The size is checked before reading so a huge file never gets allocated; the length is
        // checked again after reading because the file can grow between the two calls.
        long size = Files.size(file);
        if (size > MAX_COMPRESSED_BYTES) {
            throw new IOException("Compressed player data file exceeds " + MAX_COMPRESSED_BYTES + " bytes: " + size);
        }
        byte[] bytes = Files.readAllBytes(file);
        if (bytes.length > MAX_COMPRESSED_BYTES) {
            throw new IOException("Compressed player data file exceeds " + MAX_COMPRESSED_BYTES + " bytes");
        }
        return bytes;
    }

    /**
     * SHA-256 is a required algorithm on every Java platform, so this catch marks a state that
     * should not occur, not a recoverable error.
     */
    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException oops) {
            throw new AssertionError("SHA-256 unavailable", oops);
        }
    }

    private LockState lockState(UUID uuid) {
        // computeIfAbsent hands every caller the same LockState even when first calls for a UUID
        // race.
        return locks.computeIfAbsent(uuid, ignored -> new LockState());
    }

    /**
     * sha256 is the hash of rawBytes; save takes both back as its token and its base.
     */
    public record LoadedSnapshot(UUID uuid,
                                 int dataVersion,
                                 byte[] rawBytes,
                                 byte[] sha256,
                                 Map<String, String> bukkitValues,
                                 ItemStack[] slots,
                                 int selectedItemSlot) {}

    public record SavedSnapshot(byte[] rawBytes, byte[] sha256) {}

    public static final class CasConflictException extends IOException {
        public CasConflictException(String message) {
            super(message);
        }
    }

    public static final class LoginFencedException extends IOException {
        public LoginFencedException(UUID uuid) {
            super("Target player " + uuid + " is online or logging in");
        }
    }

    public static final class DataVersionRewriteException extends IOException {
        private final int expectedVersion;
        private final int rewrittenVersion;

        public DataVersionRewriteException(int expectedVersion, int rewrittenVersion) {
            super("Refusing offline player data save: would rewrite DataVersion from "
                    + expectedVersion + " to " + rewrittenVersion);
            this.expectedVersion = expectedVersion;
            this.rewrittenVersion = rewrittenVersion;
        }

        public int expectedVersion() {
            return expectedVersion;
        }

        public int rewrittenVersion() {
            return rewrittenVersion;
        }
    }

    /**
     * All fields are read and written only while holding this instance's monitor.
     * pendingLoginFences counts beginLoginFence calls still waiting, ioActive admits one load or
     * save at a time, and writeInFlight is set only by save.
     */
    private static final class LockState {
        boolean online;
        boolean loginFenced;
        int pendingLoginFences;
        boolean ioActive;
        boolean writeInFlight;
    }
}
