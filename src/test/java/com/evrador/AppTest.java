package com.evrador;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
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

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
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
        // PreferencesHelper keeps the preferences of the app it first met: point it at this one's.
        setStatic(PreferencesHelper.class, "preferences",
                app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE));
        DisplaySentencesFragment.pendingSentence = null;
        AnkiStore.clear();
        OwnedPurchases.clear();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        sun.misc.Unsafe unsafe = unsafe();
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), value);
    }

    private static sun.misc.Unsafe unsafe() throws Exception {
        Field field = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        return (sun.misc.Unsafe) field.get(null);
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

    /** Downloads the languages from the server stand-in through the app's downloader and its service. */
    protected void installLanguages(String... languages) {
        LanguageDownloaderExecutor executor = LanguageDownloaderExecutor.getInstance();
        executor.download(new HashSet<>(Arrays.asList(languages)));
        runStartedService();
        waitUntil(() -> !executor.isWorking());
    }
}
