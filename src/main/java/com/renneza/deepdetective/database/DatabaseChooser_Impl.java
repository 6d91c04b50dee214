/*
 * Concrete Room database for the two entities: it creates, drops and validates the UserApp and
 * Signature tables, sets up change tracking for them, and lazily builds one DAO object of each
 * kind bound to this database. On open, Room uses the delegate from createOpenDelegate to create
 * tables in a new file, check the stored identity hash and compare the live schema with the
 * expected columns; a mismatch fails with both descriptions. No auto-migrations or type converters
 * are registered.
 */
package com.renneza.deepdetective.database;

import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import com.renneza.deepdetective.database.signatures.SignatureDao;
import com.renneza.deepdetective.database.signatures.SignatureDao_Impl;
import com.renneza.deepdetective.database.userapps.UserAppDao;
import com.renneza.deepdetective.database.userapps.UserAppDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DatabaseChooser_Impl extends DatabaseChooser {
    // Cached DAO, built on first request by userAppDao(); volatile so the unsynchronized first
    // check sees a fully published object.
    private volatile UserAppDao _userAppDao;

    private volatile SignatureDao _signatureDao;

    @Override
    public void clearAllTables() {
        // Deletes all rows from both tables; false tells Room there are no foreign keys to handle
        // during the clear.
        super.performClear(false, "UserApp", "Signature");
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
        // Tracks writes to both tables with no shadow or view tables, so observers are told when
        // either table changes.
        return new InvalidationTracker(this, shadowTablesMap, viewTables, "UserApp", "Signature");
    }

    @Override
    protected RoomOpenDelegate createOpenDelegate() {
        // Version 1 must equal the version in the @Database annotation; the first hash is the same
        // value written into room_master_table below and is compared on open to spot a schema
        // change.
        final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(1, "b3bab3f814a60a3ad027add97b23be8c", "0d24a615e0fc19a2daab967df996dce3") {
            @Override
            public void createAllTables(final SQLiteConnection connection) {
                // package_name is the key, so there is one row per package; both hash columns may
                // be null, while last_update must be present.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `UserApp` (`package_name` TEXT NOT NULL, `package_sha1` TEXT, `package_sha256` TEXT, `last_update` INTEGER NOT NULL, PRIMARY KEY(`package_name`))");
                // Keyed by the sha256 column; malware may be null.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `Signature` (`sha256` TEXT NOT NULL, `malware` TEXT, PRIMARY KEY(`sha256`))");
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 holds the identity hash; INSERT OR REPLACE keeps a single row on
                // re-creation.
                SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b3bab3f814a60a3ad027add97b23be8c')");
            }

            @Override
            public void dropAllTables(final SQLiteConnection connection) {
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `UserApp`");
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `Signature`");
            }

            @Override
            public void onCreate(final SQLiteConnection connection) {
            }

            @Override
            public void onOpen(final SQLiteConnection connection) {
                // Needed on each open so the invalidation tracker can watch this connection's
                // writes.
                internalInitInvalidationTracker(connection);
            }

            @Override
            public void onPreMigrate(final SQLiteConnection connection) {
                // Clears full-text-search sync triggers before migration; neither table here uses
                // full-text search.
                DBUtil.dropFtsSyncTriggers(connection);
            }

            @Override
            public void onPostMigrate(final SQLiteConnection connection) {
            }

            @Override
            public RoomOpenDelegate.ValidationResult onValidateSchema(
                    final SQLiteConnection connection) {
                final Map<String, TableInfo.Column> _columnsUserApp = new HashMap<String, TableInfo.Column>(4);
                // Column arguments are name, type affinity, not-null flag, position in the primary
                // key (0 for none), default value and origin; these must match createAllTables
                // exactly.
                _columnsUserApp.put("package_name", new TableInfo.Column("package_name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsUserApp.put("package_sha1", new TableInfo.Column("package_sha1", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsUserApp.put("package_sha256", new TableInfo.Column("package_sha256", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsUserApp.put("last_update", new TableInfo.Column("last_update", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final Set<TableInfo.ForeignKey> _foreignKeysUserApp = new HashSet<TableInfo.ForeignKey>(0);
                final Set<TableInfo.Index> _indicesUserApp = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoUserApp = new TableInfo("UserApp", _columnsUserApp, _foreignKeysUserApp, _indicesUserApp);
                // Reads the live table's columns, keys and indices from the open connection for
                // comparison.
                final TableInfo _existingUserApp = TableInfo.read(connection, "UserApp");
                // Any difference, such as a missing column or a changed nullability, fails
                // validation with expected and found descriptions.
                if (!_infoUserApp.equals(_existingUserApp)) {
                    return new RoomOpenDelegate.ValidationResult(false, "UserApp(com.renneza.deepdetective.database.userapps.UserApp).\n"
                            + " Expected:\n" + _infoUserApp + "\n"
                            + " Found:\n" + _existingUserApp);
                }
                final Map<String, TableInfo.Column> _columnsSignature = new HashMap<String, TableInfo.Column>(2);
                _columnsSignature.put("sha256", new TableInfo.Column("sha256", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSignature.put("malware", new TableInfo.Column("malware", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final Set<TableInfo.ForeignKey> _foreignKeysSignature = new HashSet<TableInfo.ForeignKey>(0);
                final Set<TableInfo.Index> _indicesSignature = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoSignature = new TableInfo("Signature", _columnsSignature, _foreignKeysSignature, _indicesSignature);
                final TableInfo _existingSignature = TableInfo.read(connection, "Signature");
                // Signature is checked only after UserApp passes, so the first failing table is
                // the one reported.
                if (!_infoSignature.equals(_existingSignature)) {
                    return new RoomOpenDelegate.ValidationResult(false, "Signature(com.renneza.deepdetective.database.signatures.Signature).\n"
                            + " Expected:\n" + _infoSignature + "\n"
                            + " Found:\n" + _existingSignature);
                }
                // Both tables match, so the open may proceed.
                return new RoomOpenDelegate.ValidationResult(true, null);
            }
        };
        return _openDelegate;
    }

    @Override
    public List<Migration> getAutoMigrations(
            final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
        // No auto-migrations are declared, so an empty list is returned.
        return new ArrayList<Migration>();
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Each DAO reports the converters it needs; both report none.
        _typeConvertersMap.put(UserAppDao.class, UserAppDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(SignatureDao.class, SignatureDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    UserAppDao userAppDao() {
        if (_userAppDao != null) {
            return _userAppDao;
        } else {
            // Locks on this database so two threads can't build two DAO objects; the second check
            // inside the lock catches a DAO built while waiting.
            synchronized(this) {
                if(_userAppDao == null) {
                    _userAppDao = new UserAppDao_Impl(this);
                }
                return _userAppDao;
            }
        }
    }

    @Override
    SignatureDao signatureDao() {
        if (_signatureDao != null) {
            return _signatureDao;
        } else {
            synchronized(this) {
                if(_signatureDao == null) {
                    _signatureDao = new SignatureDao_Impl(this);
                }
                return _signatureDao;
            }
        }
    }
}
