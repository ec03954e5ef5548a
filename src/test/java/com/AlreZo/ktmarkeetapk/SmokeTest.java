package com.AlreZo.ktmarkeetapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        com.AlreZo.ktmarkeetapk.stub.Host.boot();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.AlreZo.ktmarkeetapk");
        assertNotNull(launch);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity a = c.get();
        for (int i = 0; i < 50; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(100); }
        View gate = a.findViewById(R.id.gate);
        System.out.println("gate visible=" + (gate.getVisibility() == View.VISIBLE));
        System.out.println("title=" + ((android.widget.TextView) a.findViewById(R.id.gateTitle)).getText() + " body=" + ((android.widget.TextView) a.findViewById(R.id.gateBody)).getText());
        System.out.println("app=" + RuntimeEnvironment.getApplication().getClass());
        System.out.println("url=" + org.robolectric.Shadows.shadowOf((android.webkit.WebView) a.findViewById(R.id.web)).getLastLoadedUrl());
    }
}
