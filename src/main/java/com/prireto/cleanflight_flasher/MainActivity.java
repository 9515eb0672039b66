package com.prireto.cleanflight_flasher;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    public static final String[] firmwareRepositories = {"betaflight/betaflight", "cleanflight/cleanflight", "iNavFlight/inav", "emuflight/EmuFlight", "ButterFlight/butterflight"};
    public static final String[] firmwareNames = {"Betaflight", "Cleanflight", "INAV", "EmuFlight", "Butterflight"};

    public static String buildReleasesUrl(String repository, int count, boolean limited) {
        return "https://api.github.com/repos/" + repository + "/releases" + (limited ? "?per_page=" + count : "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
