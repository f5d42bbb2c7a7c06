/*
 * Runs the stub backend, saves its origin in the native preferences, and launches MainActivity. It
 * then prints the visible texts of the screen and renders that screen to target/start.png. The
 * server is stopped even if a step fails.
 */
package com.priletro.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.priletro.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): runs the stub backend, points the origin setting at it, launches
 * MainActivity, prints the texts of the screen it shows and writes it to target/start.png. Not a
 * test: surefire's default includes skip it; it runs with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Start {
    @Test
    public void start() throws Exception {
        StubServer server = new StubServer().start(0);
        try {
            // The origin is written before the activity is built, so the app's first requests go
            // to this server.
            RuntimeEnvironment.getApplication().getSharedPreferences("native", Context.MODE_PRIVATE).edit().putString("origin", server.origin()).commit();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Background requests run on real threads; their results wait on the main looper.
            for (int i = 0; i < 30; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }
            View root = activity.getWindow().getDecorView();
            DisplayMetrics size = activity.getResources().getDisplayMetrics();
            // Measures and lays out the tree at the display size set by the w411dp-h891dp
            // qualifier, so the printed and drawn views have real sizes.
            root.measure(View.MeasureSpec.makeMeasureSpec(size.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(size.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, size.widthPixels, size.heightPixels);
            System.out.println("Screen \"" + activity.screen + "\" from " + server.origin() + ":");
            print(root);
            Bitmap bitmap = Bitmap.createBitmap(size.widthPixels, size.heightPixels, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            // PNG is lossless, so the quality of 100 has no effect on the output.
            try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            // Runs whether the steps above succeed or throw, so the server never outlives the run.
            server.stop();
        }
    }

    private static void print(View view) {
        // Hidden views are skipped together with all their children.
        if (!view.isShown()) return;
        if (view instanceof TextView text) {
            // An empty edit field prints its hint in brackets, so a field with hint Name prints as
            // [Name].
            String shown = text.getText().length() == 0 && view instanceof EditText && text.getHint() != null ? "[" + text.getHint() + "]" : text.getText().toString();
            // Newlines become spaces so each text prints on one line, and blank texts are left
            // out.
            if (!shown.isBlank()) System.out.println("  " + shown.replace('\n', ' '));
        }
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
    }
}
