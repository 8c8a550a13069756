/*
 * Draws an analog clock sized to its dial image. The constructor picks up four drawables, from
 * layout attributes or built-in defaults, and gives each its bounds. Each onDraw reads the current
 * time, paints the dial, then paints each hand rotated about the dial's centre, and schedules the
 * next draw.
 */
package net.torrario.clock.yuridokei;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;

/**
 * 文字盤と時・分・秒の針のアナログ時計
 * 針は文字盤と同じ大きさの画像で12時を指し、中心で回して現在時刻に合わせる。毎秒描き直す
 */
public class MyAnalogClock extends View {
	private Drawable dial;
	private Drawable handHour;
	private Drawable handMinute;
	private Drawable handSecond;

	public MyAnalogClock(Context context) {
		this(context, null);
	}

	public MyAnalogClock(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With attrs null, as from the one-argument constructor, the array holds no values, so
		// each of the four falls back to its default image.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyAnalogClock);
		dial = getDrawable(a, R.styleable.MyAnalogClock_dial, R.drawable.clock_dial3);
		handHour = getDrawable(a, R.styleable.MyAnalogClock_hand_hour, R.drawable.clock_hand_hour_01);
		handMinute = getDrawable(a, R.styleable.MyAnalogClock_hand_minute, R.drawable.clock_hand_minute_01);
		handSecond = getDrawable(a, R.styleable.MyAnalogClock_hand_second, R.drawable.clock_hand_second);
		// Recycled only after all four reads, since the array can't be read once recycled.
		a.recycle();
	}

	/*
	 * 属性で指定された画像、無ければ既定の画像
	 */
	private Drawable getDrawable(TypedArray a, int index, int defaultId) {
		Drawable drawable = a.getDrawable(index);
		if (drawable == null) {
			drawable = getResources().getDrawable(defaultId);
		}
		// Every image is placed at the origin at its own size, and drawHand turns it about the
		// dial's centre, so a hand only pivots correctly when its image matches the dial's size.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		return drawable;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's measure specs are ignored: the view takes the dial's intrinsic size
		// whatever the layout asks.
		setMeasuredDimension(dial.getIntrinsicWidth(), dial.getIntrinsicHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Time now = new Time();
		now.setToNow();
		float second = now.second;
		// Fractions carry upward so the hands move smoothly: at 3:40:15, minute = 40.25 (241.5
		// degrees) and hour = 15 + 40.25 / 60 = 15.67, times 30 gives 470.1, the same as 110.1
		// degrees.
		float minute = now.minute + second / 60;
		float hour = now.hour + minute / 60;
		dial.draw(canvas);
		drawHand(canvas, handHour, hour * 30);
		drawHand(canvas, handMinute, minute * 6);
		drawHand(canvas, handSecond, second * 6);
		// 1秒後に描き直す
		postInvalidateDelayed(1000);
	}

	private void drawHand(Canvas canvas, Drawable hand, float degrees) {
		canvas.save();
		// save and restore keep each hand's rotation from adding onto the next hand's.
		canvas.rotate(degrees, dial.getIntrinsicWidth() / 2f, dial.getIntrinsicHeight() / 2f);
		hand.draw(canvas);
		canvas.restore();
	}
}
