/*
 * Downloads one file at a time from a server script by HTTP POST. It appends to the local copy, so
 * a partial file resumes from its current size, and it shows a spinner and a status line while the
 * transfer runs. A caller starts a transfer with execute or executeCgi and then polls tick from
 * the UI side. The background Task publishes its state through a volatile field that tick reads;
 * once tick sees an end state it clears the task and copies the task's result code into
 * errorStatus. Both start methods do nothing while a task exists.
 */
package net.torrario.framework.download;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import net.torrario.framework.LogUtil;
import net.torrario.framework.Storage;

public class Http2 {
	/**
	 * Result codes returned by getErrorStatus. Each is the previous one plus one, giving 0 to 3.
	 */
	public static final int StatusNoError = 0;
	public static final int StatusError = StatusNoError + 1;
	public static final int StatusIOError = StatusError + 1;
	public static final int StatusCancel = StatusIOError + 1;

	private static final int RetryModeNormal = 0;
	private static final int RetryModeCgi = RetryModeNormal + 1;
	private static final int RetryModeCgi2 = RetryModeCgi + 1;

	AlertDialog.Builder alertDialogBuilder = null;
	public String serverURL = "http://files.example/test/app/";
	public String serverCgi = "get.cgi";
	private ProgressBar progressBar;
	private TextView message;
	private Storage storage;
	private Task task;
	private Context context;
	private String fileLocal;
	private String fileServer;
	private int errorStatus;
	private String filename;
	private String mode;
	private String version;
	private int retryMode;
	private String param;
	private boolean errordialog;

	/**
	 * Builds a vertical layout holding a 32x32 spinner and grey 12sp text and appends it to
	 * mainLayout. Both stay invisible until tick sees the connect state.
	 */
	public Http2(Context context, Storage storage, LinearLayout mainLayout) {
		this.context = context;
		this.storage = storage;

		// 通信中表示用のレイアウト
		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);

