/*
 * Loads bitmaps by name, either from the app's drawable resources, optionally scaled by a factor,
 * or from the image folder of the assets. Lookups that find nothing or fail return null instead of
 * throwing.
 */
package net.torrario.framework;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/*
 * アセットからdrawableを取得するクラス
 * 1. drawableの読み出し
 * 2. Resourceとassetでの読み分け
 */

public class DrawableHelper{
	Context context;
	/*
	 * コンストラクタ
	 * @param context getApplicationContextなどユーザ依存のあらゆる情報を取得するのに必要
	 */
	public DrawableHelper(Context context){
		this.context = context;
	}
	/*
	 * drawableとして登録されている画像ファイルを取得する
	 * 名前で判別するようにしよう
	 * @param assetname resourceのdrawableフォルダにある該当画像の名前
	 * @return assetnameの画像ファイルのBitmapデータ
	 */
	public Bitmap getDrawableImage(String assetname){
		Bitmap bitmap = null;
		//Resourceから画像を取得し、BitmapFactoryで扱える形にする
		Resources res = context.getResources();
		// getIdentifier returns 0 when no drawable of that name exists in this package, which
		// leaves the result null.
		int id = res.getIdentifier(assetname, "drawable", context.getPackageName());
		if(id != 0){
             BitmapFactory.Options bitmapoptions = new BitmapFactory.Options();
             bitmapoptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
			 bitmap = BitmapFactory.decodeResource(res, id);
		}
		return bitmap;
	}
	/*
	 * drawableとして登録されている画像ファイルを倍率を指定して取得する
	 * 名前で判別するようにしよう
	 * @param assetname resourceのdrawableフォルダにある該当画像の名前
	 * @param magnification 倍率
	 * @return assetnameの画像ファイルのBitmapデータ
	 */
	public Bitmap getDrawableImage(String assetname,float magnification){
		Matrix matrix = new Matrix();
		// The same factor on both axes keeps proportions: 0.5 turns a 200x100 image into 100x50,
		// and createBitmap with filtering smooths the result.
		matrix.postScale(magnification,magnification);
		Bitmap bmp = null;
		try{
		     // A missing image gives null, which is returned as it is.
		     bmp = getDrawableImage(assetname);
			 if(bmp != null) bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		}catch (OutOfMemoryError e) {
			Log.v("outofmemory",assetname);
			// After running out of memory, bmp is null if decoding failed, or still the unscaled
			// bitmap if only the scaling step failed.
			System.gc();
		}
		return bmp;
	}

	/*
	 * assetのimageフォルダにある画像ファイルを取得する
	 * @param assetname ファイル名
	 * @param rect 未使用
	 * @return assetnameの画像ファイルのBitmapデータ
	 */
	public Bitmap getFileImageRect(String assetname,Rect rect){
		//Assetより画像ファイルを呼び出す
		Bitmap bm=null;
		Log.v("check","getfileimage");
		try {
              // Names are relative to the assets image folder; an IOException from opening or
              // closing the stream is swallowed, and if open fails bm stays null.
              InputStream is = context.getResources().getAssets().open("image/"+assetname);
              Log.v("check","bitmapfactory");
              bm = BitmapFactory.decodeStream(is);
              is.close();
		} catch (IOException e) {
		}
        Log.v("check","return bitmap");
		return bm;
	}

	/**
	 * 表示用のオプションの取得
	 * @return オプション
	 */
	private BitmapFactory.Options loadBitmapOption() {
		//表示用のオプションを指定
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		// RGB_565 stores two bytes per pixel instead of four for ARGB_8888, with no alpha channel.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return options;
	}
}
