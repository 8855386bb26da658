// Stand-in for the Paper API (org.bukkit.inventory.meta.MusicInstrumentMeta): a goat horn's instrument.
package org.bukkit.inventory.meta;

import org.bukkit.MusicInstrument;

public interface MusicInstrumentMeta extends ItemMeta {
    MusicInstrument getInstrument();
}
