package com.tallazo.security;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.tallazo.security.activity.Login;
import com.tallazo.security.api.AppConfig;
import com.tallazo.security.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kr.co.hcncctv.security.R;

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
        StubServer.start();
        AppConfig.setBaseUrl(StubServer.baseUrl());
        try {
            Login login = Robolectric.buildActivity(Login.class).setup().get();
            snapshot(login, "login");

            ((EditText) login.findViewById(R.id.id_input)).setText("admin");
            ((EditText) login.findViewById(R.id.pw_input)).setText("admin1234");
            login.findViewById(R.id.login_btn).performClick();
            Intent next = waitForStart(login);
            System.out.println("Login started " + next.getComponent().getClassName());

            Activity main = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            idle(20);
            snapshot(main, "main");
        } finally {
            StubServer.stop();
        }
    }

    private static Intent waitForStart(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle(1);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("nothing was started");
    }

    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void snapshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file.getPath());
    }
}
