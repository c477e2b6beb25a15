package com.talvaTia.talvaTiaLib;

import android.app.Activity;
import android.os.Bundle;

/**
* The app's start. Holds the running activity for code that needs the app's folder.
*/
public class TalvaTiaActivity extends Activity {

    public static TalvaTiaActivity sharedActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedActivity = this;
    }

    /**
     * The folder that the page's audio files lie in.
     */
    public String appDir() {
        return getFilesDir().getAbsolutePath();
    }

    @Override
    protected void onPause() {
        super.onPause();
        TalvaTiaHTML5MediaPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TalvaTiaHTML5MediaPlayer.resume();
    }
}
