/*
 * Drives the app like a user inside a Robolectric test, with a stack of activity controllers
 * standing for the back stack and the launcher activity at the bottom. start alternates settle,
 * which runs the main looper and sleeps, with followStartedActivities, which pushes every started
 * activity and pops finished ones, then acts once on the login or main screen according to the
 * options. report then draws the top activity's window into a PNG and prints its shown texts, the
 * latest dialog if still showing and the latest toast.
 */
package com.landaza.generic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landaza.generic.activity.LoginActivity;
import com.landaza.generic.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host, Robolectric: the manifest's Application and launcher activity,
 * then every activity the app starts, with the network answers and background work let in. It
 * ends with a screenshot (target/start/) and the visible texts of the last screen.
 * Options: -Dstart.login=username:password types them into the login screen and signs in;
 * -Dstart.tab=news|ce|orders|account shows that tab of the main screen.
 * Run by stubs/start.sh, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class AppStart {
    /**
     * The top entry is the current screen; a covered entry is paused and stopped, an uncovered one
     * resumed, and a popped one destroyed.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        String login = System.getProperty("start.login", "");
        String tab = System.getProperty("start.tab", "");
        // The launcher intent of the app's own package, as its manifest declares it.
        launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        boolean loggedIn = false;
        boolean tabShown = false;
        // At most ten rounds, each settling, following new screens and doing at most one action;
        // past round 2 a round with nothing to do ends the loop, so a run without options takes
        // four rounds.
        for (int step = 0; step < 10; step++) {
            settle();
            Activity current = followStartedActivities();
            if (current instanceof LoginActivity && !login.isEmpty() && !loggedIn) {
                // Splits at the first colon only, so the password may itself contain colons; a
                // value without a colon leaves one part and reading credentials[1] throws.
                String[] credentials = login.split(":", 2);
                ((TextView) current.findViewById(R.id.login_username)).setText(credentials[0]);
                ((TextView) current.findViewById(R.id.login_password)).setText(credentials[1]);
                current.findViewById(R.id.login_button).performClick();
                // Set right after the click, so a failed sign-in is not typed again in a later
                // round.
                loggedIn = true;
            } else if (current instanceof MainActivity && !tab.isEmpty() && !tabShown) {
                int[] tabs = {R.id.tab_news, R.id.tab_ce, R.id.tab_files, R.id.tab_account};
                // The name maps by position to a tab id, so orders selects tab_files; a name not
                // in the list gives -1 and the array access throws.
                int index = java.util.Arrays.asList("news", "ce", "orders", "account").indexOf(tab);
                ((BottomNavigationView) current.findViewById(R.id.main_navigation)).setSelectedItemId(tabs[index]);
                tabShown = true;
            } else if (step > 2) {
                // Stops once the early rounds are over and no action was taken in this one.
                break;
            }
        }
        // Reports whatever is on top after the loop, whether or not an option could be applied.
        report(stack.peek().get());
    }

    private void launch(Intent intent) throws Exception {
        // Needs an intent with an explicit component; the activity class is loaded by that name.
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, post-create, resume and visible, so the activity is fully
        // shown before it is pushed.
        stack.push(Robolectric.buildActivity(activityClass, intent).setup());
    }

    /**
     * Starts what the top activity started; delivers a finished activity's result to its caller.
     */
    private Activity followStartedActivities() throws Exception {
        // Loops until a pass neither starts nor finishes an activity, settling after each change
        // so the new top can start more screens.
        while (true) {
            Activity top = stack.peek().get();
            // Every start is in both queues; only a start for a result has a request code.
            ShadowActivity.IntentForResult forResult = shadowOf(top).getNextStartedActivityForResult();
            forResult = forResult != null && forResult.requestCode >= 0 ? forResult : null;
            // Taking one entry from each queue per pass keeps the two in step, so the same start
            // is not followed twice.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                // A clear-task start empties the whole stack first, destroying each screen from
                // the top down.
                if ((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                    while (!stack.isEmpty()) {
                        stack.pop().pause().stop().destroy();
                    }
                } else if (top.isFinishing()) {
                    stack.pop().pause().stop().destroy();
                } else {
                    // Otherwise the covered screen is only stopped, so it can be resumed when the
                    // new one finishes.
                    stack.peek().pause().stop();
                }
                launch(started);
                if (forResult != null) {
                    // The request code rides along in an extra so that, when the new screen
                    // finishes, its result can go back to the screen below.
                    stack.peek().get().getIntent().putExtra("start.requestCode", forResult.requestCode);
                    // Makes getCallingActivity in the started screen return the screen that
                    // started it, as for a real start for a result.
                    shadowOf(stack.peek().get()).setCallingActivity(top.getComponentName());
                }
            } else if (top.isFinishing() && stack.size() > 1) {
                ShadowActivity finished = shadowOf(top);
                // -1 marks a screen started without a result, whose caller gets no result.
                int requestCode = top.getIntent().getIntExtra("start.requestCode", -1);
                stack.pop().pause().stop().destroy();
                Activity caller = stack.peek().get();
                if (requestCode >= 0) {
                    // Hands the finished screen's result code and data to the caller's
                    // onActivityResult, matched by the intent that started it.
                    shadowOf(caller).receiveResult(top.getIntent(), finished.getResultCode(), finished.getResultIntent());
                }
                // Brings the uncovered screen back to started and resumed, as pressing back would.
                stack.peek().start().resume();
            } else {
                // Nothing started or finished in this pass, so this is the screen to act on.
                return top;
            }
            // Lets the screen that just came up run its start-up work before the next pass checks
            // the queues.
            settle();
        }
    }

    /**
     * Lets the network answers and background work arrive for a while.
     */
    private static void settle() throws InterruptedException {
        // 40 rounds of 50 ms give about two seconds: each idle runs the posted main-thread work,
        // and each sleep lets background threads and network answers post theirs.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void report(Activity activity) throws Exception {
        // MainActivity with -Dstart.tab=ce saves target/start/MainActivity-ce.png; without the
        // option the name ends in a dash.
        String name = activity.getClass().getSimpleName() + "-" + System.getProperty("start.tab", "");
        View decor = activity.getWindow().getDecorView();
        // Drawn at the decor view's laid-out size, which follows the 400 by 760 dp qualifier at
        // xhdpi, 2 pixels per dp.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/start/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality of 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Screen: " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + "), screenshot " + file.getAbsolutePath());
        printTexts(decor, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== Dialog:");
            printTexts(dialog.getWindow().getDecorView(), "");
        }
        // The latest toast is printed even if it has already disappeared from the screen.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("=== Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void printTexts(View view, String indent) {
        // isShown also checks every ancestor, so a hidden view and everything under it is skipped.
        if (!view.isShown()) {
            return;
        }
        // Prints each non-empty text in tree order, buttons included since they are TextViews; the
        // indent is passed down unchanged, so every line shares it.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
