/*
 * Drives MainActivity under Robolectric from a whitespace-separated list of action words in the
 * actions system property, printing subtitle, position, page HTML, new toasts, the open dialog and
 * requested permissions after launch and after each word. start lays out storage, launches, then
 * runs perform and print for each word. print also drains started-for-result intents into the
 * chooser and asked fields that the chosen:, document: and grant words use, so those words must
 * come after the step that made the request. The static helpers are shared with MainActivityTest.
 */
package asia.remix.learningcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host: lays out a device, launches MainActivity, performs each action of -Dactions
 * as the device or the user would, and prints the screen after the launch and after each action.
 * mvn -q test -Dtest=Start -Dactions="next next cardImport grant cardImport pick:0 relaunch"
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private File root;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The last ACTION_GET_CONTENT intent print has seen; chosen: and document: reply to it, and it
     * stays null until a chooser has been opened and printed.
     */
    private Intent chooser;
    /**
     * Permission names from the last started intent that was not a chooser; grant passes exactly
     * these.
     */
    private String[] asked;
    /**
     * How many toasts print has already written out, so each print lists only toasts shown since
     * the previous one.
     */
    private int toasts;

    // Download under the storage root, mounted, as a device has it
    static File layOutStorage() throws IOException {
        // Download and public directories both point at the same root, so Download sits directly
        // under it as it does on a device.
        File root = Files.createTempDirectory("storage").toFile();
        new File(root, Environment.DIRECTORY_DOWNLOADS).mkdir();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return root;
    }

    @Test
    public void start() throws IOException {
        root = layOutStorage();
        launch();
        print("launch");
        // An unset or blank property splits into a single empty word, which the isEmpty check
        // skips. Idling after each action lets posted work finish before printing.
        for (String action : System.getProperty("actions", "").trim().split("\\s+")) {
            if (!action.isEmpty()) {
                perform(action);
                shadowOf(Looper.getMainLooper()).idle();
                print(action);
            }
        }
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void perform(String action) throws IOException {
        // The text after the first colon, for example "2" from "pick:2"; a word without a colon
        // gets indexOf -1, so arg is then the whole word.
        String arg = action.substring(action.indexOf(':') + 1);
        // Taken before the action runs, so pick, ok and cancel act on the dialog shown by an
        // earlier step, and relaunch can close it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (action.equals("next") || action.equals("back")) {
            tap(activity, action.equals("next") ? R.string.next : R.string.back);
        } else if (action.equals("swipe-left")) {
            fling(activity, -300);
        } else if (action.equals("swipe-right")) {
            fling(activity, 300);
        } else if (action.startsWith("pick:")) {
            shadowOf((AlertDialog) dialog).clickOnItem(Integer.parseInt(arg));
        } else if (action.equals("ok") || action.equals("cancel")) {
            dialog.findViewById(action.equals("ok") ? android.R.id.button1 : android.R.id.button2).performClick();
        } else if (action.equals("grant")) {
            shadowOf(activity.getApplication()).grantPermissions(asked);
        } else if (action.startsWith("chosen:")) {
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(new File(arg))));
        } else if (action.startsWith("document:")) {
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                    new Intent().setData(document(activity, new File(arg).getName(), new FileInputStream(arg))));
        } else if (action.startsWith("push:")) {
            File from = new File(arg);
            // Copies a host file into the device's Download folder under the same name, replacing
            // any earlier copy.
            Files.copy(from.toPath(), Paths.get(root.getPath(), Environment.DIRECTORY_DOWNLOADS, from.getName()),
                    StandardCopyOption.REPLACE_EXISTING);
        } else if (action.equals("unmount")) {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        } else if (action.equals("relaunch")) {
            if (dialog != null) {
                dialog.dismiss();
            }
            // Tears the activity down fully before launching a new instance, as a restart would.
            controller.pause().stop().destroy();
            launch();
        } else {
            // Any other word is treated as the resource name of a menu item id, for example
            // cardImport. A word that is no id (0), or a click the activity does not handle, ends
            // the run.
            int id = activity.getResources().getIdentifier(action, "id", activity.getPackageName());
            if (id == 0 || !shadowOf(activity).clickMenuItem(id)) {
                throw new IllegalArgumentException("unknown action: " + action);
            }
        }
    }

    // the button with that word
    static void tap(Activity activity, int word) {
        ArrayList<View> buttons = new ArrayList<View>();
        // FIND_VIEWS_WITH_TEXT collects every view whose text contains the word; the first match
        // is clicked, and with no match get(0) throws.
        activity.getWindow().getDecorView().findViewsWithText(buttons, activity.getString(word), View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
    }

    // a fast horizontal fling across the card
    static void fling(Activity activity, float dx) {
        // A touch down at (400, 300), a move halfway after 10 ms and a lift at the full offset
        // after 20 ms. For 300 px this is 15000 px per second, so it reads as a fling; a negative
        // dx moves left.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 400 + dx / 2, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 400 + dx, 300, 0));
    }

    // a documents provider's content URI for the name, which opens to the stream
    static Uri document(Activity activity, String name, InputStream stream) {
        // The name is URI-encoded, so "my deck.csv" goes in with its space escaped.
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2F"
                + Uri.encode(name));
        // The shadow resolver returns this stream when the app opens the URI, standing in for the
        // provider.
        shadowOf(activity.getContentResolver()).registerInputStream(document, stream);
        return document;
    }

    static String position(Activity activity) {
        return ((TextView) activity.findViewById(R.id.textViewIdx)).getText()
                + "/" + ((TextView) activity.findViewById(R.id.textViewTotal)).getText();
    }

    // what the WebView of the flipper's displayed page was last given
    static String page(Activity activity) {
        ViewFlipper flipper = activity.findViewById(R.id.viewflipper);
        // Each flipper page is a LinearLayout whose first child is the WebView; an empty string
        // means that page has not been loaded yet.
        ShadowWebView.LoadDataWithBaseURL page =
                shadowOf((WebView) ((LinearLayout) flipper.getCurrentView()).getChildAt(0)).getLastLoadDataWithBaseURL();
        return page == null ? "" : page.data;
    }

    private void print(String step) {
        System.out.println("== " + step);
        System.out.println("subtitle: " + activity.getSupportActionBar().getSubtitle());
        System.out.println("position: " + position(activity));
        System.out.println("page: " + page(activity));
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (Toast toast : shown.subList(toasts, shown.size())) {
            // The toast text is read from the shadow's text field, since the Toast itself does not
            // expose it.
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        toasts = shown.size();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A platform AlertDialog prints its items, or its message when it has none. Any other
        // showing dialog is read through its title and message views.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            CharSequence[] items = shadowOf((AlertDialog) dialog).getItems();
            System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " | "
                    + (items == null ? shadowOf((AlertDialog) dialog).getMessage() : TextUtils.join(" | ", items)));
        } else if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: "
                    + ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText() + " | "
                    + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        }
        ShadowActivity.IntentForResult started;
        // Drains every pending started-for-result intent. Chooser intents are kept for later
        // replies, and anything else is read as a permission request through its permission-names
        // extra.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (Intent.ACTION_GET_CONTENT.equals(started.intent.getAction())) {
                chooser = started.intent;
            } else {
                asked = started.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                for (String permission : asked) {
                    System.out.println("asked: " + permission);
                }
            }
        }
    }
}
