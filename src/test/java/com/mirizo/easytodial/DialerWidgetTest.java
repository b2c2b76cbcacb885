/*
 * Robolectric tests for a home-screen dialer widget, driven through the shadow AppWidgetManager.
 * Each test places widgets, taps keypad views by id, then checks the number TextView, the latest
 * toast and the next started activity. The number shown on placement comes from the shared
 * preferences file "sd" under key "num".
 */
package com.mirizo.easytodial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialerWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Each call creates one more widget with the dialer_widget layout and returns its inflated
     * view, so calling it twice gives two live widgets.
     */
    private View place() {
        return widgets.getViewFor(widgets.createWidget(DialerWidget.class, R.layout.dialer_widget));
    }

    private void tap(View widget, int... ids) {
        for (int id : ids) {
            widget.findViewById(id).performClick();
            // Idling the main looper after every click runs the work that click posted, so later
            // taps and the assertions see the state it left.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String shown(View widget) {
        return ((TextView) widget.findViewById(R.id.tnumber)).getText().toString();
    }

    @Test
    public void placedWidgetShowsKeptNumber() {
        app.getSharedPreferences("sd", Context.MODE_PRIVATE).edit().putString("num", "555").commit();
        assertEquals("555", shown(place()));
    }

    @Test
    public void digitTapsAppendToEveryPlacedWidget() {
        // The second widget is never tapped, so its matching text shows that each tap updates
        // every placed widget.
        View first = place(), second = place();
        tap(first, R.id.d1, R.id.d2, R.id.d3, R.id.d4, R.id.d5, R.id.d6, R.id.d7, R.id.d8, R.id.d9, R.id.d0);
        assertEquals("1234567890", shown(first));
        assertEquals("1234567890", shown(second));
    }

    @Test
    public void delRemovesLastDigitAndLeavesEmptyNumberAlone() {
        View widget = place();
        tap(widget, R.id.d4, R.id.d2, R.id.del);
        assertEquals("4", shown(widget));
        // The last del hits an empty number and must leave it empty.
        tap(widget, R.id.del, R.id.del);
        assertEquals("", shown(widget));
    }

    @Test
    public void callWithoutPermissionOnlyWarns() {
        View widget = place();
        tap(widget, R.id.d7, R.id.btn_call);
        assertEquals("Check Permission", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void callWithPermissionDialsTheNumberOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        View widget = place();
        // The extra widget lets the final null check show that one call button tap starts exactly
        // one call, not one per widget.
        place();
        tap(widget, R.id.d1, R.id.d2, R.id.btn_call);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:12", call.getDataString());
        // Masking keeps only the NEW_TASK bit. A widget starts the call from a non-activity
        // context, which needs this flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, call.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals("Calling... 12", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
