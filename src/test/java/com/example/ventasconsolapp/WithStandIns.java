/*
 * Base for the Robolectric tests. Before each test it opens StandIns on the database and web
 * addresses read from the app's string resources, and it closes it afterwards. The static helpers
 * start an activity with string extras, click views, pick spinner items, answer the logout dialog
 * and take the next started intent; each step idles the main looper so posted work can finish. Two
 * instance helpers read rows back, from the app's SQLite MY_SESION database and from the StandIns
 * database, as pipe-joined strings for list comparisons.
 */
package com.example.ventasconsolapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.ventasconsolapp.stubs.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/** Runs each test with the stand-ins up on the settings' ports and their sample data fresh. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithStandIns {
    /**
     * Address used across the tests; the sample data is expected to know it.
     */
    static final String CORREO = "ana.lopez@corporativo.example";
    final Application app = RuntimeEnvironment.getApplication();
    StandIns standIns;

    @Before
    public void startStandIns() throws Exception {
        // A new StandIns is built for every test from the servidor_bd and servidor_web resources.
        standIns = new StandIns(app.getString(R.string.servidor_bd), app.getString(R.string.servidor_web));
    }

    @After
    public void stopStandIns() throws Exception {
        standIns.close();
    }

    static <T extends Activity> T start(Class<T> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // Extras come as key/value pairs; an odd count makes extras[i + 1] throw
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        // Advances the main looper's clock by 100 ms and runs every task due by then, including
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Picks the item shown as text in a spinner, as a user does. */
    static void select(Activity activity, int id, String text) {
        Spinner spinner = activity.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            // equals against the item object itself, so only String items can match; items() uses
            // String.valueOf only to build the error message.
            if (text.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError(text + " is not among " + items(spinner));
    }

    static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add(String.valueOf(spinner.getItemAtPosition(i)));
        }
        return items;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Intent next(Activity activity) {
        // Robolectric removes the intent it returns, so repeated calls walk through the started
        // activities in order and return null once none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Answers the log-out question with SI. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the dialog's click handler and anything it posts run before the test checks the
        // session table.
        idle();
    }

    /** Rows of the app's SQLite session table, one string a row. */
    List<String> session(String table) {
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = app.openOrCreateDatabase("MY_SESION", 0, null);
        // The table name is concatenated into the query; a table that does not exist makes
        // rawQuery throw rather than return no rows.
        try (Cursor cursor = db.rawQuery("SELECT * FROM " + table, null)) {
            while (cursor.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.add(cursor.getString(i));
                }
                // A NULL column comes back from getString as null, and String.join writes it as
                // the text null.
                rows.add(String.join("|", row));
            }
        }
        return rows;
    }

    /** Rows the stand-ins' database holds, one string a row. */
    List<String> stored(String sql, Object... values) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection db = standIns.database(); PreparedStatement statement = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameter indexes start at 1, hence the offset.
                statement.setObject(i + 1, values[i]);
            }
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                // ResultSet column indexes also start at 1, so the loop runs up to and including
                // the column count.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getString(i));
                }
                rows.add(String.join("|", row));
            }
        }
        return rows;
    }
}
