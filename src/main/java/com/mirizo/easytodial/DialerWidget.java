/*
 * A home-screen dialer widget keeps a typed phone number in the private preferences file "sd"
 * under the key "num". Each keypad, delete and call button sends a broadcast back to this
 * provider. onReceive edits the stored number and then calls the private onUpdate(Context), which
 * gets every widget ID of this provider and redraws each one. The call button only sets
 * callRequested, and the redraw that follows places the call.
 */
package com.mirizo.easytodial;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

public class DialerWidget extends AppWidgetProvider {

    /**
     * These are the broadcast actions that onUpdate binds to the buttons and onReceive matches.
     * Every PendingIntent uses request code 0, so these strings must stay distinct to keep the
     * buttons from sharing one intent.
     */
    static String OnClickCall = "OnClickCall";
    static String MyOnClick0 = "myOnClickTag0";
    static String MyOnClick1 = "myOnClickTag1";
    static String MyOnClick2 = "myOnClickTag2";
    static String MyOnClick3 = "myOnClickTag3";
    static String MyOnClick4 = "myOnClickTag4";
    static String MyOnClick5 = "myOnClickTag5";
    static String MyOnClick6 = "myOnClickTag6";
    static String MyOnClick7 = "myOnClickTag7";
    static String MyOnClick8 = "myOnClickTag8";
    static String MyOnClick9 = "myOnClickTag9";
    static String OnClickDel = "OnClickDel";
    /**
     * Set to 1 by onReceive just before it calls onUpdate, which reads the flag and clears it, so
     * the flag only carries a call request into that one redraw.
     */
    int callRequested=0;

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The base class handles the standard widget broadcasts, such as the system update, which
        // reach the three-argument onUpdate.
        super.onReceive(context, intent);

        // The dialed number is kept in shared preferences under "num"
        SharedPreferences.Editor myEditor = context.getSharedPreferences("sd", Context.MODE_PRIVATE).edit();
        // Reads the same file the editor writes. getString falls back to "" when nothing has been
        // typed yet.
        SharedPreferences myRead = context.getSharedPreferences("sd", Context.MODE_PRIVATE);

        // Each digit branch appends its digit to the stored text and commits before redrawing, so
        // the redraw shows the new value; for example "12" followed by pressing 3 becomes "123".
        if (MyOnClick1.equals(intent.getAction())) {
            myEditor.putString("num", myRead.getString("num", "") + "1");
            myEditor.commit();
            onUpdate(context);
        } else if (MyOnClick2.equals(intent.getAction())) {
            myEditor.putString("num", myRead.getString("num", "") + "2");
            myEditor.commit();
            onUpdate(context);
        } else if (MyOnClick3.equals(intent.getAction())) {
            myEditor.putString("num", myRead.getString("num", "") + "3");
            myEditor.commit();
            onUpdate(context);
        } else if (MyOnClick4.equals(intent.getAction())) {
            myEditor.putString("num", myRead.getString("num", "") + "4");
            myEditor.commit();
            onUpdate(context);
        } else if (MyOnClick5.equals(intent.getAction())) {
            myEditor.putString("num", myRead.getString("num", "") + "5");
            myEditor.commit();
            onUpdate(context);
        } else if (MyOnClick6.equals(intent.getAction())) {
            myEditor.putString("num", myRead.getString("num", "") + "6");
            myEditor.commit();
            onUpdate(context);
        } else if (MyOnClick7.equals(intent.getAction())) {
            myEditor.putString("num", myRead.getString("num", "") + "7");
            myEditor.commit();
            onUpdate(context);
        } else if (MyOnClick8.equals(intent.getAction())) {
            myEditor.putString("num", myRead.getString("num", "") + "8");
            myEditor.commit();
            onUpdate(context);
        } else if (MyOnClick9.equals(intent.getAction())) {
            myEditor.putString("num", myRead.getString("num", "") + "9");
            myEditor.commit();
            onUpdate(context);
        } else if (MyOnClick0.equals(intent.getAction())) {
            myEditor.putString("num", myRead.getString("num", "") + "0");
            myEditor.commit();
            onUpdate(context);
        } else if (OnClickDel.equals(intent.getAction())) {
            // Delete drops the last character, so "123" becomes "12". On an empty number nothing
            // is written and no redraw happens.
            String curr = myRead.getString("num", "");

            if (!curr.isEmpty()) {
                String toput = curr.substring(0, curr.length() - 1);
                myEditor.putString("num", toput);
                myEditor.commit();
                onUpdate(context);
            }
        } else if (OnClickCall.equals(intent.getAction())) {
            // The call is placed inside onUpdate, so this flag must be set before that call.
            callRequested = 1;
            onUpdate(context);
        }
    }

    /**
     * Builds an explicit broadcast to this same provider class, carrying the given action so that
     * onReceive can tell the buttons apart.
     */
    protected PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Perform this loop procedure for each App Widget that belongs to this provider
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // All widgets show the same number because they all read the single "num" key.
        for (int widgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.dialer_widget);
            SharedPreferences myRead = context.getSharedPreferences("sd", Context.MODE_PRIVATE);
            views.setTextViewText(R.id.tnumber, myRead.getString("num", ""));
            views.setOnClickPendingIntent(R.id.d1, getPendingSelfIntent(context, MyOnClick1));
            views.setOnClickPendingIntent(R.id.d2, getPendingSelfIntent(context, MyOnClick2));
            views.setOnClickPendingIntent(R.id.d3, getPendingSelfIntent(context, MyOnClick3));
            views.setOnClickPendingIntent(R.id.d4, getPendingSelfIntent(context, MyOnClick4));
            views.setOnClickPendingIntent(R.id.d5, getPendingSelfIntent(context, MyOnClick5));
            views.setOnClickPendingIntent(R.id.d6, getPendingSelfIntent(context, MyOnClick6));
            views.setOnClickPendingIntent(R.id.d7, getPendingSelfIntent(context, MyOnClick7));
            views.setOnClickPendingIntent(R.id.d8, getPendingSelfIntent(context, MyOnClick8));
            views.setOnClickPendingIntent(R.id.d9, getPendingSelfIntent(context, MyOnClick9));
            views.setOnClickPendingIntent(R.id.d0, getPendingSelfIntent(context, MyOnClick0));
            views.setOnClickPendingIntent(R.id.del, getPendingSelfIntent(context, OnClickDel));
            views.setOnClickPendingIntent(R.id.btn_call, getPendingSelfIntent(context, OnClickCall));

            // The flag is cleared on the first widget in the loop, so one press starts at most one
            // call even when several widgets exist.
            if(callRequested == 1)
            {
                callRequested = 0;
                // Without the CALL_PHONE grant, only a toast is shown and the number is kept.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                {
                    Toast.makeText(context, "Check Permission", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    String num = myRead.getString("num","");
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    // The stored digits go straight into a tel: URI. An empty number gives "tel:"
                    // with nothing after it.
                    callIntent.setData(Uri.parse("tel:"+num));
                    // The context here is not an Activity, so starting an activity from it needs a
                    // new task.
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Toast.makeText(context, "Calling... "+num, Toast.LENGTH_SHORT).show();
                    context.startActivity(callIntent);
                }
            }
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }


    private void onUpdate(Context context) {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Built from the runtime class, so only the widgets of this provider are listed and
        // redrawn.
        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
        onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Nothing is cleared here, so "num" stays in preferences and a widget added later starts with
     * the last typed number.
     */
    @Override
    public void onDisabled(Context context) {
    }

}
