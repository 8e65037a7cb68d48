/*
 * Runs the README's start example as a Robolectric test on a 360 by 640 dp xhdpi screen. It starts
 * StubServer, opens Login, logs in as admin, starts the screen that Login opened and saves a PNG
 * of each screen to target/.
 */
package com.tallazo.security;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.tallazo.security.activity.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start example (README): starts the server stand-in, opens Login, logs in with a seed account
 * and writes a PNG of each screen that it shows to target/. Run: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {
    @Test
    public void start() throws Exception {
        TestApp.startServer();
        try {
            Login login = TestApp.openLogin();
            snapshot(login, "login");
            Activity main = TestApp.start(TestApp.logIn(login, "admin", "admin1234"));
            snapshot(main, "main");
        } finally {
            // Runs even when login fails, so the server always stops.
            TestApp.close();
        }
    }

    private static void snapshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // The class's native graphics mode is what makes this draw real pixels into the bitmap.
        decor.draw(new Canvas(bitmap));
        // The target folder must already exist, as a Maven build makes it; otherwise opening the
        // stream throws.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file.getPath());
    }
}
