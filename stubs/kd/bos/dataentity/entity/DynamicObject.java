/* Stand-in for the platform's DynamicObject: one row of an entity, its fields by name. */
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class DynamicObject extends HashMap<String, Object> {

    public void set(String name, Object value) {
        put(name, value);
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : Long.valueOf(value.toString());
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Object getPkValue() {
        return get("id");
    }
}
