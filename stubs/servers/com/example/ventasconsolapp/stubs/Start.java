// The README's start command: starts the stand-ins with the sample data, runs the launcher activity
// appLogin in Robolectric (the app's host here) and prints what its screen shows.
// Run with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
package com.example.ventasconsolapp.stubs;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.example.ventasconsolapp.R;
import com.example.ventasconsolapp.appLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (StandIns standIns = new StandIns(app.getString(R.string.servidor_bd), app.getString(R.string.servidor_web))) {
            System.out.println("SQL Server stand-in on " + app.getString(R.string.servidor_bd)
                    + ", web service stand-in on " + app.getString(R.string.servidor_web));
            Activity screen = Robolectric.buildActivity(appLogin.class).setup().get();
            System.out.println("== " + screen.getTitle() + " (" + screen.getLocalClassName() + ")");
            print(screen.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() == 0 && text.getHint() != null ? "[" + text.getHint() + "]" : text.getText().toString();
            System.out.println((view instanceof EditText ? "field " : view.isClickable() ? "button " : "text ") + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
