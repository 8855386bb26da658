package codes.castled.allium.item.provider;

import java.util.List;
import java.util.Set;

/** Optional provider diagnostic that reports configuration warnings. */
public interface ProviderConfigurationDiagnostics {
    /**
     * @param managedIds provider ids that have an appearance binding in the item service
     */
    List<String> configurationWarnings(Set<String> managedIds) throws ReflectiveOperationException;
}
