/*
 * Concrete Room database for the request queue. Its open delegate creates the request_queue table
 * and its index in a new file, compares the stored table with the entity's expected shape on open,
 * and starts change tracking once a connection opens. queue() builds the DAO on first use and
 * caches it, and the database registers no auto-migrations or auto-migration specs.
 */
package com.example.onehealth.core.sync;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RequestQueueDatabase_Impl extends RequestQueueDatabase {
    private volatile RequestQueueDao _requestQueueDao;

    @Override
    @NonNull
    protected RoomOpenDelegate createOpenDelegate() {
        // Schema version 1 with two identity strings; the first is the value written into
        // room_master_table below.
        final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(1, "fd6edd58ee315182235b41ba5a879352", "cca44488469fbe5f17cbd1467ddf7ba7") {
            @Override
            public void createAllTables(@NonNull final SQLiteConnection connection) {
                // Every column is NOT NULL, matching the non-null entity fields and primitive
                // counters, and clientRequestId alone is the primary key.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `request_queue` (`clientRequestId` TEXT NOT NULL, `owner` TEXT NOT NULL, `serverUrl` TEXT NOT NULL, `endpoint` TEXT NOT NULL, `kind` TEXT NOT NULL, `payload` TEXT NOT NULL, `status` TEXT NOT NULL, `receipt` TEXT NOT NULL, `error` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `leaseUntil` INTEGER NOT NULL, PRIMARY KEY(`clientRequestId`))");
                SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_request_queue_owner_status` ON `request_queue` (`owner`, `status`)");
                // The master table holds one row at id 42; INSERT OR REPLACE overwrites it rather
                // than adding a second row when this runs again.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fd6edd58ee315182235b41ba5a879352')");
            }

            @Override
            public void dropAllTables(@NonNull final SQLiteConnection connection) {
                // Only request_queue is dropped; the master table is left in place.
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `request_queue`");
            }

            @Override
            public void onCreate(@NonNull final SQLiteConnection connection) {
            }

            @Override
            public void onOpen(@NonNull final SQLiteConnection connection) {
                // Sets up the invalidation tracker on each opened connection so observers learn
                // about writes to request_queue.
                internalInitInvalidationTracker(connection);
            }

            @Override
            public void onPreMigrate(@NonNull final SQLiteConnection connection) {
                // Clears full-text-search sync triggers before a migration runs; this schema
                // declares no such tables.
                DBUtil.dropFtsSyncTriggers(connection);
            }

            @Override
            public void onPostMigrate(@NonNull final SQLiteConnection connection) {
            }

            @Override
            @NonNull
            public RoomOpenDelegate.ValidationResult onValidateSchema(
                    @NonNull final SQLiteConnection connection) {
                // Expected columns: name, SQL type, not-null flag and primary key position, where
                // 1 marks clientRequestId and 0 marks a column outside the key.
                final Map<String, TableInfo.Column> _columnsRequestQueue = new HashMap<String, TableInfo.Column>(13);
                _columnsRequestQueue.put("clientRequestId", new TableInfo.Column("clientRequestId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRequestQueue.put("owner", new TableInfo.Column("owner", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRequestQueue.put("serverUrl", new TableInfo.Column("serverUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRequestQueue.put("endpoint", new TableInfo.Column("endpoint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRequestQueue.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRequestQueue.put("payload", new TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRequestQueue.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRequestQueue.put("receipt", new TableInfo.Column("receipt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRequestQueue.put("error", new TableInfo.Column("error", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRequestQueue.put("attempts", new TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRequestQueue.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRequestQueue.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRequestQueue.put("leaseUntil", new TableInfo.Column("leaseUntil", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final Set<TableInfo.ForeignKey> _foreignKeysRequestQueue = new HashSet<TableInfo.ForeignKey>(0);
                final Set<TableInfo.Index> _indicesRequestQueue = new HashSet<TableInfo.Index>(1);
                // The expected index is non-unique and ascending on owner then status, matching
                // the CREATE INDEX statement above.
                _indicesRequestQueue.add(new TableInfo.Index("index_request_queue_owner_status", false, Arrays.asList("owner", "status"), Arrays.asList("ASC", "ASC")));
                final TableInfo _infoRequestQueue = new TableInfo("request_queue", _columnsRequestQueue, _foreignKeysRequestQueue, _indicesRequestQueue);
                // Reads the live table's columns, keys and indices so they can be compared with
                // the expected description.
                final TableInfo _existingRequestQueue = TableInfo.read(connection, "request_queue");
                if (!_infoRequestQueue.equals(_existingRequestQueue)) {
                    // A mismatch fails the open with a message listing the expected and the found
                    // table, so a file whose schema drifted is not used silently.
                    return new RoomOpenDelegate.ValidationResult(false, "request_queue(com.example.onehealth.core.sync.QueuedRequest).\n"
                            + " Expected:\n" + _infoRequestQueue + "\n"
                            + " Found:\n" + _existingRequestQueue);
                }
                return new RoomOpenDelegate.ValidationResult(true, null);
            }
        };
        return _openDelegate;
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only request_queue is watched, with no shadow tables or views to map.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "request_queue");
    }

    @Override
    public void clearAllTables() {
        // The false flag matches the empty foreign-key set declared for this table.
        super.performClear(false, "request_queue");
    }

    @Override
    @NonNull
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Converter requirements come from the DAO implementation, keyed by the DAO interface.
        _typeConvertersMap.put(RequestQueueDao.class, RequestQueueDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    @NonNull
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    @NonNull
    public List<Migration> getAutoMigrations(
            @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        final List<Migration> _autoMigrations = new ArrayList<Migration>();
        return _autoMigrations;
    }

    @Override
    public RequestQueueDao queue() {
        // Double-checked lazy creation: the volatile field lets later calls skip the lock, and the
        // second null check inside it ensures only one DAO is ever built.
        if (_requestQueueDao != null) {
            return _requestQueueDao;
        } else {
            synchronized(this) {
                if(_requestQueueDao == null) {
                    _requestQueueDao = new RequestQueueDao_Impl(this);
                }
                return _requestQueueDao;
            }
        }
    }
}
