/*
 * Room data-access interface for UserApp rows. It inserts, updates and deletes rows by package
 * name, looks up a single row, and lists names or hashes either for every row or only for rows
 * updated since a given time.
 */
package com.renneza.deepdetective.database.userapps;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface UserAppDao {
    /**
     * If a row with the same package name already exists, the insert is skipped and the stored row
     * keeps its old hashes and time, so changes must go through update.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insert(UserApp... userApps);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    void update(UserApp... userApps);

    @Query("DELETE FROM userapp WHERE package_name = :packageName")
    void delete(String packageName);

    // Matches the value against the package name or either hash
    @Nullable
    @Query("SELECT * FROM userapp WHERE package_name = :pkgNameShaSha OR package_sha1 = :pkgNameShaSha OR package_sha256 = :pkgNameShaSha LIMIT 1")
    UserApp getUserApp(String pkgNameShaSha);


    @NonNull
    @Query("SELECT package_name FROM userapp")
    List<String> getAllPackageNames();

    @Nullable
    @Query("SELECT package_sha1 FROM userapp")
    List<String> getAllPackageSha1();

    @Nullable
    @Query("SELECT package_sha256 FROM userapp")
    List<String> getAllPackageSha256();


    /**
     * A row counts when its last_update is at or after the given time: with 1000, a row stamped
     * 1000 is returned and one stamped 999 is not.
     */
    @NonNull
    @Query("SELECT package_name FROM userapp WHERE last_update >= :lastCloudScan")
    List<String> getAllMissingPackageNames(long lastCloudScan);

    @Nullable
    @Query("SELECT package_sha1 FROM userapp WHERE last_update >= :lastCloudScan")
    List<String> getAllMissingPackageSha1(long lastCloudScan);

    @Nullable
    @Query("SELECT package_sha256 FROM userapp WHERE last_update >= :lastCloudScan")
    List<String> getAllMissingPackageSha256(long lastCloudScan);
}
