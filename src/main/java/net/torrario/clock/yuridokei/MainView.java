/*
 * Custom view that builds a drawable loader, a video view and its own clock object at
 * construction, then on every draw reloads the dial bitmap by name and hands the canvas to the
 * clock object to paint.
 */
package net.torrario.clock.yuridokei;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

import net.torrario.framework.DrawableHelper;

public class MainView extends View{

    Context context = null;
    DrawableHelper drawableHelper;
    MyAnalogClock analogClock;
    VideoView videoView;
    Bitmap dial;

    public MainView(Context context) {
        super(context);
        this.context = context;
        initialize();
    }
    public MainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initialize();
    }
    public void initialize() {
        /* DrawableHelper、VideoView、時計の生成 */
        drawableHelper = new DrawableHelper(context);
        videoView = new VideoView(context);
        analogClock = new MyAnalogClock(context);
    }


    @Override
    public void onDraw(Canvas canvas) {
        /* drawableの読み込み */
        dial = drawableHelper.getDrawableImage("clock_dial");

        analogClock.draw(canvas);
    }


}
