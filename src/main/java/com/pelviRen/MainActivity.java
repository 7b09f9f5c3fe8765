/*
 * Fills the window with a bare SurfaceView and hands it, with the file path from the launching
 * intent, to a PlayerLocalFileCore. The core is released when the activity is destroyed.
 */
package com.pelviRen;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

import com.Player.Core.PlayerLocalFileCore;

// The app's start: Android opens it for a local MP4 file (a file: URI in the Intent's data).
public class MainActivity extends Activity {
    public PlayerLocalFileCore playerCore;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SurfaceView surfaceView = new SurfaceView(this);
        setContentView(surfaceView);

        // Playback starts by itself once the surface is created.
        playerCore = new PlayerLocalFileCore(this);
        playerCore.InitParam(getIntent().getData().getPath(), surfaceView);
    }

    @Override
    protected void onDestroy()
    {
        // The core is released before the activity's own teardown, so the player lets go of the
        // surface while the view still exists.
        playerCore.Release();
        super.onDestroy();
    }
}
