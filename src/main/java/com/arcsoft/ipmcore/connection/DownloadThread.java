/*
 * Downloads one URL into a local file on its own thread and reports start, progress percentages
 * and end through a callback. setParam copies the settings. start only launches the thread when
 * the URL, path and a positive expected size are set. tryStop asks the copy loop to end by setting
 * a volatile flag. run sends notifyStarted first and notifyStoped last, both on the download
 * thread.
 */
package com.arcsoft.ipmcore.connection;

import com.arcsoft.ipmcore.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadThread extends Thread {
    private static final String TAG = "DownloadThread ";
    /**
     * setParam copies into this private object field by field, so later changes to the caller's
     * object do not reach the running thread.
     */
    private DownloadThreadParam mParam = new DownloadThreadParam();
    /**
     * Starts true, so run without a successful start copies nothing and reports -1.
     */
    private volatile boolean mStopped = true;

    public static class DownloadThreadParam {
        // target file and source url
        public String mFilePath = null;
        public String mUrl = null;
        /**
         * Expected total bytes. It is the divisor for progress and the target for success, and
         * start requires it to be positive, so the division never sees zero.
         */
        public int mFileSize = 0;
        // callback
        public Object mCallbackUserData = null;
        public DownloadThreadCallback mCallback = null;
    }

    public interface DownloadThreadCallback {
        void notifyStarted(DownloadThread thread, Object userData);

        void notifyStoped(DownloadThread thread, Object userData, int error);

        void nofityProgress(DownloadThread thread, Object userData, int percent);
    };

    /**
     * A null argument keeps the earlier settings.
     */
    public void setParam(DownloadThreadParam param) {
        if (param != null) {
            mParam.mFilePath = param.mFilePath;
            mParam.mUrl = param.mUrl;
            mParam.mFileSize = param.mFileSize;
            mParam.mCallback = param.mCallback;
            mParam.mCallbackUserData = param.mCallbackUserData;
        }

        LogUtils.LOG(4, TAG + "url= " + mParam.mUrl + " filepath: " + mParam.mFilePath + " size: " + mParam.mFileSize);
    }

    @Override
    public synchronized void start() {
        if (mParam.mUrl != null && mParam.mFilePath != null && mParam.mFileSize > 0) {
            mStopped = false;
            super.start();
        } else {
            LogUtils.LOG(1, TAG + "start failed: url= " + mParam.mUrl + " filepath: " + mParam.mFilePath + " size: "
                    + mParam.mFileSize);
        }
    };

    /**
     * Only sets the flag. The loop checks it between reads, so a read that is blocked delays the
     * stop. A stopped download reports -1 whatever happened.
     */
    public void tryStop() {
        mStopped = true;
    };

    private void notifyStarted() {
        LogUtils.LOG(4, TAG + "notifyStarted");

        if (mParam.mCallback != null)
            mParam.mCallback.notifyStarted(this, mParam.mCallbackUserData);
    }

    private void notifyStoped(int error) {
        LogUtils.LOG(4, TAG + "notifyStoped " + error);

        if (mParam.mCallback != null)
            mParam.mCallback.notifyStoped(this, mParam.mCallbackUserData, mStopped ? -1 : error);
    }

    private void nofityProgress(int percent) {
        LogUtils.LOG(4, TAG + "nofityProgress: " + percent);

        if (mParam.mCallback != null)
            mParam.mCallback.nofityProgress(this, mParam.mCallbackUserData, percent);
    }

    @Override
    public void run() {
        LogUtils.LOG(4, TAG + "run" + " <----");

        int nSleepTime = 1;
        // Stays -1 unless the byte count matches exactly.
        int error = -1;
        InputStream is = null;
        FileOutputStream fos = null;
        notifyStarted();
        try {
            if (!mStopped) {
                URL updateURL = new URL(mParam.mUrl);
                URLConnection conn = updateURL.openConnection();
                is = conn.getInputStream();

                if (is != null) {
                    File file = new File(mParam.mFilePath);

                    fos = new FileOutputStream(file);
                    byte[] buf = new byte[1024];
                    int ch = -1;

                    int count = 0;
                    int percent = -1;
                    int sleepCnt = 0;
                    while (!mStopped) {
                        ch = is.read(buf);
                        if (ch == -1)
                            break;

                        fos.write(buf, 0, ch);
                        count += ch;
                        // update progress
                        int c = (int) ((long) count * 100 / mParam.mFileSize);
                        // Progress is reported only when the whole percentage changes, not on
                        // every 1 KB read.
                        if (percent != c) {
                            percent = c;
                            nofityProgress(percent);
                        }

                        sleepCnt++;
                        // Every tenth read pauses nSleepTime ms, unless the progress has already
                        // reached 100.
                        if (sleepCnt % 10 == 0 && percent != 100) {// sleep in bad network status
                            try {
                                Thread.sleep(nSleepTime);
                                LogUtils.LOG(4, TAG + "run " + "sleep " + nSleepTime + " ms.");
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    is.close();
                    fos.flush();
                    fos.close();

                    LogUtils.LOG(4, TAG + "count=" + count + " mApkSize=" + mParam.mFileSize);
                    // Fewer or more bytes than mFileSize leave error at -1.
                    if (count == mParam.mFileSize) {
                        error = 0;
                    }
                } else {
                    LogUtils.LOG(1, TAG + "connect failed: " + updateURL);
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing again here releases the streams when an exception skipped the normal close.
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        notifyStoped(error);
        
        LogUtils.LOG(4, TAG + "run" + " ---->");
    }
}
