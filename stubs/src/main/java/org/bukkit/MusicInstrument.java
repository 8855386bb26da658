// Stand-in for the Paper API (org.bukkit.MusicInstrument): shell (a goat horn's sound; no call makes one).
package org.bukkit;

public abstract class MusicInstrument {
}
