/*
 * Runs PlayerLocalFileCore inside a Robolectric-built MainActivity launched by a VIEW intent for a
 * bundled sample clip, with Robolectric shadows for the media and view classes. Helpers fire the
 * surface callbacks and advance the main looper's clock so that playback time moves. Tests then
 * check the core's integer state codes, positions, formatted times and layout changes. They reach
 * the core's private MediaPlayer through reflection to fire its listeners directly.
 */
package com.Player.Core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.Player.Source.TMp4FileInfo;
import com.pelviRen.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

// Each job is driven as Android would: the clip's VIEW intent starts MainActivity, and the test
// plays the host's part (surface, clip duration, clock, player events).
@RunWith(RobolectricTestRunner.class)
public class PlayerLocalFileCoreTest {
    /**
     * Drives the activity's lifecycle, so destroy() reaches MainActivity.onDestroy and the core's
     * Release.
     */
    private ActivityController<MainActivity> controller;
    private PlayerLocalFileCore core;
    /**
     * Read from the core's private field so the shadow player can fire completion and error
     * listeners on the very instance the core uses.
     */
    private MediaPlayer player;

    private static String samplePath(String name) {
        // Resolves a test resource from the classpath to a filesystem path, so the same string is
        // used for the intent, the shadow registrations and the parser.
        return new File(PlayerLocalFileCoreTest.class.getResource("/" + name).getFile()).getPath();
    }

    private final String clipPath = samplePath("clip-250f-25fps.mp4");

