/*
 * Downloads one file at a time over HTTP on a background AsyncTask and shows its progress in a
 * spinner and two text lines that the constructor adds to a caller's layout. A caller starts a
 * transfer with execute (GET) or executeCgi (POST with a mode parameter) and then calls tick
 * repeatedly. Each call to tick reads the Task's volatile status, updates the views, opens a
 * retry/cancel dialog on failure and returns false once the transfer is over. The fetched bytes go
 * to Storage as stored or cached data, or are streamed straight to a file path. The task field is
 * null when idle, and both start methods do nothing while it is set.
 */
package net.torrario.framework.download;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import net.torrario.framework.LogUtil;
import net.torrario.framework.Storage;

public class Http
{
	/**
	 * Result codes read through getErrorStatus; Task reports its own result with the same codes.
	 */
	public static final int StatusNoError = 0;
	public static final int StatusError = 1;
	public static final int StatusIOError = 2;
	public static final int StatusCancel = 3;
	
	/**
	 * retryMode records which start method began the current transfer, so a retry chosen in the
	 * dialog repeats the same kind of request.
	 */
	private static final int RetryModeNormal=0;
	private static final int RetryModeCgi=1;
	private static final int RetryModeCgi2=2;
	AlertDialog.Builder alertDialogBuilder=null;
	
	private Context context;
	private Task task;
	/**
	 * GET requests go to serverURL plus the filename, and POST requests go to serverURL plus
	 * serverCgi. Both fields are public and are read at each start call.
	 */
	public String serverURL="http://download.example/test/data/";
	public String serverCgi="get.cgi";
	private ProgressBar progressBar;
	private TextView message;
	private TextView message2;
	private boolean errordialog;
	private String filename,mode,version,param;
	private Storage storage;
	private int errorStatus;
	
