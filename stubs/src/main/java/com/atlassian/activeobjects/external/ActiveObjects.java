// Stand-in: a plugin's ActiveObjects store, kept in memory (tables of rows, entities as proxies over rows).
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.RawEntity;
import net.java.ao.schema.Table;

/**
 * One store per plugin. A table is named by the entity interface's {@code @Table}; a row maps column
 * names to values. Accessors map to columns the way ActiveObjects names them: {@code getTemplateName},
 * {@code isXxx} and {@code setTemplateName} to {@code TEMPLATE_NAME}, {@code getID} to {@code ID}. Setters
 * change only the entity they are called on; {@code save()} writes those changes to the row. Enums are
 * stored by constant name. Every entity interface with the same {@code @Table} sees the same rows.
 */
public class ActiveObjects {

    private static final String ID = "ID";

    private final Map<String, StoredTable> tables = new HashMap<>();
    private ModelVersion modelVersion = ModelVersion.valueOf("0");

    public synchronized <T> T executeInTransaction(TransactionCallback<T> callback) {
        return callback.doInTransaction();
    }

    /** Adds a row with the given columns and the next id of the table. */
    public synchronized <T extends Entity> T create(Class<T> type, DBParam... params) {
        StoredTable table = table(type);
        Map<String, Object> row = new LinkedHashMap<>();
        int id = ++table.lastId;
        row.put(ID, id);
        for (DBParam param : params) {
            row.put(param.getField().toUpperCase(Locale.ROOT), storable(param.getValue()));
        }
        table.rows.put(id, row);
        return entity(type, table, id);
    }

    /** The entity of that id, or null when the table has no such row. */
    public synchronized <T extends Entity> T get(Class<T> type, int id) {
        StoredTable table = table(type);
        return table.rows.containsKey(id) ? entity(type, table, id) : null;
    }

    /** Every row of the entity's table, by id. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends Entity> T[] find(Class<T> type) {
        StoredTable table = table(type);
        T[] entities = (T[]) Array.newInstance(type, table.rows.size());
        int i = 0;
        for (Integer id : table.rows.keySet()) {
            entities[i++] = entity(type, table, id);
        }
        return entities;
    }

    public synchronized void delete(RawEntity<?>... entities) {
        for (RawEntity<?> entity : entities) {
            EntityHandler handler = (EntityHandler) Proxy.getInvocationHandler(entity);
            handler.table.rows.remove(handler.id);
        }
    }

    /** Creates missing tables and adds the columns the entities declare; keeps every row and column. */
    @SafeVarargs
    public final synchronized void migrate(Class<? extends RawEntity<?>>... types) {
        for (Class<? extends RawEntity<?>> type : types) {
            Set<String> columns = columns(type);
            for (Map<String, Object> row : table(type).rows.values()) {
                for (String column : columns) {
                    row.putIfAbsent(column, null);
                }
            }
        }
    }

    /** As {@link #migrate}, and drops the columns of these tables that the given entities no longer declare. */
    @SafeVarargs
    public final synchronized void migrateDestructively(Class<? extends RawEntity<?>>... types) {
        migrate(types);
        for (Class<? extends RawEntity<?>> type : types) {
            Set<String> columns = columns(type);
            for (Map<String, Object> row : table(type).rows.values()) {
                row.keySet().retainAll(columns);
            }
        }
    }

    /** The model version of the stored data ("0" until the host sets one). */
    public synchronized ModelVersion getModelVersion() {
        return modelVersion;
    }

    /** Records the model version of the stored data, e.g. after the host has run an upgrade task. */
    public synchronized void setModelVersion(ModelVersion modelVersion) {
        this.modelVersion = modelVersion;
    }

