// Stand-in for xUtils' DbUtils, written for this app: stores entity objects in an SQLite database, one table per class.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Object storage on top of android.database.sqlite.
 * <ul>
 * <li>The table of a class is named after its full name with '.' replaced by '_', and is
 * created the first time an object of the class is written. Reading a class that has no table
 * yet finds nothing: findAll gives an empty list, findFirst/findById null, count 0; update and
 * delete do nothing.</li>
 * <li>Columns are the class's non-static, non-transient fields of type int, long, short, byte,
 * boolean, float, double, char, their boxed forms, or String, named after the fields; fields of
 * other types (lists, beans) are not stored.</li>
 * <li>The key is the field marked {@link Id}, else a field named "id" or "_id". An int or long
 * key without {@link NoAutoIncrement} is numbered by SQLite: 0 (or null) means "not stored
 * yet", and the number given on insert is written back into the object.</li>
 * <li>Values always travel as bind arguments.</li>
 * </ul>
 * One instance per database name is shared by the whole process; its operations are
 * synchronized, so activities and background services can use it together.
 */
public class DbUtils {

    private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();
    private static final Map<Class<?>, TableInfo> TABLES = new ConcurrentHashMap<Class<?>, TableInfo>();

    private final Context appContext;
    private final SQLiteOpenHelper helper;
    private final Set<String> knownTables = new HashSet<String>();

