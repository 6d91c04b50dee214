/*
 * Declares the queries on the Signature table: replacing inserts, single and batch deletes by key,
 * and lookups by key.
 */
package com.renneza.deepdetective.database.signatures;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface SignatureDao {

    /**
     * A row with an existing key is replaced, so re-adding a key updates its malware text.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Signature... signatures);

    @Query("DELETE FROM Signature WHERE sha256 = :sha256")
    void delete(String sha256);

    @Query("DELETE FROM Signature WHERE sha256 in (:sha256)")
    void delete(List<String> sha256);

    /**
     * LIMIT 1 returns a single row even when several arguments match different rows.
     */
    @Query("SELECT * FROM Signature WHERE sha256 = :pkg OR sha256 = :sha1 OR sha256 = :sha256 LIMIT 1")
    Signature getSignature(String pkg, String sha1, String sha256);

    @Query("SELECT malware FROM Signature WHERE sha256 = :sha256 LIMIT 1")
    String getMalware(String sha256);

    @Query("SELECT * FROM Signature")
    List<Signature> getAllSignatures();

}
