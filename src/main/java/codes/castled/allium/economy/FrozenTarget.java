package codes.castled.allium.economy;

import java.util.UUID;

/** Snapshot of an online player's id and name, taken before the asynchronous /tax impose work runs. */
record FrozenTarget(UUID uuid, String name) {}
