/*
 * Hosts the download flow. onCreate builds an empty vertical layout, creates two HTTP helpers and
 * a DownloadFiles that share one Storage, and starts DownloadFiles. After the first window focus,
 * a Handler loop calls tick every REPEAT_INTERVAL milliseconds. Each tick goes to the first of
 * checkhttp, http and downloadfiles whose tick returns true. When all three return false, the
 * activity finishes with a result taken from DownloadFiles. onPause stops the loop and onResume
 * restarts it.
 */
package net.torrario.framework.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import net.torrario.framework.LogUtil;
import net.torrario.framework.Storage;

public class DownloadActivity extends Activity {

    Storage storage;
    Context context;
    /**
     * Package-private because DownloadFiles reaches it by casting its context to this activity, so
     * that context must be this activity.
     */
    Http checkhttp;
    private boolean flagInitialize;

    private boolean isRestart = false;
    private boolean finishFlag = false;
    private boolean isRepeat = false;
    private static final int REPEAT_INTERVAL = 5;

    private static final int MESSAGE_WHAT = 100;

    /**
     * When a caller sets this, the next loop message is posted with no delay; the handler clears
     * it after one use.
     */
    public boolean nowait;

    Http2 http;
    private int phase;
    DownloadFiles downloadfiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        storage = new Storage(this);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        setContentView(linearLayout);

        checkhttp = new Http(this, linearLayout, storage);
        http = new Http2(this, storage, linearLayout);
        downloadfiles = new DownloadFiles(this, storage, http);

        // start is skipped if a run is already in progress, since isBusy is false only in the idle
        // phase.
        if (!downloadfiles.isBusy()) {
            downloadfiles.start(true);
        }
        flagInitialize = false;

        LogUtil.v("onCreate() end");
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.v("onStart()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.v("onPause()");

        isRepeat = false;

        if (flagInitialize) {
            checkhttp.destroy();
            http.destroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.v("onResume()");

        if (flagInitialize) {
            checkhttp.destroy();
            http.destroy();

            // isRepeat guards against posting a second message, which would run two interleaved
            // loops.
            if (isRepeat == false) {
                isRepeat = true;
                Message message = new Message();
                message.what = MESSAGE_WHAT;
                handler.sendMessageDelayed(message, REPEAT_INTERVAL);
            }
            isRestart = false;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Only the first focus change does anything. Before it, flagInitialize was false, so the
        // earlier onResume did not start the loop; calling onResume here starts it.
        if (!flagInitialize) {

            super.onWindowFocusChanged(hasFocus);
            flagInitialize = true;

            onResume();
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message runs one tick and posts the next one. Once onPause clears isRepeat, the
            // pending message runs nothing and the chain stops.
            if (isRepeat) {
                tick();
                handler.sendMessageDelayed(obtainMessage(),
                        nowait ? 0 : REPEAT_INTERVAL);
                nowait = false;
            }
        }
    };

    private void tick() {
        // Short-circuit order: downloadfiles only advances when neither helper's tick returns
        // true.
        if (!checkhttp.tick())
            if (!http.tick())
                if (!downloadfiles.tick()) {
                    Intent data;
                    Bundle bundle;
                    if (downloadfiles.getResult() == DownloadFiles.ResultCancel) {
                        data = new Intent();
                        bundle = new Bundle();
                        data.putExtras(bundle);
                        setResult(RESULT_CANCELED, data);
                        LogUtil.v("Download activity is finished RESULT CANCEL");
                        finish();
                        return;
                    }
                    // Any result other than ResultCancel, including ResultNoError, falls through
                    // to RESULT_OK; both paths attach an empty extras bundle.
                    if (downloadfiles.getResult() == DownloadFiles.ResultNoError) {
                        ;
                    }
                    data = new Intent();
                    bundle = new Bundle();
                    data.putExtras(bundle);
                    setResult(RESULT_OK, data);
                    LogUtil.v("Download activity is finished RESULT OK");
                    finish();
                }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.v("onStart()");
    }

}
