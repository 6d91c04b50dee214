/*
 * Groups the callback interfaces that the detection, scanning and cloud code report through; the
 * class holds no state and only serves as a namespace for them.
 */
package com.renneza.deepdetective;

import com.renneza.deepdetective.spyware.Spyware;

public class Listener {
    public interface CloudToken {
        void onFinished(boolean success);
    }

    public interface CloudResponse {
        void onSuccess(String result, boolean versionChanges);

        void onError();
    }

    public interface ScanResult {
        void onPreExecute();

        void onProgressUpdate(String name, String pkg, Spyware spyware);

        void onUpdateGUI(String progress);

        void onPostExecute(boolean success);
    }

    /**
     * BroadcastListener calls detectedNewPackage and packageRemoved, and also hands this listener
     * to Scan.app.
     */
    public interface PackageChanged {
        void detectedNewPackage(String pkg);

        void detectedNewSpyware(Spyware spyware);

        void packageRemoved(String pkg);
    }

    public interface DatabaseCreateor {
        void onProgressUpdate(String progress);

        void onPostExecute(boolean success);
    }
}
