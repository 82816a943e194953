/*
 * Converts a Bukkit persistent data container into plain lists and maps of key, type id and value,
 * suitable for YAML, and rebuilds a container from that form. On the way out, serialize visits
 * keys in sorted order and readEntry finds each key's type by probing the known primitive types,
 * then list types nested one level deeper per round. encode turns arrays into boxed lists and
 * recurses into nested containers. On the way in, deserialize empties the container, parses each
 * type id, decodes the value and sets it, skipping malformed entries. MAX_DEPTH caps nesting on
 * both paths through checkDepth.
 */
package de.aldarel.LogBlock.blockstate;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

final class PersistentDataContainerCodec {
    static final String KEY = "persistentData";
    /**
     * Limits container and list nesting together: checkDepth throws IllegalArgumentException
     * beyond it, and readEntry and parseType stop probing or parsing list levels past it.
     */
    private static final int MAX_DEPTH = 32;
    /**
     * Order matters because readEntry keeps the first type whose has() and get() succeed. A null
     * element marks a non-list type.
     */
    private static final List<ValueType> PRIMITIVES = List.of(
            new ValueType("BYTE", PersistentDataType.BYTE, null),
            new ValueType("SHORT", PersistentDataType.SHORT, null),
            new ValueType("INTEGER", PersistentDataType.INTEGER, null),
            new ValueType("LONG", PersistentDataType.LONG, null),
            new ValueType("FLOAT", PersistentDataType.FLOAT, null),
            new ValueType("DOUBLE", PersistentDataType.DOUBLE, null),
            new ValueType("STRING", PersistentDataType.STRING, null),
            new ValueType("BYTE_ARRAY", PersistentDataType.BYTE_ARRAY, null),
            new ValueType("INTEGER_ARRAY", PersistentDataType.INTEGER_ARRAY, null),
            new ValueType("LONG_ARRAY", PersistentDataType.LONG_ARRAY, null),
            new ValueType("TAG_CONTAINER", PersistentDataType.TAG_CONTAINER, null));

    private PersistentDataContainerCodec() {
    }

    static List<Map<String, Object>> serialize(PersistentDataContainer container) {
        return serialize(container, 0);
    }

