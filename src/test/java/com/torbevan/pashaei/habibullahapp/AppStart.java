/*
 * Launches each of the player activities in turn under Robolectric, with bindService for
 * AudioCacheService wired to a real service instance. After each launch it drains the services the
 * screen queued, prints the title, status and listed items, and renders the window to a PNG. Each
 * screen is handled from start to finish before the next begins.
 */
package com.torbevan.pashaei.habibullahapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts the app with Robolectric as its host: launches each of the four launcher activities, runs
 * the services that the screen starts or binds (Robolectric only records them), prints what the
 * screen lists and writes a screenshot of each screen to target/. Run it with
 * {@code mvn -B test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * The screens run in this fixed order within one test, so they share the application and any
     * files a screen before them left.
     */
    @Test
    public void start() throws Exception {
        start(AudioplayerActivity.class);
        start(Audioplayer_1591495100_7627ec5baf.class);
        start(Audioplayer_1591495105_dc11ed4979.class);
        start(Audioplayer_Activity.class);
    }

    private static void start(Class<? extends Audioplayer> screen) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Without this, a bind to AudioCacheService would get no binder. With it, the screen's
        // bind receives the binder of the service built just above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        // setup() takes the activity through create, start, resume and becoming visible, so the
        // views are laid out before the screenshot.
        Audioplayer activity = Robolectric.buildActivity(screen).setup().get();
        // The status text and item list are read only after the started services have run and
        // their broadcasts have been delivered.
        runStartedServices(app);

        System.out.println(activity.getTitle() + ": " + activity.statusView.getText());
        for (AudioItem item : activity.adapter.items)
            System.out.println("  " + item.title + " - " + item.description + " (" + item.location + ")");
        screenshot(activity, new File("target", "screen-" + screen.getSimpleName() + ".png"));
    }

    /** Runs what the screen started, and what those started in turn, as the host would. */
    private static void runStartedServices(Application app) {
        // Idling first runs work the screen posted to the main looper, which may itself start
        // services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Services started while the loop runs are queued and picked up by later iterations, until
        // none remain.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> service;
            try {
                service = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // IntentService subclasses run their work through handleIntent; any other service gets
            // onStartCommand with flags 0 and start id 1.
            if (IntentService.class.isAssignableFrom(service))
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent();
            else
                Robolectric.buildService(service.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
            // Delivers broadcasts and posted results before the next queued service runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void screenshot(Activity activity, File file) throws IOException {
        View view = activity.getWindow().getDecorView();
        // createBitmap throws on a width or height of 0, so the decor view must already be laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode on the class is what makes this draw produce real pixels.
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + file);
    }
}
