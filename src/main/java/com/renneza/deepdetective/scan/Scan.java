/*
 * Checks installed packages against stored spyware signatures by hashing each package file with
 * SHA-1 and SHA-256 and matching the package name and hashes. A check of a single package runs on
 * a shared four-thread pool and posts any hit to the main thread. A full scan runs as one
 * AsyncTask kept in a static field, so start does nothing while a scan runs and stop cancels it.
 * The full scan reports each package through progress callbacks and finally reports whether it was
 * cancelled.
 */
package com.renneza.deepdetective.scan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.renneza.deepdetective.DeepDetective;
import com.renneza.deepdetective.Listener;
import com.renneza.deepdetective.Utility;
import com.renneza.deepdetective.database.signatures.Signature;
import com.renneza.deepdetective.database.userapps.UserApp;
import com.renneza.deepdetective.spyware.Spyware;
import com.renneza.deepdetective.spyware.SpywareReason;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Scan {

    private final static int NUMBER_OF_THREADS = 4;
    /**
     * Every call to app shares this pool, so up to four single-package checks run at once and
     * further ones wait in its queue.
     */
    private final static ExecutorService scanExecutor = Executors.newFixedThreadPool(NUMBER_OF_THREADS);


    /**
     * Returns at once and does the work on the pool. Any exception, such as the package no longer
     * being installed, ends the check silently. The listener is called only on a match, and a null
     * listener gets nothing.
     */
    public static void app(Context context, String pkgName, Listener.PackageChanged listener) {
        scanExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(pkgName, 0);
                    long lastUpdate = context.getPackageManager().getPackageInfo(pkgName, 0).lastUpdateTime;

                    UserApp userApp = new UserApp(pkgName, lastUpdate);
                    File file = new File(applicationInfo.publicSourceDir);
                    userApp.packageSha1 = Utility.calculateSHA("SHA-1", file);
                    userApp.packageSha256 = Utility.calculateSHA("SHA-256", file);

                    if (!userApp.packageSha1.isEmpty() || !userApp.packageSha256.isEmpty()) {
                        Spyware spyware = new Spyware(userApp.packageName);
                        Signature signature = DeepDetective.getInstance().getDatabase().containsSignatureFor(userApp);
                        if (signature != null) {
                            spyware.addReason(SpywareReason.Type.onSpywareList);
                            spyware.setMalwareName(signature.malware);
                            if (listener != null) {
                                // Posting through a main-looper Handler makes the listener run on
                                // the main thread instead of a pool thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.detectedNewSpyware(spyware);
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }


    /**
     * Non-null from start until the scan ends or is stopped, which is what limits the app to one
     * full scan at a time.
     */
    private static Scanner scanner;

    /**
     * A call made while a scan is running is ignored, and so is the results listener it passes.
     */
    public static void start(Context context, Listener.ScanResult results) {
        if (scanner == null) {
            scanner = new Scanner(context, results);
            scanner.execute();
        }
    }

    /**
     * cancel(true) may interrupt the background thread. The field is cleared at once, so start can
     * begin a new scan before the old task's onCancelled has run.
     */
    public static void stop() {
        if (scanner != null) {
            scanner.cancel(true);
            scanner = null;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private static class Scanner extends AsyncTask<Void, Scanner.Progress, Void> {

        private WeakReference<Context> context;
        private Listener.ScanResult listener;

        private int maxPackages, analyzedPackages;
        /**
         * Starts at -1 so that the first progress update always sends a percentage, even 0.
         */
        private long lastPercentage;

        private Scanner(Context context, Listener.ScanResult results) {
            this.context = new WeakReference<>(context);
            this.listener = results;
            this.maxPackages = this.analyzedPackages = 0;
            this.lastPercentage = -1;
        }

        /**
         * Runs from both onCancelled and onPostExecute. It drops the context and frees the static
         * field for the next start.
         */
        private void release() {
            if (this.context != null) {
                this.context.clear();
                this.context = null;
            }
            // A scan started after stop() holds the field by now and keeps it.
            if (scanner == this)
                scanner = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // All signatures are loaded once, so each package is matched in memory instead of
            // through a query per package.
            List<Signature> signatures = DeepDetective.getInstance().getDatabase().getSignatures();

            List<ApplicationInfo> listAll = Utility.getInstalledPackages(context.get(), PackageManager.GET_META_DATA);
            maxPackages = listAll.size();

            for (ApplicationInfo infos : listAll) {
                if (isCancelled())
                    break;

                // The scanner's own package is skipped before counting, so it adds nothing to
                // analyzedPackages and sends no progress.
                if (infos.packageName.equals(context.get().getPackageName())) {
                    continue;
                }

                Spyware spyware = new Spyware(infos.packageName);
                try {
                    File file = new File(infos.publicSourceDir);
                    spyware.setSha1(Utility.calculateSHA("SHA-1", file));
                    spyware.setSha256(Utility.calculateSHA("SHA-256", file));
                    // A package whose file yielded no hash at all is skipped in the same way,
                    // uncounted and without progress.
                    if (spyware.getSha1().isEmpty() && spyware.getSha256().isEmpty()) {
                        continue;
                    }
                    // Keys are tried in this order and the first one found wins, so a package-name
                    // match takes precedence over SHA-256, and SHA-256 over SHA-1. indexOf means
                    // matching follows Signature's equality.
                    String[] keys = {spyware.getPkgName(), spyware.getSha256(), spyware.getSha1()};
                    for (String key : keys) {
                        Signature signed = new Signature(key);
                        int index = signatures.indexOf(signed);
                        if (index >= 0) {
                            spyware.addReason(SpywareReason.Type.onSpywareList);
                            spyware.setMalwareName(signatures.get(index).malware);
                            break;
                        }
                    }
                } catch (Exception ignored) {
                }
                analyzedPackages++;

                // The Spyware is passed only when a reason was added; otherwise the listener
                // receives null for this package.
                publishProgress(new Progress(infos.publicSourceDir, infos.packageName,
                        !spyware.hasReasons() ? null : spyware));
            }

            signatures.clear();
            listAll.clear();

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // AsyncTask calls onCancelled instead of onPostExecute after a cancel. true marks the
            // cancelled case, and onPostExecute passes false.
            listener.onPostExecute(true);
            release();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            listener.onPostExecute(false);
            release();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listener.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Progress... progress) {
            super.onProgressUpdate(progress);

            // Percentage of packages counted so far: with 3 of 8, 3 / 8.0 * 100 = 37.5, which
            // rounds to 38. Multiplying by 1d forces floating-point division, since integer
            // division would give 0 until the end.
            long percentage = Math.round(analyzedPackages / (maxPackages * 1d) * 100);
            listener.onProgressUpdate(progress[0].getCurrentPath(), progress[0].getPkgName(), progress[0].getDetectedSpyware());
            // onUpdateGUI fires only when the rounded value changes, so several packages that all
            // map to 38 send it once.
            if (lastPercentage != percentage) {
                lastPercentage = percentage;
                listener.onUpdateGUI(String.valueOf(percentage));
            }
        }

        /**
         * Immutable record of one analysed package, handed from the background thread to
         * onProgressUpdate.
         */
        private static class Progress {

            private final String pkgName, currentPath;
            private final Spyware detectedSpyware;

            private Progress(String currentPath, String pkgName, Spyware detectedSpyware) {
                this.pkgName = pkgName;
                this.currentPath = currentPath;
                this.detectedSpyware = detectedSpyware;
            }

            private String getCurrentPath() {
                return currentPath;
            }

            private Spyware getDetectedSpyware() {
                return detectedSpyware;
            }

            private String getPkgName() {
                return pkgName;
            }
        }
    }
}
