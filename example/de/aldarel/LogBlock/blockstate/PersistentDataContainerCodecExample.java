package de.aldarel.LogBlock.blockstate;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.persistence.MemoryPersistentDataContainer;
import org.bukkit.persistence.PersistentDataContainer;
import org.yaml.snakeyaml.Yaml;

/**
 * Plays the server's part: restores a container from the value under KEY in the YAML file named by
 * the first argument, then prints that container's entries as YAML under KEY.
 */
public final class PersistentDataContainerCodecExample {
    private PersistentDataContainerCodecExample() {
    }

    public static void main(String[] args) throws IOException {
        Yaml yaml = new Yaml();
        Map<?, ?> block;
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
            block = yaml.load(reader);
        }
        PersistentDataContainer container = new MemoryPersistentDataContainer();
        PersistentDataContainerCodec.deserialize(container, block.get(PersistentDataContainerCodec.KEY));
        System.out.print(yaml.dump(
                Map.of(PersistentDataContainerCodec.KEY, PersistentDataContainerCodec.serialize(container))));
    }
}
