/*
 * Room entity holding one row per package, keyed by package name, with optional SHA-1 and SHA-256
 * hashes of its file and the time it was last updated.
 */
package com.renneza.deepdetective.database.userapps;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "UserApp")
public class UserApp {
    @PrimaryKey
    @ColumnInfo(name = "package_name")
    @NonNull
    public String packageName;

    @ColumnInfo(name = "package_sha1")
    @Nullable
    public String packageSha1;

    @ColumnInfo(name = "package_sha256")
    @Nullable
    public String packageSha256;

    @ColumnInfo(name = "last_update")
    public long lastUpdate;

    /**
     * The hashes start null; callers set them after hashing the package file.
     */
    public UserApp(@NonNull String packageName, long lastUpdate) {
        this.packageName = packageName;
        this.lastUpdate = lastUpdate;
    }
}
