/*
 * Stores string key/value pairs in a SQLite table whose name the caller chooses, building that
 * table from KeyValueInfo's public DbField-annotated fields when the DAO is constructed. Both
 * constructors set the table name, run createTable on a writable database and keep the outcome in
 * mIsTableCreated. Every read, save and delete method except dropTable checks that flag first and
 * returns null or false when it is unset. Saving is an upsert: the row is looked up by its key
 * column, then inserted or updated through the inherited BaseDao methods.
 */
package com.alnolia.phone.data.local;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alnolia.phone.app.KankanPlayerApplication;
import com.alnolia.phone.util.DateUtils;

import java.lang.reflect.Field;
import java.util.List;

public class KeyValueDao extends BaseDao<KeyValueInfo> {


    /**
     * These match the DbField names on KeyValueInfo.key and KeyValueInfo.value; the finds and
     * deletes below query by COLUMN_KEY.
     */
    public final static String COLUMN_KEY = "key";
    public final static String COLUMN_VALUE = "value";

    /**
     * Becomes true only when createTable returns true; it stays false when the table name is
     * empty.
     */
    public boolean mIsTableCreated = false;


    /**
     * setmTableName has to run before createTable, which reads getTableName() and gives up on an
     * empty name; mOpenHelper must already be non-null here.
     */
    public KeyValueDao(Class<KeyValueInfo> clazz, int dataBaseVersion,
                       String tableName) {
        super(clazz, dataBaseVersion);
        setmTableName(tableName);
        mIsTableCreated = createTable(mOpenHelper.getWritableDatabase(), KeyValueInfo.class);
    }

    public KeyValueDao(Class<KeyValueInfo> clazz, String tableName) {
        super(clazz);
        setmTableName(tableName);
        // Falls back to the shared KankanDatabaseHelper and initialises it with the application
        // context on first use, so the DAO can be built before anything else has set up the
        // helper.
        if (null == mOpenHelper) {
            if (KankanDatabaseHelper.getInstance() == null) {
                KankanDatabaseHelper.init(KankanPlayerApplication.getInstance().getApplicationContext());
            }

            mOpenHelper = KankanDatabaseHelper.getInstance();
        }

        mIsTableCreated = createTable(mOpenHelper.getWritableDatabase(), KeyValueInfo.class);
    }

    /**
     * 保存KeyValueInfo
     */
    public boolean saveKeyValueInfo(KeyValueInfo keyValueInfo) {
        if (!mIsTableCreated || null == keyValueInfo || null == keyValueInfo.key) {
            return false;
        }

        // The passed object takes the stored row's id so that update targets that row; any id the
        // caller set is overwritten.
        KeyValueInfo exsitInfo = findBy(KeyValueDao.COLUMN_KEY, keyValueInfo.key);
        if (null == exsitInfo) {
            insert(keyValueInfo);
        } else {
            keyValueInfo.id = exsitInfo.id;
            update(keyValueInfo);
        }
        return true;
    }

    /**
     * 保存KeyValueInfo List
     */
    public boolean savaKeyValueInfoList(List<KeyValueInfo> list) {
        if (!mIsTableCreated || null == list || list.size() <= 0) {
            return false;
        }

        for (KeyValueInfo keyValueInfo : list) {
            saveKeyValueInfo(keyValueInfo);
        }

        // Returns true for any non-empty list, even when single saves were rejected because of a
        // null item or a null key.
        return true;
    }


    /**
     * 根据key返回KeyValueInfo
     */
    public KeyValueInfo findByKey(String key) {
        if (!mIsTableCreated) {
            return null;
        }
        return findBy(COLUMN_KEY, key);
    }

    /**
     * 获取所有key value 列表
     */
    public List<KeyValueInfo> findAllKeyValue() {
        if (!mIsTableCreated) {
            return null;
        }
        return findAll();
    }

    /**
     * 删除根据key
     */
    public boolean deleteByKey(String key) {
        if (!mIsTableCreated) {
            return false;
        }
        int raw = deleteBy(COLUMN_KEY, key);
        // True only when deleteBy reports at least one removed row.
        return raw != 0;
    }

    /**
     * 删除
     */
    public boolean deleteAllByKeys(List<String> keys) {
        if (!mIsTableCreated || null == keys || keys.size() <= 0) {
            return false;
        }
        for (String key : keys) {
            if (!TextUtils.isEmpty(key)) {
                deleteBy(COLUMN_KEY, key);
            }

        }

        return true;
    }

    /**
     * 删除表
     */
    public boolean dropTable() {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + getTableName().trim());
        return true;

    }


    /**
     * 创建表，列由带有DbField注解的public字段生成
     */
    private boolean createTable(SQLiteDatabase database,
                                Class<? extends BaseInfo> table) {
        if (TextUtils.isEmpty(getTableName())) {
            return false;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("CREATE TABLE IF NOT EXISTS " + getTableName() + " ( ");


        // getFields returns public fields only, inherited ones included, in no guaranteed order,
        // so column order follows reflection order; only isNull, isPrimaryKey and isAutoIncrement
        // shape each column definition.
        Field[] fields = table.getFields();

        if (null != fields && fields.length > 0) {
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                if (null != field) {
                    DbField dbField = field
                            .getAnnotation(DbField.class);
                    if (null != dbField) {
                        // 获取名称
                        String fieldName = dbField.name();
                        // 获取类型
                        DbField.DataType type = dbField.type();

                        if (DateUtils.isEmptyString(fieldName)) {
                            fieldName = field.getName();
                        }

                        buffer.append("`" + fieldName + "` "
                                + type.toString() + " ");
                        if (!dbField.isNull()) {
                            buffer.append("NOT NULL ");
                        }
                        if (dbField.isPrimaryKey()) {
                            buffer.append("PRIMARY KEY ");
                        }
                        if (dbField.isAutoIncrement()) {
                            buffer.append("autoincrement");
                        }

                        buffer.append(",");
                    }
                }
            }
        }

        // Removes the comma left after the last column before the closing parenthesis is appended.
        buffer.deleteCharAt(buffer.length() - 1);
        buffer.append(" )");
        database.execSQL(buffer.toString());
        return true;
    }
}
