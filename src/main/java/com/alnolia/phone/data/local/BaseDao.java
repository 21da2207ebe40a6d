/*
 * Maps entity objects to rows of a table named by default after the entity's simple class name. It
 * reflects over public fields annotated with DbField to build ContentValues for writes and to fill
 * new instances from a Cursor. Writes go through toContentValues, reads go through query and
 * fromCursor, and getPrimaryKeyColumn finds the key column. Entities need an accessible
 * no-argument constructor, because rows are rebuilt with newInstance.
 */
package com.alnolia.phone.data.local;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alnolia.phone.app.AppHolder;
import com.alnolia.phone.log.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 通用DAO：表的列为实体中带有DbField注解的public字段，通过反射读写。
 * 所有的值都以参数形式交给SQLite，不拼接进SQL。
 */
public class BaseDao<T extends BaseInfo> {
    private static final String TAG = "BaseDao";

    /**
     * Protected, so subclasses reach the same helper for their own SQL.
     */
    protected SQLiteOpenHelper mOpenHelper;

    private Class<T> mClazz;
    private String mTableName;

    /**
     * 使用共享的KankanDatabaseHelper，未init时mOpenHelper为null
     */
    public BaseDao(Class<T> clazz) {
        mClazz = clazz;
        // The default table name; for example, class com.x.Foo gives table Foo. setmTableName can
        // override it.
        mTableName = clazz.getSimpleName();
        mOpenHelper = KankanDatabaseHelper.getInstance();
    }

    /**
     * 以指定的数据库版本打开应用数据库
     */
    public BaseDao(Class<T> clazz, int dataBaseVersion) {
        mClazz = clazz;
        mTableName = clazz.getSimpleName();
        // Each call builds a new helper, separate from the shared one, over the same database
        // file.
        mOpenHelper = new KankanDatabaseHelper(AppHolder.getInstance().getContext(), dataBaseVersion);
    }

    /**
     * Operations after this call use the new name.
     */
    public void setmTableName(String tableName) {
        mTableName = tableName;
    }

    public String getTableName() {
        return mTableName;
    }

    /**
     * 插入一行，成功时把新行的id写回info
     *
     * @return 新行的id，失败为-1
     */
    public long insert(T info) {
        // Throws NullPointerException when the shared helper was used before
        // KankanDatabaseHelper.init ran.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 on a constraint failure rather than throwing, and
        // info.id then keeps its old value.
        long rowId = db.insert(mTableName, null, toContentValues(info));
        if (rowId != -1) {
            info.id = rowId;
        }
        return rowId;
    }

    /**
     * 按主键更新一行
     *
     * @return 更新的行数
     */
    public int update(T info) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // The key column is looked up on every call and matched against info.id. An entity that
        // was never inserted (id 0) matches no autoincremented row.
        return db.update(mTableName, toContentValues(info), "`" + getPrimaryKeyColumn() + "` = ?",
                new String[]{String.valueOf(info.id)});
    }

    /**
     * 返回column等于value的第一行，没有则返回null
     */
    public T findBy(String column, String value) {
        // Limit "1" returns at most one row. The column is only wrapped in backticks, so it must
        // be a real column name, while value is bound as an argument.
        List<T> list = query("`" + column + "` = ?", new String[]{value}, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public List<T> findAll() {
        // No ORDER BY is given, so row order is whatever SQLite returns.
        return query(null, null, null);
    }

    /**
     * 删除column等于value的行
     *
     * @return 删除的行数
     */
    public int deleteBy(String column, String value) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // value is bound as a string; SQLite's INTEGER column affinity still lets "5" match a
        // stored 5.
        return db.delete(mTableName, "`" + column + "` = ?", new String[]{value});
    }

    private List<T> query(String selection, String[] selectionArgs, String limit) {
        List<T> list = new ArrayList<T>();
        // A null column list selects every column; fromCursor then matches columns to fields by
        // name.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor cursor = db.query(mTableName, null, selection, selectionArgs, null, null, null, limit);
        try {
            // Rows whose entity cannot be instantiated are skipped, so the list can be shorter
            // than the row count.
            while (cursor.moveToNext()) {
                T info = fromCursor(cursor);
                if (info != null) {
                    list.add(info);
                }
            }
        } finally {
            // Closed in finally, so an exception while reading does not leave the cursor open.
            cursor.close();
        }
        return list;
    }

    /** 列名：注解中的name，为空时为字段名 */
    private static String columnName(Field field, DbField dbField) {
        return dbField.name().length() > 0 ? dbField.name() : field.getName();
    }

    /**
     * getFields includes inherited public fields, so BaseInfo's id yields "_id". The method also
     * falls back to "_id" when no field is marked as the key.
     */
    private String getPrimaryKeyColumn() {
        for (Field field : mClazz.getFields()) {
            DbField dbField = field.getAnnotation(DbField.class);
            if (dbField != null && dbField.isPrimaryKey()) {
                return columnName(field, dbField);
            }
        }
        return "_id";
    }

    /** 主键由数据库生成，不写入 */
    private ContentValues toContentValues(T info) {
        ContentValues values = new ContentValues();
        for (Field field : mClazz.getFields()) {
            DbField dbField = field.getAnnotation(DbField.class);
            // Skipping the key lets SQLite assign it on insert and leaves it untouched on update.
            if (dbField == null || dbField.isPrimaryKey()) {
                continue;
            }
            String column = columnName(field, dbField);
            try {
                Object value = field.get(info);
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof Integer) {
                    values.put(column, (Integer) value);
                } else if (value instanceof Long) {
                    values.put(column, (Long) value);
                } else {
                    values.put(column, value.toString());
                }
            } catch (IllegalAccessException e) {
                // A field that cannot be read is logged and left out, and the rest of the row is
                // still written.
                Logger.error(TAG, "read field " + field.getName() + " failed: " + e);
            }
        }
        return values;
    }

    private T fromCursor(Cursor cursor) {
        T info;
        try {
            // Any failure to construct the entity drops the row.
            info = mClazz.newInstance();
        } catch (Exception e) {
            Logger.error(TAG, "create " + mClazz.getName() + " failed: " + e);
            return null;
        }
        for (Field field : mClazz.getFields()) {
            DbField dbField = field.getAnnotation(DbField.class);
            if (dbField == null) {
                continue;
            }
            int index = cursor.getColumnIndex(columnName(field, dbField));
            // Fields without a matching column keep their default values.
            if (index < 0) {
                continue;
            }
            Class<?> type = field.getType();
            try {
                // Only int, long and String fields and their boxed forms are filled. Any other
                // annotated type keeps its default, and a NULL column reads as 0 for numbers.
                if (type == int.class || type == Integer.class) {
                    field.set(info, cursor.getInt(index));
                } else if (type == long.class || type == Long.class) {
                    field.set(info, cursor.getLong(index));
                } else if (type == String.class) {
                    field.set(info, cursor.getString(index));
                }
            } catch (IllegalAccessException e) {
                Logger.error(TAG, "write field " + field.getName() + " failed: " + e);
            }
        }
        return info;
    }
}
