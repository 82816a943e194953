// Stand-in for the game server's API, written from the calls of PersistentDataContainerCodec;
// a real server provides this interface.
package org.bukkit.persistence;

public interface PersistentDataAdapterContext {
    PersistentDataContainer newPersistentDataContainer();
}
