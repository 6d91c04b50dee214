/*
 * Runs the Signature queries on a connection from the Room database. Each method hands a lambda to
 * DBUtil.performBlocking, which waits for the result on the calling thread; writes pass read-only
 * false and transaction true, reads pass read-only true and transaction false. Inside, a statement
 * is prepared, its arguments bound by one-based position with bindNull for null values, stepped,
 * and closed in a finally block so it is released even when a step throws. Row reading maps
 * columns to Signature objects through the two-argument constructor.
 */
package com.renneza.deepdetective.database.signatures;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SignatureDao_Impl implements SignatureDao {
    private final RoomDatabase __db;

    // Binds a Signature to an INSERT OR REPLACE statement; shared by every insert call.
    private final EntityInsertAdapter<Signature> __insertAdapterOfSignature;

    public SignatureDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertAdapterOfSignature = new EntityInsertAdapter<Signature>() {
            @Override
            protected void bind(@NonNull final SQLiteStatement statement,
                    @NonNull final Signature entity) {
                // A null key binds NULL, which the NOT NULL key column rejects when the statement
                // runs.
                if (entity.sha256 == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindText(1, entity.sha256);
                }
                if (entity.malware == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindText(2, entity.malware);
                }
            }

            @Override
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `Signature` (`sha256`,`malware`) VALUES (?,?)";
            }
        };
    }

    @Override
    public void insert(final Signature... signatures) {
        // All signatures from one call are written in a single transaction.
        DBUtil.performBlocking(__db, false, true, (_connection) -> {
            __insertAdapterOfSignature.insert(_connection, signatures);
            return null;
        });
    }

    @Override
    public void delete(final String sha256) {
        DBUtil.performBlocking(__db, false, true, (_connection) -> {
            final String _sql = "DELETE FROM Signature WHERE sha256 = ?";
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                // A null argument binds NULL, and sha256 = NULL matches no row, so nothing is
                // deleted.
                if (sha256 == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, sha256);
                }
                _stmt.step();
            } finally {
                _stmt.close();
            }
            return null;
        });
    }

    @Override
    public void delete(final List<String> sha256) {
        final StringBuilder _stringBuilder = new StringBuilder();
        _stringBuilder.append("DELETE FROM Signature WHERE sha256 in (");
        // One placeholder per list item, e.g. three keys give "IN (?,?,?)"; a null list still gets
        // one placeholder so the SQL stays valid.
        final int _inputSize = sha256 == null ? 1 : sha256.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        // The SQL is built before the transaction since it depends only on the list size.
        final String _sql = _stringBuilder.toString();
        DBUtil.performBlocking(__db, false, true, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                // A null list binds one NULL, which matches no row.
                if (sha256 == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    for (String _item : sha256) {
                        if (_item == null) {
                            _stmt.bindNull(_argIndex);
                        } else {
                            _stmt.bindText(_argIndex, _item);
                        }
                        // Advances after each item so the keys fill placeholders 1 to n in list
                        // order.
                        _argIndex++;
                    }
                }
                // A single step runs the whole delete.
                _stmt.step();
            } finally {
                _stmt.close();
            }
            return null;
        });
    }

    @Override
    public Signature getSignature(final String pkg, final String sha1, final String sha256) {
        final String _sql = "SELECT * FROM Signature WHERE sha256 = ? OR sha256 = ? OR sha256 = ? LIMIT 1";
        // Read-only and outside a transaction, matching the other lookups.
        return DBUtil.performBlocking(__db, true, false, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                if (pkg == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, pkg);
                }
                // Each argument has a fixed position: pkg 1, sha1 2, sha256 3, matching the three
                // OR terms.
                _argIndex = 2;
                if (sha1 == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, sha1);
                }
                _argIndex = 3;
                if (sha256 == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, sha256);
                }
                // Column positions are looked up by name because SELECT * leaves their order to
                // the table; a missing column throws.
                final int _columnIndexOfSha256 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sha256");
                final int _columnIndexOfMalware = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "malware");
                final Signature _result;
                // step returns false when no row matches, giving a null result rather than an
                // exception.
                if (_stmt.step()) {
                    final String _tmpSha256;
                    if (_stmt.isNull(_columnIndexOfSha256)) {
                        _tmpSha256 = null;
                    } else {
                        _tmpSha256 = _stmt.getText(_columnIndexOfSha256);
                    }
                    final String _tmpMalware;
                    if (_stmt.isNull(_columnIndexOfMalware)) {
                        _tmpMalware = null;
                    } else {
                        _tmpMalware = _stmt.getText(_columnIndexOfMalware);
                    }
                    // Only the first row is read; LIMIT 1 means there is at most one.
                    _result = new Signature(_tmpSha256,_tmpMalware);
                } else {
                    _result = null;
                }
                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public String getMalware(final String sha256) {
        final String _sql = "SELECT malware FROM Signature WHERE sha256 = ? LIMIT 1";
        return DBUtil.performBlocking(__db, true, false, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                if (sha256 == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, sha256);
                }
                final String _result;
                if (_stmt.step()) {
                    // Index 0 is the only selected column, malware; null is returned both for a
                    // missing row and for a row whose malware is NULL, and callers can't tell them
                    // apart.
                    if (_stmt.isNull(0)) {
                        _result = null;
                    } else {
                        _result = _stmt.getText(0);
                    }
                } else {
                    _result = null;
                }
                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public List<Signature> getAllSignatures() {
        final String _sql = "SELECT * FROM Signature";
        return DBUtil.performBlocking(__db, true, false, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                final int _columnIndexOfSha256 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sha256");
                final int _columnIndexOfMalware = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "malware");
                // An empty table yields an empty list, never null.
                final List<Signature> _result = new ArrayList<Signature>();
                // Each step moves to the next row until the rows run out.
                while (_stmt.step()) {
                    final String _tmpSha256;
                    if (_stmt.isNull(_columnIndexOfSha256)) {
                        _tmpSha256 = null;
                    } else {
                        _tmpSha256 = _stmt.getText(_columnIndexOfSha256);
                    }
                    final String _tmpMalware;
                    if (_stmt.isNull(_columnIndexOfMalware)) {
                        _tmpMalware = null;
                    } else {
                        _tmpMalware = _stmt.getText(_columnIndexOfMalware);
                    }
                    _result.add(new Signature(_tmpSha256,_tmpMalware));
                }
                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        // No type converters are needed since both columns are plain text.
        return Collections.emptyList();
    }
}
