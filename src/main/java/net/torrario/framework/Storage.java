/*
 * File helpers for the app's private files folder and bundled raw resources, plus a one-entry
 * memory cache of the last bytes stored. Text comes from raw resources or the cache as bytes and
 * is split into lines by loadTextSub, decoded as Shift_JIS. Other methods test for, size, write,
 * append to and delete files, and most report failures by logging and return a default such as
 * null, 0 or a partial list.
 */
package net.torrario.framework;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * データ保存クラス
 */
public class Storage {

	/**
	 * Holds at most one file name and its bytes; each put replaces both, so caching a second file
	 * drops the first.
	 */
	private class StorageCache {
		public String filename;
		public byte[] data;
		public void put(String filename, byte[] data) {
			this.filename = filename;
			this.data = data;
		}
		public byte[] get(String filename) {
			byte result[] = null;
			// A lookup matches only the exact name of the last put; before any put the name is
			// null and every lookup gives null.
			if(this.filename != null && this.filename.equals(filename)) {
				result = data;
			}
			return result;
		}
	}
	Context context;
	String path;
	private StorageCache cache;

	public Storage(Context mcontext) {
		context = mcontext;
		path = context.getFilesDir().getPath() + "/";
		cache = new StorageCache();
	}

	public String getPath() {
		return path;
	}

	/**
	 * 該当サブフォルダの存在判定
	 *
	 * @param localfile
	 *            該当サブフォルダ名
	 * @return 存在判定。true存在、false無し。
	 */
	public boolean checkData(String localfile) {
		String fpath = context.getFilesDir().getPath() + "/"
				+ localfile;
		// The name may include subfolders, and this is true for folders as well as files.
		return new File(fpath).exists();
	}

