/* Shared steps for the Robolectric tests: drive the app's own views, dialogs and executors. */
package com.ixtebex.vault;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public abstract class VaultTestBase {
    static final String MASTER = "correct-horse-9";

    @Before
    public void lockVault() {
        VaultStore.lock();
    }

    /** Lets the activity's worker thread finish its queue and runs what it posted to the UI thread. */
    static void settle(Activity a) throws Exception {
        Field f = a.getClass().getDeclaredField("exec");
        f.setAccessible(true);
        ExecutorService exec = (ExecutorService) f.get(a);
        for (int i = 0; i < 3; i++) {
            exec.submit(() -> { }).get(60, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog is shown", d);
        return (AlertDialog) d;
    }

    static void press(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pickItem(int which) {
        dialog().getListView().performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric doesn't fake the wall clock, so idle time passes by moving the last activity stamp back. */
    static void idleFor(Duration d) throws Exception {
        Field last = VaultStore.class.getDeclaredField("lastActivityMs");
        last.setAccessible(true);
        last.set(null, System.currentTimeMillis() - d.toMillis());
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Launches the app and creates (first launch) or opens the vault with MASTER. */
    static MainActivity openVault() throws Exception {
        MainActivity a = launch();
        View root = a.getWindow().getDecorView();
        type(root, R.id.gate_master, MASTER);
        type(root, R.id.gate_confirm, MASTER);
        click(root, R.id.gate_submit);
        settle(a);
        return a;
    }

    /** The entry cards the list shows now, laid out as on a screen. */
    static List<View> rows(Activity a) {
        RecyclerView rv = a.findViewById(R.id.entries_recycler);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) out.add(rv.getChildAt(i));
        return out;
    }
}
