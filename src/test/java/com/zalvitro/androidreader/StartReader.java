/*
 * Runs the commands one at a time and lets the main looper run after each. It then prints a
 * snapshot that shows each web view's last URL and script, the toolbar, the shown fragment, the
 * drawer, the latest dialog, the next started intent and the latest toast.
 */
package com.zalvitro.androidreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import air.com.yudu.ReaderAIR2966641.R;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: runs the app in Robolectric as a phone would, then does the wrapper page's
 * part. Each line of the file named by -Dcommands is a URL that the side page navigates to ("main "
 * before it: the main page), or "tap " and a view's id name, a tap on that view; after each, what
 * Robolectric records of the app is printed.
 * This is no test: the default test run leaves it out.
 */
public class StartReader extends AppTestBase {

    @Test
    public void run() throws Exception {
        start();
        print("started");
        // The path is taken relative to the working directory; blank lines and lines starting with
        // # are skipped.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("commands", "examples/commands.txt")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("main ")) {
                // The five characters of "main " are dropped, as are the four of "tap " below. A
                // tap looks the id name up among the app package's resources.
                send(mainView(), line.substring(5));
            } else if (line.startsWith("tap ")) {
                activity.findViewById(activity.getResources().getIdentifier(line.substring(4), "id", activity.getPackageName())).performClick();
            } else {
                send(sideView(), line);
            }
            // Five rounds of a 40ms sleep followed by idle give about 200ms for posted and delayed
            // work to run before the snapshot.
            for (int i = 0; i < 5; i++) {
                Thread.sleep(40);
                idle();
            }
            print(line);
        }
    }

    private void print(String line) {
        StringBuilder out = new StringBuilder("\n> ").append(line).append('\n');
        for (String tag : new String[] {"side", "mainFragment", "articleFragment", "inAppBrowserFragment"}) {
            // The side page is found by its container id and the others by tag. Absent fragments
            // and those whose view is not a WebView are left out.
            Fragment fragment = tag.equals("side") ? activity.getSupportFragmentManager().findFragmentById(R.id.base_drawer) : fragment(tag);
            if (fragment != null && fragment.getView() instanceof WebView) {
                WebView view = (WebView) fragment.getView();
                out.append("  ").append(tag).append(": url ").append(shadowOf(view).getLastLoadedUrl())
                        .append(" | js ").append(lastScript(view)).append('\n');
            }
        }
        View toolbar = activity.findViewById(R.id.toolbar);
        out.append("  toolbar: ").append(activity.getSupportActionBar().getTitle())
                .append(toolbar.getVisibility() == View.VISIBLE ? " (shown)" : " (hidden)").append('\n');
        Fragment shown = activity.currentFragment;
        out.append("  fragment shown: ").append(shown == null ? null : shown.getTag()).append('\n');
        // A lock mode of 0 means unlocked; any other mode prints as locked.
        out.append("  drawer: ").append(activity.getDrawerLayout().isDrawerOpen(Gravity.LEFT) ? "open" : "closed")
                .append(activity.getDrawerLayout().getDrawerLockMode(Gravity.LEFT) == 0 ? "" : ", locked").append('\n');
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            out.append("  dialog").append(dialog.isShowing() ? "" : " (closed)").append(": ")
                    .append(text(dialog, androidx.appcompat.R.id.alertTitle)).append(" | ")
                    .append(text(dialog, android.R.id.message)).append(" | buttons");
            // The values -1, -2 and -3 are the positive, negative and neutral buttons. The cast
            // expects the latest dialog to be an appcompat AlertDialog.
            for (int which = -1; which >= -3; which--) {
                Button button = ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    out.append(" [").append(button.getText()).append(']');
                }
            }
            out.append('\n');
        }
        // Peeking leaves the intent in Robolectric's queue, so later snapshots can still see it.
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        out.append("  last intent: ").append(intent == null ? null : intent.toUri(0)).append('\n');
        out.append("  last toast: ").append(ShadowToast.getTextOfLatestToast());
        System.out.println(out);
    }

    /**
     * Returns empty text when the dialog has no such view or it is not visible.
     */
    private static CharSequence text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view == null || view.getVisibility() != View.VISIBLE ? "" : view.getText();
    }
}
