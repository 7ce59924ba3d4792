package com.solvania.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.example.shuftipro.R;
import com.solvania.sdk.activities.ShuftiVerifyActivity;
import com.solvania.sdk.activities.ShuftiVerifyActivityOnsite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Runs the example host under Robolectric, against the server that example/run starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHostRun {

    private static Intent startHost(String config) {
        Intent intent = new Intent().putExtra("config", config);
        Activity host = Robolectric.buildActivity(ExampleHostActivity.class, intent).setup().get();
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void nativeRouteDrawsItsFirstScreen() throws Exception {
        Activity sdk = Robolectric.buildActivity(ShuftiVerifyActivity.class, startHost("config.json")).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = sdk.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screenshot.dir", "target/screenshots"), "native_first_screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("native route, first screen: " + png.getAbsolutePath());
    }

    @Test
    public void onsiteRouteOpensTheVerificationPage() throws Exception {
        Activity sdk = Robolectric.buildActivity(ShuftiVerifyActivityOnsite.class, startHost("config-onsite.json")).setup().get();
        WebView page = sdk.findViewById(R.id.webViewLayout);
        for (int i = 0; i < 500 && shadowOf(page).getLastLoadedUrl() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("onsite route, verification page: " + shadowOf(page).getLastLoadedUrl());
    }
}
