package com.renneza.deepdetective;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.renneza.deepdetective.cloud.Auth;
import com.renneza.deepdetective.database.Database;
import com.renneza.deepdetective.database.signatures.Signature;
import com.renneza.microguard.DeviceStatus;
import com.renneza.microguard.TinyDB;
import com.renneza.microguard.service.BackgroundService;
import com.renneza.stubs.CloudServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Shared set-up of the Deep Detective tests. */
public class Helper {

    /** A DeepDetective of this test's application (statics outlive a test) with an empty signature table. */
    public static DeepDetective fresh(Context context) throws Exception {
        Field instance = DeepDetective.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DeepDetective dd = DeepDetective.initialize(context);
        Database db = dd.getDatabase();
        List<String> keys = new ArrayList<>();
        for (Signature signature : db.getSignatures()) keys.add(signature.sha256);
        db.removeSignatures(keys);
        return dd;
    }

    /** The stand-in serving the given changes (JSON array), set as the cloud in the settings. */
    public static CloudServer cloud(Context context, String changes) throws Exception {
        Path data = Files.createTempFile("signatures", ".json");
        Files.write(data, changes.getBytes(StandardCharsets.UTF_8));
        CloudServer server = CloudServer.start(data);
        new TinyDB(context).putString(Auth.KEY_CLOUD_URL, server.url());
        return server;
    }

    /** The protection service as the app runs it, with this test's Application singleton (statics outlive a test). */
    public static ServiceController<BackgroundService> startService(Application app) throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        restartApp(app);
        return Robolectric.buildService(BackgroundService.class).create();
    }

    /** Starts this test's Application again as a new process would (DeviceStatus sets up once per process). */
    public static void restartApp(Application app) throws Exception {
        Field instance = DeviceStatus.class.getDeclaredField("deviceInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        app.onCreate();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Installs a package whose APK is a file holding the given text, first installed now (Android's clock). */
    public static PackageInfo install(Context context, String pkg, String apkText) throws Exception {
        File apk = File.createTempFile(pkg, ".apk");
        Files.write(apk.toPath(), apkText.getBytes(StandardCharsets.UTF_8));
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.firstInstallTime = info.lastUpdateTime = ShadowSystem.currentTimeMillis();
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(context.getPackageManager()).installPackage(info);
        return info;
    }

    public static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
