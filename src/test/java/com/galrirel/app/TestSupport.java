package com.galrirel.app;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import app.bridge.NetUtil;
import stubserver.AppServer;

import static org.robolectric.Shadows.shadowOf;

/** Shared test plumbing: the server stand-in, waiting on background work, starting the app. */
final class TestSupport {
    private TestSupport() {
    }

    /** Starts the server stand-in on 127.0.0.1 and points the app's base URL at it. */
    static AppServer startServer() throws Exception {
        File dir = Files.createTempDirectory("appserver").toFile();
        AppServer server = new AppServer(dir);
        server.start();
        NetUtil.baseUrl = server.baseUrl();
        return server;
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    /** Lets background work on NetUtil.executor (start-up token registration, syncs, sends) end. */
    static void drainExecutor() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) NetUtil.executor;
        for (int i = 0; i < 500 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) Thread.sleep(20);
    }

    static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts MainActivity the way the launcher does, with an optional intent. */
    static MainActivity startMain(Intent intent) {
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN);
        }
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
