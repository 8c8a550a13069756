/*
 * View that, when inflated from XML, loads the first hour-hand and minute-hand drawables from app
 * resources; this constructor leaves the dial and second-hand fields null.
 */
package net.torrario.clock.yuridokei;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class MyClockView extends View {
	Drawable clock_dial;
	Drawable clock_hand_second;
	Drawable clock_hand_hour;
	Drawable clock_hand_minute;

	public MyClockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		clock_hand_hour = context.getResources().getDrawable(
				R.drawable.clock_hand_hour_01);
		clock_hand_minute = context.getResources().getDrawable(
				R.drawable.clock_hand_minute_01);

	}
}
