/*
 * Downloads every file in the FTP login directory into the app's external Downloads folder, hands
 * each one to HexUtils.saveFileToLibrary, then deletes it on the server, with the network work on
 * an AsyncTask background thread. Progress, success and failure go out as broadcasts through the
 * Context given to setContext. That call must come before execute, because logging, the temp-file
 * location and every broadcast read it. The lastPercent field is shared by the per-file loop and
 * the transfer listener, so each percentage is broadcast once per file.
 */
package com.meltelio.sdk.ble.keepfit.service.utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

import com.meltelio.sdk.ble.keepfit.service.BleConstants;

public class FtpDownloadTask extends AsyncTask<String, Integer, Boolean> {
    final String TAG = "FtpDownloadTask";
    Context context = null;
    /**
     * Set to -1 before each file so that file's 0% broadcast always passes the repeat check in
     * sendProgress.
     */
    private int lastPercent = -1; // 上一次发送的进度百分比
    private boolean success = false;

    /**
     * These wrappers swallow any exception thrown while logging, so a failing log write never
     * interrupts a download.
     */
    private void logError(String msg) {
        try {
            logError(TAG, msg);
        } catch (Exception e) {
        }
    }

    private void logWarn(String msg) {
        try {
            logWarn(TAG, msg);
        } catch (Exception e) {
        }
    }

    private void logInfo(String msg) {
        try {
            logInfo(TAG, msg);
        } catch (Exception e) {
        }
    }

    private void logDebug(String msg) {
        try {
            logDebug(TAG, msg);
        } catch (Exception e) {
        }
    }

    public void setContext(Context context) {
        logInfo("initContext");
        this.context = context;
        logInfo("initContext completed.");
    }

    public void logDebug(String tag, String msg) {
        Log.d(tag, msg);
        HexUtils.writeLog(context, "[debug]" + tag + ":" + msg, BleConstants.LOG_DIR, BleConstants.LOG_FILE_NAME);
    }

    public void logError(String tag, String msg) {
        Log.e(tag, msg);
        HexUtils.writeLog(context, "[error]" + tag + ":" + msg, BleConstants.LOG_DIR, BleConstants.LOG_FILE_NAME);
    }

    public void logWarn(String tag, String msg) {
        Log.w(tag, msg);
        HexUtils.writeLog(context, "[warn]" + tag + ":" + msg, BleConstants.LOG_DIR, BleConstants.LOG_FILE_NAME);
    }

    public void logInfo(String tag, String msg) {
        Log.i(tag, msg);
        HexUtils.writeLog(context, "[info]" + tag + ":" + msg, BleConstants.LOG_DIR, BleConstants.LOG_FILE_NAME);
    }

    public void broadcast(Intent intent) {
        this.context.sendBroadcast(intent);
    }

    /**
     * Ordered broadcasts with no required permission reach receivers one at a time; cancel and
     * success notices take this path, while progress and login or I/O failures use broadcast.
     */
    public void sendOrdered(Intent intent) {
        this.context.sendOrderedBroadcast(intent, null);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        logInfo("onPreExecute");
    }

