/*
 * Walks the app's chain of screens under Robolectric. It starts from the launcher intent, then
 * builds and sets up each activity, printing its title and the text of every visible TextView. It
 * then follows the next activity the app started, until none is left. main runs the class through
 * JUnit directly, printing each failure's trace.
 */
package net.bradalin.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: starts the app as Android would, from the manifest's launcher activity, under
 * Robolectric, and prints what each screen that opens shows (README: mvn test-compile exec:exec).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        // The exit status is 0 when the walk passed and 1 on any failure, so scripts can check the
        // result.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        BradalinApp app = (BradalinApp) RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        while (intent != null) {
            // The class named by the intent's component must be on the test classpath.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start and resume and makes it visible, so
            // its views have been laid out before printing.
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            System.out.println("== " + cls.getSimpleName() + ": " + activity.getTitle());
            print(activity.getWindow().getDecorView());
            // Each call consumes one recorded start; null ends the loop.
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    private static void print(View view) {
        // A view with no visible area on screen is skipped together with its whole subtree.
        if (!view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
