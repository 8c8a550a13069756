/*
 * Movie player surface: it records a file path, builds a MediaPlayer on that path once its drawing
 * surface exists and releases the player when the surface goes away. Playback end, a failure while
 * setting up the player, or an outside call to finished all stop the player and tell the hosting
 * MainActivity to hide the view, and hiding it destroys the surface.
 */
package net.torrario.clock.yuridokei;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import net.torrario.framework.LogUtil;

public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    private static final String TAG = "myTag";
    private Thread thread;
    private MediaPlayer mMediaPlayer = null;
    private SurfaceHolder holder;
    private Bitmap image;
    String moviefile;

    public MySurfaceView(Context context) {
        super(context);
        getResources();
        // SurfaceViewの準備 (SurfaceHolderの取得・コールバックの指定)
        holder = getHolder();
        holder.addCallback(this);
        // Default name kept until setMovie replaces it; surfaceCreated reads whatever is stored at
        // that time.
        setMovie("sample.mp4");
    }

    // サーフェス生成 (アプリ開始時 等)
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        LogUtil.v("surfaceview created");
        try {
            // MediaPlayer.create returns null when the file cannot be opened, and the next call
            // then throws; the catch below logs it and ends the movie.
            mMediaPlayer = MediaPlayer.create(getContext(), Uri.parse(moviefile));
            mMediaPlayer.setDisplay(holder);
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					finished();
				}
			});
            LogUtil.v("moviefile=" + moviefile);
            mMediaPlayer.start();
        }
        catch (Exception e) {
            Log.e("", e.toString());
            // A failure still hides the view through movieFinish.
            finished();
        }
    }

    // サーフェス変更 (サーフェス生成後〜終了の間に横幅・高さ・フォーマット等が変化した時に呼ばれる。)
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        LogUtil.v("surfaceview changed");
    }

    // サーフェス破棄 (アプリ終了時 等)
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        LogUtil.v("surfaceview destroy");
        if (mMediaPlayer != null) {
            // Releasing here pairs with the create in surfaceCreated, so each showing of the view
            // gets a fresh player.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    // スレッド
    @Override
    public void run() {
    }
    
    public void finished() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }

        ((MainActivity)getContext()).movieFinish();
    }
    public void setMovie(String filename) {
    	moviefile = filename;
        LogUtil.v("setmovie " + filename);
    }
}
