// Stand-in for SquiDB's ValuesStorage (SquiDB is not served by a package registry): the
// key/value map a row model keeps its column values in.
package model;

import java.util.Map;
import java.util.Set;

public abstract class ValuesStorage {

    public abstract boolean containsKey(String key);

    public abstract Object get(String key);

    public abstract int size();

    public abstract Set<Map.Entry<String, Object>> valueSet();

    public abstract void putAll(ValuesStorage other);

    public abstract void remove(String key);

    public abstract void putNull(String key);

    public abstract void put(String key, Integer value);

    public abstract void put(String key, Long value);

    public abstract void put(String key, Short value);

    public abstract void put(String key, Byte value);

    public abstract void put(String key, Float value);

    public abstract void put(String key, Double value);

    public abstract void put(String key, Boolean value);

    public abstract void put(String key, String value);

    public abstract void put(String key, byte[] value);

    public void put(String key, Object value, boolean errorOnUnsupported) {
        if (value == null) putNull(key);
        else if (value instanceof Integer) put(key, (Integer) value);
        else if (value instanceof Long) put(key, (Long) value);
        else if (value instanceof Short) put(key, (Short) value);
        else if (value instanceof Byte) put(key, (Byte) value);
        else if (value instanceof Float) put(key, (Float) value);
        else if (value instanceof Double) put(key, (Double) value);
        else if (value instanceof Boolean) put(key, (Boolean) value);
        else if (value instanceof String) put(key, (String) value);
        else if (value instanceof byte[]) put(key, (byte[]) value);
        else if (errorOnUnsupported)
            throw new IllegalArgumentException("Unsupported value type " + value.getClass());
    }
}
