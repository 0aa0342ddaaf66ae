package com.galvevo.news.vpn;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.galvevo.news.vpn.utils.ThreadUtils;

/**
 * Shown above VPNActivity at launch; it closes itself after 1.5 s, uncovering the home screen.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ThreadUtils.postOnUiThreadDelayed(this::finish, 1500);
    }
}
