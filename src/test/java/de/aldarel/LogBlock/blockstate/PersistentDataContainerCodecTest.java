/*
 * Tests PersistentDataContainerCodec against the in-memory container: serialize writes entries as
 * key/type/value maps, and deserialize reads them back, including after a YAML text round trip.
 * Each test builds its input with sample() or as literal YAML or maps, then checks the result.
 * restoredKeys reduces a deserialized container to its sorted key strings, so a test can tell
 * which entries were kept and which were skipped. The tests also cover bad input: values out of
 * range, malformed entries, input that is not a list, and nesting past the depth limit.
 */
package de.aldarel.LogBlock.blockstate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.MemoryPersistentDataContainer;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

class PersistentDataContainerCodecTest {
    /**
     * Dumping and then loading through SnakeYAML turns small numbers into Integer and decimals
     * into Double, so deserialize has to narrow them back to BYTE, FLOAT and the other declared
     * types.
     */
    private static final Yaml YAML = new Yaml();
    /**
     * A list of lists of strings, whose type name serializes as LIST<LIST<STRING>>.
     */
    private static final PersistentDataType<List<List<String>>, List<List<String>>> ROWS =
            PersistentDataType.LIST.listTypeFrom(PersistentDataType.LIST.listTypeFrom(PersistentDataType.STRING));
    private static final NamespacedKey INNER = key("demo:inner");

    /**
     * fromString gives null for invalid characters, so only valid literals are passed here.
     */
    private static NamespacedKey key(String key) {
        return NamespacedKey.fromString(key);
    }

    /**
     * The nested owner container comes from the adapter context and holds 9_000_000_000, which is
     * above Integer.MAX_VALUE (2147483647), so it only fits if kept as a LONG.
     */
    private static PersistentDataContainer sample() {
        PersistentDataContainer container = new MemoryPersistentDataContainer();
        PersistentDataContainer owner = container.getAdapterContext().newPersistentDataContainer();
        owner.set(key("demo:id"), PersistentDataType.LONG, 9_000_000_000L);
        container.set(key("demo:rows"), ROWS, List.of(List.of("a", "b"), List.of("c")));
        container.set(key("demo:owner"), PersistentDataType.TAG_CONTAINER, owner);
        container.set(key("demo:bytes"), PersistentDataType.BYTE_ARRAY, new byte[] {1, -2});
        container.set(key("demo:ratio"), PersistentDataType.FLOAT, 0.5f);
        container.set(key("demo:level"), PersistentDataType.BYTE, (byte) 7);
        container.set(key("demo:tags"), PersistentDataType.LIST.listTypeFrom(PersistentDataType.STRING), List.of("x"));
        return container;
    }

    /**
     * Sorting makes the result independent of the key set's iteration order.
     */
    private static List<String> restoredKeys(Object serialized) {
        PersistentDataContainer container = new MemoryPersistentDataContainer();
        PersistentDataContainerCodec.deserialize(container, serialized);
        return container.getKeys().stream().map(NamespacedKey::toString).sorted().toList();
    }

    @Test
    void serializeGivesTheEntriesSortedByKeyWithTypeNamesAndPlainValues() {
        // The expected order is alphabetical by key string, from demo:bytes to demo:tags. The byte
        // array becomes a list of Byte, and the nested container becomes its own entry list.
        assertEquals(List.of(
                Map.of("key", "demo:bytes", "type", "BYTE_ARRAY", "value", List.of((byte) 1, (byte) -2)),
                Map.of("key", "demo:level", "type", "BYTE", "value", (byte) 7),
                Map.of("key", "demo:owner", "type", "TAG_CONTAINER", "value",
                        List.of(Map.of("key", "demo:id", "type", "LONG", "value", 9_000_000_000L))),
                Map.of("key", "demo:ratio", "type", "FLOAT", "value", 0.5f),
                Map.of("key", "demo:rows", "type", "LIST<LIST<STRING>>", "value",
                        List.of(List.of("a", "b"), List.of("c"))),
                Map.of("key", "demo:tags", "type", "LIST<STRING>", "value", List.of("x"))),
                PersistentDataContainerCodec.serialize(sample()));
    }

