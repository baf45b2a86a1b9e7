package com.mivorio.dev137436.app252893;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start in Robolectric, its host (run by `mvn test -Pstart`, not by the tests): boots the
 * application from the manifest, starts the launcher from its MAIN/LAUNCHER intent, prints the
 * screen's texts and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        // The host's part: Robolectric's player plays the stand-in audio once told its length.
        for (String name : new String[]{"station.wav", "talk.wav", "episode1.wav", "episode2.wav"}) {
            // The shadow player needs media info for each URL it is given. Here each gets a length
            // of 1000 ms and no preparation delay.
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                    org.robolectric.shadows.util.DataSource.toDataSource("http://localhost:8765/" + name),
                    new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        Activity activity = AppShellTest.startLauncher();
        // Lets posted work settle before the texts are read and the screen is drawn.
        ShadowLooper.idleMainLooper();
        System.out.println("== " + activity.getTitle());
        View root = activity.getWindow().getDecorView().getRootView();
        printTexts(root);
        // The root is already laid out by then; w360dp-h640dp at xhdpi gives a 720 by 1280 pixel
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; the target directory must already exist.
        try (FileOutputStream out = new FileOutputStream(new File("target/start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }

    private static void printTexts(View view) {
        // Hidden subtrees are skipped whole; both INVISIBLE and GONE count as hidden.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
