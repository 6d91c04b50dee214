/*
 * Stores and queries app records in a Room table named UserApp. Each record holds a package name,
 * a SHA-1 string, a SHA-256 string and a last_update number. Every public method runs its work
 * through DBUtil.performBlocking on the shared RoomDatabase. Writes run with read-only false and
 * inside a transaction, and reads run read-only without one. insert and update reuse the two
 * adapters built once in the constructor. delete and the queries prepare a statement on each call,
 * bind their arguments, step through the rows and close the statement in a finally block.
 */
package com.renneza.deepdetective.database.userapps;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class UserAppDao_Impl implements UserAppDao {
    // Shared database handle; each performBlocking call takes a connection from it for the length
    // of the lambda.
    private final RoomDatabase __db;

    // Binds a UserApp into INSERT OR IGNORE, so a row that breaks a table constraint, such as a
    // duplicate key, is skipped silently and the existing row stays as it was.
    private final EntityInsertAdapter<UserApp> __insertAdapterOfUserApp;

    private final EntityDeleteOrUpdateAdapter<UserApp> __updateAdapterOfUserApp;

    public UserAppDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertAdapterOfUserApp = new EntityInsertAdapter<UserApp>() {
            @Override
            protected void bind(@NonNull final SQLiteStatement statement,
                                @NonNull final UserApp entity) {
                // Parameter positions 1 to 4 follow the column order in createQuery. Null strings
                // bind SQL NULL, while lastUpdate is a primitive long and is always bound.
                if (entity.packageName == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindText(1, entity.packageName);
                }
                if (entity.packageSha1 == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindText(2, entity.packageSha1);
                }
                if (entity.packageSha256 == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindText(3, entity.packageSha256);
                }
                statement.bindLong(4, entity.lastUpdate);
            }

            @Override
            @NonNull
            protected String createQuery() {
                return "INSERT OR IGNORE INTO `UserApp` (`package_name`,`package_sha1`,`package_sha256`,`last_update`) VALUES (?,?,?,?)";
            }
        };
        // Binds the four column values and then package_name again as parameter 5 for the WHERE
        // clause. The SET and the WHERE both take entity.packageName, so an update overwrites the
        // hashes and last_update but can never rename a row.
        this.__updateAdapterOfUserApp = new EntityDeleteOrUpdateAdapter<UserApp>() {
            @Override
            protected void bind(@NonNull final SQLiteStatement statement,
                                @NonNull final UserApp entity) {
                if (entity.packageName == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindText(1, entity.packageName);
                }
                if (entity.packageSha1 == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindText(2, entity.packageSha1);
                }
                if (entity.packageSha256 == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindText(3, entity.packageSha256);
                }
                statement.bindLong(4, entity.lastUpdate);
                // Parameter 5 feeds WHERE package_name = ?. A null name here matches no row,
                // because NULL = NULL is not true in SQL.
                if (entity.packageName == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindText(5, entity.packageName);
                }
            }

            @Override
            @NonNull
            protected String createQuery() {
                // With OR REPLACE, if the new values collide with another row's unique constraint,
                // SQLite deletes that other row instead of failing the update.
                return "UPDATE OR REPLACE `UserApp` SET `package_name` = ?,`package_sha1` = ?,`package_sha256` = ?,`last_update` = ? WHERE `package_name` = ?";
            }
        };
    }

    // No type converters are needed, since every column maps to a String or a long.
    public static @NonNull List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public void insert(final UserApp... userApps) {
        // All the given entities are inserted inside one write transaction on a single connection,
        // and conflicting ones are ignored rather than raising an error.
        DBUtil.performBlocking(__db, false, true, (_connection) -> {
            __insertAdapterOfUserApp.insert(_connection, userApps);
            return null;
        });
    }

    @Override
    public void update(final UserApp... userApps) {
        DBUtil.performBlocking(__db, false, true, (_connection) -> {
            // handleMultiple runs the UPDATE once for each entity. An entity whose package_name
            // has no row changes nothing, and the affected-row count it returns is dropped.
            __updateAdapterOfUserApp.handleMultiple(_connection, userApps);
            return null;
        });
    }

    @Override
    public void delete(final String packageName) {
        DBUtil.performBlocking(__db, false, true, (_connection) -> {
            // The table is written as lowercase userapp here, which still matches UserApp because
            // SQLite table names are case-insensitive.
            final String _sql = "DELETE FROM userapp WHERE package_name = ?";
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                // A null packageName binds NULL, so the WHERE clause matches no row and nothing is
                // deleted.
                if (packageName == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, packageName);
                }
                // A single step runs the DELETE, since it yields no rows to iterate.
                _stmt.step();
            } finally {
                // Closing in finally frees the prepared statement even when binding or stepping
                // throws.
                _stmt.close();
            }
            return null;
        });
    }

    @Override
    public List<String> getAllPackageNames() {
        // This is a read-only call with no transaction. With no ORDER BY, row order is whatever
        // SQLite returns, and an empty table gives an empty list, not null.
        return DBUtil.performBlocking(__db, true, false, (_connection) -> {
            final String _sql = "SELECT package_name FROM userapp";
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                final List<String> _result = new ArrayList<String>();
                while (_stmt.step()) {
                    final String _item;
                    // A NULL column becomes a null list entry rather than being skipped, so the
                    // list has one entry per row.
                    if (_stmt.isNull(0)) {
                        _item = null;
                    } else {
                        _item = _stmt.getText(0);
                    }
                    _result.add(_item);
                }
                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public List<String> getAllPackageSha1() {
        return DBUtil.performBlocking(__db, true, false, (_connection) -> {
            // Returns one entry per row, including nulls. For example, three rows with one hash
            // missing give a list of three with one null.
            final String _sql = "SELECT package_sha1 FROM userapp";
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                final List<String> _result = new ArrayList<String>();
                while (_stmt.step()) {
                    final String _item;
                    if (_stmt.isNull(0)) {
                        _item = null;
                    } else {
                        _item = _stmt.getText(0);
                    }
                    _result.add(_item);
                }
                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public List<String> getAllPackageSha256() {
        return DBUtil.performBlocking(__db, true, false, (_connection) -> {
            // Same per-row mapping as the SHA-1 query, applied to the package_sha256 column.
            final String _sql = "SELECT package_sha256 FROM userapp";
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                final List<String> _result = new ArrayList<String>();
                while (_stmt.step()) {
                    final String _item;
                    if (_stmt.isNull(0)) {
                        _item = null;
                    } else {
                        _item = _stmt.getText(0);
                    }
                    _result.add(_item);
                }
                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public List<String> getAllMissingPackageNames(final long lastCloudScan) {
        return DBUtil.performBlocking(__db, true, false, (_connection) -> {
            // The filter is inclusive. With lastCloudScan = 1000 and rows whose last_update is
            // 999, 1000 and 1500, the query returns the names of the last two.
            final String _sql = "SELECT package_name FROM userapp WHERE last_update >= ?";
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                _stmt.bindLong(_argIndex, lastCloudScan);
                final List<String> _result = new ArrayList<String>();
                while (_stmt.step()) {
                    final String _item;
                    if (_stmt.isNull(0)) {
                        _item = null;
                    } else {
                        _item = _stmt.getText(0);
                    }
                    _result.add(_item);
                }
                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public List<String> getAllMissingPackageSha1(final long lastCloudScan) {
        return DBUtil.performBlocking(__db, true, false, (_connection) -> {
            // Same inclusive last_update filter as getAllMissingPackageNames, returning SHA-1
            // values, with nulls kept as entries.
            final String _sql = "SELECT package_sha1 FROM userapp WHERE last_update >= ?";
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                _stmt.bindLong(_argIndex, lastCloudScan);
                final List<String> _result = new ArrayList<String>();
                while (_stmt.step()) {
                    final String _item;
                    if (_stmt.isNull(0)) {
                        _item = null;
                    } else {
                        _item = _stmt.getText(0);
                    }
                    _result.add(_item);
                }
                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public List<String> getAllMissingPackageSha256(final long lastCloudScan) {
        return DBUtil.performBlocking(__db, true, false, (_connection) -> {
            // Same inclusive last_update filter, returning SHA-256 values with NULLs kept as null
            // entries.
            final String _sql = "SELECT package_sha256 FROM userapp WHERE last_update >= ?";
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                _stmt.bindLong(_argIndex, lastCloudScan);
                final List<String> _result = new ArrayList<String>();
                while (_stmt.step()) {
                    final String _item;
                    if (_stmt.isNull(0)) {
                        _item = null;
                    } else {
                        _item = _stmt.getText(0);
                    }
                    _result.add(_item);
                }
                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public UserApp getUserApp(final String value) {
        return DBUtil.performBlocking(__db, true, false, (_connection) -> {
            // One input value is tested against the name, SHA-1 and SHA-256 columns together.
            // LIMIT 1 returns only the first matching row, and which row comes first is not fixed
            // when several match.
            final String _sql = "SELECT * FROM userapp WHERE package_name = ? OR package_sha1 = ? OR package_sha256 = ? LIMIT 1";
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                // The same value is bound to all three placeholders. A null value matches nothing
                // and the method returns null.
                if (value == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, value);
                }
                _argIndex = 2;
                if (value == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, value);
                }
                _argIndex = 3;
                if (value == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, value);
                }
                // Column positions are looked up by name before stepping, so SELECT * works
                // whatever the column order is. A missing column throws here.
                final int _columnIndexOfPackageName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "package_name");
                final int _columnIndexOfPackageSha1 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "package_sha1");
                final int _columnIndexOfPackageSha256 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "package_sha256");
                final int _columnIndexOfLastUpdate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_update");
                final UserApp _result;
                // A single step is enough because of LIMIT 1. When nothing matches, the result is
                // null.
                if (_stmt.step()) {
                    final String _tmpPackageName;
                    if (_stmt.isNull(_columnIndexOfPackageName)) {
                        _tmpPackageName = null;
                    } else {
                        _tmpPackageName = _stmt.getText(_columnIndexOfPackageName);
                    }
                    final long _tmpLastUpdate;
                    _tmpLastUpdate = _stmt.getLong(_columnIndexOfLastUpdate);
                    // The constructor takes only the name and lastUpdate, so the two hash fields
                    // are filled in by assignment afterwards.
                    _result = new UserApp(_tmpPackageName,_tmpLastUpdate);
                    if (_stmt.isNull(_columnIndexOfPackageSha1)) {
                        _result.packageSha1 = null;
                    } else {
                        _result.packageSha1 = _stmt.getText(_columnIndexOfPackageSha1);
                    }
                    if (_stmt.isNull(_columnIndexOfPackageSha256)) {
                        _result.packageSha256 = null;
                    } else {
                        _result.packageSha256 = _stmt.getText(_columnIndexOfPackageSha256);
                    }
                } else {
                    _result = null;
                }
                return _result;
            } finally {
                // The statement is released whether the row mapping succeeds or throws.
                _stmt.close();
            }
        });
    }
}
