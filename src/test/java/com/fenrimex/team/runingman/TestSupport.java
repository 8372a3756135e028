/*
 * Helpers shared by the activity tests. await drives Robolectric's main looper in a polling loop,
 * so results posted from background threads, such as the HTTP callbacks, get delivered, and
 * awaitToast builds on it. prefs gives the default preferences, where tests plant the token and
 * read saved logins. pickCity opens the region picker and chooses one row per wheel.
 */
package com.fenrimex.team.runingman;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Waits for the app's background work and reads what it showed. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds, at most about ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Each round checks first, then idles the main looper and sleeps 10 ms, so a condition
        // that already holds costs nothing, and 1000 rounds give the ten seconds.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition runs once more here, so a condition with side effects, such as the tap in
        // pickCity, acts one extra time after it first holds.
        assertTrue("condition not reached", condition.call());
    }

    /** Waits until the latest toast says this text. */
    public static void awaitToast(final String text) throws Exception {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Taps the city row until the region picker opens, picks a row on each of its three wheels and confirms.
     */
    public static void pickCity(final View cityRow, int province, int city, int district) throws Exception {
        // Tapping repeats because the first taps may come while regions are still loading; the
        // extra evaluation in await taps once more while the picker is up, and the dialog used
        // below is whichever one is latest after that.
        await(() -> {
            cityRow.performClick();
            return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
        });
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        List<ListView> wheels = new ArrayList<>();
        // Relies on the first three ListViews in view order being the province, city and district
        // wheels, as OptionsPickerView adds them from left to right.
        collect(picker.getWindow().getDecorView(), wheels);
        int[] rows = {province, city, district};
        // The wheels must be clicked in this order: a click on one wheel resets the wheels after
        // it to row 0 and refills them, so clicking the district first would be undone.
        for (int level = 0; level < 3; level++) {
            wheels.get(level).performItemClick(null, rows[level], rows[level]);
        }
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs any work the confirm queued on the main looper, so the caller reads the updated
        // text.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collect(View view, List<ListView> wheels) {
        // A ListView is taken whole, and its own children are not searched.
        if (view instanceof ListView) {
            wheels.add((ListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), wheels);
            }
        }
    }
}