	private int retryMode;
	/**
	 * Builds a vertical block holding the spinner and two message lines and appends it to li. All
	 * three views stay hidden until tick first sees the connecting state.
	 */
	public Http(Context context, LinearLayout li, Storage st){
		this.context=context;
		storage=st;
		LinearLayout block = new LinearLayout(context);
		block.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		block.setOrientation(LinearLayout.VERTICAL);
		progressBar= new ProgressBar(context);
		progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(32, 32, 0, 0));
		progressBar.setVisibility(View.INVISIBLE);
		block.addView(progressBar);
		message= new TextView(context);
		message.setTextColor(Color.GRAY);
		message.setShadowLayer(1f,2,2,Color.BLACK);
  		message.setTextSize(12f);
  		message.setVisibility(View.INVISIBLE);
  		block.addView(message);
		message2= new TextView(context);
		message2.setTextColor(Color.GRAY);
		message2.setShadowLayer(1f,2,2,Color.BLACK);
  		message2.setTextSize(12f);
  		message2.setVisibility(View.INVISIBLE);
  		block.addView(message2);
  		li.addView(block);
	}
	/**
	 * Cancels any running task. The task field stays set, so a later tick still sees the end state
	 * that onCancelled sets.
	 */
	public void destroy(){
		if(task!=null)task.cancel(true);
	}
	public void execute(String filename,String mode){
		execute(filename,mode,true);
	}
	/**
	 * mode becomes Task's save mode: "save" hands the bytes to storage.putStorage, "direct" writes
	 * them to the path filename, and any other value caches them. For example,
	 * execute("a.dat","save",true) fetches serverURL+"a.dat".
	 */
	public void execute(String filename,String mode,boolean dialog){
		if(task==null){
			errorStatus=StatusNoError;
			errordialog=dialog;
			this.filename=filename;
			this.mode=mode;
			retryMode=RetryModeNormal;
			task = new Task(context,storage);
			task.execute(serverURL+filename,filename,mode,"get");
		}
	}
	
	/**
	 * list chooses the POST body: "list" gives mode=list, "listbuy" gives mode=listbuy, and null
	 * or any other value gives mode=test. filename is not part of the URL here; it is only the
	 * storage key or save path.
	 */
	public void executeCgi(String filename,String list,String mode,boolean dialog){
		if(task==null){
			errorStatus=StatusNoError;
			errordialog=dialog;
			this.filename=filename;
			this.mode=mode;
			this.version=list;
			retryMode=RetryModeCgi;
			if(version!=null && version.equals("list")){
				param="mode=list";
			}else if(version!=null && version.equals("listbuy")){
				param="mode=listbuy";
			}else{
				param="mode=test";
			}
			LogUtil.v(param);
			task = new Task(context,storage);
			task.execute(serverURL+serverCgi,filename,mode,"post",param);
		}
	}
	/**
	 * Touches views and shows dialogs, so it belongs on the UI thread. Returns true while a
	 * transfer or dialog is pending, and false when idle, finished, cancelled, or on the tick that
	 * restarts a retry.
	 */
	public boolean tick(){
		if(task==null)return false;
		switch(task.getHttpStatus()){
		case Task.STATUS_NONE:
			return true;
		case Task.STATUS_CONNECT:
			progressBar.setVisibility(View.VISIBLE);
			message.setVisibility(View.VISIBLE);
			message.setText("通信中");
			message2.setVisibility(View.VISIBLE);
			return true;
		case Task.STATUS_DOWNLOAD:
			long readsize=task.getReadsize();
			long contentLength=task.getContentLength();
			// A zero length divides by 1 to avoid division by zero. For example, 512 of 2048 bytes
			// gives 25. With no known length (-1), the progress text is left as it was.
			int percent=(int)((readsize*100)/(contentLength!=0?contentLength:1));
			if(contentLength>0){
				message.setText("通信中");
				message2.setText(""+percent+"% "+readsize+"/"+contentLength);
			}
			return true;
		case Task.STATUS_END:
			LogUtil.v("doHttp():THttp.STATUS_END");
			errorStatus=task.getErrorStatus();
			// The dialog buttons only change the task status; a later tick acts on that status.
			// With no dialog, or on success, the task is dropped at once and the caller reads
			// getErrorStatus.
			if(errorStatus!=StatusNoError && errordialog){
				
				alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setTitle("通信エラー");
				alertDialogBuilder.setMessage("データがダウンロードできませんでした");
				alertDialogBuilder.setPositiveButton("リトライ",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									task.setHttpStatus(Task.STATUS_DIALOGRETRY);
								}
							});
				alertDialogBuilder.setNegativeButton("キャンセル",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								task.setHttpStatus(Task.STATUS_DIALOGCANCEL);
								errorStatus=StatusCancel;
							}
						});
				alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						task.setHttpStatus(Task.STATUS_DIALOGCANCEL);
						errorStatus=StatusCancel;
					}
				});
				alertDialogBuilder.setCancelable(true);
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				//creating alertDialog Ends here
				task.setHttpStatus(Task.STATUS_DIALOGWAIT);
				// falls through: wait for the dialog's answer
			}else{
				task=null;
				progressBar.setVisibility(View.INVISIBLE);
				message.setVisibility(View.INVISIBLE);
				message.setText("");
				message2.setText("");
				break;
			}
		case Task.STATUS_DIALOGWAIT:
			return true;
		case Task.STATUS_DIALOGRETRY:
			// The task field must be cleared first, because both start methods do nothing while a
			// task exists. The restart reuses the stored filename, mode, list value and dialog
			// flag.
			alertDialogBuilder=null;
			task=null;
			switch(retryMode){
			case RetryModeNormal:
				execute(filename,mode,errordialog);
				break;
			case RetryModeCgi:
				executeCgi(filename, version, mode, errordialog);
				break;
			case RetryModeCgi2:
				break;
			}
			break;
		// errorStatus was already set to StatusCancel by the listener that chose this state.
		case Task.STATUS_DIALOGCANCEL:
			alertDialogBuilder=null;
			task=null;
			progressBar.setVisibility(View.INVISIBLE);
			message.setVisibility(View.INVISIBLE);
			message.setText("");
			message2.setVisibility(View.INVISIBLE);
			message2.setText("");
			break;
		}
		return false;
	}
	
	/**
	 * The flag replaces errordialog. Passing false makes the cancelled transfer end without a
	 * dialog: the next tick sees StatusCancel and clears the task.
	 */
	public void cancel(boolean dialog){
		if(task!=null){
			errordialog=dialog;
			task.cancel(true);
		}
	}
	public boolean isBusy(){
		return (task!=null);
	}
	public int getErrorStatus(){
		return errorStatus;
	}
	public void clearErrorStatus(){
		errorStatus=StatusNoError;
	}
	//非同期処理
	class Task extends AsyncTask<String, Void, byte[]> {
		//通信ステータス
		private static final int STATUS_NONE = 0;
		/**
		 * The three DIALOG states are set only by Http's tick and its dialog listeners, never by
		 * the task itself.
		 */
		private static final int STATUS_CONNECT = 1;
		private static final int STATUS_DOWNLOAD = 2;
		private static final int STATUS_END = 3;
		private static final int STATUS_DIALOGWAIT = 4;
		private static final int STATUS_DIALOGRETRY = 5;
		private static final int STATUS_DIALOGCANCEL = 6;
		private static final int SAVENONE=0;
		private static final int SAVEAFTER=1;
		private static final int SAVEDIRECT=2;
		private static final int SAVEPACK=3;
		private int saveMode;
		/**
		 * These fields are volatile because the worker thread writes them while tick reads them on
		 * the UI thread.
		 */
		private volatile int status;
		private int errorStatus;
		private volatile long contentLength;
		private volatile long readsize;
		private Storage storage;
		private String filename;
		private Context context;
		public Task(Context context,Storage st){
			this.context=context;
			this.storage=st;
			status=STATUS_NONE;
		}
		protected void onPreExecute() {
			//STATUS_CONNECT:通信準備中
			status=STATUS_CONNECT;
			readsize=0;
			contentLength=0;
			errorStatus=StatusNoError;
		}
		/**
		 * str[0] is the URL, str[1] the filename, str[2] the save mode, str[3] the method, and
		 * str[4] the POST body. Returns the body bytes in the in-memory modes, and null in direct
		 * mode or after cancellation.
		 */
		protected byte[] doInBackground(String... str) {
			byte buf1[]=null;
			final String url=str[0];
			String savename=null;
			HttpURLConnection http=null;
			InputStream in=null;
			FileOutputStream out=null;
			RandomAccessFile out2=null;
			ByteArrayOutputStream out3=null;
			long writesize=0;
			byte buf[]= new byte[1024];
			
			filename=str[1];
			if(str[2].equals("save")){
				saveMode=SAVEAFTER;
			}else if(str[2].equals("direct")){
				saveMode=SAVEDIRECT;
				savename=filename;
				LogUtil.v("THttp#doInBackground:SAVEDIRECT:"+savename);
				try {
					LogUtil.v("filename:"+filename);
					out=new FileOutputStream(savename);
				
				}
				catch (IOException e) {
					errorStatus=StatusIOError;
					return (buf1);
				}
			}else{
				saveMode=SAVENONE;
			}
			
			try {
				URL uurl=new URL(url);
				LogUtil.v("getDataFromURL:url:"+uurl.toString());
				http = (HttpURLConnection)uurl.openConnection();
				// Read and connect timeouts are each 15 seconds.
				http.setReadTimeout(15*1000);
				http.setConnectTimeout(15*1000);
				LogUtil.v("getDataFromURL:http");
				if(str[3].equals("add")){
					http.setRequestMethod("POST");
					http.setRequestProperty("hogehoge","test hogehoge");
					LogUtil.v("getDataFromURL:GET");
				}else if(str[3].equals("get")){
					http.setRequestMethod("GET");
					LogUtil.v("getDataFromURL:GET");
				}else{
					// Any method other than "add" or "get" posts str[4] encoded as UTF-8.
					http.setRequestMethod("POST");
					LogUtil.v("getDataFromURL:POST");
					http.setDoInput(true);
					http.setDoOutput(true);
					String body=str[4];
					OutputStreamWriter osw=new OutputStreamWriter(http.getOutputStream(),"UTF-8");
					osw.write(body);
					osw.flush();
					osw.close();
				}
				// Cancellation is checked before each blocking step, so a cancel during a slow
				// connect skips the later ones.
				if(!isCancelled()){
					http.connect();
					LogUtil.v("getDataFromURL:http.connect()");
				}
				if(!isCancelled())in = http.getInputStream();
				if(!isCancelled()){
					// getContentLength gives -1 when the server sends no length. That value
					// disables the size checks below.
					contentLength=http.getContentLength();
					LogUtil.v("http.getContentLength():"+contentLength);
					if(saveMode==SAVEAFTER||saveMode==SAVENONE){
						out3=new ByteArrayOutputStream();
					}
				}
				status=STATUS_DOWNLOAD;
				// Reads 1 KB chunks until read returns nothing or the task is cancelled. readsize
				// grows as it goes so tick can show progress.
				while(!isCancelled()){
					int sz=in.read(buf);
                    if(sz<=0)break;
                    if(saveMode==SAVEDIRECT){//SAVEDIRECT
                    	
                    	out.write(buf,0,sz);
                    }else if(saveMode==SAVEPACK){//PACK
                    	out2.write(buf, 0, sz);
                    	writesize+=sz;
                    }else{//SAVENONE or SAVEAFTER
                    	out3.write(buf, 0, sz);
                    }
                    readsize+=sz;
				}
				
				if(out3!=null)out3.close();
				// A known length that differs from the bytes read marks an error. For example,
				// 1000 read against a length of 2048 gives StatusError.
				if(contentLength!=-1 && readsize!=contentLength)errorStatus=StatusError;
				in.close();
				http.disconnect();
			}
			catch(IOException e){
				errorStatus=StatusIOError;
				e.printStackTrace();
			}
			catch(Exception e){
				e.printStackTrace();
			}finally {
				try{
					if(http!=null)http.disconnect();
					if(in!=null) in.close();
					if(out3!=null)out3.close();
					// In direct mode, a clean download is checked again by the file's size. A size
					// mismatch or an empty file sets StatusError and deletes the file. Any earlier
					// error deletes the file as well.
					if(out!=null){
						out.close();
						if(errorStatus==StatusNoError){
							try {
					            FileInputStream inStream = new FileInputStream(savename);
					            try {
					                long fileLength = inStream.available();
					                 //IOクローズ
					                inStream.close();
					                	if((contentLength!=-1 && fileLength!=contentLength) || fileLength==0){
						                	errorStatus=StatusError;
						                	new File(savename).delete();
						                }
					            } catch (IOException e) {
									e.printStackTrace();
					            }
					        } catch (FileNotFoundException e) {
								e.printStackTrace();
					        }
						}else{
							LogUtil.v("delete:"+savename);
							new File(savename).delete();
						}
					}
					if(out2!=null){
						out2.close();
						if(writesize!=0 && writesize==contentLength && errorStatus==StatusNoError){
							LogUtil.v(writesize+":"+contentLength+":"+errorStatus);
						}
						
					}
				}
				catch(Exception ee){
					
				}
			}
			// Cancellation overrides every other result: the code becomes StatusCancel and no
			// bytes are returned.
			if(isCancelled()){//dialog cancel or application close
				status=STATUS_END;
				errorStatus=StatusCancel;
				out3=null;
			}
			if(out3!=null)buf1=out3.toByteArray();
			return (buf1);
		}
		/**
		 * Runs on the UI thread only when the task was not cancelled. Data is handed to Storage
		 * before status becomes END, so tick never ends a transfer before the data is saved. A
		 * null result calls putCache(null,null).
		 */
		protected void onPostExecute(byte[] buf) {
			if(buf!=null){
				if(saveMode==SAVEAFTER){
					storage.putStorage(filename, buf);
				}else if(saveMode==SAVENONE){
					LogUtil.v("save cache:"+filename);
					storage.putCache(filename, buf);
				}
			}else{
				storage.putCache(null,null);
			}
			status=STATUS_END;
		}
		/**
		 * onPostExecute does not run after a cancel, so nothing is stored.
		 */
		protected void onCancelled() {
			// Cancelled before the work reached its end: end as a cancelled task does.
			if(status<STATUS_END){
				errorStatus=StatusCancel;
				status=STATUS_END;
			}
		}
		/**
		 * Http uses this to move the task through the dialog states.
		 */
		public void setHttpStatus(int st){
			status=st;
		}
		public int getHttpStatus(){
			return status;
		}
		public long getReadsize(){
			return readsize;
		}
		public long getContentLength(){
			return contentLength;
		}
		public int getErrorStatus(){
			return errorStatus;
		}
	}
}
