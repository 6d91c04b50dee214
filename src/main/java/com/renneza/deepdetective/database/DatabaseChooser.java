/*
 * Declares the Room database over the UserApp and Signature tables and hands out one process-wide
 * instance stored in the file "anti_spy_db", plus a fixed pool of four threads that Database uses
 * for queued user-app writes.
 */
package com.renneza.deepdetective.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.renneza.deepdetective.database.signatures.Signature;
import com.renneza.deepdetective.database.signatures.SignatureDao;
import com.renneza.deepdetective.database.userapps.UserApp;
import com.renneza.deepdetective.database.userapps.UserAppDao;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Database(entities = {UserApp.class, Signature.class}, version = 1, exportSchema = true)
abstract class DatabaseChooser extends RoomDatabase {

    abstract UserAppDao userAppDao();

    abstract SignatureDao signatureDao();

    private static volatile DatabaseChooser INSTANCE;
    private static final int NUMBER_OF_THREADS = 4;
    static final ExecutorService databaseWriteExecutor = Executors.newFixedThreadPool(NUMBER_OF_THREADS);

    static DatabaseChooser getDatabase(final Context context) {
        if (INSTANCE == null) {
            synchronized (DatabaseChooser.class) {
                if (INSTANCE == null) {
                    // Only the first caller's context builds the instance; later contexts are
                    // ignored. allowMainThreadQueries lets the synchronous DAO calls run on the UI
                    // thread.
                    INSTANCE = Room.databaseBuilder(context, DatabaseChooser.class, "anti_spy_db")
                            .allowMainThreadQueries().build();
                }
            }
        }
        return INSTANCE;
    }
}
