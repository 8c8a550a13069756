/*
 * Drives the download as a phase machine, advanced one step per tick call from DownloadActivity.
 * After a start dialog, it fetches a file list into the cache through the activity's checkhttp. It
 * then compares each listed file's local size with its listed size, one line per tick, and
 * collects the mismatches. Each mismatch is downloaded through Http2, waited for and size-checked
 * again, with retries and then a question to the user on repeated failure. Dialogs park the
 * machine in PhaseDialogWait until a button sets the next phase; tick returns false only in
 * PhaseNone, which tells the activity to finish and read getResult.
 */
package net.torrario.framework.download;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import net.torrario.framework.LogUtil;
import net.torrario.framework.Storage;

public class DownloadFiles {

    /**
     * result keeps the field default ResultNoError unless a cancel path sets ResultCancel.
     */
    public static final int ResultNoError = 0;
    public static final int ResultCancel = 1;
    private static final String ListFileName = "list.txt";

    /**
     * Phase numbers are compared only for identity; gaps in the sequence carry no meaning.
     */
    private static final int PhaseNone = 0;
    private static final int PhaseStart = 1;
    private static final int PhaseGetList = 3;
    private static final int PhaseGetListWait = 4;
    private static final int PhaseFileCheckOther = 7;
    private static final int PhaseFileDownload = 8;
    private static final int PhaseFileDownloadWait = 9;
    private static final int PhaseFileCheck = 10;
    private static final int PhaseFileCheckMD5Wait = 11;
    private static final int PhaseDialogWait = 99;
    private static final int PhaseCancel = 20;
    private static final int PhaseEnd = 21;

    private static final String MessageProgress = "進行状況 ";
    private static final String MessageCheckDownloaded = "ダウンロード済みファイルチェック中";
    private static final String MessageConnecting = "\n通信中... ";
    private static final String MessageCheckFile = "\nファイルチェック中... ";

    private static final int ProgressAuthentication = 0;
    private static final int ProgressVersionList = 1;
    private static final int ProgressListGet = 2;
    private static final int ProgressInitializePack = 3;
    private static final int ProgressFileMessage = 4;
    private static final int ProgressFileGet = 5;

    /**
     * Holds the comma-split fields of the current list line; PhaseFileDownload fills it and
     * PhaseFileCheck reads the same values. Field 0 is the file name, field 1 is passed to
     * Http2.execute and field 2 is the size in bytes.
     */
    private String[] array;
    private List<String> files;
    private List<String> filesDl;
    /**
     * Index into files while checking, then reset to 0 and reused as the index into filesDl while
     * downloading.
     */
    private int filesCounter;
    private int phase;
    private int result;
    private int listCounter;
    private int counter;
    /**
     * Phase that a dialog's positive button returns to: PhaseGetList refetches the list, and
     * PhaseFileDownload repeats the current file.
     */
    private int retryPhase;
    /**
     * Counts failures of the current file, shared by download errors and size mismatches; it
     * resets when a file passes or a dialog is shown.
     */
    private int retry;
    private ProgressDialog progressDialog;

    /**
     * Background task whose methods only log; the progress dialog's cancel listener cancels it
     * when the task field is set.
     */
    class Task extends AsyncTask<String, Void, Void> {
        private Context context;
        private RandomAccessFile stream = null;
        private int max = 0;
        private int count = 0;

        public Task(final Context context, Storage storage, Http http) {
            super();
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(String... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void val) {
            LogUtil.v("DownLoadFiles Task#onPostExecute");
        }

        @Override
        protected void onCancelled() {
            LogUtil.v("TDownLoadFiles Task#onCancelled");
        }

        private int getMax() {
            return max;
        }

        private int getSize() {
            return count;
        }
    }

    private Task task;
    private boolean checkUpdate;
    private Context context;
    private Storage storage;
    private Http2 http;

    public DownloadFiles(Context context, Storage _storage, Http2 _http) {
        this.context = context;
        this.storage = _storage;
        this.http = _http;
    }

    /**
     * Only sets the phase, so the start dialog appears on the next tick. checkUpdate chooses the
     * dialog text and the negative button label.
     */
    public void start(boolean checkUpdate) {
        this.checkUpdate = checkUpdate;
        phase = PhaseStart;
    }

    public void initialize(boolean checkUpdate, boolean downloadList,
            int listRead) {

    }

