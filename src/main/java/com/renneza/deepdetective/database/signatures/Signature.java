/*
 * Room entity for the Signature table: one row per key string, with an optional malware text. The
 * key column is matched against installed apps, and the DAO lookup compares package names as well
 * as hashes with it; equality and hashing here use that key alone.
 */
package com.renneza.deepdetective.database.signatures;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.renneza.deepdetective.database.userapps.UserApp;
import com.renneza.deepdetective.spyware.Spyware;

@Entity
public class Signature {

    @PrimaryKey()
    @NonNull
    public String sha256;
    @ColumnInfo(name = "malware")
    public String malware;

    /**
     * Not used by Room; it sets malware to an empty string instead of null.
     */
    @Ignore
    public Signature(@NonNull String sha256) {
        this.sha256 = sha256;
        this.malware = "";
    }

    /**
     * The constructor Room uses when reading rows; malware may be null here.
     */
    public Signature(@NonNull String sha256, @Nullable String malware) {
        this.sha256 = sha256;
        this.malware = malware;
    }

    // Matches by hash or package name against signatures, spyware entries and installed apps
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof Signature) {
            return this.sha256.equals(((Signature) obj).sha256);
        } else if (obj instanceof Spyware) {
            // A Spyware matches when this key equals either its package name or its SHA-256.
            return this.sha256.equals(((Spyware) obj).getPkgName())
                    || this.sha256.equals(((Spyware) obj).getSha256());
        } else if (obj instanceof UserApp) {
            return this.sha256.equals(((UserApp) obj).packageName)
                    || this.sha256.equals(((UserApp) obj).packageSha1)
                    || this.sha256.equals(((UserApp) obj).packageSha256);
        }
        return super.equals(obj);
    }

    // Equal signatures share the hash, so sets and maps of signatures find and merge them
    @Override
    public int hashCode() {
        return this.sha256.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return this.sha256;
    }
}
