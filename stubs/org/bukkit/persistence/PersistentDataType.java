// Stand-in for the game server's API, written from the calls of PersistentDataContainerCodec;
// a real server provides this class.
package org.bukkit.persistence;

import java.util.List;

/**
 * A type of value: the class of its values and, for a list type, the type of its elements.
 */
public final class PersistentDataType<P, C> {
    public static final PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>(Byte.class, null);
    public static final PersistentDataType<Short, Short> SHORT = new PersistentDataType<>(Short.class, null);
    public static final PersistentDataType<Integer, Integer> INTEGER = new PersistentDataType<>(Integer.class, null);
    public static final PersistentDataType<Long, Long> LONG = new PersistentDataType<>(Long.class, null);
    public static final PersistentDataType<Float, Float> FLOAT = new PersistentDataType<>(Float.class, null);
    public static final PersistentDataType<Double, Double> DOUBLE = new PersistentDataType<>(Double.class, null);
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class, null);
    public static final PersistentDataType<byte[], byte[]> BYTE_ARRAY = new PersistentDataType<>(byte[].class, null);
    public static final PersistentDataType<int[], int[]> INTEGER_ARRAY = new PersistentDataType<>(int[].class, null);
    public static final PersistentDataType<long[], long[]> LONG_ARRAY = new PersistentDataType<>(long[].class, null);
    public static final PersistentDataType<PersistentDataContainer, PersistentDataContainer> TAG_CONTAINER =
            new PersistentDataType<>(PersistentDataContainer.class, null);
    public static final ListTypes LIST = new ListTypes();

    private final Class<P> primitiveType;
    private final PersistentDataType<?, ?> elementType;

    private PersistentDataType(Class<P> primitiveType, PersistentDataType<?, ?> elementType) {
        this.primitiveType = primitiveType;
        this.elementType = elementType;
    }

    public Class<P> getPrimitiveType() {
        return primitiveType;
    }

    /**
     * Looks at the outer level only: a list's elements need only be of the element type's class, so
     * a list of lists is held by every list-of-lists type.
     */
    boolean holds(Object value) {
        return primitiveType.isInstance(value) && (elementType == null
                || ((List<?>) value).stream().allMatch(elementType.primitiveType::isInstance));
    }

    /**
     * Checks the whole value, through every list level.
     */
    boolean fits(Object value) {
        return primitiveType.isInstance(value)
                && (elementType == null || ((List<?>) value).stream().allMatch(elementType::fits));
    }

    public static final class ListTypes {
        private ListTypes() {
        }

        @SuppressWarnings("unchecked")
        public <P, C> PersistentDataType<List<P>, List<C>> listTypeFrom(PersistentDataType<P, C> elementType) {
            return new PersistentDataType<>((Class<List<P>>) (Class<?>) List.class, elementType);
        }
    }
}
