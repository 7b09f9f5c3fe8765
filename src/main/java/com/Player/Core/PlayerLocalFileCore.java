/*
 * Plays one local video file through an Android MediaPlayer on a SurfaceView the caller supplies,
 * and adds screenshots, MP4 info, time display and playback speed. The constructor creates the
 * player and a MediaMetadataRetriever, and InitParam stores the path and surface, points the
 * retriever at the file and registers the listeners. Playback begins when the surface is created:
 * that callback calls Play, which resets, loads and prepares the player and seeks to
 * savedPosition. The prepared listener then starts it unless IsPausing is set. The listeners,
 * Pause and Resume, and GetPlayerState share IsPausing, errorCode, savedPosition and the stored
 * surface size.
 */
package com.Player.Core;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.Player.Source.TMp4FileInfo;
import com.Player.Source.Utility;
import com.stream.Mp4StreamParser;

import java.io.IOException;

public class PlayerLocalFileCore {
    private Activity activity;
    /**
     * Read by the completion listener: when true the clip restarts from 0, otherwise it is only
     * rewound to 0 and left idle.
     */
    public boolean isLoop = false;
    private MediaPlayer mediaPlayer;
    private MediaMetadataRetriever metadataRetriever;
    private SurfaceView surfaceView;

    private int surfaceHeight;
    private int surfaceWidth;
    /**
     * Set to 0 after a successful Play, or to -9 (IO), -11 (timeout) or 3 (other failure).
     * GetPlayerState reports it only when the player is neither playing nor paused.
     */
    private int errorCode;

    private int currentPlayTime = 0;

    /**
     * Changed only by Pause and Resume. While true it stops both the prepared listener and
     * surfaceCreated from starting playback.
     */
    public boolean IsPausing = false;
    private String filePath = "";

    /**
     * Milliseconds captured in surfaceDestroyed. Play seeks to it, so a recreated surface
     * continues where the old one stopped; it starts at 0.
     */
    private int savedPosition;

    /**
     * Consulted only in the landscape branch of changeVideoSize.
     */
    public boolean isFullScreen = true;

    /**
     * Holds the last rate passed to ControlMp4PlayMultipleSpeed, even when applying it failed.
     */
    public float Speed = 1.0f;

    public PlayerLocalFileCore(Activity activity)
    {
        metadataRetriever = new MediaMetadataRetriever();
        mediaPlayer = new MediaPlayer();
        this.activity = activity;
    }

