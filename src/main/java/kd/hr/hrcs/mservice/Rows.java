/* Row helpers shared by the services: a row from pairs, an = filter, queries. */
package kd.hr.hrcs.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

final class Rows {

    static DynamicObject row(Object... fields) {
        DynamicObject row = new DynamicObject();
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
        return row;
    }

    static QFilter eq(String property, Object value) {
        return new QFilter(property, "=", value);
    }

    /* The filter and property = value; no condition added when the value is null. */
    static QFilter andEq(QFilter filter, String property, Object value) {
        return value == null ? filter : filter.and(eq(property, value));
    }

    static DynamicObjectCollection query(String entityName, QFilter filter) {
        return EntityStore.query(entityName, filter, null, 0);
    }

    static DynamicObject first(String entityName, QFilter filter, String orderBy) {
        DynamicObjectCollection rows = EntityStore.query(entityName, filter, orderBy, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
