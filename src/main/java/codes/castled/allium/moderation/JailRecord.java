/*
 * Named jail point; the constructor normalises the name and checks the location, storing the
 * location object as given.
 */
package codes.castled.allium.moderation;

import codes.castled.allium.teleport.SavedLocation;

public record JailRecord(String name, SavedLocation location) {
    public JailRecord {
        name = ModerationRepository.jailName(name);
        ModerationRepository.validateLocation(location);
    }
}