    @Test
    void deserializeRestoresEntriesReadFromYamlAndDropsTheKeysHeldBefore() {
        PersistentDataContainer container = new MemoryPersistentDataContainer();
        // This key is not in the serialized data, so the assertion on the key sets shows that
        // deserialize removes it.
        container.set(key("demo:old"), PersistentDataType.STRING, "gone");
        PersistentDataContainerCodec.deserialize(container,
                YAML.load(YAML.dump(PersistentDataContainerCodec.serialize(sample()))));

        assertEquals(sample().getKeys(), container.getKeys());
        assertEquals((byte) 7, container.get(key("demo:level"), PersistentDataType.BYTE));
        assertEquals(0.5f, container.get(key("demo:ratio"), PersistentDataType.FLOAT));
        assertArrayEquals(new byte[] {1, -2}, container.get(key("demo:bytes"), PersistentDataType.BYTE_ARRAY));
        assertEquals(9_000_000_000L, container.get(key("demo:owner"),
                PersistentDataType.TAG_CONTAINER).get(key("demo:id"), PersistentDataType.LONG));
        assertEquals(List.of(List.of("a", "b"), List.of("c")), container.get(key("demo:rows"), ROWS));
    }

    @Test
    void integralValuesOutOfRangeOrNotWholeAreRejected() {
        // For BYTE, -128 is the lowest allowed value and is kept, while 128 is one past the top
        // and is dropped. 1.5 is not whole, and 9223372036854775808 is one above Long.MAX_VALUE.
        assertEquals(List.of("demo:min"), restoredKeys(YAML.load("""
                - {key: "demo:min", type: BYTE, value: -128}
                - {key: "demo:over", type: BYTE, value: 128}
                - {key: "demo:fraction", type: INTEGER, value: 1.5}
                - {key: "demo:big", type: LONG, value: 9223372036854775808}
                """)));
    }

    @Test
    void malformedEntriesAreSkippedAndTheOthersRestored() {
        // One bad entry does not stop the rest: a non-map item, a key with a space and capitals
        // (fromString gives null), an empty key (fromString throws), an unknown type, a missing
        // value and a null array element are each skipped.
        assertEquals(List.of("demo:ok"), restoredKeys(YAML.load("""
                - not an entry
                - {key: "Bad Key", type: STRING, value: x}
                - {key: "", type: STRING, value: x}
                - {key: "demo:type", type: CHAR, value: x}
                - {key: "demo:none", type: STRING}
                - {key: "demo:null", type: BYTE_ARRAY, value: [1, null]}
                - {key: "demo:ok", type: STRING, value: kept}
                """)));
    }

    @Test
    void inputThatIsNotAListThrowsAndLeavesTheContainerAsItWas() {
        PersistentDataContainer container = sample();
        // A map is passed where a list of entries is expected.
        assertThrows(IllegalArgumentException.class,
                () -> PersistentDataContainerCodec.deserialize(container, Map.of("key", "demo:level")));
        // Comparing serialized forms with a fresh sample shows that no key was removed or changed
        // before the exception.
        assertEquals(PersistentDataContainerCodec.serialize(sample()),
                PersistentDataContainerCodec.serialize(container));
    }

    @Test
    void nestingPastMaxDepthIsRefused() {
        // After the loop, the BYTE is wrapped in 32 lists and its type reads LIST<…> 32 times.
        // demo:past adds one more level and must be refused.
        Object value = (byte) 1;
        String type = "BYTE";
        for (int i = 0; i < 32; i++) {
            value = List.of(value);
            type = "LIST<" + type + ">";
        }
        assertEquals(List.of("demo:max"), restoredKeys(List.of(Map.of("key", "demo:max", "type", type, "value", value),
                Map.of("key", "demo:past", "type", "LIST<" + type + ">", "value", List.of(value)))));

        // 34 nested containers: both directions keep 32 levels below the top and leave out the rest.
        List<?> entries = List.of();
        PersistentDataContainer top = new MemoryPersistentDataContainer();
        PersistentDataContainer container = top;
        for (int i = 0; i < 34; i++) {
            entries = List.of(Map.of("key", "demo:inner", "type", "TAG_CONTAINER", "value", entries));
            PersistentDataContainer inner = new MemoryPersistentDataContainer();
            container.set(INNER, PersistentDataType.TAG_CONTAINER, inner);
            container = inner;
        }
        int serializedLevels = 0;
        // Each step moves into the first entry's value, and the loop stops at the first empty
        // list, so the count equals the number of container levels written.
        for (List<?> level = PersistentDataContainerCodec.serialize(top); !level.isEmpty(); serializedLevels++) {
            level = (List<?>) ((Map<?, ?>) level.getFirst()).get("value");
        }
        PersistentDataContainer restored = new MemoryPersistentDataContainer();
        PersistentDataContainerCodec.deserialize(restored, entries);
        int restoredLevels = 0;
        // Follows INNER downward through the restored containers, counting one for each nested
        // container found.
        while (restored.has(INNER, PersistentDataType.TAG_CONTAINER)) {
            restored = restored.get(INNER, PersistentDataType.TAG_CONTAINER);
            restoredLevels++;
        }
        // Asserting both counts together reports both numbers when the test fails.
        assertEquals(List.of(32, 32), List.of(serializedLevels, restoredLevels));
    }
}
