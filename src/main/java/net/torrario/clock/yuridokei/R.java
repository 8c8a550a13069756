package net.torrario.clock.yuridokei;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
        public static final int dial=0x7f010000;
        public static final int hand_hour=0x7f010001;
        public static final int hand_minute=0x7f010002;
        public static final int hand_second=0x7f010003;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
        public static final int analogclock_top_margin=0x7f050002;
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int background2=0x7f020001;
        public static final int clock_dial3=0x7f020002;
        public static final int clock_dial4=0x7f020003;
        public static final int clock_hand_hour_01=0x7f020004;
        public static final int clock_hand_hour_02=0x7f020005;
        public static final int clock_hand_hour_03=0x7f020006;
        public static final int clock_hand_hour_04=0x7f020007;
        public static final int clock_hand_hour_05=0x7f020008;
        public static final int clock_hand_hour_06=0x7f020009;
        public static final int clock_hand_hour_07=0x7f02000a;
        public static final int clock_hand_hour_08=0x7f02000b;
        public static final int clock_hand_hour_09=0x7f02000c;
        public static final int clock_hand_hour_10=0x7f02000d;
        public static final int clock_hand_hour_11=0x7f02000e;
        public static final int clock_hand_minute_01=0x7f02000f;
        public static final int clock_hand_minute_02=0x7f020010;
        public static final int clock_hand_minute_03=0x7f020011;
        public static final int clock_hand_minute_04=0x7f020012;
        public static final int clock_hand_minute_05=0x7f020013;
        public static final int clock_hand_minute_06=0x7f020014;
        public static final int clock_hand_minute_07=0x7f020015;
        public static final int clock_hand_minute_08=0x7f020016;
        public static final int clock_hand_minute_09=0x7f020017;
        public static final int clock_hand_minute_10=0x7f020018;
        public static final int clock_hand_minute_11=0x7f020019;
        public static final int clock_hand_second=0x7f02001a;
        public static final int icon=0x7f02001b;
        public static final int overlap_image_01=0x7f02001c;
        public static final int overlap_image_02=0x7f02001d;
        public static final int overlap_image_03=0x7f02001e;
        public static final int overlap_image_04=0x7f02001f;
        public static final int overlap_image_05=0x7f020020;
        public static final int overlap_image_06=0x7f020021;
        public static final int overlap_image_07=0x7f020022;
        public static final int overlap_image_08=0x7f020023;
        public static final int overlap_image_09=0x7f020024;
        public static final int overlap_image_10=0x7f020025;
        public static final int overlap_image_11=0x7f020026;
        public static final int splash=0x7f020027;
        public static final int waku=0x7f020028;
    }
    public static final class id {
        public static final int mainview=0x7f090000;
        public static final int myAnalogClock1=0x7f090001;
        public static final int surfaceView1=0x7f090002;
        public static final int videoView=0x7f090003;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int splash=0x7f030001;
        public static final int surfaceview=0x7f030002;
        public static final int videoview=0x7f030003;
    }
    public static final class menu {
        public static final int main=0x7f080000;
    }
    public static final class raw {
        public static final int downloadlist=0x7f040000;
    }
    public static final class string {
        public static final int action_settings=0x7f060002;
        public static final int app_name=0x7f060000;
        public static final int hello_world=0x7f060001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
    public static final class styleable {
        /** Attributes that can be used with a MyAnalogClock.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #MyAnalogClock_dial net.torrario.clock.yuridokei:dial}</code></td><td></td>
           </tr>
           <tr><td><code>{@link #MyAnalogClock_hand_hour net.torrario.clock.yuridokei:hand_hour}</code></td><td></td>
           </tr>
           <tr><td><code>{@link #MyAnalogClock_hand_minute net.torrario.clock.yuridokei:hand_minute}</code></td><td></td>
           </tr>
           <tr><td><code>{@link #MyAnalogClock_hand_second net.torrario.clock.yuridokei:hand_second}</code></td><td></td>
           </tr>
           </table>
           @see #MyAnalogClock_dial
           @see #MyAnalogClock_hand_hour
           @see #MyAnalogClock_hand_minute
           @see #MyAnalogClock_hand_second
         */
        public static final int[] MyAnalogClock = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003
        };
        /**
          <p>This symbol is the offset where the {@link net.torrario.clock.yuridokei.R.attr#dial}
          attribute's value can be found in the {@link #MyAnalogClock} array.
        
          @attr name net.torrario.clock.yuridokei:dial
        */
        public static final int MyAnalogClock_dial = 0;
        /**
          <p>This symbol is the offset where the {@link net.torrario.clock.yuridokei.R.attr#hand_hour}
          attribute's value can be found in the {@link #MyAnalogClock} array.
        
          @attr name net.torrario.clock.yuridokei:hand_hour
        */
        public static final int MyAnalogClock_hand_hour = 1;
        /**
          <p>This symbol is the offset where the {@link net.torrario.clock.yuridokei.R.attr#hand_minute}
          attribute's value can be found in the {@link #MyAnalogClock} array.
        
          @attr name net.torrario.clock.yuridokei:hand_minute
        */
        public static final int MyAnalogClock_hand_minute = 2;
        /**
          <p>This symbol is the offset where the {@link net.torrario.clock.yuridokei.R.attr#hand_second}
          attribute's value can be found in the {@link #MyAnalogClock} array.
        
          @attr name net.torrario.clock.yuridokei:hand_second
        */
        public static final int MyAnalogClock_hand_second = 3;
    };
}
