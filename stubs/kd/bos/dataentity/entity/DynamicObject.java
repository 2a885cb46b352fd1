/* Stand-in for the platform's DynamicObject: a row, its fields by name. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Objects;

public class DynamicObject extends HashMap<String, Object> {

    /**
     * Takes any name, unlike the platform's DynamicObject, which rejects undefined properties.
     */
    public void set(String name, Object value) {
        put(name, value);
    }

    public Long getLong(String name) {
        String value = getString(name);
        return value == null ? null : Long.valueOf(value);
    }

    public String getString(String name) {
        return Objects.toString(get(name), null);
    }

    public Object getPkValue() {
        return get("id");
    }
}
