/*
 * Copies the device's logcat output into a file on external storage from a background thread.
 * start() sets a shared volatile flag and launches the thread, and stop() clears it. The thread
 * runs the logcat command and appends each line it reads to the current file. When that file grows
 * past a size limit, the thread switches to the other of two files, empties it and continues
 * there, so at most two files of logs exist at once.
 */
package me.gall.totalpay.android.persist;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;

import me.gall.totalpay.android.Constants;

public class TPLogcat {

    private static TPLogcat instance;
    /**
     * Volatile so the logger thread sees a stop() made on another thread. It is checked between
     * logcat lines and during the file-creation retry loop.
     */
    private volatile boolean mRunningFLag = false;

    private TPLogcat() {

    }

    public static TPLogcat getInstance() {
        if (instance == null) {
            instance = new TPLogcat();
        }
        return instance;
    }

    /**
     * Every call starts a new thread. The flag is set before the thread starts so that its loops
     * are entered.
     */
    public void start() {
        mRunningFLag = true;
        new LoggerThread().start();
    }

    /**
     * The thread stops only after its current readLine returns, because the flag is checked
     * between lines and not while blocked on a read.
     */
    public void stop() {
        mRunningFLag = false;
    }

    class LoggerThread extends Thread {
        private File file = null;
        private File logFile;
        private File logFileBackup;

        /**
         * Picks the primary file when none is chosen yet, and otherwise alternates. For example,
         * null becomes logFile, logFile becomes logFileBackup, and logFileBackup falls to the else
         * branch and becomes logFile.
         */
        private void switchFile() {
            if (file != null && file != logFileBackup) {
                file = logFileBackup;
            } else {
                file = logFile;
            }
        }

        /*
         * 获得进程的pid，进程ID.
         */
        private int getPid(Process pro) {
            // Reads a private field of the Process implementation by reflection, trying "pid" and
            // then "id", and returns -1 if neither can be read. The result is only printed.
            Field field;
            int pid = -1;
            // try pid
            try {
                field = pro.getClass().getDeclaredField("pid");
                field.setAccessible(true);
                pid = field.getInt(pro); // 取出 pid 字段的整数值
            } catch (Exception e) {
                e.printStackTrace();
                // try id
                try {
                    field = pro.getClass().getDeclaredField("id");
                    field.setAccessible(true);
                    pid = field.getInt(pro);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    pid = -1;
                }
            }
            return pid;
        }

        private String getLocalPath(String fileBaseName) {
            // Builds the path as external storage root, then LOG_DIR, then the given name.
            return Environment.getExternalStorageDirectory() + File.separator + Constants.LOG_DIR + File.separator
                    + fileBaseName;
        }

        @Override
        public void run() {
            // If external storage is not mounted, the thread ends at once and nothing is logged.
            if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
                logFile = new File(getLocalPath(Constants.LOG_FILE));
                logFileBackup = new File(getLocalPath(Constants.LOG_FILE_BACKUP));
                System.out.println("log started");
                setName("TPLogcat-thread");
                // The first switch always selects logFile, so each run starts by appending to the
                // primary file.
                switchFile();
                System.out.println("log started 2");
                file.getParentFile().mkdirs();
                System.out.println("log started 3");
                // After an IOException it retries every 500 ms until the file exists or stop()
                // clears the flag.
                while (!file.exists() && mRunningFLag)
                    try {
                        file.createNewFile();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                BufferedReader br = null;
                BufferedWriter bw = null;
                Process process = null;
                try {
                    // "threadtime" makes logcat prefix each line with date, time, pid, tid,
                    // priority and tag.
                    String cmd[] = { "logcat", "-v", "threadtime", "2>&1" };
                    process = Runtime.getRuntime().exec(cmd);
                    int pid = getPid(process);
                    System.out.println("log started 4 :" + pid);

                    br = new BufferedReader(new InputStreamReader(process.getInputStream()));

                    // Append mode keeps whatever an earlier run already wrote to the file.
                    bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));
                    String line = null;

                    while (mRunningFLag) {
                        line = br.readLine();
                        // A null line means the logcat stream has ended, so the loop ends instead
                        // of spinning.
                        if (line == null) {
                            break;
                        }
                        bw.write(line);
                        bw.write("\r\n");
                        // file.length() counts only bytes already flushed to disk, so the
                        // BufferedWriter's unflushed text is not counted. Rotation closes the
                        // writer, which flushes it, then switches files and deletes the new target
                        // so it starts empty. Once logFile passes the limit, writing restarts in
                        // an emptied backup, and later logFile is emptied in turn.
                        if (file.length() > Constants.LOG_BUFFER_SIZE_MAX) {
                            bw.close();
                            switchFile();
                            file.delete();
                            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));
                        }
                    }
                    System.out.println("log started END");
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every exit path, including IOException. It kills the logcat process
                    // and closes both streams.
                    if (process != null) {
                        process.destroy();
                        process = null;
                    }
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        br = null;
                    }
                    if (bw != null) {
                        try {
                            bw.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        bw = null;
                    }
                }
            }
        }

    }
}
