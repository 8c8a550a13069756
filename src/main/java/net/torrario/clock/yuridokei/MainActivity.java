/*
 * Full-screen activity that keeps the screen on and lays a hidden movie surface over the clock
 * layout. On creation it checks that each file named in the bundled list exists in app storage. If
 * any is missing, it opens the download screen for a result and closes itself when that screen is
 * cancelled. Other code shows a movie through movieStart, and the surface reports back through
 * movieFinish when playback ends, setup fails or the movie is tapped.
 */
package net.torrario.clock.yuridokei;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;

import net.torrario.framework.LogUtil;
import net.torrario.framework.Storage;
import net.torrario.framework.download.DownloadActivity;

public class MainActivity extends Activity {
    private final int iMAIN = 0;
    private final int iSUB = 1;
    Storage storage;
    MySurfaceView surfaceview;
    MyAnalogClock analogClock;

    private static final int MENU_ID_A = 0;
    private static final int MENU_ID_B = 1;
    private static final int MENU_ID_C = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager wm = getWindowManager();
        Display disp = wm.getDefaultDisplay();

        RelativeLayout layout = findViewById(R.id.mainview);
        surfaceview = new MySurfaceView(this);
        int width = disp.getWidth();
        // Height follows a 9:16 portrait shape using integer division, so the width is first cut
        // to a multiple of 9: width 1080 gives 120*16=1920, width 1000 gives 111*16=1776.
        int height = width / 9 * 16;
        LogUtil.v("width=" +  String.valueOf(width));
        LogUtil.v("height=" +  String.valueOf(height));
        surfaceview.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        layout.addView(surfaceview);
        // Hidden until movieStart; the tap listener lets the user stop a playing movie early.
        surfaceview.setVisibility(View.INVISIBLE);
		surfaceview.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				surfaceview.finished();
			}
        });
        analogClock = findViewById(R.id.myAnalogClock1); 
        dataDownload();
    }

    public void movieStart(String filename) {
    	if (surfaceview != null) {
    		// The name is resolved inside the app's files folder, and it must be stored before the
    		// view is made visible, because showing the view brings up the surface whose creation
    		// starts playback.
    		surfaceview.setMovie(getFilesDir().getPath() + "/" + filename);
            surfaceview.setVisibility(View.VISIBLE);
    	}
    	
    }
    
    public void movieFinish() {
        surfaceview.setVisibility(View.INVISIBLE);
    }
    
    /**
     * ダウンロード判定
     */
    public void dataDownload() {
    	storage = new Storage(this);
    	List<String> list = storage.loadText("downloadlist.txt");
    	for(int i=0;i<list.size();i++){
    		if(!storage.checkData(list.get(i))){
	    		Intent intent = new Intent(this, DownloadActivity.class);
	    		// Request code 0 is what onActivityResult matches; the loop stops at the first
	    		// missing file so only one download screen opens.
	    		startActivityForResult(intent, 0);
				break;
			}
		}
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			data.getExtras();
		}

		switch (requestCode) {
		case 0: //サブアクティビティから戻ってきた
			if (resultCode == RESULT_OK) {

			} else if (resultCode == RESULT_CANCELED) {
				// Cancelling the download closes this activity; RESULT_OK falls through with
				// nothing to do.
				finish();
			}
			return;
		}
	}

}