    /**
     * Must run before playback, because Play reads filePath and the surface callback registered
     * here is what triggers the first Play.
     */
    public void InitParam(String Mp4FileName, final SurfaceView sv_main_surface)
    {
        filePath = Mp4FileName;
        surfaceView = sv_main_surface;
         // A transparent surface placed on top of the window so the video shows above other views.
         sv_main_surface.setZOrderOnTop(true);
         sv_main_surface.setZOrderMediaOverlay(true);
         sv_main_surface.getHolder().setFormat(PixelFormat.TRANSPARENT);

        metadataRetriever.setDataSource(Mp4FileName);
        //设置监听
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                // Play never calls start itself, so when paused the player stays prepared at the
                // seek position without playing.
                if(IsPausing)
                {
                    return ;
                }

                if(mediaPlayer != null) {
                    mediaPlayer.start();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Switches on the extra code, not on what. Returning false means the player also
                // calls the completion listener afterwards.
                switch (extra){
                    case MediaPlayer.MEDIA_ERROR_IO:
                    {
                        errorCode = -9; //文件没有找到

                        break;
                    }
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    {
                        errorCode = -11; //播放超时
                        break;
                    }
                    default:
                    {
                        errorCode = 3; //播放失败
                        break;
                    }
                }
                return false;
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if(isLoop)
                {
                    if (mediaPlayer != null) {
                        mediaPlayer.seekTo(0);
                        mediaPlayer.start();
                    }
                }else{
                    // A non-looping clip is rewound but not restarted, so GetPlayerState then
                    // returns 2 unless an error code is set.
                    if (mediaPlayer != null) {
                        mediaPlayer.seekTo(0);
                    }
                }
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                 changeVideoSize();
            }
        });
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        //设置播放载体
        sv_main_surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(sv_main_surface.getHolder());
                }

                // In landscape the view's height is stored as width and its width as height.
                if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    //竖屏
                    surfaceWidth = sv_main_surface.getWidth();
                    surfaceHeight = sv_main_surface.getHeight();
                }else {
                    //横屏
                    surfaceWidth = sv_main_surface.getHeight();
                    surfaceHeight = sv_main_surface.getWidth();
                }

                // Starts automatically on each surface creation, including after the surface was
                // destroyed, unless the user paused.
                if (mediaPlayer != null &&
                        !mediaPlayer.isPlaying() && !IsPausing) {
                    Play();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (mediaPlayer != null) {
                    // The position must be read before stop. After stop the player can only play
                    // again through Play's reset and prepare.
                    savedPosition = mediaPlayer.getCurrentPosition();
                    mediaPlayer.stop();
                }
            }
        });


    }

    public void changeVideoSize() {

        // Returns until surfaceCreated has recorded a size, which also keeps the divisions below
        // from using zero.
        if(surfaceWidth== 0 || surfaceHeight == 0)
        {
            return ;
        }

        //根据视频的属性调整播放界面的大小(16:9...)
        int winWidth = surfaceWidth;
        int winHeight = surfaceHeight;

        //获取视频的宽高
        int videoWidth = mediaPlayer.getVideoWidth();
        int videoHeight = mediaPlayer.getVideoHeight();
        int w = 0;
        int h = 0;
        // Cleared on every call and re-added only in landscape with isFullScreen set.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            //竖屏

            float max = Math.max((float)videoWidth/winWidth, (float)videoHeight/winHeight);
            w = (int) Math.ceil(videoWidth/max);
            h = (int) Math.ceil(videoHeight/max);

        }else{
            //横屏

            if(isFullScreen) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            // Landscape fills the full display in pixels, whatever the video's aspect ratio.
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;

            w = screenWidth;
            h = screenHeight;
        }

        //设置viewframe的大小
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        params.width = w;
        params.height = h;
        surfaceView.setLayoutParams(params);

    }

    //滑动到指定位置开始播放
    public void SeekFilePos(int seekSeconds)
    {
        if(mediaPlayer != null)
        {
            // The player seeks in milliseconds, so 5 seconds becomes 5000.
            mediaPlayer.seekTo(seekSeconds * 1000);
        }
    }

    //播放时暂停
    public void Pause()
    {
        // Does nothing unless the player is actually playing, so IsPausing stays false if it is
        // called while stopped.
        if(mediaPlayer != null && mediaPlayer.isPlaying())
        {
            mediaPlayer.pause();
            IsPausing = true;
        }
    }

    //暂停后恢复播放
    public void Resume()
    {
        if(mediaPlayer != null && !mediaPlayer.isPlaying())
        {
            mediaPlayer.start();
            IsPausing = false;
        }
    }

    //播放
    public void Play()
    {
        // Ignored while playing. Reset lets the same player be reused after stop, completion or
        // error, and prepare blocks until the file is ready.
        if(mediaPlayer != null && !mediaPlayer.isPlaying())
        {
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(filePath);
                mediaPlayer.prepare();
                mediaPlayer.seekTo(savedPosition);

                // Clears any error from an earlier attempt once the file has prepared.
                errorCode = 0;

            } catch (Exception e) {
                // A missing or unreadable file is reported like the player's MEDIA_ERROR_IO.
                errorCode = (e instanceof IOException) ? -9 : 3;
                e.printStackTrace();
            }
        }
    }

    //停止播放
    public void Stop()
    {
        if(mediaPlayer != null)
        {
            try {
                // Leaves IsPausing and savedPosition untouched. A later Play reloads the file and
                // seeks to savedPosition.
                mediaPlayer.stop();
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    public void Release()
    {
        if(mediaPlayer != null)
        {
            try {
                // The retriever is released first. If stop throws, the catch lets the player
                // release and nulling still run.
                metadataRetriever.release();
                mediaPlayer.stop();
            } catch (Exception e) {

                e.printStackTrace();
            }
            mediaPlayer.release();
            // After this, the null checks make the state, position and duration methods return 0.
            mediaPlayer = null;
        }
    }

    //获取当前的播放状态

   /* 0,		//stop
    1,		//play
            2,		//stop
            3,		//error
            6      // pause
            其他为错误码
    */
    public int GetPlayerState()
    {
      // Priority is playing (1), then paused (6), then a nonzero errorCode, then 2; 0 is returned
      // only after Release.
      if(mediaPlayer != null)
      {
          if(mediaPlayer.isPlaying())
          {
              return 1;
          }else if(IsPausing) {
              return 6;
          }else{
              if(errorCode != 0)
              {
                  return errorCode;
              }else{
                  return 2;
              }
          }
      }

      return 0;
    }

    //获取当前播放进度
    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    //获取影片总时长
    public int getDuration() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    //获取截图
    public Bitmap getBitmap() {
        // Converts the position from milliseconds to the retriever's microseconds, using a long
        // product: 2500 ms becomes 2,500,000 µs. OPTION_CLOSEST asks for the frame nearest that
        // time rather than the nearest sync frame.
        return metadataRetriever.getFrameAtTime(
                getCurrentPosition() * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
    }


    public TMp4FileInfo GetMp4FileInfo(String Mp4FileName,int frameRate)
    {
        // Returns null for a null or empty name before any parsing.
        if(TextUtils.isEmpty(Mp4FileName))
        {
            return null;
        }

        Mp4StreamParser parser = new Mp4StreamParser();

        Log.d("GetMp4FileInfo", "GetMp4FileInfo is " + Mp4FileName);

        TMp4FileInfo mp4FileInfo = parser.GetMp4FileInfo(Mp4FileName);

        // Fills totaltime and fps on the parsed object from the caller's frameRate.
        computeTotalTime(mp4FileInfo,frameRate);

        return mp4FileInfo;

    }

    public void SetCurrentPlayTime(int CurrentPlayTime)
    {
        currentPlayTime =  CurrentPlayTime;
    }

    public String GetCurrentPlayTime()
    {
        if(mediaPlayer != null)
        {
            // Also stores the position in milliseconds into currentPlayTime, overwriting any value
            // from SetCurrentPlayTime.
            currentPlayTime = mediaPlayer.getCurrentPosition();

            return Utility.FormateTime(currentPlayTime);

        }

        return Utility.FormateTime(0);
    }

    private void computeTotalTime(TMp4FileInfo mp4FileInfo,int frameRate) {
        try {

            // Frames divided by frames per second, in milliseconds: 250 frames at 25 fps gives
            // 10.0 s, which is 10000.
            mp4FileInfo.totaltime = (int)((mp4FileInfo.totalframenum * 1.0 / frameRate) * 1000);

            // Short clips are raised to one second: 10 frames at 25 fps gives 400, which becomes
            // 1000.
            if(mp4FileInfo.totaltime < 1000)
            {
                mp4FileInfo.totaltime = 1000;
            }

            mp4FileInfo.fps = frameRate;

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 1 when the rate was applied. It returns 0 below Android M or when getting or setting
     * the playback params throws.
     */
    public int ControlMp4PlayMultipleSpeed(float timeSpeed)
    {
        int nReturn = 0;

        Speed = timeSpeed;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            try {
                PlaybackParams playbackParams = mediaPlayer.getPlaybackParams();
                playbackParams.setSpeed(Speed);

                if (mediaPlayer != null)
                    mediaPlayer.setPlaybackParams(playbackParams);

                nReturn = 1;

            } catch (Exception e) {
                nReturn = 0;
            }
        }else {
            nReturn = 0;
        }

        return nReturn;
    }

}
