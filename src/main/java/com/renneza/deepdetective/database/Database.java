/*
 * Wraps the Room database and a TinyDB preference store behind one object for installed-app
 * records and signature records. The constructor fetches the shared database instance, takes its
 * two DAOs and clears obsolete preference keys; static helpers read signature version and
 * check-time values straight from TinyDB without needing an instance. Signature writes and all
 * reads run on the calling thread, while user-app inserts, updates and deletes are queued on the
 * shared write executor and return before they finish.
 */
package com.renneza.deepdetective.database;

import android.content.Context;
import android.content.pm.PackageManager;

import com.renneza.microguard.TinyDB;
import com.renneza.deepdetective.database.signatures.Signature;
import com.renneza.deepdetective.database.signatures.SignatureDao;
import com.renneza.deepdetective.database.userapps.UserApp;
import com.renneza.deepdetective.database.userapps.UserAppDao;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("SameParameterValue")
public class Database {

    private static final String KEY_DATABASE_CREATION = "database_creation";
    public static final String KEY_SIGNATURE_LAST_CHECK = "deepdetective_signature_last_check";
    public static final String INTENTFILTER_SIGNATURE_UPDATE = "signature_update";

    public static final String KEY_SIGNATURE_VERSION = "deepdetective_signature_version";
    public static final String KEY_SIGNATURE_VERSION_NEW = "deepdetective_signature_version_new";
    public static final String DEFAULT_VERSION = "dd-live-0";

    /**
     * Preference store used only by resetOld; the static helpers open their own instances.
     */
    private TinyDB tinyDB;
    private UserAppDao userAppDao;
    private SignatureDao signatureDao;

    public Database(final Context context) {
        tinyDB = new TinyDB(context);
        DatabaseChooser database = DatabaseChooser.getDatabase(context);
        userAppDao = database.userAppDao();
        resetOld();
        signatureDao = database.signatureDao();
    }

    public static long getLastCheck(Context context) {
        // Falls back to the app's last update time, or now if that is unavailable
        long fallback = System.currentTimeMillis();
        try {
            fallback = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // A stored check time takes precedence; the package lookup above still runs on every call,
        // even when a stored value exists.
        return new TinyDB(context).getLong(KEY_SIGNATURE_LAST_CHECK, fallback);
    }

    public static String getVersion(Context context) {
        String oldVersion = new TinyDB(context).getString(KEY_SIGNATURE_VERSION, DEFAULT_VERSION);
        // Maps a stored old-style version into the live form, e.g. a stored "dd-5" comes back as
        // "dd-live-5"; a missing key yields DEFAULT_VERSION unchanged.
        return oldVersion.equals(DEFAULT_VERSION) ? DEFAULT_VERSION : oldVersion.replace("dd-", "dd-live-");
    }

    public static String getVersionNew(Context context) {
        return new TinyDB(context).getString(KEY_SIGNATURE_VERSION_NEW, DEFAULT_VERSION);
    }

    // Removes preference keys that are no longer used
    private void resetOld() {
        tinyDB.removeKey("deepdetective_live_db");
        tinyDB.removeKey("deepdetective_signature_sha");
        tinyDB.removeKey("deepdetective_signature_packages_new");
    }

    public void addSignature(Signature... signatures) {
        signatureDao.insert(signatures);
    }

    public void addUserApp(final UserApp newUserApp) {
        // Runs on the shared four-thread executor, so the method returns at once and a following
        // getUserApp may not yet see the change; tasks from separate calls can run in parallel.
        DatabaseChooser.databaseWriteExecutor.execute(new Runnable() {
            @Override
            public void run() {
                UserApp oldUserApp = userAppDao.getUserApp(newUserApp.packageName);
                if (oldUserApp == null) {
                    userAppDao.insert(newUserApp);
                } else {
                    // An existing row is rewritten only when the SHA-256 differs, so a re-added
                    // app with the same hash keeps its stored row, including its last_update.
                    if (!oldUserApp.packageSha256.equals(newUserApp.packageSha256)) {
                        userAppDao.update(newUserApp);
                    }
                }
            }
        });
    }

    public Signature containsSignatureFor(UserApp userApp) {
        // Matches the package name, SHA-1 and SHA-256 each against the signature key column and
        // returns one matching row, or null when none match.
        return signatureDao.getSignature(userApp.packageName, userApp.packageSha1, userApp.packageSha256);
    }

    public List<String> getAllPackageNames() {
        return userAppDao.getAllPackageNames();
    }

    public List<String> getAllPackageSha() {
        // All SHA-1 values come first, then all SHA-256 values; duplicates are kept.
        List<String> result = new ArrayList<>(userAppDao.getAllPackageSha1());
        result.addAll(userAppDao.getAllPackageSha256());
        return result;
    }

    public List<String> getMissingPackageNames(final long lastScan) {
        return userAppDao.getAllMissingPackageNames(lastScan);
    }

    public List<String> getMissingPackageSha(final long lastScan) {
        List<String> result = new ArrayList<>(userAppDao.getAllMissingPackageSha1(lastScan));
        result.addAll(userAppDao.getAllMissingPackageSha256(lastScan));
        return result;
    }

    public List<Signature> getSignatures() {
        return signatureDao.getAllSignatures();
    }

    public UserApp getUserApp(String packageName) {
        return userAppDao.getUserApp(packageName);
    }

    public void removeSignature(final String sha256) {
        signatureDao.delete(sha256);
    }

    public void removeSignatures(List<String> sha256List) {
        // A null list is ignored here rather than reaching the DAO.
        if (sha256List == null) return;
        signatureDao.delete(sha256List);
    }

    public void removeUserApp(final String packageName) {
        DatabaseChooser.databaseWriteExecutor.execute(new Runnable() {
            @Override
            public void run() {
                userAppDao.delete(packageName);
            }
        });
    }
}
