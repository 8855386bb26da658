/*
 * Creates the CraftEngine-backed renderer and listener behind the common renderer and listener
 * types. Callers outside this package then get plain interface types back, and the class cannot be
 * instantiated.
 */
package codes.castled.allium.harvest.crop.craftengine;

import codes.castled.allium.harvest.crop.CropBlockRenderer;
import codes.castled.allium.harvest.crop.CropInstanceService;
import codes.castled.allium.harvest.crop.def.CropRegistry;

import java.util.logging.Logger;

import org.bukkit.event.Listener;

public final class CraftEngineSupport {

  private CraftEngineSupport() {
  }

  public static CropBlockRenderer createBlockRenderer(Logger logger) {
    return new CraftEngineBlockService(logger);
  }

  public static Listener createCropListener(CropInstanceService instances, CropRegistry registry) {
    return new CraftEngineCropListener(instances, registry);
  }
}
