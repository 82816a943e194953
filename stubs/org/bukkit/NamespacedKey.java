// Stand-in for the game server's API, written from the calls of PersistentDataContainerCodec;
// a real server provides this class.
package org.bukkit;

import java.util.regex.Pattern;

public record NamespacedKey(String namespace, String key) {
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9._/-]+");

    /**
     * Reads "namespace:key", or a bare "key" in the namespace minecraft. Gives null for other
     * characters and throws IllegalArgumentException for an empty string.
     */
    public static NamespacedKey fromString(String string) {
        if (string.isEmpty()) {
            throw new IllegalArgumentException("Empty namespaced key");
        }
        int colon = string.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : string.substring(0, colon);
        String key = string.substring(colon + 1);
        if (!NAMESPACE.matcher(namespace).matches() || !KEY.matcher(key).matches()) {
            return null;
        }
        return new NamespacedKey(namespace, key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