    public boolean tick() {

        // Each case does one step and returns true so the activity keeps ticking; only PhaseNone
        // returns false.
        switch (phase) {
        case PhaseNone:
            return false;

        case PhaseStart:
            showStartDialog();
            break;

        case PhaseGetList:

            // 一応キャッシュをクリア
            storage.putCache(null, null);
            // ファイルリストを取得
            ((DownloadActivity) context).checkhttp.executeCgi(ListFileName,
                    "listbuy", "", false);

            // The next ticks poll checkhttp.isBusy before reading the list.
            phase = PhaseGetListWait;
            break;

        case PhaseGetListWait:

            if (!((DownloadActivity) context).checkhttp.isBusy()) {
                int status = ((DownloadActivity) context).checkhttp.getErrorStatus();
                ((DownloadActivity) context).checkhttp.clearErrorStatus();
                // On a failed request the list is not read; the retry dialog can restart from
                // PhaseGetList.
                if (status != Http.StatusNoError) {
                    retryPhase = PhaseGetList;
                    showRetryDialog();
                    break;
                }

                files = storage.loadTextCache(ListFileName);
                filesDl = new ArrayList<String>();
                filesCounter = 0;

                showProgress();
                setProgressMessage(MessageCheckDownloaded);
                // The progress max counts every list line, including lines skipped below for
                // having no dot in the name; setProgressMax raises 0 to 1 for an empty list.
                setProgressMax(files.size());
                phase = PhaseFileCheckOther;
            }
            break;

        case PhaseFileCheckOther: {

            // All lines are checked, so downloading of the collected lines starts from the first
            // with a fresh retry count. With an empty filesDl, the next tick goes straight to
            // PhaseEnd.
            if (filesCounter >= files.size()) {
                retry = 0;
                filesCounter = 0;
                phase = PhaseFileDownload;
                break;
            }

            String line = files.get(filesCounter);
            array = line.split(",");
            // Only names containing a dot are checked; other lines are neither counted nor queued.
            if (array[0].lastIndexOf('.') >= 0) {
                long localsize = checkSize(array[0]);
                int serversize = Integer.parseInt(array[2]);
                boolean sizeMatches = false;

                // A file whose size already matches counts as downloaded
                if (localsize == serversize) {
                    sizeMatches = true;
                } else if (localsize > serversize) {
                    storage.rm(storage.getPath() + array[0]);
                }
                if (!sizeMatches) {
                    filesDl.add(line);
                }

                counter++;
                incProgress();
            }

            filesCounter++;
            break;
        }

        case PhaseFileDownload:
            if (filesCounter >= filesDl.size()) {
                phase = PhaseEnd;
                break;
            }
            LogUtil.v("PhaseFileDownload:" + (filesCounter + 1) + "/"
                    + filesDl.size());

            array = filesDl.get(filesCounter).split(",");
            // Starts the transfer of the current file; the next ticks wait in
            // PhaseFileDownloadWait.
            http.execute(array[0], array[1]);

            showProgress();
            setProgressMessage(MessageProgress + (filesCounter + 1) + "/"
                    + filesDl.size() + MessageConnecting);
            // The progress max is the size in whole KiB. For example, 2048 bytes gives 2, and 500
            // bytes gives 0, which setProgressMax turns into 1.
            setProgressMax(Integer.parseInt(array[2]) / 1024);

            phase = PhaseFileDownloadWait;
            break;

        case PhaseFileDownloadWait:

            // While Http2 is busy, the tick only waits.
            if (!http.isBusy()) {
                int status = http.getErrorStatus();
                http.clearErrorStatus();
                LogUtil.v("PhaseFileDownloadWait:" + "status:" + status);
                if (status != Http2.StatusNoError) {
                    // Failures 1 to 3 rerun the same file because filesCounter is unchanged. The
                    // fourth shows a dialog: the storage one for StatusIOError and the retry one
                    // otherwise.
                    retry++;
                    if (retry > 3) {
                        retry = 0;
                        retryPhase = PhaseFileDownload;
                        if (status == Http2.StatusIOError) {
                            showStorageErrorDialog();
                        } else {
                            showRetryDialog();
                        }
                        break;
                    } else {
                        phase = PhaseFileDownload;
                        break;
                    }
                }
            } else {
                break;
            }

            setProgressMessage(MessageProgress + (filesCounter + 1) + "/"
                    + filesDl.size() + MessageCheckFile);
            phase = PhaseFileCheck;

            break;

        case PhaseFileCheck: {
            // Compares the size after download with the listed size, using the array set in
            // PhaseFileDownload.
            long localsize = checkSize(array[0]);
            int serversize = Integer.parseInt(array[2]);

            // A match advances to the next queued file and clears the retry count.
            if (localsize == serversize) {
                LogUtil.v("size ok");
                filesCounter++;
                retry = 0;
                phase = PhaseFileDownload;
            } else {
                LogUtil.v("size ng");
                // A larger file is deleted before the retry, while a smaller one is left for the
                // next attempt. After the fourth mismatch the retry dialog is shown, replacing the
                // PhaseFileDownload set just before.
                if (localsize > serversize) {
                    storage.rm(storage.getPath() + array[0]);
                }
                retry++;
                phase = PhaseFileDownload;
                if (retry > 3) {
                    retry = 0;
                    retryPhase = PhaseFileDownload;
                    showRetryDialog();
                }
            }

            break;
        }

        // Reached when the user cancels the progress dialog. result is already ResultCancel, so
        // this only shows a notice and ends once it is dismissed.
        case PhaseCancel:
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    context);
            alertDialogBuilder.setMessage("処理を中断しました");
            alertDialogBuilder.setPositiveButton("確認",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            phase = PhaseEnd;
                        }
                    });
            alertDialogBuilder
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            phase = PhaseEnd;
                        }

                    });
            alertDialogBuilder.setCancelable(true);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

            phase = PhaseDialogWait;

            break;

        // Covers PhaseDialogWait: nothing happens until a dialog button or cancel listener sets a
        // new phase.
        default:

            return true;

        // Hides the progress dialog and goes idle, so the next tick returns false and the activity
        // finishes.
        case PhaseEnd:
            hideProgress();
            phase = PhaseNone;
            break;

        }

        return true;
    }

    /**
     * True in every phase but PhaseNone, including while a dialog waits for the user.
     */
    public boolean isBusy() {
        if (phase != PhaseNone) {
            return true;
        }
        return false;
    }

    public int getResult() {
        return result;
    }

    public int getReturnPhase() {

        return 0;
    }

    /**
     * Confirming goes to PhaseGetList; the negative button or the back key ends with ResultCancel.
     */
    private void showStartDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                context);

        StringBuilder builder = new StringBuilder();
        builder.append(checkUpdate ? "ファイルを確認します"
                : "必要なデータをサーバーからダウンロードします");
        builder.append("\nこれにはしばらく時間がかかります");

        alertDialogBuilder.setMessage(builder.toString());

        alertDialogBuilder.setPositiveButton("実行",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        phase = PhaseGetList;
                    }
                });
        alertDialogBuilder.setNegativeButton(checkUpdate ? "取消" : "終了",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result = ResultCancel;
                        phase = PhaseEnd;
                    }
                });

        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                result = ResultCancel;
                phase = PhaseEnd;
            }

        });

        alertDialogBuilder.setCancelable(true);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        phase = PhaseDialogWait;
    }

    /**
     * Ends without changing result, so the activity reports whatever result was set before.
     */
    private void showErrorDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                context);
        alertDialogBuilder.setMessage("通信に失敗しました");
        alertDialogBuilder.setPositiveButton("確認",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        phase = PhaseEnd;
                    }
                });
        alertDialogBuilder
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        phase = PhaseEnd;
                    }

                });
        alertDialogBuilder.setCancelable(true);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        phase = PhaseDialogWait;
    }

    /**
     * The positive button resumes at retryPhase; declining or cancelling ends with ResultCancel.
     */
    private void showRetryDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                context);
        alertDialogBuilder.setMessage("通信に失敗しました");
        alertDialogBuilder.setPositiveButton("再実行",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        phase = retryPhase;
                    }
                });
        alertDialogBuilder.setNegativeButton("終了",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result = ResultCancel;
                        phase = PhaseEnd;
                    }
                });
        alertDialogBuilder
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result = ResultCancel;
                        phase = PhaseEnd;
                    }

                });
        alertDialogBuilder.setCancelable(true);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        phase = PhaseDialogWait;
    }

    /**
     * Offers the same choices as the retry dialog, with a message about storage access.
     */
    private void showStorageErrorDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                context);
        alertDialogBuilder.setMessage(
                "SDメモリへのアクセスに失敗しました\n十分な空き容量があるか確認してください");
        alertDialogBuilder.setPositiveButton("再実行",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        phase = retryPhase;
                    }
                });
        alertDialogBuilder.setNegativeButton("終了",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result = ResultCancel;
                        phase = PhaseEnd;
                    }
                });
        alertDialogBuilder
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result = ResultCancel;
                        phase = PhaseEnd;
                    }

                });
        alertDialogBuilder.setCancelable(true);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        phase = PhaseDialogWait;
    }

    /**
     * Creates the dialog once and leaves later calls as no-ops, so one dialog spans list checking
     * and all downloads until hideProgress.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            setProgressMessage("\n");
            setProgressMax(0);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            // The back key cancels it, but outside touches do not. Cancelling stops a busy Http2
            // transfer and moves the machine to PhaseCancel with ResultCancel.
            progressDialog
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (http.isBusy()) {
                                http.cancel();
                            }
                            if (task != null) {
                                task.cancel(true);
                            }
                            result = ResultCancel;
                            phase = PhaseCancel;
                        }
                    });
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void setProgressMessage(String message) {
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    /**
     * A max of 0 is raised to 1, and progress restarts at 0 each time the max is set.
     */
    public void setProgressMax(int max) {
        if (progressDialog != null) {
            if (max == 0)
                max = 1;
            progressDialog.setMax(max);
            progressDialog.setProgress(0);
        }
    }

    public void setProgress(int progress) {
        if (progressDialog != null) {
            progressDialog.setProgress(progress);
        }
    }

    public void incProgress() {
        if (progressDialog != null) {
            progressDialog.incrementProgressBy(1);
        }
    }

    /**
     * The local size is a long, compared by callers against the listed int size.
     */
    private long checkSize(String filename) {
        return storage.checkDataSize(filename);
    }
}
