/*
 * main hands its arguments to the one JUnit test through a newline-joined system property, because
 * the Robolectric runner constructs the test itself, and exits 0 only if it passed. The test then
 * polls the main looper up to 500 times, 10 ms apart, for the login screen's next activity.
 */
package com.mivevex.yfelock.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivevex.yfelock.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here (no test; kept out of the suite). With the app
 * server's stand-in running and the stand-in lock in range and bound (its address, name and password
 * are the input), it starts the launcher activity from the package manager's launch intent, logs in,
 * follows the screens the app opens, prints what each shows and saves the lock screen to
 * target/lock-screen.png. Arguments: ADDRESS NAME PASSWORD [USER [USER_PASSWORD]].
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("yfelock.start", String.join("\n", args));
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String[] a = System.getProperty("yfelock.start").split("\n");
        Application app = RuntimeEnvironment.getApplication();
        AppServerStub server = AppServerStub.start(Uri.parse(app.getString(R.string.app_server_url)).getPort(), 1);
        try {
            StandInLock.put(a[0], a[1], a[2]);
            AppHost.bindLock(app, a[0], a[1], a[2]);
            AppHost.startLockService(app);

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity login = show(launch);
            ((TextView) login.findViewById(R.id.login_user)).setText(a.length > 3 ? a[3] : "demo");
            ((TextView) login.findViewById(R.id.login_password)).setText(a.length > 4 ? a[4] : "demo");
            System.out.println("tap: Login");
            login.findViewById(R.id.login_button).performClick();
            Intent next = null;
            for (int i = 0; i < 500 && next == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(login).getNextStartedActivity();
            }
            if (next == null)
                throw new AssertionError("the login screen opened nothing: " + ShadowToast.getTextOfLatestToast());

            Activity lockScreen = show(next);
            View root = lockScreen.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File file = new File(System.getProperty("user.dir"), "target/lock-screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved: " + file);
        } finally {
            server.stop();
        }
    }

    private static Activity show(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + screen.getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        return activity;
    }

    private static void print(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0)
                System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
