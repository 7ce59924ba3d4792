package com.solvania.sdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.solvania.sdk.Shuftipro;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * An example host app: reads the request, auth and config JSON from the example files and starts
 * the verification with a listener that prints the result map. The intent's "config" extra names
 * the config file.
 */
public class ExampleHostActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Shuftipro.getInstance().shuftiproVerification(read("request.json"), read("auth.json"),
                    read(getIntent().getStringExtra("config")), this,
                    result -> System.out.println("verification result: " + result));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject read(String name) throws IOException, org.json.JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("example", name)), StandardCharsets.UTF_8));
    }
}
