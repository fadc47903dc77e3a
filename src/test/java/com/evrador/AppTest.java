package com.evrador;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.billingclient.api.OwnedPurchases;
import com.evrador.controller.LanguageDownloaderExecutor;
import com.evrador.controller.LanguageDownloaderService;
import com.evrador.controller.PreferencesHelper;
import com.evrador.ui.display.DisplaySentencesFragment;
import com.ichi2.anki.api.AnkiStore;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.StubRouting;
import server.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: each test starts from a fresh app (the app's singletons and the
 * stand-ins' stores are emptied, as on a new process) with its hosts routed to the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final String[] SINGLETONS = {"controller.AnkiConnector.instance",
            "controller.BillingManager.billingManager", "controller.FlashcardsManager.instance",
            "controller.LanguageDownloaderExecutor.instance", "controller.LanguageSettingsManager.instance",
            "controller.LanguagesManager.instance", "controller.SentencesManager.instance",
            "controller.LanguageDownloader.lastInstance"};

    protected Application app;

    @Before
    public void freshApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StubRouting.install(StubServer.start());
        for (String singleton : SINGLETONS) {
            int dot = singleton.lastIndexOf('.');
            setStatic(Class.forName("com.evrador." + singleton.substring(0, dot)), singleton.substring(dot + 1), null);
        }
        sharePreferencesHelperFile();
        DisplaySentencesFragment.pendingSentence = null;
        AnkiStore.clear();
        OwnedPurchases.clear();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * PreferencesHelper keeps, in a final field, the preferences of the app it first met. Each test
     * empties them and hands them to this test's app for the same file, so that the settings
     * screen and PreferencesHelper share them, as they do on a device.
     */
    @SuppressWarnings("unchecked")
    private void sharePreferencesHelperFile() throws Exception {
        Field field = PreferencesHelper.class.getDeclaredField("preferences");
        field.setAccessible(true);
        SharedPreferences preferences = (SharedPreferences) field.get(null);
        preferences.edit().clear().commit();
        Context base = app.getBaseContext();
        Method cache = base.getClass().getDeclaredMethod("getSharedPreferencesCacheLocked");
        cache.setAccessible(true);
        synchronized (base.getClass()) {
            ((Map<File, Object>) cache.invoke(base)).put(base.getSharedPreferencesPath(app.getPackageName() + "_preferences"), preferences);
        }
    }

    /** Launches the app as Android does: the launcher intent, activity created, started and resumed. */
    protected MainActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        return activity;
    }

    /** Runs what is queued on the main thread. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread, as background work posts to it, until the condition holds (30 s at most). */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        idle();
    }

    /** Runs the service that the app asked Android to start, if it asked; its controller, else null. */
    protected ServiceController<LanguageDownloaderService> runStartedService() {
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null && LanguageDownloaderService.class.getName().equals(service.getComponent().getClassName())) {
            return Robolectric.buildService(LanguageDownloaderService.class, service).create().startCommand(0, 1);
        }
        return null;
    }

    /** Downloads the languages (none installed yet) from the server stand-in through the app's downloader and its service. */
    protected void installLanguages(String... languages) {
        LanguageDownloaderExecutor executor = LanguageDownloaderExecutor.getInstance();
        executor.download(new HashSet<>(Arrays.asList(languages)));
        ServiceController<LanguageDownloaderService> service = runStartedService();
        waitUntil(() -> !executor.isWorking());
        // The service stopped itself; Android then destroys it.
        service.destroy();
    }
}
