/*
 * Stand-in for the framework library's object store (the library is not served anywhere): keeps
 * objects in SQLite, one table a class, a column a field, with an integer "id" field as the key.
 */
package com.elvano.android.framework;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvano.android.framework.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class DbUtils {

    public interface DbUpgradeListener {
        void onUpgrade(DbUtils db, int oldVersion, int newVersion);
    }

    private final SQLiteOpenHelper helper;
    private final HashSet<Class<?>> created = new HashSet<Class<?>>();

    private DbUtils(Context context, String dbName, int dbVersion, final DbUpgradeListener listener) {
        helper = new SQLiteOpenHelper(context.getApplicationContext(), dbName, null, dbVersion) {
            public void onCreate(SQLiteDatabase db) {
            }

            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                if (listener != null) {
                    listener.onUpgrade(DbUtils.this, oldVersion, newVersion);
                }
            }
        };
    }

    public static DbUtils create(Context context, String dbName, int dbVersion, DbUpgradeListener listener) {
        return new DbUtils(context, dbName, dbVersion, listener);
    }

    private static String table(Class<?> type) {
        return type.getName().replace('.', '_').replace('$', '_');
    }

    private static List<Field> columns(Class<?> type) {
        ArrayList<Field> fields = new ArrayList<Field>();
        for (Field f : type.getDeclaredFields()) {
            int mod = f.getModifiers();
            if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !f.isSynthetic()) {
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }

    private static boolean isInteger(Class<?> t) {
        return t == int.class || t == long.class || t == boolean.class;
    }

    private synchronized SQLiteDatabase db(Class<?> type) {
        SQLiteDatabase db = helper.getWritableDatabase();
        if (created.add(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(type)).append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : columns(type)) {
                if (!"id".equals(f.getName())) {
                    sql.append(", ").append(f.getName()).append(isInteger(f.getType()) ? " INTEGER" : " TEXT");
                }
            }
            db.execSQL(sql.append(')').toString());
        }
        return db;
    }

    private static long idOf(Object entity) throws Exception {
        Field id = entity.getClass().getDeclaredField("id");
        id.setAccessible(true);
        return ((Number) id.get(entity)).longValue();
    }

    private static ContentValues values(Object entity) throws Exception {
        ContentValues cv = new ContentValues();
        for (Field f : columns(entity.getClass())) {
            Object v = f.get(entity);
            if ("id".equals(f.getName())) {
                continue;
            } else if (v == null) {
                cv.putNull(f.getName());
            } else if (v instanceof Boolean) {
                cv.put(f.getName(), (Boolean) v ? 1 : 0);
            } else if (v instanceof Number) {
                cv.put(f.getName(), ((Number) v).longValue());
            } else {
                cv.put(f.getName(), v.toString());
            }
        }
        return cv;
    }

    private static <T> T read(Cursor c, Class<T> type) throws Exception {
        T entity = type.newInstance();
        for (Field f : columns(type)) {
            int i = c.getColumnIndex(f.getName());
            Class<?> t = f.getType();
            if (i < 0 || c.isNull(i)) {
                continue;
            } else if (t == int.class) {
                f.setInt(entity, c.getInt(i));
            } else if (t == long.class) {
                f.setLong(entity, c.getLong(i));
            } else if (t == boolean.class) {
                f.setBoolean(entity, c.getInt(i) != 0);
            } else {
                f.set(entity, c.getString(i));
            }
        }
        return entity;
    }

    public long count(Class<?> type) throws DbException {
        try {
            Cursor c = db(type).rawQuery("SELECT COUNT(*) FROM " + table(type), null);
            try {
                return c.moveToFirst() ? c.getLong(0) : 0;
            } finally {
                c.close();
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /** The row with the lowest id, or null for an empty table. */
    public <T> T findFirst(Class<T> type) throws DbException {
        try {
            Cursor c = db(type).query(table(type), null, null, null, null, null, "id", "1");
            try {
                return c.moveToFirst() ? read(c, type) : null;
            } finally {
                c.close();
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /** Inserts an entity whose id is 0 and stores the new id in it; otherwise updates its row. */
    public void saveOrUpdate(Object entity) throws DbException {
        try {
            if (idOf(entity) != 0) {
                update(entity);
                return;
            }
            long id = db(entity.getClass()).insertOrThrow(table(entity.getClass()), null, values(entity));
            Field f = entity.getClass().getDeclaredField("id");
            f.setAccessible(true);
            if (f.getType() == int.class) {
                f.setInt(entity, (int) id);
            } else {
                f.setLong(entity, id);
            }
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public void update(Object entity) throws DbException {
        try {
            db(entity.getClass()).update(table(entity.getClass()), values(entity), "id = ?", new String[] { String.valueOf(idOf(entity)) });
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public void delete(Object entity) throws DbException {
        try {
            db(entity.getClass()).delete(table(entity.getClass()), "id = ?", new String[] { String.valueOf(idOf(entity)) });
        } catch (Exception e) {
            throw new DbException(e);
        }
    }
}
