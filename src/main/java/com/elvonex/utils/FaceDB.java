/*
 * Stores face records in an SQLite database through an Android SQLiteOpenHelper and keeps the face
 * count and the latest change time in memory caches guarded by cacheLock. The constructor opens
 * one writable database, and the helper forwards its create, upgrade and downgrade callbacks to
 * overridable methods. A write opens a Transaction, changes the Face table, moves the TableVersion
 * row for that table forward with updateTime, closes the transaction, and only then adjusts the
 * caches. Reads build FaceEntity objects through the configured EntityAdapter, whose
 * getFieldsForSelect column order must match what createFaceEntity reads. In both caches -1 means
 * unknown. For the time cache, -2 means cleared and the sync methods leave it alone.
 */
package com.elvonex.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.util.Log;
import android.util.Pair;

import com.elvonex.entity.FaceEntity;
import com.elvonex.entity.IDTimePair;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理sqlite内保存好的人脸数据库。数据库的后缀名通常是'sqlite'。
 * <p>
 * 在创建数据库时，没有将版本号等写死，而是采用了配置的方式，以适应不同的项目。项目维护者需要在创建时提供参数与回调。<br>
 * <ol>
 * <li>最简单的配置是仅指定{@link #databaseName}（数据库的文件名）与{@link #entityAdapter}，这样可以在不改好
 * 数据库结构的情况下，使用本工具。</li>
 * <li>如果项目维护者已经知道数据库的版本号，可以在构造时传入该版本号。</li>
 * <li>在实际项目中，还需要修改数据库结构而又兼容老版本数据库结构时，可以重写{@link #onUpgrade}与{@link #onDowngrade}。</li>
 * </ol>
 * 增删改查。
 * <p>
 * 人脸数量与时间戳采用了缓存模式。在外部对数据库进行更新时，要注意更新缓存。
 */
public class FaceDB {

    /**
     * Log tag used for the upgrade, clear and time-update messages.
     */
    public static final String TAG = "ElvoNexFace.FaceDB";

    /**
     * Used when the constructor receives a null or empty database name.
     */
    public static final String DEFAULT_DB_NAME = "elvonexFaceDB.sqlite";
    /**
     * Used when the constructor receives a version of zero or less.
     */
    public static final int DEFAULT_DB_VERSION = 1;

    /**
     * Holds one row per data table, where name is the table name and time is the latest change
     * written for it. updateTime only moves this time forward, and clear resets it to 0.
     */
    protected static final String DEFAULT_TABLE_VERSION_DDL = "CREATE TABLE IF NOT EXISTS TableVersion (\n" +
            "    name         VARCHAR (64)  NOT NULL\n" +
            "                               PRIMARY KEY,\n" +
            "    time      BIGINT        NOT NULL\n" +
            ");\n";
    /**
     * AUTOINCREMENT makes SQLite keep a sqlite_sequence row for Face, which getNextDbId reads.
     * Every column is NOT NULL, so an inserted entity needs a name, an address and a feature.
     */
    protected static final String DEFAULT_FACE_DDL = "CREATE TABLE IF NOT EXISTS Face (\n" +
            "    id           INTEGER       NOT NULL\n" +
            "                               PRIMARY KEY AUTOINCREMENT,\n" +
            "    time         BIGINT        NOT NULL,\n" +
            "    name         VARCHAR (64)  NOT NULL,\n" +
            "    address      VARCHAR (128) NOT NULL,\n" +
            "    feature      BLOB          NOT NULL \n" +
            ");\n";
    /**
     * The positions here are the cursor indexes that DEFAULT_ENTITY_ADAPTER.createFaceEntity
     * reads, from id at 0 to feature at 4.
     */
    protected static final String[] DEFAULT_FIELDS_FOR_SELECT =
            {"id", "time", "name", "address", "feature"};
    /**
     * Maps FaceEntity to the columns of DEFAULT_FACE_DDL and back, and is used when the
     * constructor receives no adapter.
     */
    public static final EntityAdapter DEFAULT_ENTITY_ADAPTER = new EntityAdapter() {
        @Override
        @NonNull
        public ContentValues fetchDataFields(@NonNull FaceEntity face) {
            // Leaves out id and time, because insert and update add those columns themselves.
            ContentValues val = new ContentValues();
            val.put("name", face.getName());
            val.put("address", face.getAvatarAddress());
            val.put("feature", face.getFaceFeature());
            return val;
        }

        @Override
        public @NonNull
        String[] getFieldsForSelect() {
            return DEFAULT_FIELDS_FOR_SELECT;
        }

        @Override
        public @NonNull
        FaceEntity createFaceEntity(@NonNull Cursor row) {
            // Reads by position, so a cursor must carry the columns in DEFAULT_FIELDS_FOR_SELECT
            // order. The last constructor argument is passed as null.
            int dbId = row.getInt(0);
            long t = row.getLong(1);
            String name = row.getString(2),
                    address = row.getString(3);
            byte[] feature = row.getBlob(4);
            return new FaceEntity(dbId, t, feature, name, address, null);
        }

        @Override
        public @NonNull
        String getDDL() {
            return DEFAULT_FACE_DDL;
        }
    };

    /**
     * The file name after the default has been applied, kept for callers to read back.
     */
    public final String databaseName;

    /**
     * 通过配置，适应table，并且适应表内不同的数据而做出不同的操作。
     * 例如以后可以添加年龄、性别数据
     */
    public interface EntityAdapter {

        /**
         * 从人脸实体类中取出数据库所需要的其它数据，注意不包含id与time
         *
         * @param face
         * @return {@link ContentValues}
         */
        @NonNull
        ContentValues fetchDataFields(@NonNull FaceEntity face);

        /**
         * Column list passed to every selectBy query. createFaceEntity relies on its order.
         */
        @NonNull
        @Size(min = 1)
        String[] getFieldsForSelect();

        /**
         * Called once per row while the cursor is positioned on that row. It must not move the
         * cursor.
         */
        @NonNull
        FaceEntity createFaceEntity(@NonNull Cursor row);

        /**
         * Returned script is joined directly in front of DEFAULT_TABLE_VERSION_DDL, so it must end
         * with ';' or onCreate would see the two statements as one.
         */
        @NonNull
        String getDDL();
    }

    /**
     * Never null after construction, because a null argument is replaced by
     * DEFAULT_ENTITY_ADAPTER.
     */
    protected final EntityAdapter entityAdapter;

    /**
     * Table and column names used to build queries. Subclasses can change them to match their own
     * DDL before the queries run.
     */
    protected String faceTable = "Face";
    protected String facePk = "id";
    protected String faceName = "name";
    protected String faceFeature = "feature";
    protected String faceTime = "time";
    protected String timeTable = "TableVersion";

    /**
     * The one connection shared by every query and by every Transaction created here. It is opened
     * in the constructor and is not closed anywhere in this class.
     */
    @NonNull
    protected SQLiteDatabase cachedDB;

    /**
     * Fills in defaults for each missing argument, then opens the database. For example,
     * FaceDB(ctx, "", 0, null) opens elvonexFaceDB.sqlite at version 1 with
     * DEFAULT_ENTITY_ADAPTER.
     */
    public FaceDB(@NonNull Context context, @Nullable String dbName, int dbVer, EntityAdapter entityAdapter) {
        // Keeps the application context rather than a caller such as an Activity.
        context = context.getApplicationContext();
        dbName = (dbName != null && !dbName.isEmpty() ? dbName : DEFAULT_DB_NAME);
        dbVer = (dbVer > 0 ? dbVer : DEFAULT_DB_VERSION);
        entityAdapter = (entityAdapter != null ? entityAdapter : DEFAULT_ENTITY_ADAPTER);

        databaseName = dbName;
        this.entityAdapter = entityAdapter;

        // The anonymous helper forwards each lifecycle callback to this object, so subclasses
        // control the schema by overriding onCreate, onUpgrade and onDowngrade.
        SQLiteOpenHelper openHelper = new SQLiteOpenHelper(context.getApplicationContext(),
                dbName, null, dbVer) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                FaceDB.this.onCreate(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
                FaceDB.this.onUpgrade(db, oldVer, newVer);
            }

            @Override
            public void onDowngrade(SQLiteDatabase db, int oldVer, int newVer) {
                FaceDB.this.onDowngrade(db, oldVer, newVer);
            }
        };
        // getWritableDatabase runs onCreate, onUpgrade or onDowngrade synchronously when needed,
        // so those overrides run before the constructor returns.
        cachedDB = openHelper.getWritableDatabase();
    }

    /**
     * Opens the database at DEFAULT_DB_VERSION.
     */
    public FaceDB(@NonNull Context context, @Nullable String dbName, EntityAdapter entityAdapter) {
        this(context, dbName, DEFAULT_DB_VERSION, entityAdapter);
    }

    /**
     * Uses the default name, version and adapter.
     */
    public FaceDB(@NonNull Context context) {
        this(context, null, null);
    }

    /**
     * 使用{@link #getAllDDL()}的脚本建表，脚本按';'拆分后逐条执行。
     *
     * @param db
     */
    public void onCreate(SQLiteDatabase db) {
        // For example, "CREATE A (...);\nCREATE B (...);\n" splits into two statements plus blank
        // trailing text, and the blank text is skipped.
        String ddl = getAllDDL();
        for (String line : ddl.split(";")) {
            line = line.trim();
            if (line.isEmpty()) continue;
            db.execSQL(line);
        }
        // A freshly created database is empty, so both caches can be filled with exact values
        // without a query.
        synchronized (cacheLock) {
            wholeTimestamp = 0;
            totalCount = 0;
        }
    }

    /**
     * The adapter's table comes first, followed by TableVersion.
     */
    protected String getAllDDL() {
        return entityAdapter.getDDL() + DEFAULT_TABLE_VERSION_DDL;
    }

    /**
     * Any target version up to 99 drops both tables and recreates them, so every stored face and
     * time is lost. Higher versions throw until a subclass overrides this method.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        if (newVer <= 99) {
            Log.i(TAG, "upgrade FaceDB from " + oldVer + " to " + newVer + ": clear all the old");

            db.execSQL("DROP TABLE " + faceTable);
            db.execSQL("DROP TABLE " + timeTable);
            onCreate(db);
        } else {
            // This exception escapes from getWritableDatabase, so the constructor fails.
            throw new IllegalArgumentException("upgrade method not implemented for FaceDB #"
                    + oldVer + " to #" + newVer);
        }
    }

    /**
     * Every downgrade throws by default, which makes construction fail whenever the file's version
     * is newer than dbVer.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVer, int newVer) {
        throw new IllegalArgumentException("downgrade method not implemented for FaceDB #"
                + oldVer + " to #" + newVer);
    }

    /**
     * Guards the check-then-write sequences on totalCount and wholeTimestamp. The fields are also
     * volatile so that lock-free fast paths see the latest value.
     */
    private final Object cacheLock = new Object();
    /**
     * -1 means unknown, -2 unknown with a change made during a reload. Any negative value makes
     * getTotalCount() query the database again.
     */
    private volatile int totalCount = -1;

    /**
     * 读取数据库中有多少条人脸信息。采用了缓存的方法，以减少查询数据库的耗时。
     *
     * @return 非负的数量
     */
    public int getTotalCount() {
        // Reads the volatile field once, so the check and the returned value are the same
        // snapshot.
        int cache = totalCount;
        if (cache >= 0) {
            return cache;
        }
        return reloadTotalCount();
    }

    /**
     * 重新从数据库读取人脸数量。
     *
     * @return
     */
    public int reloadTotalCount() {
        // Marking the count unknown first makes delta updates that arrive during the query skip
        // the cache and mark it -2, since the sum may have missed them.
        totalCount = -1;

        // The validity hook can restrict which rows are counted. With the default empty string,
        // the whole table is counted.
        String conditions = appendValidityCheck("");
        String sql = "select COUNT(1) from " + faceTable;
        if (!conditions.isEmpty())
            sql += " where " + conditions;
        int sum = 0;
        Cursor cursor = cachedDB.rawQuery(sql, null);
        try {
            if (cursor.moveToFirst())
                sum = cursor.getInt(0);
        } finally {
            cursor.close();
        }

        // If a delta arrived during the query, it set -2. The sum is still returned, but it is not
        // cached, so the next getTotalCount queries again.
        synchronized (cacheLock) {
            // Cached only if nothing changed the count during the query.
            if (totalCount == -1) {
                totalCount = sum;
            }
            return sum;
        }
    }

    /**
     * 在删除、添加数据时，更新实体数量
     *
     * @param inc     data changed
     * @param isDelta 是否{@code inc}只是个变化量，而非最终数据
     */
    protected void syncTotalCountCache(int inc, boolean isDelta) {
        // Adds inc to a known count, or with isDelta false overwrites it.
        synchronized (cacheLock) {
            // For example, a cached 5 with inc -1 becomes 4. A cached 0 with inc -1 would be -1,
            // which is stored as unknown.
            if (isDelta) {
                int totalSum = this.totalCount;
                // With no known base there is nothing to add to. Marking -2 also stops a reload
                // that is in progress from caching a sum that may have missed this change.
                if (totalSum < 0) {
                    this.totalCount = -2;
                    return;
                }
                int totalCount = totalSum + inc;
                this.totalCount = (totalCount >= 0 ? totalCount : -1);

            } else {
                // Overwrites the count, including any -1 or -2 marker.
                totalCount = inc;
            }
        }
    }

    /**
     * 仅当{@link #syncTotalCountCache(int, boolean)}和{@link #syncTimeCache(long)}需要一起更新时，
     * 使用这个方法可以减少锁的次数。
     *
     * @param inc     数量的变化量
     * @param newTime
     */
    protected void syncTotalCountAndTimeCache(int inc, long newTime) {
        // Does the same work as syncTimeCache followed by a delta syncTotalCountCache, under one
        // lock.
        synchronized (cacheLock) {
            // A cleared time cache (-2) makes the method return before the count is touched, so
            // the count stays as clear left it.
            if (wholeTimestamp > -2) {
                if (wholeTimestamp < newTime) {
                    wholeTimestamp = newTime;
                }
            } else {
                return;
            }

            // This is the same delta rule as syncTotalCountCache. For example, 7 with inc 2
            // becomes 9, and an unknown count becomes -2.
            int totalSum = this.totalCount;
            if (totalSum < 0) {
                this.totalCount = -2;
                return;
            }
            int totalCount = totalSum + inc;
            this.totalCount = (totalCount >= 0 ? totalCount : -1);
        }
    }

    /**
     * 从{@link #timeTable}中读取特定的表的版本信息，返回特定的值。如果失败，则为负数
     *
     * @param tableName
     * @return
     */
    protected long getTableVersion(String tableName) {
        // Looks up the TableVersion row whose name is tableName.
        Cursor cursor = cachedDB.query(timeTable, new String[]{"time"},
                                       "name = ?", new String[]{tableName},
                                       null, null, null);
        // Stays -1 when no row exists.
        long timestamp = -1;
        try {
            if (cursor.moveToFirst()) {
                timestamp = cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        return timestamp;
    }

    /**
     * Cached TableVersion time of the face table. -1 means unknown, and -2 means reset by clear.
     */
    private volatile long wholeTimestamp = -1;

    /**
     * 获取整体的时间戳数据。某些数据操作，如同步时，需要使用时间搓来记录。
     *
     * @return
     */
    public long getTableVersion() {
        // A cached 0, such as the value after onCreate, is returned without a query.
        long cache = wholeTimestamp;
        if (cache >= 0) {
            return cache;
        }
        return reloadTime();
    }

    /**
     * Re-reads the face table time and caches it. A missing row (-1) is cached and returned as 0.
     */
    public long reloadTime() {
        wholeTimestamp = -1;

        // Marking the cache unknown before the query means an update during the read cannot leave
        // a -2 marker in place.
        long newTimestamp = getTableVersion(faceTable);
        synchronized (cacheLock) {
            // Always writes a non-negative value, which also replaces any -2 that clear set.
            return wholeTimestamp = Math.max(newTimestamp, 0);
        }
    }

    /**
     * 仅更新时间缓存。清空后的时间缓存(-2)不会被更新。
     *
     * @param newTimestamp
     */
    protected void syncTimeCache(long newTimestamp) {
        // Only moves the cache forward. A cached 900 with newTimestamp 800 stays 900, while -1
        // with 800 becomes 800.
        synchronized (cacheLock) {
            if (wholeTimestamp > -2) {
                if (wholeTimestamp < newTimestamp) {
                    wholeTimestamp = newTimestamp;
                }
            }
        }
    }

    /**
     * 更新某个表的时间
     *
     * @param tableName 表名
     * @param newTime   新的时间
     * @return 如果成功更新，即返回{@code newTime}；否则，就返回当前的记录
     */
    protected long updateTime(String tableName, long newTime) {
        // Turning the cleared marker back to unknown lets the syncTimeCache or
        // syncTotalCountAndTimeCache call that follows store the new time, because -1 is greater
        // than -2 and smaller than any real time.
        if (wholeTimestamp == -2) {
            wholeTimestamp = -1;
        }

        ContentValues cv = new ContentValues();
        cv.put("time", newTime);
        // Writes only when the stored time is not newer. For example, a stored 1000 is raised by
        // newTime 1200, but newTime 900 matches no row.
        int ret = cachedDB.update(timeTable, cv,
                                  "name = ? and time <= ?", new String[]{tableName, String.valueOf(newTime)});
        long current = newTime;
        // No row was changed. Either a newer time is stored, and it is returned unchanged, or the
        // face table has no row yet, and one is inserted.
        if (ret == 0) {
            current = getTableVersion(tableName);
            // getTableVersion returns -1 when the row is missing.
            if (current < 0) {
                cv.put("name", tableName);
                long res = cachedDB.insert(timeTable, null, cv);
                if (res < 0) {
                    Log.e(TAG, "failed to update time for " + tableName + ": " + newTime);
                } else {
                    current = newTime;
                }
            }
        }
        // This is either newTime or the newer stored time. If the insert failed, it is the -1 from
        // the lookup.
        return current;
    }


    /**
     * 创建、获取一个独占的数据库事务
     *
     * @return
     */
    protected Transaction createTransaction() {
        return createTransaction(false, null);
    }

    /**
     * 创建、获取一个数据库事务
     *
     * @param name 事务名
     * @return
     */
    protected Transaction createTransaction(String name) {
        return createTransaction(false, name);
    }

    protected Transaction createTransaction(boolean isNotExclusive) {
        return createTransaction(isNotExclusive, null);
    }

    /**
     * 创建、获取一个数据库事务
     *
     * @param isNotExclusive
     * @param name
     * @return
     */
    protected Transaction createTransaction(boolean isNotExclusive, String name) {
        // All transactions run on cachedDB. createTransaction overloads without a flag pass false,
        // which the documentation describes as exclusive.
        return new Transaction(cachedDB, isNotExclusive, name);
    }

    /**
     * 尝试更新时间。如果更新的时间小于数据库中的时间，可能不会成功。
     *
     * @param wantedTime
     * @return 更新后数据库中记录的时间
     */
    public long updateTime(long wantedTime) {
        // Writes the time inside a transaction, then lets the cache follow the value the table
        // actually kept.
        Transaction trans = createTransaction("update-timestamp");
        long latest;
        try {
            latest = updateTime(faceTable, wantedTime);
            // The cache is moved to the time the table actually holds, which may be newer than
            // wantedTime.
            syncTimeCache(latest);
        } finally {
            trans.close();
        }
        return latest;
    }

    /**
     * 清空数据库。会加上独占事务。
     */
    public void clear() {
        // Deletes every face, resets the face table time to 0 and marks the caches as empty and
        // cleared.
        Transaction trans = createTransaction("clear-all");
        try {
            // An empty where clause makes the delete match every row.
            cachedDB.delete(faceTable, "", null);
            ContentValues cv = new ContentValues();
            cv.put("time", 0L);
            cachedDB.update(timeTable, cv, "name = ?", new String[]{faceTable});
            // wholeTimestamp -2 makes syncTimeCache ignore later times until updateTime,
            // reloadTime or onCreate changes it.
            synchronized (cacheLock) {
                totalCount = 0;
                wholeTimestamp = -2;
            }
            // The subclass hook runs inside the same transaction, so an exception from it reaches
            // the catch block below.
            onClear();
        } catch (Exception e) {
            trans.fail(e);
            throw e;
        } finally {
            trans.close();
        }
        Log.i(TAG, "cleared");
    }

    protected void onClear() {

    }

    /**
     * 获取下一个操作时间戳
     *
     * @return
     */
    public long getNextTime() {
        // Wall-clock milliseconds. They can repeat or go backward, which the time-guarded update
        // and updateTime conditions then reject or ignore.
        return System.currentTimeMillis();
    }

    /**
     * 将人脸信息存入数据库
     *
     * @param item
     * @param timestamp
     * @return >=0：正常；否则：不正常
     */
    protected int insert(FaceEntity item, long timestamp) {
        // Writes one row without opening a transaction, so callers wrap it in their own.
        ContentValues val = entityAdapter.fetchDataFields(item);

        // A non-negative id is written explicitly, and a negative id lets AUTOINCREMENT pick one.
        if (item.getDbId() >= 0) {
            val.put(facePk, item.getDbId());
        }
        val.put(faceTime, timestamp);

        // SQLiteDatabase.insert returns -1 on failure, otherwise the new row id, narrowed here to
        // int.
        return (int) cachedDB.insert(faceTable, null, val);
    }

    /**
     * 向数据库插入一条人脸信息
     *
     * @param item
     * @return
     */
    public boolean insert(FaceEntity item) {
        // A missing feature is rejected before any transaction is opened. The column is NOT NULL.
        byte[] feature = item.getFaceFeature();
        if (feature == null) {
            throw new IllegalArgumentException("A face entity to insert must have a valid feature");
        }
        // The row and the table time are written in one transaction. The caches are changed only
        // after it closes, and only on success.
        Transaction trans = createTransaction("insert-face");
        boolean ok = false;
        int dbId;
        long timestamp;
        long tableTime = -1;
        try {
            timestamp = getNextTime();
            dbId = insert(item, timestamp);
            // The table's time is advanced with the row's timestamp. If the table already holds a
            // newer time, that newer value comes back in tableTime.
            if (dbId >= 0) {
                ok = true;
                // The table keeps its own time where that is newer, and the cache follows it.
                tableTime = updateTime(faceTable, timestamp);
            } else {
                // With no row inserted, the transaction is marked failed and ok stays false, so
                // the entity and the caches stay unchanged.
                trans.fail("can not insert a face");
            }
        } finally {
            trans.close();
        }
        // The entity gets its assigned id and timestamp only after the transaction has closed
        // successfully.
        if (ok) {
            if (dbId != item.getDbId()) {
                item.setDbId(dbId);
            }
            item.setTimestamp(timestamp);
            // Adds one face and moves the time cache to what the table now holds.
            syncTotalCountAndTimeCache(1, tableTime);
        }
        return ok;
    }

    public boolean add(FaceEntity entity) {
        return insert(entity);
    }

    public boolean put(FaceEntity entity) {
        return insert(entity);
    }

    /**
     * Updates the row with id oldDbId. If newData carries a different id, the primary key is
     * changed as well.
     */
    protected boolean update(long oldDbId, FaceEntity newData, long timestamp) {
        ContentValues val = entityAdapter.fetchDataFields(newData);
        if (newData.getDbId() != oldDbId) {
            val.put(facePk, newData.getDbId());
        }
        val.put(faceTime, timestamp);   // always update time, otherwise something miss
        // The row changes only when the new timestamp is strictly newer than the stored one. A
        // stored 2000 with timestamp 1500, or with 2000, gives false and leaves the row as it was.
        int cnt = cachedDB.update(faceTable, val,
                                  String.format("%s = ? and ? > %s", facePk, faceTime),
                                  new String[]{String.valueOf(oldDbId), String.valueOf(timestamp)});
        return cnt > 0;
    }

    /**
     * 更新人脸信息。
     *
     * @param newData 新的人脸数据
     * @return
     */
    public boolean updateFace(@NonNull FaceEntity newData) {
        return updateFace(newData, -1);
    }

    /**
     * A negative timestamp means the current time. The face count is not changed, only the time
     * cache.
     */
    public boolean updateFace(@NonNull FaceEntity newData, long timestamp) {
        // A valid target needs a feature and a non-negative database id.
        if (newData == null || newData.getFaceFeature() == null || newData.getDbId() < 0) {
            throw new IllegalArgumentException("The argument is not a valid db face!");
        }

        boolean ok = false;
        long t;
        long tableTime = -1;
        Transaction trans = createTransaction("update-face");
        try {
            // An explicit timestamp that is not newer than the stored row time makes the update
            // match no row, so false is returned.
            t = (timestamp < 0 ? getNextTime() : timestamp);
            ok = update(newData.getDbId(), newData, t);
            if (ok) {
                tableTime = updateTime(faceTable, t);
            } else {
                trans.fail("no face updated");
            }
        } finally {
            trans.close();
        }
        // The entity gets the new time only after success. The count is not touched because an
        // update neither adds nor removes rows.
        if (ok) {
            newData.setTimestamp(t);
            syncTimeCache(tableTime);
        }
        return ok;
    }

    /**
     * @param pair
     * @return
     * @see #remove(IDTimePair[])
     */
    protected boolean remove(IDTimePair pair) {
        // Deletes by id only. The pair's time plays no part in the match.
        int ret = cachedDB.delete(faceTable, facePk + " = ?", new String[]{String.valueOf(pair.id)});
        return ret > 0;
    }

    /**
     * 原子级删除人脸数据。
     *
     * @param pairs
     */
    protected void remove(@NonNull IDTimePair[] pairs) {
        // Zero pairs do nothing, and one pair goes through the parameterised single-row delete.
        int n = pairs.length;
        if (n <= 1) {
            if (n == 1) {
                remove(pairs[0]);
            }
            return;
        }

        // For ids 4, 9 and 12 this builds "DELETE FROM Face WHERE id in (4, 9, 12)". The ids are
        // ints written inline.
        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM ").append(faceTable)
           .append(" WHERE ").append(facePk).append(" in (");
        for (int i = 0; i < n; i++) {
            sql.append(pairs[i].id);
            if (i < n - 1) {
                sql.append(", ");
            }
        }
        sql.append(")");

        cachedDB.execSQL(sql.toString());
    }

    /**
     * 删除某个人脸信息
     *
     * @param item
     * @return {@code true} if and only if it is successfully deleted
     */
    public boolean remove(@NonNull FaceEntity item) {
        // Returns false when no row was deleted. On success the item's timestamp becomes the
        // removal time.
        if (item == null || item.getDbId() < 0) {
            throw new IllegalArgumentException("The argument is not a valid db face!");
        }

        // A negative result means that no row was removed.
        long t = remove(item.getDbId());
        if (t < 0) return false;

        item.setTimestamp(t);
        return true;
    }

    /**
     * Returns the time of the removal, or -1 when no row with dbId existed.
     */
    public long remove(int dbId) {
        Transaction trans = createTransaction("remove-face");
        boolean ok = false;
        long t;
        long tableTime = -1;
        try {
            // The pair's time only feeds the table time update here. The delete matches by id.
            t = getNextTime();
            ok = remove(new IDTimePair(dbId, t));
            if (ok) {
                tableTime = updateTime(faceTable, t);
            } else {
                trans.fail("failed to remove FaceEntity #" + dbId);
            }
        } finally {
            trans.close();
        }
        // One face fewer, and the time cache follows the time the table kept.
        if (ok) {
            syncTotalCountAndTimeCache(-1, tableTime);
        }
        // On failure t holds a time but -1 is returned.
        return ok ? t : -1;
    }

    /**
     * 批量更新。
     *
     * @param newFaces   新增的人加数据
     * @param deletedIds 需要删除的数据标识
     */
    public void doBatchUpdates(@NonNull FaceEntity[] newFaces,
                               @NonNull IDTimePair[] deletedIds) {
        // -1 asks _doBatchUpdates to take the newest time found in the data.
        doBatchUpdates(newFaces, deletedIds, -1);
    }

    /**
     * 批量更新，指定更新时间。
     *
     * @param newFaces
     * @param deletedIds
     * @param timestamp  新的更新时间。如果为负数，则使用各条数据中最大的时间作为新的更新时间。
     */
    public boolean doBatchUpdates(@NonNull FaceEntity[] newFaces,
                                  @NonNull IDTimePair[] deletedIds, long timestamp) {

        // Null arrays or null elements throw before anything is written. Two empty arrays count as
        // success with no database access.
        if (newFaces == null || deletedIds == null) {
            throw new NullPointerException("doBatchUpdates: null arguments");
        } else if (newFaces.length <= 0 && deletedIds.length <= 0) {
            return true;
        }
        // Each new face must carry a feature, because both insert and update write the NOT NULL
        // feature column.
        for (FaceEntity face : newFaces) {
            if (face == null) {
                throw new NullPointerException("doUpdate can not accept 'null' as a new face");
            }
            byte[] feature = face.getFaceFeature();
            if (feature == null) {
                throw new IllegalArgumentException("a face has no valid feature");
            }
        }
        for (IDTimePair pair : deletedIds) {
            if (pair == null) {
                throw new NullPointerException("doUpdate can not accept 'null' as a deleted item");
            }
        }

        // A one-element array lets _doBatchUpdates hand back the time it actually stored.
        long[] timeInfo = new long[1];
        timeInfo[0] = timestamp;
        // This is the number of rows inserted. Updated rows are not counted.
        int totalAdded = _doBatchUpdates(newFaces, deletedIds, timeInfo);
        if (totalAdded < 0) {
            return false;
        } else {
            timestamp = timeInfo[0];
        }

        // optimize by modify cache forecast data. Note, this only combine the final count, so
        // it may filter the intermediate state.
        if (totalAdded <= 0 || deletedIds.length > 0) {
            // Deleted ids may not all have existed, so the count is read again instead of guessed.
            // Otherwise only inserts changed it, and it can be moved by totalAdded.
            if (deletedIds.length > 0) {
                reloadTotalCount();
            }
            syncTimeCache(timestamp);
        } else {
            // For example, 3 faces where 1 id already existed gives totalAdded 2, and a cached 10
            // becomes 12.
            syncTotalCountAndTimeCache(totalAdded, timestamp);
        }

        return true;
    }

    /**
     * Deletes, updates and inserts in one transaction, then stores the newest time and writes it
     * back into timeWrapper[0]. Returns how many rows were inserted.
     */
    protected int _doBatchUpdates(
            FaceEntity[] newFaces,
            IDTimePair[] deletedItems,
            long[] timeWrapper) {
        List<FaceEntity> realNewFaces = new ArrayList<>();
        List<FaceEntity> existingNewFaces = new ArrayList<>();

        // Filled before the transaction starts, from one IN query over every new face id.
        List<Integer> existingIds = new ArrayList<>(newFaces.length);

        // Negative ids go into the IN list too. They match no row, so those faces are inserted.
        if (newFaces.length > 0) {
            StringBuilder conditions = new StringBuilder();
            conditions.append(facePk).append(" in (");
            int i = 0;
            for (FaceEntity face : newFaces) {
                long id = face.getDbId();
                conditions.append(id);
                if (i < newFaces.length - 1) {
                    conditions.append(',');
                }
                ++i;
            }
            conditions.append(")");
            // Only the ids that are already stored come back. Every other face is treated as new.
            Cursor cursor = cachedDB.query(faceTable, new String[]{facePk},
                                           conditions.toString(), null, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(0);
                    existingIds.add(id);
                }
            } finally {
                cursor.close();
            }
        }

        int realAdded = 0;
        // true selects the non-exclusive form.
        Transaction trans = createTransaction(true, "update-in-batch");
        try {
            // Starts at 0, so negative item times cannot lower the stored time.
            long maxUpdateStamp = 0;
            // The delete runs before the inserts, so a face whose id is both deleted and passed as
            // new is inserted again after the delete.
            remove(deletedItems);
            for (IDTimePair pair : deletedItems) {
                if (maxUpdateStamp < pair.time) {
                    maxUpdateStamp = pair.time;
                }
            }
            // A stored id is updated with the face's own timestamp. The result is not checked, so
            // an update that loses the time comparison is skipped silently.
            for (FaceEntity face : newFaces) {
                if (existingIds.contains(face.getDbId())) {
                    update(face.getDbId(), face, face.getTimestamp());
                } else {
                    // The face is inserted with its own id when that id is non-negative, or with a
                    // generated id otherwise.
                    realNewFaces.add(face);
                }
                if (maxUpdateStamp < face.getTimestamp())
                    maxUpdateStamp = face.getTimestamp();
            }
            // Failed inserts are skipped and not counted, and the batch goes on.
            for (FaceEntity face : realNewFaces) {
                int dbId = insert(face, face.getTimestamp());
                if (dbId < 0) continue;
                // A face with a caller-set id keeps it, and only faces without an id get the
                // generated one.
                if (face.getDbId() < 0) {
                    face.setDbId(dbId);
                }
                ++realAdded;
            }

            // an explicitly given time overrides the latest time of the items
            if (timeWrapper[0] >= 0) {
                // An explicit time replaces the newest item time. For example, items at 500 and
                // 800 with an explicit 300 give 300, which updateTime keeps only if the stored
                // time is not newer.
                maxUpdateStamp = timeWrapper[0];
            }

            // The table keeps its stored time when that is newer, and that kept value goes back to
            // the caller.
            long realUpdatedTime = updateTime(faceTable, maxUpdateStamp);
            timeWrapper[0] = realUpdatedTime;

        } finally {
            trans.close();
        }

        return realAdded;
    }

    /**
     * Runs one query with the adapter's columns and builds one entity per row, in cursor order.
     */
    @NonNull
    public FaceEntity[] selectBy(@Nullable String whereCondition,
                                 @Nullable String[] whereArgs,
                                 @Nullable String orderBy, int limit) {

        // A limit of zero or less means no LIMIT clause.
        String limitToInc = (limit <= 0 ? null : "" + limit);
        Cursor cursor = cachedDB.query(faceTable, entityAdapter.getFieldsForSelect(),
                                       (whereCondition != null ? whereCondition.trim() : null), whereArgs,
                                       null, null, orderBy, limitToInc);
        FaceEntity[] entities;
        try {
            int elementCount = cursor.getCount();
            // The array is sized from the row count, and the loop fills every slot in cursor
            // order.
            entities = new FaceEntity[elementCount];
            int o = 0;
            while (cursor.moveToNext()) {
                entities[o] = entityAdapter.createFaceEntity(cursor);
                ++o;
            }
        } finally {
            cursor.close();
        }
        return entities;
    }

    /**
     * 根据条件，获取相关人脸数据
     *
     * @param whereCondition
     * @param whereArgs
     * @param orderBy
     * @return
     */
    @NonNull
    public FaceEntity[] selectBy(@Nullable String whereCondition,
                                 @Nullable String[] whereArgs,
                                 @Nullable String orderBy) {
        return selectBy(whereCondition, whereArgs, orderBy, 0);
    }

    @NonNull
    public FaceEntity[] selectBy(@Nullable String whereCondition,
                                 @Nullable String[] whereArgs) {
        return selectBy(whereCondition, whereArgs, null, 0);
    }

    /**
     * 最多支持获取1条人脸数据
     *
     * @param whereCondition
     * @param whereArgs
     * @return
     */
    @Nullable
    public FaceEntity getBy(@Nullable String whereCondition, @Nullable String[] whereArgs) {
        // A limit of 2 is enough to detect a second match without reading every row.
        FaceEntity[] entities = selectBy(whereCondition, whereArgs, null, 2);
        if (entities.length > 1) {
            throw new IllegalStateException(String.format("There's more than 1 match for condition '%s' in FaceDB",
                                                          whereCondition));
        }
        return entities.length > 0 ? entities[0] : null;
    }

    /**
     * For example, [3, 7, 9] becomes "(3, 7, 9)" and an empty list becomes "()".
     */
    public static void appendSQLList(@NonNull StringBuilder builder, @NonNull List<Integer> dbIds) {
        int i = dbIds.size();
        builder.append("(");
        for (Integer id : dbIds) {
            builder.append(id.toString());
            if (--i > 0) {
                builder.append(", ");
            }
        }
        builder.append(")");
    }

    /**
     * Same output as the List version. [5] becomes "(5)".
     */
    public static void appendSQLList(@NonNull StringBuilder builder, @NonNull int[] dbIds) {
        int i = dbIds.length;
        builder.append("(");
        for (int id : dbIds) {
            builder.append(id);
            if (--i > 0) {
                builder.append(", ");
            }
        }
        builder.append(")");
    }

    /**
     * 为查询条件追加有效性检查预留的hook
     *
     * @param whereCond
     * @return
     */
    public @NonNull
    String appendValidityCheck(@NonNull String whereCond) {
        // Default hook that returns the condition unchanged. Subclasses can override it to add
        // restrictions, and every id, name, count and feature query passes through it.
        if (whereCond == null) {
            throw new NullPointerException("The whereCond to append validity check should not be null");
        }
        return whereCond;
    }

    /**
     * 根据{@link #facePk}取人脸信息
     *
     * @param id
     * @return
     */
    @Nullable
    public FaceEntity getByDbId(int id) {
        // getBy throws if more than one row matches this id.
        return getBy(appendValidityCheck(facePk + " = ?"), new String[]{String.valueOf(id)});
    }

    /**
     * An empty or null list returns an empty array without a query, and a single id goes through
     * getByDbId.
     */
    @NonNull
    public FaceEntity[] selectByDbIdList(@NonNull List<Integer> dbIds) {
        // A null list is treated as empty here, even though the parameter is marked NonNull.
        if (dbIds == null || dbIds.size() == 0) {
            return new FaceEntity[]{};
        } else if (dbIds.size() == 1) {
            FaceEntity unique = getByDbId(dbIds.get(0));
            return unique != null ? new FaceEntity[]{unique} : new FaceEntity[]{};
        }
        // For example, ids 2 and 8 give the condition "id in (2, 8)".
        StringBuilder condition = new StringBuilder();
        condition.append(facePk).append(" in ");
        appendSQLList(condition, dbIds);
        return selectBy(appendValidityCheck(condition.toString()), null);
    }

    /**
     * Follows the same rules as the List version, for a primitive array.
     */
    @NonNull
    public FaceEntity[] selectByDbIdList(@NonNull int[] dbIds) {
        if (dbIds == null || dbIds.length == 0) {
            return new FaceEntity[]{};
        } else if (dbIds.length == 1) {
            FaceEntity unique = getByDbId(dbIds[0]);
            return unique != null ? new FaceEntity[]{unique} : new FaceEntity[]{};
        }
        StringBuilder condition = new StringBuilder();
        condition.append(facePk).append(" in ");
        appendSQLList(condition, dbIds);
        return selectBy(appendValidityCheck(condition.toString()), null);
    }

    /**
     * 获取某个名字的所有人脸信息。
     *
     * @param name
     * @return
     */
    @NonNull
    public FaceEntity[] selectByName(@NonNull String name) {
        // Returns every face with that exact name, which may be none or several.
        return selectBy(appendValidityCheck(faceName + " = ?"), new String[]{name});
    }

    /**
     * 返回找到的第一条记录。
     *
     * @param name
     * @return
     */
    @Nullable
    public FaceEntity getByName(@NonNull String name) {
        // Without ORDER BY, which face comes first among several matches is left to SQLite.
        FaceEntity[] faces = selectByName(name);
        return faces.length > 0 ? faces[0] : null;
    }

    /**
     * @return 数据表自增计数器当前的值（即已分配过的最大id），并不是第一个空id；没有记录时为0
     */
    public int getNextDbId() {
        // The sqlite_sequence row for Face exists only after a row has been inserted, so 0 is
        // returned before that.
        int nextId = 0;
        // Reads the AUTOINCREMENT counter directly, so the value does not go down after deletes.
        String sql = "select seq from sqlite_sequence WHERE name = ?";
        Cursor cursor = cachedDB.rawQuery(sql, new String[]{faceTable});
        try {
            if (cursor.moveToFirst()) {
                nextId = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }
        return nextId;
    }

    /**
     * The null condition goes through appendValidityCheck and queries every row that passes the
     * hook.
     */
    @NonNull
    public IDTimePair[] selectIdTimePairs() {
        return selectIdTimePairs((String) null);
    }

    /**
     * 获取指定的{@link IDTimePair}对象。因为可以从外界传入"and"连接的多个where条件，这里的条件是有效的。<br>
     * 注意，如果传入的条件是{@code null}，则查询整个表
     *
     * @param whereCond
     * @return
     */
    protected @NonNull
    IDTimePair[] selectIDTimePairsByCondition(@NonNull String whereCond) {
        // A null condition becomes "", which queries the whole table.
        return selectIDTimePairsByCondition(whereCond != null ? whereCond : "", null);
    }

    /**
     * 获取指定的{@link IDTimePair}对象。因为可以从外界传入"and"连接的多个where条件，这里的条件是有效的。
     *
     * @param whereCond
     * @param whereArgs
     * @return
     */
    protected @NonNull
    IDTimePair[] selectIDTimePairsByCondition(@NonNull String whereCond, @Nullable String[] whereArgs) {
        // The condition is trimmed. An empty condition means no WHERE clause, so every row is
        // returned.
        Cursor cursor = cachedDB.query(faceTable, new String[]{facePk, faceTime},
                                       whereCond.trim(), whereArgs, null, null, null);
        IDTimePair[] pairs;
        try {
            int elementCount = cursor.getCount();
            pairs = new IDTimePair[elementCount];
            int o = 0;
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                long t = cursor.getLong(1);
                pairs[o] = new IDTimePair(id, t);
                ++o;
            }
        } finally {
            cursor.close();
        }
        return pairs;
    }

    /**
     * 查询包含指定ID的IDTimePair 数组
     * where条件 : id  in (a, b, c, d)
     *
     * @param ids ID列表
     * @return
     */
    @NonNull
    public IDTimePair[] selectIdTimePairs(@NonNull List<Integer> ids) {
        // A null list throws, and an empty list returns an empty array without a query.
        if (ids == null)
            throw new NullPointerException("ids\u4e0d\u53ef\u4e3anull");
        // Returning here avoids building "id in ()".
        if (ids.size() == 0)
            return new IDTimePair[]{};
        StringBuilder condition = new StringBuilder();
        condition.append(facePk).append(" in ");
        appendSQLList(condition, ids);

        return selectIDTimePairsByCondition(condition.toString());
    }

    /**
     * 获取包含指定条件的IDTimePairs,这号条件用来控制查询，应用比如人脸识别时，查询人脸。
     * <b>必须保证相关的字段，如 {@link #facePk}是有索引的，否则耗时比较长。</b>
     *
     * @param conditions 为null 可以用来查询整个表的信息
     * @return
     */
    @NonNull
    public IDTimePair[] selectIdTimePairs(@Nullable String conditions) {
        // A non-null condition is used as given, so it does not pass through appendValidityCheck.
        String cond = conditions;
        if (conditions == null) {
            cond = appendValidityCheck("");
        }
        return selectIDTimePairsByCondition(cond);
    }

    /**
     * 获取人脸识别时的过滤条件。该方法独属于{@link #fetchAllFeatures()}
     *
     * @return
     */
    protected String getFaceFeatureFilter() {
        // Defaults to the empty validity check, which selects every row.
        return appendValidityCheck("");
    }

    /**
     * Returns two arrays aligned by index, so ids[k] is the database id of the row whose feature
     * is features[k].
     */
    public Pair<int[], byte[][]> fetchAllFeatures() {
        String conditions = getFaceFeatureFilter();
        Cursor cursor = cachedDB.query(faceTable, new String[]{facePk, faceFeature},
                                       conditions, null, null, null, null);
        int[] ids;
        byte[][] features;
        try {
            // Both arrays are sized from the row count and filled in cursor order.
            int cnt = cursor.getCount();
            ids = new int[cnt];
            features = new byte[cnt][];
            int o = 0;
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                byte[] feature = cursor.getBlob(1);
                ids[o] = id;
                features[o] = feature;
                ++o;
            }
        } finally {
            cursor.close();
        }
        return new Pair<>(ids, features);
    }

}