		progressBar = new ProgressBar(context);
		progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(32, 32, 0, 0));
		progressBar.setVisibility(View.INVISIBLE);
		layout.addView(progressBar);

		message = new TextView(context);
		message.setTextColor(Color.GRAY);
		message.setShadowLayer(1, 2, 2, Color.BLACK);
		message.setTextSize(12);
		message.setVisibility(View.INVISIBLE);
		layout.addView(message);

		mainLayout.addView(layout);
	}

	/**
	 * Only asks the task to cancel. The task field is not cleared here, so isBusy stays true until
	 * tick handles the end state.
	 */
	public void destroy() {
		if (task != null) {
			task.cancel(true);
		}
	}

	/**
	 * fileLocal is a path under the storage directory and fileServer is the name sent to the
	 * server. Both are kept in fields so a retry can rerun the same request.
	 */
	public void execute(String fileLocal, String fileServer) {
		if (task == null) {
			errorStatus = StatusNoError;
			this.fileLocal = fileLocal;
			this.fileServer = fileServer;
			task = new Task(context, storage);
			task.execute(serverURL + serverCgi, fileLocal, fileServer);
		}
	}

	/**
	 * The file is saved locally as fn and requested as "./" + fn. version "list" or "listbuy"
	 * picks that mode and anything else picks "mode=test". For example, ("a.dat", "list", ...)
	 * logs "mode=list" and requests "./a.dat".
	 */
	public void executeCgi(String fn, String version, String mode, boolean errordialog) {
		if (task == null) {
			errorStatus = StatusNoError;
			this.errordialog = errordialog;
			this.filename = fn;
			this.mode = mode;
			this.version = version;
			retryMode = RetryModeCgi;
			param = "mode=test";
			if ((version != null) && (version.equals("list"))) {
				param = "mode=list";
			} else if ((version != null) && (version.equals("listbuy"))) {
				param = "mode=listbuy";
			}
			LogUtil.v(param);
			execute(fn, "./" + fn);
		}
	}

	/**
	 * Returns true while a transfer is pending or running. It returns false when there is no task,
	 * or right after handling an end, retry or cancel state, even though a retry has just started
	 * a new task.
	 */
	public boolean tick() {
		if (task != null) {
			switch (task.getHttpStatus()) {
			case Task.STATUS_NONE:
			case Task.STATUS_DIALOGWAIT:
				return true;

			case Task.STATUS_CONNECT:
				progressBar.setVisibility(View.VISIBLE);
				message.setVisibility(View.VISIBLE);
				message.setText("通信中");
				return true;

			// The text is refreshed only when the server sent a positive length. A length of -1
			// (unknown) leaves the text set on connect.
			case Task.STATUS_DOWNLOAD:
				long size = task.getContentLength();
				if (size > 0) {
					message.setText("通信中");
				}
				return true;

			// The result code must be copied before the task is dropped, because this is the only
			// place it reaches the outer object.
			case Task.STATUS_END:
				errorStatus = task.getErrorStatus();
				task = null;
				progressBar.setVisibility(View.INVISIBLE);
				message.setVisibility(View.INVISIBLE);
				message.setText("");
				break;

			// The retry reuses the stored names. Since the local file is appended to, the new
			// request's offset continues after the bytes already saved.
			case Task.STATUS_DIALOGRETRY:
				alertDialogBuilder = null;
				task = null;
				execute(fileLocal, fileServer);
				break;

			case Task.STATUS_DIALOGCANCEL:
				alertDialogBuilder = null;
				task = null;
				progressBar.setVisibility(View.INVISIBLE);
				message.setVisibility(View.INVISIBLE);
				message.setText("");
				break;
			}
		}

		return false;
	}

	public void cancel() {
		if (task != null) {
			task.cancel(true);
		}
	}

	public boolean isBusy() {
		return task != null;
	}

	public int getErrorStatus() {
		return errorStatus;
	}

	public void clearErrorStatus() {
		errorStatus = StatusNoError;
	}

	/**
	 * The params are, in order: the full script URL, the local relative path and the server file
	 * name.
	 */
	class Task extends AsyncTask<String, Void, Boolean> {
		private static final int STATUS_NONE = 0;
		private static final int STATUS_CONNECT = STATUS_NONE + 1;
		private static final int STATUS_DOWNLOAD = STATUS_CONNECT + 1;
		private static final int STATUS_END = STATUS_DOWNLOAD + 1;
		private static final int STATUS_DIALOGWAIT = STATUS_END + 1;
		private static final int STATUS_DIALOGRETRY = STATUS_DIALOGWAIT + 1;
		private static final int STATUS_DIALOGCANCEL = STATUS_DIALOGRETRY + 1;
		private Context context;
		private Storage storage;
		/**
		 * These are volatile because the worker thread writes them while tick reads them on the UI
		 * thread.
		 */
		private volatile int status;
		private volatile long contentlength;
		private volatile long readsize;
		private int errorStatus;

		public Task(Context context, Storage storage) {
			this.context = context;
			this.storage = storage;
			status = STATUS_NONE;
		}

		@Override
		protected void onPreExecute() {
			status = STATUS_CONNECT;
			readsize = 0;
			contentlength = 0;
			errorStatus = StatusNoError;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			HttpURLConnection http = null;
			InputStream stream = null;
			FileOutputStream savestream = null;
			byte work[] = new byte[1024];
			int size;
			long localsize = 0;
			String url = params[0];
			String fileLocal = params[1];
			String fileServer = params[2];
			// The storage path and fileLocal are joined with no separator added.
			String savepath = storage.getPath() + fileLocal;
			LogUtil.v("savepath:" + savepath);

			File file = new File(savepath);
			// The size of an existing file becomes the resume offset. A 5000-byte partial file
			// sends offset=5000, and new bytes are appended after it.
			if (file.exists()) {
				localsize = file.length();
			}

			try {
				savestream = new FileOutputStream(savepath, true);
			} catch (IOException e) {
				errorStatus = StatusIOError;
				return false;
			}

			try {
				URL cgiurl = new URL(url);
				LogUtil.v("url:" + cgiurl.toString());
				http = (HttpURLConnection) cgiurl.openConnection();
				// タイムアウトを設定
				http.setReadTimeout(30000);
				http.setConnectTimeout(30000);
				// 接続方式として「POST」を設定
				http.setRequestMethod("POST");
				http.setDoInput(true);
				http.setDoOutput(true);
				// 送信パラメータをセット
				OutputStreamWriter out = new OutputStreamWriter(http.getOutputStream(), "UTF-8");
				out.write("mode=get&file=" + fileServer + "&offset=" + localsize);
				out.flush();
				out.close();

				LogUtil.v("param:" + "mode=get&file=" + fileServer + "&offset=" + localsize);

				if (this.isCancelled() == false) {
					http.connect(); // HTTP接続
				}

				if (this.isCancelled() == false) {
					stream = http.getInputStream();
				}

				if (this.isCancelled() == false) {
					contentlength = http.getContentLength();
					LogUtil.v("http.getContentLength():" + contentlength);
				}
				status = STATUS_DOWNLOAD;
				// The loop stops at end of stream or on cancel. Progress counts the whole file in
				// whole kilobytes: 5000 bytes already saved plus 3000 read gives 7.
				while ((this.isCancelled() == false) && ((size = stream.read(work)) > 0)) {
					savestream.write(work, 0, size);
					readsize += size;
					((DownloadActivity) context).downloadfiles.setProgress((int) ((readsize + localsize) / 1024));
				}
				// The check runs only when the server gave a Content-Length. It compares against
				// bytes read in this request alone, not including localsize.
				if ((contentlength != -1) && (readsize != contentlength)) {
					errorStatus = StatusError;
				}
				stream.close();
				http.disconnect();
			} catch (FileNotFoundException e) {
				errorStatus = StatusError;
				e.printStackTrace();
			} catch (IOException e) {
				errorStatus = StatusIOError;
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (http != null) {
						http.disconnect();
					}
					if (stream != null) {
						stream.close();
					}
					if (savestream != null) {
						savestream.close();
					}
				} catch (Exception e) {

				}
			}
			// A cancel replaces any earlier error code with StatusCancel.
			if (this.isCancelled()) {
				status = STATUS_END;
				errorStatus = StatusCancel;
			}

			// The Boolean result is ignored by onPostExecute, so it carries no meaning.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// AsyncTask runs this on the UI thread only when the task was not cancelled, which is
			// why onCancelled sets the end state itself.
			status = STATUS_END;
		}

		@Override
		protected void onCancelled() {
			// Cancelled before the work reached its end: end as a cancelled task does.
			if (status < STATUS_END) {
				// This relies on the constant order: NONE, CONNECT and DOWNLOAD are below END, so
				// an end or dialog state already set is kept.
				errorStatus = StatusCancel;
				status = STATUS_END;
			}
		}

		/**
		 * Lets outside code set the dialog states, such as retry or cancel, that tick then acts
		 * on.
		 */
		public void setHttpStatus(int status) {
			this.status = status;
		}

		public int getHttpStatus() {
			return status;
		}

		public long getReadsize() {
			return readsize;
		}

		public long getContentLength() {
			return contentlength;
		}

		public int getErrorStatus() {
			return errorStatus;
		}
	};
}
