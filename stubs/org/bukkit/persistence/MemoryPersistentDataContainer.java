// Stand-in for the part of the game server that holds a container's values; a real server
// provides its own container class. This one keeps them in memory.
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;

public final class MemoryPersistentDataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new HashMap<>();

    @Override
    public Set<NamespacedKey> getKeys() {
        return Set.copyOf(values.keySet());
    }

    /**
     * Looks at the outer level only, as the server does: a list of lists answers true for every type
     * of a list of lists.
     */
    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.holds(values.get(key));
    }

    /**
     * Checks the whole value and throws IllegalArgumentException where it is not of the type.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value != null && !type.fits(value)) {
            throw new IllegalArgumentException("The value under " + key + " is of another type");
        }
        return (C) value;
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, value);
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    @Override
    public PersistentDataAdapterContext getAdapterContext() {
        return MemoryPersistentDataContainer::new;
    }
}
