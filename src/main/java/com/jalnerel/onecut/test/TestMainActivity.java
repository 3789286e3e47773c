/*
 * Launcher screen for the test build. It forces the native wrapper class to load, logs the
 * device's supported ABIs, and on API 23 and later asks for storage and audio-settings
 * permissions. Its two public handlers each open one test activity.
 */
package com.jalnerel.onecut.test;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.jalnerel.onecut.nativelib.FFmpeg;
import com.picas.onecut.R;

import java.util.Arrays;

public class TestMainActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ce);
        try {
            // Class.forName initializes the class, so any static setup in FFmpeg runs when this
            // screen opens.
            Class.forName(FFmpeg.class.getName());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        System.out.println("Supported ABIS: " + Arrays.toString(Build.SUPPORTED_ABIS));
        System.out.println("Supported 32bit ABIS: " + Arrays.toString(Build.SUPPORTED_32_BIT_ABIS));
        System.out.println("Supported 64bit ABIS: " + Arrays.toString(Build.SUPPORTED_64_BIT_ABIS));
        // Runtime permission requests exist only from API 23 (M) onward. Request code 10
        // identifies this request in any result.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            requestPermissions(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS
            }, 10);
        }
    }

    public void onPlayTest(View view) {
        startActivity(new Intent(this, TestPlayTestActivity.class));
    }

    public void onAudioPlayTest(View view) {
        startActivity(new Intent(this, TestPlayAudioTestActivity.class));
    }
}
