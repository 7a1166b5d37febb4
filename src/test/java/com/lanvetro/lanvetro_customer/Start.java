/*
 * The start: does the phone launcher's part on Robolectric. It resolves the app's LAUNCHER intent,
 * takes that activity through create, start and resume, and prints what it shows. Its name keeps
 * it out of the plain test run; README's start command runs it with -Dtest=Start.
 */
package com.lanvetro.lanvetro_customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.lanvetro.lanvetro_customer");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).create().start().resume().visible().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup panel = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
        System.out.println("Started " + info.activityInfo.name);
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof WebView)
                System.out.println("WebView loaded: " + shadowOf((WebView) root.getChildAt(i)).getLastLoadedUrl());
        System.out.println("Failure panel: " + (panel.getVisibility() == View.VISIBLE
                ? "visible, \"" + ((TextView) panel.getChildAt(0)).getText() + "\"" : "hidden"));
    }
}