	/**
	 * データフォルダの大きさを返す
	 *
	 * @param localfile
	 *            該当サブフォルダ名
	 * @return データフォルダの大きさ
	 */
	public long checkDataSize(String localfile) {
		// Stays 0 when the file is missing or cannot be read, so 0 does not tell an empty file
		// from an absent one.
		long size = 0;
		if (checkData(localfile)) {
			try {
				// available() serves as the file size here.
				FileInputStream file = context.openFileInput(localfile);
				// ファイルサイズを取得
				size = file.available();
				file.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return size;
	}

	/**
	 * ストレージからデータを読み込む
	 *
	 * @param localfile 読み込むファイル名
	 */
	public void loadData(String localfile){
		try {
			InputStream in = context.openFileInput(localfile);
		    BufferedReader reader =
		        new BufferedReader(new InputStreamReader(in, "UTF-8"));
		    String lineBuffer;
		    // Lines are read only to be logged, and nothing is kept or returned.
		    while( (lineBuffer = reader.readLine()) != null ){
		    	LogUtil.v("FileAccess " + lineBuffer);
		    }
		    reader.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}
	}
	/**
	 * ストレージへデータを保存する
	 *
	 * @param localfile 保存するファイル名
	 */
	public void saveData(String localfile){
		try {
		    OutputStream out =
		        context.openFileOutput(localfile, Context.MODE_PRIVATE | Context.MODE_APPEND);
		    PrintWriter writer =
		        new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
		    writer.append("write test");
		    writer.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}
	}

	/**
	 * ストレージへデータを保存する
	 *
	 * @param filename
	 *            保存するパス
	 * @param data
	 *            保存するデータ
	 */
	public void putStorage(String filename, byte[] data) {
		// The cache is updated before writing, so getCache returns this data even if the write
		// below fails.
		cache.put(filename, data);
		LogUtil.v("Storage#puStorage:" + filename);
		try {
			// The name is used as given, not joined with path, so callers pass a full path.
			FileOutputStream fos = new FileOutputStream(filename);
			try {
				fos.write(data);
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			LogUtil.v("IOException:"+e);
		}
	}// end of func

	/**
	 * ファイル削除。 ストレージにあるファイルを削除する
	 *
	 * @param filename
	 *            ストレージにあるファイルの絶対パスを選択
	 * @return 無し
	 */
	public void rm(String filename) {
		File file = new File(filename);
		// 存在する場合は削除
		if(file.exists()){
			file.delete();
			Log.v("delete",filename);
		}
	}//end of func
	/*
	 * キャッシュを入れる
	 */
	public void putCache(String filename,byte[] data) {
		cache.put(filename,data);
	}

	public byte[] getCache(String filename) {
		return cache.get(filename);
	}

	/**
	 * ファイルをキャッシュから読み出してリストに変換
	 *
	 * @param filename
	 *            読み込むパス
	 * @return 読み込めたデータ
	 */
	public List<String> loadTextCache(String filename) {
		List<String> data = null;
		byte[] bytes = cache.get(filename);
		if(bytes != null) {
			data =  loadTextSub(bytes);
		}
		return data;
	}

	/**
	 * ファイルをリソースから読み出してリストに変換
	 *
	 * @param filename
	 *            読み込むパス
	 * @return 読み込めたデータ
	 */
	public List<String> loadText(String filename) {
		List<String> data = null;
		// Only the part of the name without folder and extension picks the raw resource; when none
		// matches, the result is null.
		byte[] bytes = getResourceText(filename);
		if(bytes != null) {
			data = loadTextSub(bytes);
		}
		return data;
	}//end of func

	public List<String> loadTextSub(byte[] bytes) {
		List<String> list = new ArrayList<String>();
		String lineStr;
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			// 内部データとして入っているので
			is = new ByteArrayInputStream(bytes);
			// バイト文字列からshift-jisな文字列へ
			isr = new InputStreamReader(is, "SJIS");
			br = new BufferedReader(isr);
			while ((lineStr = br.readLine()) != null) {
				list.add(lineStr);
			}
		} catch (UnsupportedEncodingException e) {
			// On a read error the lines gathered so far are still returned.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
				if (isr != null)
					isr.close();
				if (br != null)
					br.close();
			} catch (IOException e) {
			}
		}
		return list;
	}

	/**
	 * raw内のリソースを読み出し
	 * @param filename
	 * @return
	 */
	private byte[] getResourceText(String filename) {
		 byte[] data = null;
		 Resources res = context.getResources();
		 String packageName = context.getPackageName();
		 int resourceId = 0;
		 //ファイル名から拡張子を取り除いてRIDを取得する必要あり
		 InputStream is = null;

		 // For example downloadlist.txt and data/downloadlist.txt both resolve to the raw resource
		 // downloadlist.
		 resourceId = res.getIdentifier(FilePath.getName(filename), "raw", packageName);
		 if (resourceId != 0) {
			 try {
				 is = res.openRawResource(resourceId);
				 // Reads to the end of the stream, whatever available() reports.
				 ByteArrayOutputStream out = new ByteArrayOutputStream();
				 // Reads in 1 KB chunks until read returns -1; an IOException leaves data null.
				 byte[] buf = new byte[1024];
				 int size;
				 while( (size = is.read(buf)) != -1 ) out.write(buf, 0, size);
				 data = out.toByteArray();
	 		 } catch (IOException e) {
			 } finally {
				 try {
					 is.close();
				 } catch (IOException e) {
				 }
			 }
		}
		return data;
	}
	/**
	 * filesにあるファイルをすべて削除
	 */
	public void destroy() {
		String str[] = new File(context.getFilesDir().getPath()).list();
		// Each listed name is a bare entry of the files folder.
		for(int i=0;i<str.length;i++){
			LogUtil.v(str[i]);
			// rmDataFolder keeps only the text after the last slash, so a path such as a/b.dat
			// removes files/b.dat.
			rmDataFolder(str[i]);
		}
	}

	/**
	 * filesにある該当ファイルを削除
	 * @param path 該当ファイルのパス
	 */
	public void rmDataFolder(String path) {
		//ゴミデータファイル削除
		new File(context.getFilesDir().getPath()+"/"+FilePath.getNameExt(path)).delete();
	}
}