    /**
     * Sorting by the key's string form gives the same entry order for the same data. Keys whose
     * type readEntry cannot determine are left out rather than failing the whole container.
     */
    private static List<Map<String, Object>> serialize(PersistentDataContainer container, int depth) {
        checkDepth(depth);
        List<Map<String, Object>> entries = new ArrayList<>();
        for (NamespacedKey key : container.getKeys().stream().sorted(Comparator.comparing(NamespacedKey::toString))
                .toList()) {
            Map<String, Object> entry = readEntry(container, key, depth);
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * Returns a map with the key, the type id and the encoded value, or null when no probed type
     * fits. A key holding lists of lists of strings is found in round two as LIST<LIST<STRING>>.
     * An exception from has() or get() counts as a type mismatch.
     */
    private static Map<String, Object> readEntry(PersistentDataContainer container, NamespacedKey key, int depth) {
        List<ValueType> candidates = PRIMITIVES;
        // The bound spends the remaining depth budget on list levels: at container depth 30 only
        // rounds 0, 1 and 2 are tried.
        for (int listDepth = 0; listDepth + depth <= MAX_DEPTH; listDepth++) {
            for (ValueType type : candidates) {
                try {
                    if (!container.has(key, type.apiType())) {
                        continue;
                    }
                    Object value = container.get(key, type.apiType());
                    if (value == null) {
                        continue;
                    }
                    return Map.of("key", key.toString(), "type", type.id(), "value", encode(type, value, depth));
                } catch (IllegalArgumentException | ClassCastException | UnsupportedOperationException ignored) {
                    // Try the next known type.
                }
            }
            try {
                // After the single-list round fails, the key is probed with a doubly wrapped BYTE
                // list type. If that returns false, deeper rounds are skipped. An exception from
                // this probe also ends the search.
                if (listDepth == 1 && !container.has(key, PRIMITIVES.getFirst().list().list().apiType())) {
                    return null;
                }
            } catch (IllegalArgumentException | UnsupportedOperationException ignored) {
                return null;
            }
            // Each candidate is wrapped one level deeper, and element keeps the previous type, so
            // id() can rebuild the nested name.
            candidates = candidates.stream().map(ValueType::list).toList();
        }
        return null;
    }

    /**
     * Returns YAML-friendly values: nested containers become entry lists one depth deeper, and
     * lists are encoded element by element with their element type. Primitive arrays become boxed
     * lists.
     */
    private static Object encode(ValueType type, Object value, int depth) {
        checkDepth(depth);
        switch (type.name()) {
        case "TAG_CONTAINER":
            return serialize((PersistentDataContainer) value, depth + 1);
        case "LIST":
            List<Object> encoded = new ArrayList<>();
            for (Object element : (List<?>) value) {
                encoded.add(encode(type.element(), element, depth + 1));
            }
            return encoded;
        case "BYTE_ARRAY":
            List<Byte> bytes = new ArrayList<>();
            for (byte element : (byte[]) value) {
                bytes.add(element);
            }
            return bytes;
        case "INTEGER_ARRAY":
            List<Integer> integers = new ArrayList<>();
            for (int element : (int[]) value) {
                integers.add(element);
            }
            return integers;
        case "LONG_ARRAY":
            List<Long> longs = new ArrayList<>();
            for (long element : (long[]) value) {
                longs.add(element);
            }
            return longs;
        default:
            // Scalars are cast to the data type's primitive class, such as Integer for INTEGER or
            // String for STRING.
            return type.apiType().getPrimitiveType().cast(value);
        }
    }

    /**
     * The input is checked to be a list before anything is removed, so a non-list leaves the
     * container untouched. Keys are copied first so that removing them does not change the set
     * being iterated. Entries that fail to decode are dropped, so the result can hold fewer keys
     * than the input.
     */
    static void deserialize(PersistentDataContainer container, Object serialized) {
        List<?> entries = requireList(serialized);
        for (NamespacedKey key : new HashSet<>(container.getKeys())) {
            container.remove(key);
        }
        readEntries(container, entries, 0);
    }

    private static void readEntries(PersistentDataContainer container, List<?> entries, int depth) {
        checkDepth(depth);
        for (Object entry : entries) {
            try {
                // Skips entries that are not maps or lack a string key or type.
                if (!(entry instanceof Map<?, ?> values) || !(values.get("key") instanceof String keyString)
                        || !(values.get("type") instanceof String typeString)) {
                    continue;
                }
                // fromString yields null for an unparseable key, which the next check skips.
                NamespacedKey key = NamespacedKey.fromString(keyString);
                ValueType type = parseType(typeString);
                if (key == null || type == null) {
                    continue;
                }
                // decode failures, including depth overflow in nested containers, surface as one
                // of the caught exceptions, so only this entry is lost.
                Object value = decode(type, values.get("value"), container.getAdapterContext(), depth);
                @SuppressWarnings("unchecked")
                PersistentDataType<Object, Object> apiType = (PersistentDataType<Object, Object>) type.apiType();
                container.set(key, apiType, value);
            } catch (IllegalArgumentException | ClassCastException | UnsupportedOperationException
                    | ArithmeticException ignored) {
                // Skip invalid entries.
            }
        }
    }

    /**
     * Rebuilds the API value for a type from its serialized form. A missing value is rejected
     * instead of being stored as null.
     */
    private static Object decode(ValueType type, Object value, PersistentDataAdapterContext context, int depth) {
        checkDepth(depth);
        if (value == null) {
            throw new IllegalArgumentException("Missing PDC value");
        }
        return switch (type.name()) {
        case "BYTE" -> (byte) integer(value, Byte.MIN_VALUE, Byte.MAX_VALUE);
        case "SHORT" -> (short) integer(value, Short.MIN_VALUE, Short.MAX_VALUE);
        case "INTEGER" -> (int) integer(value, Integer.MIN_VALUE, Integer.MAX_VALUE);
        case "LONG" -> integer(value, Long.MIN_VALUE, Long.MAX_VALUE);
        // Any Number is accepted and narrowed or widened. A non-number throws ClassCastException,
        // which readEntries catches.
        case "FLOAT" -> ((Number) value).floatValue();
        case "DOUBLE" -> ((Number) value).doubleValue();
        case "STRING" -> String.class.cast(value);
        case "BYTE_ARRAY" -> {
            List<?> values = requireList(value);
            byte[] result = new byte[values.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = (byte) integer(values.get(i), Byte.MIN_VALUE, Byte.MAX_VALUE);
            }
            yield result;
        }
        case "INTEGER_ARRAY" -> {
            List<?> values = requireList(value);
            int[] result = new int[values.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = (int) integer(values.get(i), Integer.MIN_VALUE, Integer.MAX_VALUE);
            }
            yield result;
        }
        case "LONG_ARRAY" -> {
            List<?> values = requireList(value);
            long[] result = new long[values.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = integer(values.get(i), Long.MIN_VALUE, Long.MAX_VALUE);
            }
            yield result;
        }
        case "TAG_CONTAINER" -> {
            // Nested containers come from the adapter context of the container being filled, and
            // that context is passed down through every level.
            PersistentDataContainer result = context.newPersistentDataContainer();
            readEntries(result, requireList(value), depth + 1);
            yield result;
        }
        case "LIST" -> {
            List<Object> result = new ArrayList<>();
            for (Object element : requireList(value)) {
                result.add(decode(type.element(), element, context, depth + 1));
            }
            yield result;
        }
        default -> throw new IllegalArgumentException("Unknown PDC type " + type.name());
        };
    }

    /**
     * Accepts only integral boxed values, so 1.0 is rejected. Range is checked after widening: 200
     * with BYTE bounds -128 to 127 throws. A BigInteger beyond long throws ArithmeticException
     * from longValueExact, which readEntries also catches.
     */
    private static long integer(Object value, long min, long max) {
        long result = switch (value) {
        case Byte number -> number;
        case Short number -> number;
        case Integer number -> number;
        case Long number -> number;
        case BigInteger number -> number.longValueExact();
        case null, default -> throw new IllegalArgumentException("Expected an integral PDC value");
        };
        if (result < min || result > max) {
            throw new IllegalArgumentException("PDC value out of range");
        }
        return result;
    }

    private static List<?> requireList(Object value) {
        if (value instanceof List<?> list) {
            return list;
        }
        throw new IllegalArgumentException("Expected a PDC sequence");
    }

    /**
     * Strips matching LIST< and > pairs while counting them, so "LIST<LIST<INTEGER>>" gives depth
     * 2 and INTEGER, which is then wrapped twice. An unknown base name, a bare "LIST" or more than
     * MAX_DEPTH wrappers returns null.
     */
    private static ValueType parseType(String id) {
        int listDepth = 0;
        while (id.startsWith("LIST<") && id.endsWith(">")) {
            listDepth++;
            if (listDepth > MAX_DEPTH) {
                return null;
            }
            id = id.substring(5, id.length() - 1);
        }
        for (ValueType primitive : PRIMITIVES) {
            if (primitive.name().equals(id)) {
                ValueType result = primitive;
                for (int i = 0; i < listDepth; i++) {
                    result = result.list();
                }
                return result;
            }
        }
        return null;
    }

    private static void checkDepth(int depth) {
        if (depth > MAX_DEPTH) {
            throw new IllegalArgumentException("PDC nesting exceeds the supported YAML depth");
        }
    }

    /**
     * name is a primitive name or "LIST". For list types, element is the wrapped type, and apiType
     * is the matching list data type.
     */
    private record ValueType(String name, PersistentDataType<?, ?> apiType, ValueType element) {
        ValueType list() {
            // Builds the API list type whose elements use this type's apiType.
            @SuppressWarnings("deprecation")
            PersistentDataType<?, ?> listType = PersistentDataType.LIST.listTypeFrom(apiType);
            return new ValueType("LIST", listType, this);
        }

        String id() {
            // Recursion turns a chain of list wrappers into ids such as LIST<LIST<STRING>>, the
            // same form parseType reads back.
            return element == null ? name : "LIST<" + element.id() + ">";
        }
    }
}