    private DbUtils(Context appContext, String dbName) {
        this.appContext = appContext;
        this.helper = new SQLiteOpenHelper(appContext, dbName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Tables are created when a class is first written.
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** The shared instance for the database file {@code dbName} of this application. */
    public static DbUtils create(Context context, String dbName) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (INSTANCES) {
            DbUtils dbUtils = INSTANCES.get(dbName);
            // A new Application object (as in a fresh test environment) gets a fresh instance.
            if (dbUtils == null || dbUtils.appContext != appContext) {
                dbUtils = new DbUtils(appContext, dbName);
                INSTANCES.put(dbName, dbUtils);
            }
            return dbUtils;
        }
    }

    /** Kept for the callers' chained configuration; statements are not logged. */
    public DbUtils configDebug(boolean debug) {
        return this;
    }

    // ------------------------------------------------------------------ writing

    /** Plain INSERT; a row with the same key already stored makes it throw. */
    public synchronized void save(Object entity) throws DbException {
        try {
            SQLiteDatabase db = database();
            TableInfo table = prepareTable(db, entity.getClass());
            insert(db, table, entity);
        } catch (SQLException e) {
            throw new DbException("save failed: " + entity.getClass().getName(), e);
        }
    }

    /**
     * Inserts an object whose auto-numbered key is not set yet (and writes the new key back),
     * otherwise stores it under its key, replacing the row that has that key.
     */
    public synchronized void saveOrUpdate(Object entity) throws DbException {
        try {
            SQLiteDatabase db = database();
            saveOrUpdate(db, prepareTable(db, entity.getClass()), entity);
        } catch (SQLException e) {
            throw new DbException("saveOrUpdate failed: " + entity.getClass().getName(), e);
        }
    }

    /** {@link #saveOrUpdate(Object)} for each item, in one transaction. Null or empty: nothing. */
    public synchronized void saveOrUpdateAll(List<?> entities) throws DbException {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        SQLiteDatabase db = database();
        try {
            db.beginTransaction();
            try {
                for (Object entity : entities) {
                    saveOrUpdate(db, prepareTable(db, entity.getClass()), entity);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLException e) {
            throw new DbException("saveOrUpdateAll failed", e);
        }
    }

    /**
     * Rewrites the stored row that has the object's key: only the named columns, or every column
     * when none is named. Inserts nothing when there is no such row or no table.
     */
    public synchronized void update(Object entity, String... updateColumnNames) throws DbException {
        try {
            SQLiteDatabase db = database();
            TableInfo table = tableInfo(entity.getClass());
            if (!tableExists(db, table)) {
                return;
            }
            Object id = keyOf(table, entity);
            ContentValues values = new ContentValues();
            if (updateColumnNames == null || updateColumnNames.length == 0) {
                for (Field field : table.columns.values()) {
                    if (field != table.idField) {
                        putValue(values, field.getName(), read(field, entity));
                    }
                }
            } else {
                for (String name : updateColumnNames) {
                    Field field = table.columns.get(name);
                    if (field == null) {
                        throw new DbException("no column " + name + " in " + table.name);
                    }
                    putValue(values, name, read(field, entity));
                }
            }
            if (values.size() == 0) {
                return;
            }
            db.update(quote(table.name), values, table.idWhere(), new String[] { String.valueOf(id) });
        } catch (SQLException e) {
            throw new DbException("update failed: " + entity.getClass().getName(), e);
        }
    }

    /** Removes the stored row that has the object's key. */
    public synchronized void delete(Object entity) throws DbException {
        try {
            SQLiteDatabase db = database();
            TableInfo table = tableInfo(entity.getClass());
            if (tableExists(db, table)) {
                deleteRow(db, table, keyOf(table, entity));
            }
        } catch (SQLException e) {
            throw new DbException("delete failed: " + entity.getClass().getName(), e);
        }
    }

    /** {@link #delete(Object)} for each item, in one transaction. Null or empty: nothing. */
    public synchronized void deleteAll(List<?> entities) throws DbException {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        SQLiteDatabase db = database();
        try {
            db.beginTransaction();
            try {
                for (Object entity : entities) {
                    TableInfo table = tableInfo(entity.getClass());
                    if (tableExists(db, table)) {
                        deleteRow(db, table, keyOf(table, entity));
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLException e) {
            throw new DbException("deleteAll failed", e);
        }
    }

    /** Removes the row of {@code entityType} whose key equals {@code idValue}. */
    public synchronized void deleteById(Class<?> entityType, Object idValue) throws DbException {
        if (idValue == null) {
            throw new DbException("deleteById needs an id: " + entityType.getName());
        }
        try {
            SQLiteDatabase db = database();
            TableInfo table = tableInfo(entityType);
            if (tableExists(db, table)) {
                deleteRow(db, table, idValue);
            }
        } catch (SQLException e) {
            throw new DbException("deleteById failed: " + entityType.getName(), e);
        }
    }

    // ------------------------------------------------------------------ reading

    /** The object stored under {@code idValue}, or null. */
    public synchronized <T> T findById(Class<T> entityType, Object idValue) throws DbException {
        TableInfo table = tableInfo(entityType);
        if (table.idField == null) {
            throw new DbException(entityType.getName() + " has no id field");
        }
        if (idValue == null) {
            return null;
        }
        List<T> rows = query(entityType, table.idWhere(), new String[] { String.valueOf(idValue) }, 1, 0);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The first row the selector finds, or null. */
    public synchronized <T> T findFirst(Selector selector) throws DbException {
        @SuppressWarnings("unchecked")
        Class<T> entityType = (Class<T>) selector.getEntityType();
        WhereBuilder where = selector.getWhereBuilder();
        List<T> rows = query(entityType, where == null ? null : where.getWhereClause(),
                where == null ? null : where.getWhereArgs(), 1, selector.getOffset());
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Every row the selector finds; an empty list (never null) when there is none. */
    public synchronized <T> List<T> findAll(Selector selector) throws DbException {
        @SuppressWarnings("unchecked")
        Class<T> entityType = (Class<T>) selector.getEntityType();
        WhereBuilder where = selector.getWhereBuilder();
        return query(entityType, where == null ? null : where.getWhereClause(),
                where == null ? null : where.getWhereArgs(), selector.getLimit(), selector.getOffset());
    }

    /** Every stored object of the class; an empty list (never null) when there is none. */
    public synchronized <T> List<T> findAll(Class<T> entityType) throws DbException {
        return query(entityType, null, null, -1, 0);
    }

    public synchronized long count(Class<?> entityType) throws DbException {
        return count(Selector.from(entityType));
    }

    /** How many rows the selector finds; 0 when the class has no table. */
    public synchronized long count(Selector selector) throws DbException {
        try {
            SQLiteDatabase db = database();
            TableInfo table = tableInfo(selector.getEntityType());
            if (!tableExists(db, table)) {
                return 0;
            }
            WhereBuilder where = selector.getWhereBuilder();
            String select = selectSql(table, where == null ? null : where.getWhereClause(),
                    selector.getLimit(), selector.getOffset());
            return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM (" + select + ")",
                    where == null ? null : where.getWhereArgs());
        } catch (SQLException e) {
            throw new DbException("count failed: " + selector.getEntityType().getName(), e);
        }
    }

    // ------------------------------------------------------------------ internals

    private SQLiteDatabase database() throws DbException {
        try {
            return helper.getWritableDatabase();
        } catch (SQLException e) {
            throw new DbException("cannot open database", e);
        }
    }

    private void saveOrUpdate(SQLiteDatabase db, TableInfo table, Object entity) throws DbException {
        if (table.autoIncrement && isUnset(read(table.idField, entity))) {
            insert(db, table, entity);
        } else {
            db.replaceOrThrow(quote(table.name), null, valuesOf(table, entity, true));
        }
    }

    private void insert(SQLiteDatabase db, TableInfo table, Object entity) throws DbException {
        boolean generated = table.autoIncrement && isUnset(read(table.idField, entity));
        long rowId = db.insertOrThrow(quote(table.name), null, valuesOf(table, entity, !generated));
        if (generated) {
            Class<?> type = table.idField.getType();
            Object key = (type == long.class || type == Long.class) ? (Object) rowId : (Object) (int) rowId;
            write(table.idField, entity, key);
        }
    }

    private void deleteRow(SQLiteDatabase db, TableInfo table, Object idValue) {
        db.delete(quote(table.name), table.idWhere(), new String[] { String.valueOf(idValue) });
    }

    private <T> List<T> query(Class<T> entityType, String whereClause, String[] whereArgs, int limit, int offset)
            throws DbException {
        List<T> result = new ArrayList<T>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = database();
            TableInfo table = tableInfo(entityType);
            // A class with no table gives an empty list here, for findAll(Selector) too, whereas
            // xUtils's findAll returns null in that case.
            if (!tableExists(db, table)) {
                return result;
            }
            cursor = db.rawQuery(selectSql(table, whereClause, limit, offset), whereArgs);
            while (cursor.moveToNext()) {
                result.add(entityType.cast(fromCursor(table, cursor)));
            }
            return result;
        } catch (SQLException e) {
            throw new DbException("query failed: " + entityType.getName(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** SELECT of the table in storage order; limit and offset are ints, never caller text. */
    private static String selectSql(TableInfo table, String whereClause, int limit, int offset) {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(quote(table.name));
        if (whereClause != null && whereClause.length() > 0) {
            sql.append(" WHERE ").append(whereClause);
        }
        // Rows always come back in rowid order here, and no ordering is taken from the selector;
        // xUtils's SQL has no ORDER BY unless orderBy was set on its Selector.
        sql.append(" ORDER BY rowid");
        if (limit >= 0 || offset > 0) {
            sql.append(" LIMIT ").append(limit >= 0 ? limit : -1);
            if (offset > 0) {
                sql.append(" OFFSET ").append(offset);
            }
        }
        return sql.toString();
    }

    private TableInfo prepareTable(SQLiteDatabase db, Class<?> entityType) throws DbException {
        TableInfo table = tableInfo(entityType);
        if (!knownTables.contains(table.name)) {
            db.execSQL(table.createSql());
            knownTables.add(table.name);
        }
        return table;
    }

    private boolean tableExists(SQLiteDatabase db, TableInfo table) {
        if (knownTables.contains(table.name)) {
            return true;
        }
        long found = DatabaseUtils.longForQuery(db,
                "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[] { table.name });
        if (found > 0) {
            knownTables.add(table.name);
            return true;
        }
        return false;
    }

    private static TableInfo tableInfo(Class<?> entityType) throws DbException {
        TableInfo table = TABLES.get(entityType);
        if (table == null) {
            table = new TableInfo(entityType);
            TABLES.put(entityType, table);
        }
        return table;
    }

    private static Object keyOf(TableInfo table, Object entity) throws DbException {
        if (table.idField == null) {
            throw new DbException(entity.getClass().getName() + " has no id field");
        }
        Object id = read(table.idField, entity);
        if (id == null) {
            throw new DbException(entity.getClass().getName() + " has no id value");
        }
        return id;
    }

    private static boolean isUnset(Object key) {
        return key == null || (key instanceof Number && ((Number) key).longValue() == 0);
    }

    private static ContentValues valuesOf(TableInfo table, Object entity, boolean withId) throws DbException {
        ContentValues values = new ContentValues();
        for (Field field : table.columns.values()) {
            if (field == table.idField && !withId) {
                continue;
            }
            putValue(values, field.getName(), read(field, entity));
        }
        return values;
    }

    private static void putValue(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Long) {
            values.put(column, (Long) value);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            values.put(column, ((Number) value).intValue());
        } else if (value instanceof Boolean) {
            values.put(column, ((Boolean) value) ? 1 : 0);
        } else if (value instanceof Float || value instanceof Double) {
            values.put(column, ((Number) value).doubleValue());
        } else {
            values.put(column, String.valueOf(value));
        }
    }

    private static Object fromCursor(TableInfo table, Cursor cursor) throws DbException {
        Object entity = table.newInstance();
        for (Field field : table.columns.values()) {
            int index = cursor.getColumnIndex(field.getName());
            if (index < 0) {
                continue;
            }
            Class<?> type = field.getType();
            if (cursor.isNull(index)) {
                if (!type.isPrimitive()) {
                    write(field, entity, null);
                }
                continue;
            }
            Object value;
            if (type == int.class || type == Integer.class) {
                value = cursor.getInt(index);
            } else if (type == long.class || type == Long.class) {
                value = cursor.getLong(index);
            } else if (type == short.class || type == Short.class) {
                value = cursor.getShort(index);
            } else if (type == byte.class || type == Byte.class) {
                value = (byte) cursor.getInt(index);
            } else if (type == boolean.class || type == Boolean.class) {
                value = cursor.getInt(index) != 0;
            } else if (type == float.class || type == Float.class) {
                value = cursor.getFloat(index);
            } else if (type == double.class || type == Double.class) {
                value = cursor.getDouble(index);
            } else if (type == char.class || type == Character.class) {
                String text = cursor.getString(index);
                if (text.isEmpty()) {
                    continue;
                }
                value = text.charAt(0);
            } else {
                value = cursor.getString(index);
            }
            write(field, entity, value);
        }
        return entity;
    }

    private static Object read(Field field, Object entity) throws DbException {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new DbException("cannot read " + field.getName(), e);
        }
    }

    private static void write(Field field, Object entity, Object value) throws DbException {
        try {
            field.set(entity, value);
        } catch (IllegalAccessException e) {
            throw new DbException("cannot write " + field.getName(), e);
        }
    }

    private static String quote(String identifier) {
        return "\"" + identifier + "\"";
    }

    /** The stored columns and key of one entity class. */
    private static final class TableInfo {
        final Class<?> type;
        final String name;
        /** Column name to field, in declaration order (superclass fields first). */
        final Map<String, Field> columns = new LinkedHashMap<String, Field>();
        final Field idField;
        final boolean autoIncrement;

        TableInfo(Class<?> type) throws DbException {
            this.type = type;
            // The name always comes from the class name, with the '$' of nested classes also
            // turned to '_'; xUtils would take a @Table name when one is given, and replaces only
            // '.'.
            this.name = type.getName().replace('.', '_').replace('$', '_');
            List<Class<?>> hierarchy = new ArrayList<Class<?>>();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                hierarchy.add(c);
            }
            Collections.reverse(hierarchy);
            Field annotated = null;
            Field named = null;
            for (Class<?> c : hierarchy) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    // Only the transient modifier excludes a field here; xUtils also skips fields
                    // marked with its @Transient annotation.
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                            || sqlType(field.getType()) == null) {
                        continue;
                    }
                    field.setAccessible(true);
                    // The column always bears the field name; a @Column name, which xUtils would
                    // use, is not read here.
                    columns.put(field.getName(), field);
                    if (annotated == null && field.isAnnotationPresent(Id.class)) {
                        annotated = field;
                    }
                    if (named == null && (field.getName().equals("id") || field.getName().equals("_id"))) {
                        named = field;
                    }
                }
            }
            if (columns.isEmpty()) {
                throw new DbException(type.getName() + " has no storable field");
            }
            idField = annotated != null ? annotated : named;
            Class<?> idType = idField == null ? null : idField.getType();
            autoIncrement = idField != null && !idField.isAnnotationPresent(NoAutoIncrement.class)
                    && (idType == int.class || idType == Integer.class || idType == long.class || idType == Long.class);
        }

        String idWhere() {
            return quote(idField.getName()) + " = ?";
        }

        String createSql() {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(name)).append(" (");
            boolean first = true;
            for (Field field : columns.values()) {
                if (!first) {
                    sql.append(", ");
                }
                first = false;
                sql.append(quote(field.getName())).append(' ').append(sqlType(field.getType()));
                if (field == idField) {
                    sql.append(autoIncrement ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
                }
            }
            return sql.append(')').toString();
        }

        Object newInstance() throws DbException {
            try {
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (Exception e) {
                throw new DbException("cannot create " + type.getName(), e);
            }
        }

        /** INTEGER, REAL or TEXT for a storable field type; null for any other type. */
        static String sqlType(Class<?> type) {
            if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                    || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                    || type == boolean.class || type == Boolean.class) {
                return "INTEGER";
            }
            if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
                return "REAL";
            }
            if (type == String.class || type == char.class || type == Character.class) {
                return "TEXT";
            }
            // Date, java.sql.Date and byte[] fields, which xUtils stores through its column
            // converters, give null here and so are left out of the table.
            return null;
        }
    }
}
