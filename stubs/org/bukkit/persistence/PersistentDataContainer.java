// Stand-in for the game server's API, written from the calls of PersistentDataContainerCodec;
// a real server provides this interface.
package org.bukkit.persistence;

import java.util.Set;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    Set<NamespacedKey> getKeys();

    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    void remove(NamespacedKey key);

    PersistentDataAdapterContext getAdapterContext();
}