    /**
     * Adds a stored row to a table, as the host reads it from its data file. Column names are matched
     * without regard to case; an {@code ID} column keeps that id, else the table's next id is taken.
     * Values may be the entity's own types or their plain forms: numbers, strings (enum constant names,
     * ISO-8601 instants) and epoch milliseconds for dates.
     *
     * @return the row's id
     */
    public synchronized int addRow(String tableName, Map<String, Object> columns) {
        StoredTable table = table(tableName);
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> column : columns.entrySet()) {
            row.put(column.getKey().toUpperCase(Locale.ROOT), storable(column.getValue()));
        }
        int id = row.get(ID) != null ? (Integer) convert(row.get(ID), int.class) : table.lastId + 1;
        row.put(ID, id);
        table.lastId = Math.max(table.lastId, id);
        table.rows.put(id, row);
        return id;
    }

    private StoredTable table(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Table");
        }
        return table(table.value());
    }

    private StoredTable table(String name) {
        return tables.computeIfAbsent(name.toUpperCase(Locale.ROOT), key -> new StoredTable());
    }

    private <T> T entity(Class<T> type, StoredTable table, int id) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                new EntityHandler(type, table, id)));
    }

    /** The columns an entity interface declares through its accessors. */
    private static Set<String> columns(Class<?> type) {
        Set<String> columns = new HashSet<>();
        for (Method method : type.getMethods()) {
            String column = column(method);
            if (column != null) {
                columns.add(column);
            }
        }
        return columns;
    }

    /** The column of a getter or setter, or null for any other method. */
    private static String column(Method method) {
        if (method.getDeclaringClass() == RawEntity.class || method.getDeclaringClass() == Object.class) {
            return null;
        }
        String name = method.getName();
        String property;
        if (name.startsWith("get") && name.length() > 3 && method.getParameterCount() == 0) {
            property = name.substring(3);
        } else if (name.startsWith("is") && name.length() > 2 && method.getParameterCount() == 0) {
            property = name.substring(2);
        } else if (name.startsWith("set") && name.length() > 3 && method.getParameterCount() == 1) {
            property = name.substring(3);
        } else {
            return null;
        }
        return property.replaceAll("([a-z0-9])([A-Z])", "$1_$2")
                .replaceAll("([A-Z])([A-Z][a-z])", "$1_$2")
                .toUpperCase(Locale.ROOT);
    }

    private static Object storable(Object value) {
        return value instanceof Enum ? ((Enum<?>) value).name() : value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            // The default of a primitive (0, false), null for the rest.
            return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null;
        }
        if (type == int.class || type == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
        }
        if (type == boolean.class || type == Boolean.class) {
            return value instanceof Boolean ? value : Boolean.valueOf(value.toString().trim());
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class) type, value.toString());
        }
        if (type == Date.class) {
            if (value instanceof Date) {
                return new Date(((Date) value).getTime());
            }
            return value instanceof Number ? new Date(((Number) value).longValue()) : Date.from(Instant.parse(value.toString()));
        }
        if (type == String.class) {
            return value.toString();
        }
        return value;
    }

    private static class StoredTable {
        final TreeMap<Integer, Map<String, Object>> rows = new TreeMap<>();
        int lastId;
    }

    /** An entity: the id of a row in a table, with the changes that its setters made since its last save. */
    private class EntityHandler implements InvocationHandler {
        final Class<?> type;
        final StoredTable table;
        final int id;
        final Map<String, Object> pending = new LinkedHashMap<>();

        EntityHandler(Class<?> type, StoredTable table, int id) {
            this.type = type;
            this.table = table;
            this.id = id;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            synchronized (ActiveObjects.this) {
                switch (method.getName()) {
                    case "equals":
                        if (method.getParameterCount() == 1 && method.getDeclaringClass() == Object.class) {
                            return isSameRow(args[0]);
                        }
                        break;
                    case "hashCode":
                        return System.identityHashCode(table) * 31 + id;
                    case "toString":
                        return type.getSimpleName() + " {" + ID + " = " + id + "}";
                    case "save":
                        Map<String, Object> row = table.rows.get(id);
                        if (row != null) {
                            row.putAll(pending);
                        }
                        pending.clear();
                        return null;
                    case "init":
                        return null;
                    case "getEntityType":
                        return type;
                    case "getID":
                        return id;
                    default:
                        break;
                }
                String column = column(method);
                if (column == null) {
                    throw new IllegalArgumentException(method + " is neither a getter nor a setter of a column");
                }
                if (method.getParameterCount() == 1) {
                    pending.put(column, storable(args[0]));
                    return null;
                }
                Map<String, Object> row = table.rows.get(id);
                Object value = pending.containsKey(column) ? pending.get(column) : row != null ? row.get(column) : null;
                return convert(value, method.getReturnType());
            }
        }

        private boolean isSameRow(Object other) {
            if (other == null || !Proxy.isProxyClass(other.getClass())
                    || !(Proxy.getInvocationHandler(other) instanceof EntityHandler)) {
                return false;
            }
            EntityHandler handler = (EntityHandler) Proxy.getInvocationHandler(other);
            return handler.table == table && handler.id == id;
        }
    }
}