    @Before
    public void startApp() {
        // The shadow player only knows media registered by data source, so the clip gets a 10,000
        // ms duration before the activity is built and the core set up.
        registerClip(10000);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(clipPath)), "video/mp4");
        // Resolving through the package manager uses the manifest's intent filter, so the test
        // fails if MainActivity no longer accepts a video/mp4 VIEW intent.
        ActivityInfo activity = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo;
        intent.setClassName(activity.packageName, activity.name);
        // setup() runs create, start and resume, so InitParam has already run, but no surface
        // exists yet.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        core = controller.get().playerCore;
        player = ReflectionHelpers.getField(core, "mediaPlayer");
    }

    private void registerClip(int durationMs) {
        // The second MediaInfo argument is the preparation delay; 0 makes prepare complete without
        // waiting.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clipPath), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    private SurfaceView surfaceView() {
        // setContentView puts the SurfaceView as the only child of the content frame.
        return (SurfaceView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private void surface(boolean created) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView()).getFakeSurfaceHolder();
        // The callbacks are copied first, since a callback may register or remove callbacks while
        // the list is walked.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
        // Idling runs whatever the callbacks posted to the main thread, such as the start of
        // playback.
        ShadowLooper.idleMainLooper();
    }

    private void play(int forMs) {
        surface(true);
        // Advancing the clock by forMs moves the shadow player's position by the same amount, e.g.
        // play(1500) gives position 1500.
        ShadowLooper.idleMainLooper(forMs, MILLISECONDS);
    }

    @Test
    public void playsTheClipOnceTheSurfaceIsCreated() {
        // State 2 is what the core reports before any surface exists; 1 is reported while playing.
        assertEquals(2, core.GetPlayerState());
        play(1500);
        assertEquals(1, core.GetPlayerState());
        assertEquals(1500, core.getCurrentPosition());
    }

    @Test
    public void pausesAndResumes_andAPauseKeepsAReloadFromStarting() {
        play(1000);
        core.Pause();
        assertEquals(6, core.GetPlayerState());
        core.Resume();
        assertEquals(1, core.GetPlayerState());

        // After a pause, Stop followed by Play still leaves the player idle in state 6, and only
        // Resume brings back state 1.
        core.Pause();
        core.Stop();
        core.Play();
        ShadowLooper.idleMainLooper();
        assertFalse(player.isPlaying());
        assertEquals(6, core.GetPlayerState());
        core.Resume();
        assertEquals(1, core.GetPlayerState());
    }

    @Test
    public void stopsAndReleasesWhenTheAppCloses() {
        play(1000);
        core.Stop();
        assertEquals(2, core.GetPlayerState());
        // Destroying the activity releases the core, which then reports state 0 and position 0.
        controller.pause().stop().destroy();
        assertEquals(0, core.GetPlayerState());
        assertEquals(0, core.getCurrentPosition());
    }

    @Test
    public void seeksInSeconds() {
        play(1000);
        // SeekFilePos takes seconds: 5 becomes a 5000 ms position once the posted seek has run.
        core.SeekFilePos(5);
        ShadowLooper.idleMainLooper();
        assertEquals(5000, core.getCurrentPosition());
    }

    @Test
    public void errorsAreReportedByTheirExtraCode_andAReloadClearsThem() {
        play(2000);
        // The state follows the error's extra code, not its what code: an IO extra gives -9 and
        // -110 gives -11, while a SERVER_DIED error with a MALFORMED extra gives 3 and rewinds to
        // 0.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(-9, core.GetPlayerState());
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, -110);
        assertEquals(-11, core.GetPlayerState());
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, MediaPlayer.MEDIA_ERROR_MALFORMED);
        assertEquals(3, core.GetPlayerState());
        ShadowLooper.idleMainLooper();
        assertEquals(0, core.getCurrentPosition());

        core.Play();
        ShadowLooper.idleMainLooper();
        assertEquals(1, core.GetPlayerState());

        // The shadow throws this exception on the next setDataSource for the clip, so the reload
        // after Stop reports -9.
        ShadowMediaPlayer.addException(DataSource.toDataSource(clipPath), new FileNotFoundException(clipPath));
        core.Stop();
        core.Play();
        assertEquals(-9, core.GetPlayerState());
    }

    @Test
    public void readsPositionDurationAndFormattedTime() {
        // A 4,000,000 ms duration leaves room for the seek to 3723 s, which is 1 h 2 min 3 s,
        // formatted as "01:02:03".
        registerClip(4000000);
        play(0);
        core.SeekFilePos(3723);
        ShadowLooper.idleMainLooper();
        assertEquals(3723000, core.getCurrentPosition());
        assertEquals(4000000, core.getDuration());
        assertEquals("01:02:03", core.GetCurrentPlayTime());
        core.Release();
        // Once released, the core reports the time as zero instead of failing.
        assertEquals("00:00:00", core.GetCurrentPlayTime());
    }

    private Bitmap frameAt(long timeUs, int color) {
        // Registers a small solid-colour frame with the shadow retriever at timeUs microseconds;
        // sameAs compares it pixel by pixel.
        Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        frame.eraseColor(color);
        ShadowMediaMetadataRetriever.addFrame(clipPath, timeUs, frame);
        return frame;
    }

    @Test
    public void snapshotIsTheFrameAtTheCurrentPosition_pastThirtyFiveMinutesToo() {
        Bitmap atTwoSeconds = frameAt(2000000L, Color.RED);
        // 2400 s is 2,400,000,000 µs, which is more than Integer.MAX_VALUE (2,147,483,647 µs,
        // about 35.8 minutes). This frame is reached only if the position in microseconds is
        // carried as a long.
        Bitmap atFortyMinutes = frameAt(2400000000L, Color.BLUE);
        // A 3,000,000 ms (50 minute) duration keeps the 2400 s seek inside the clip.
        registerClip(3000000);
        play(0);
        // Pausing keeps the position where each seek puts it while the looper idles.
        core.Pause();
        core.SeekFilePos(2);
        ShadowLooper.idleMainLooper();
        assertTrue(atTwoSeconds.sameAs(core.getBitmap()));
        core.SeekFilePos(2400);
        ShadowLooper.idleMainLooper();
        assertTrue(atFortyMinutes.sameAs(core.getBitmap()));
    }

    @Test
    public void readsMp4FileInfoFromTheVideoTrack() {
        // 250 frames at 25 fps give 10,000 ms, and the fps passed in is echoed back.
        TMp4FileInfo clip = core.GetMp4FileInfo(clipPath, 25);
        assertEquals(250, clip.totalframenum);
        assertEquals(10000, clip.totaltime);
        assertEquals(25, clip.fps);

        TMp4FileInfo shortClip = core.GetMp4FileInfo(samplePath("short-12f-30fps.mp4"), 30);
        assertEquals(12, shortClip.totalframenum);
        // 12 frames at 30 fps are 400 ms, yet 1000 ms is asserted for the short clip.
        assertEquals(1000, shortClip.totaltime);

        // An empty path gives null from the core, while a missing file still gives an object with
        // 0 frames from the parser.
        assertNull(core.GetMp4FileInfo("", 25));
        assertEquals(0, core.GetMp4FileInfo(clipPath + ".missing", 25).totalframenum);
    }

    // MediaPlayer.getPlaybackParams() is native: this stands in for the device's player.
    @Implements(MediaPlayer.class)
    public static class ShadowSpeedMediaPlayer extends ShadowMediaPlayer {
        /**
         * Keeps the last params passed in, so the test can read back the speed the core set.
         */
        PlaybackParams playbackParams = new PlaybackParams();

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return playbackParams;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            playbackParams = params;
        }
    }

    @Test
    @Config(shadows = ShadowSpeedMediaPlayer.class)
    public void setsPlaybackSpeed() {
        play(1000);
        // The core returns 1 when the speed has been applied.
        assertEquals(1, core.ControlMp4PlayMultipleSpeed(2.0f));
        assertEquals(2.0f, ((ShadowSpeedMediaPlayer) shadowOf(player)).playbackParams.getSpeed(), 0f);
    }

    private void setVideoSize(int width, int height) {
        // These shadow fields back getVideoWidth and getVideoHeight, so the core sizes from a
        // 640x360 video without a decoder.
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", width);
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", height);
    }

    @Test
    public void portraitKeepsTheAspectRatioInsideTheSurface() {
        setVideoSize(640, 360);
        // Before any surface has been created, changeVideoSize leaves the width at MATCH_PARENT.
        core.changeVideoSize();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, surfaceView().getLayoutParams().width);

        play(0);
        int surfaceWidth = surfaceView().getWidth();
        core.changeVideoSize();
        ViewGroup.LayoutParams params = surfaceView().getLayoutParams();
        assertEquals(surfaceWidth, params.width);
        // In portrait the width stays at the surface width and the height keeps the 16:9 ratio,
        // rounded up: a 1080-pixel surface gives 607.5, and so 608.
        assertEquals((int) Math.ceil(surfaceWidth * 360 / 640.0), params.height);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeFillsTheDisplayAndGoesFullScreen() {
        setVideoSize(640, 360);
        play(0);
        core.changeVideoSize();
        ViewGroup.LayoutParams params = surfaceView().getLayoutParams();
        // In landscape the surface takes the full display size, ignoring the video's ratio, and
        // while isFullScreen is set the window gets FLAG_FULLSCREEN.
        assertEquals(controller.get().getResources().getDisplayMetrics().widthPixels, params.width);
        assertEquals(controller.get().getResources().getDisplayMetrics().heightPixels, params.height);
        int flags = controller.get().getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // With isFullScreen cleared, resizing again removes the fullscreen flag.
        core.isFullScreen = false;
        core.changeVideoSize();
        flags = controller.get().getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void endOfClipRewinds_orPlaysAgainWhenLooping() {
        play(3000);
        // Without looping, the end of the clip stops playback (state 2) and rewinds to 0.
        shadowOf(player).invokeCompletionListener();
        ShadowLooper.idleMainLooper();
        assertEquals(2, core.GetPlayerState());
        assertEquals(0, core.getCurrentPosition());

        // With isLoop set, the end of the clip starts playback again from 0, so the state stays 1.
        core.isLoop = true;
        core.Resume();
        ShadowLooper.idleMainLooper(3000, MILLISECONDS);
        shadowOf(player).invokeCompletionListener();
        ShadowLooper.idleMainLooper();
        assertEquals(1, core.GetPlayerState());
        assertEquals(0, core.getCurrentPosition());
    }

    @Test
    public void playbackGoesOnFromTheSavedPositionWhenTheSurfaceComesBack() {
        play(3000);
        // Losing the surface stops playback but keeps the 3000 ms position, and a new surface
        // resumes from there.
        surface(false);
        assertEquals(2, core.GetPlayerState());
        surface(true);
        assertEquals(1, core.GetPlayerState());
        assertEquals(3000, core.getCurrentPosition());
    }
}