    /**
     * Expects six strings in this order: server, port, username, password, localPath, retryTimes.
     * Port and retryTimes go through Integer.parseInt, so both must be decimal integers, and fewer
     * than six elements throws before any connection is made.
     */
    @Override
    protected Boolean doInBackground(String... params) {
        // A task cancelled before it starts returns null; AsyncTask then calls onCancelled instead
        // of onPostExecute, so the Boolean unboxing there is never reached.
        if (isCancelled()) return null;

        logInfo("doInBackground params length = " + params.length);

        String server = params[0];
        int port = Integer.parseInt(params[1]);
        String username = params[2];
        String password = params[3];
        String localPath = params[4];
        int retryTimes = Integer.parseInt(params[5]);

        logInfo("FtpDownloadTask ip = " + server + " , port = " + port + " , user = " + username + " , pass = ******");

        FTPClient ftpClient = new FTPClient();

        try {
            // Connecting times out after 60,000 ms; reads and data transfers time out after 4 *
            // 3600 * 1000 = 14,400,000 ms, which is four hours.
            ftpClient.setConnectTimeout(60000);
            ftpClient.setDefaultTimeout(4 * 3600 * 1000);
            ftpClient.setDataTimeout(4 * 3600 * 1000);
            // During a transfer the client sends a keep-alive on the control connection every 10
            // seconds, so that connection is not dropped as idle while the data connection is
            // busy.
            ftpClient.setControlKeepAliveTimeout(10);

            ftpClient.connect(server, port);
            if (ftpClient.login(username, password)) {
                // Passive mode is set before listFiles because the listing itself opens a data
                // connection.
                ftpClient.enterLocalPassiveMode();
                ftpClient.setUseEPSVwithIPv4(true);
                ftpClient.setAutodetectUTF8(true);
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

                FTPFile[] files = ftpClient.listFiles();
                logInfo("FtpDownloadTask files number: " + files.length);
                for (FTPFile file : files) {
                    logWarn("FtpDownloadTask file name: " + file.getName() + " , size = " + file.getSize());
                    // Cancellation is checked once per file. It reports retryTimes 0 so no retry
                    // follows, logs out and returns FALSE, which leaves the remaining files on the
                    // server.
                    if (isCancelled()) {
                        Intent intent = new Intent(BleConstants.ACTION_FTP_DOWNLOAD_FAILED);
                        intent.putExtra("errMessage", "task cancel");
                        intent.putExtra("retryTimes", 0); // 取消不需要重新下载
                        sendOrdered(intent);
                        try {
                            ftpClient.logout();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                        return Boolean.FALSE;
                    }
                    long fileSize = file.getSize();
                    lastPercent = -1; // 上一次发送的进度百分比
                    sendProgress(file.getName(), file.getSize(), 0);
                    logInfo("FtpDownloadTask file name: " + file.getName() + " , size = " + file.getSize());
                    // Files reporting a size of 0 or less are not downloaded but are still deleted
                    // on the server below; this guard also keeps the percent division from
                    // dividing by zero.
                    if (fileSize > 0) {
                        // Each file gets a new listener that replaces the previous one on the
                        // client and captures this file's name and size for the percent math.
                        ftpClient.setCopyStreamListener(new CopyStreamListener() {
                            @Override
                            public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
                                // A cancellation seen mid-transfer sends the same failure notice
                                // and logs out, then returns from this callback only.
                                if (isCancelled()) {
                                    Intent intent = new Intent(BleConstants.ACTION_FTP_DOWNLOAD_FAILED);
                                    intent.putExtra("errMessage", "task cancel");
                                    intent.putExtra("retryTimes", 0); // 取消不需要重新下载
                                    sendOrdered(intent);
                                    try {
                                        ftpClient.logout();
                                    } catch (IOException e) {
                                        throw new RuntimeException(e);
                                    }
                                    return;
                                }
                                // Whole percent by integer division: 512 of 2,048 bytes gives
                                // 51,200 / 2,048 = 25, and sendProgress drops a value that repeats
                                // the last one sent.
                                int percent = (int) ((totalBytesTransferred * 100) / fileSize);
                                sendProgress(file.getName(), file.getSize(), percent);
                            }

                            // The event form runs the same cancel check, then passes the event's
                            // numbers to the numeric form above.
                            @Override
                            public void bytesTransferred(CopyStreamEvent event) {
                                if (isCancelled()) {
                                    Intent intent = new Intent(BleConstants.ACTION_FTP_DOWNLOAD_FAILED);
                                    intent.putExtra("errMessage", "task cancel");
                                    intent.putExtra("retryTimes", 0); // 取消不需要重新下载
                                    sendOrdered(intent);
                                    try {
                                        ftpClient.logout();
                                    } catch (IOException e) {
                                        throw new RuntimeException(e);
                                    }
                                    return;
                                }
                                bytesTransferred(event.getTotalBytesTransferred(), event.getBytesTransferred(), event.getStreamSize());
                            }
                        });
                        String fileName = file.getName();
                        // Adds the zone's offset at the epoch instant (not at the file's own date)
                        // to the listing time; with a zone at UTC+8 the value grows by 8 *
                        // 3,600,000 = 28,800,000 ms.
                        long timestamp = file.getTimestamp().getTimeInMillis() + file.getTimestamp().getTimeZone().getOffset(0);
                        logInfo(fileName + ", size = " + file.getSize());
                        // 先下载到临时文件
                        String tempFileName = new File(file.getName() + ".tmp").getName();
                        File tempFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), tempFileName);
                        boolean retrieved;
                        // try-with-resources closes the file before the result is checked and the
                        // file is handed on.
                        try (OutputStream outputStream = new FileOutputStream(tempFile)) {
                            retrieved = ftpClient.retrieveFile(file.getName(), outputStream);
                        }
                        // A refused transfer deletes the partial temp file and throws, so the
                        // outer catch reports failure and the remote file is not deleted.
                        if (!retrieved) {
                            tempFile.delete();
                            throw new IOException("retrieve failed: " + file.getName() + " " + ftpClient.getReplyString());
                        }
                        // The saved copy takes the adjusted remote timestamp; the temp file is
                        // then removed and only the result of that deletion is logged.
                        HexUtils.saveFileToLibrary(context, tempFile.getAbsolutePath(), timestamp);
                        boolean deleted = tempFile.delete();
                        logInfo("临时文件 " + tempFile.getAbsolutePath() + " 删除结果: " + deleted);
                    }
                    // 删除远程文件
                    ftpClient.deleteFile(file.getName());
                }
                // Success is broadcast only after every listed file has been handled and its
                // remote deletion requested; deleteFile's result is not checked.
                Intent intent = new Intent(BleConstants.ACTION_FTP_DOWNLOAD_SUCCESS);
                sendOrdered(intent);
                success = true;
                ftpClient.logout();
            } else {
                // A login failure is sent to this app's package only and carries the connection
                // settings and the caller's retryTimes, so a receiver can start a new task.
                Intent intent = new Intent(BleConstants.ACTION_FTP_DOWNLOAD_FAILED);
                intent.putExtra("errMessage", "login error");
                intent.setPackage(context.getPackageName());
                intent.putExtra("server", server);
                intent.putExtra("port", port);
                intent.putExtra("username", username);
                intent.putExtra("password", password);
                intent.putExtra("localPath", localPath);
                intent.putExtra("retryTimes", retryTimes);
                broadcast(intent);
                success = false;
            }
            return success;
        } catch (IOException e) {
            // Any IOException, including a refused retrieve, sends the same extras as a login
            // failure, with the exception message as errMessage.
            e.printStackTrace();
            logInfo("文件下载异常: " + e.getMessage());
            Intent intent = new Intent(BleConstants.ACTION_FTP_DOWNLOAD_FAILED);
            intent.putExtra("errMessage", e.getMessage());
            intent.setPackage(context.getPackageName());
            intent.putExtra("server", server);
            intent.putExtra("port", port);
            intent.putExtra("username", username);
            intent.putExtra("password", password);
            intent.putExtra("localPath", localPath);
            intent.putExtra("retryTimes", retryTimes);
            broadcast(intent);
            success = false;
            return success;
        } finally {
            // Runs on every exit path, including the cancel return, so the socket is closed even
            // after logout.
            try {
                if (ftpClient.isConnected()) {
                    ftpClient.disconnect();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                logInfo("无法关闭ftp: " + ex.getMessage());
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result) {
            logInfo("文件下载成功");
        } else {
            logInfo("文件下载失败");
        }
    }

    /**
     * Skips a percent equal to the last one sent; lastPercent changes only after a broadcast has
     * gone out.
     */
    private void sendProgress(String filename, long size, int percent) {
        if (lastPercent == percent) {
            return;
        }
        Intent intent = new Intent(BleConstants.ACTION_FTP_DOWNLOAD_PROGRESS);
        intent.putExtra("filename", filename);
        intent.putExtra("size", size);
        intent.putExtra("percent", percent);
        broadcast(intent);
        lastPercent = percent;
    }
}
