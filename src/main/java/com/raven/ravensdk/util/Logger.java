package com.raven.ravensdk.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Logger {

    public static Logger getInstance() {
        return InstanceHolder.get();
    }

    private Context context;
    private File logFile;
    private int level = 0;

    /**
     * Public constructor whose argument is ignored; InstanceHolder uses it to build the shared
     * instance.
     */
    public Logger(int ignored) {
        this();
    }

    private Logger() {
    }

    public void clearLogFile() {
        synchronized (this) {
            if (logFile != null) {
                try {
                    // Opening a FileWriter without append truncates the file to zero length.
                    FileWriter fwOb = new FileWriter(logFile.getAbsolutePath());
                    fwOb.close();
                } catch (IOException e) {
                    Log.e("Logger", String.format("error clearing file: %s", e.getMessage()));
                }
            }
        }
    }

    public void d(String tag, String message) {
        Log.d(tag, message);
        if (level >= 4) {
            writeLine(tag, message, "D");
        }
    }

    public void e(String tag, String message) {
        Log.e(tag, message);
        if (level >= 1) {
            writeLine(tag, message, "E");
        }
    }

    public String getFilepath() {
        if (logFile != null) {
            return logFile.getAbsolutePath();
        } else {
            return null;
        }
    }

    public void i(String tag, String message) {
        Log.i(tag, message);
        if (level >= 3) {
            writeLine(tag, message, "I");
        }
    }

    /**
     * Setting this.level to 0 when the file cannot be created stops all file writes, because every
     * level method checks the level first.
     */
    public void init(Context context, int level) {
        this.context = context;
        this.level = level;
        if (level > 0) {
            synchronized (this) {
                logFile = new File(this.context.getFilesDir(), "log.txt");
                if (!logFile.exists()) {
                    try {
                        logFile.createNewFile();
                    } catch (IOException e) {
                        Log.e("Logger", String.format("error initializing file: %s",
                                e.getMessage()));
                        this.level = 0;
                    }
                }

                int lengthBytes = Integer.parseInt(String.valueOf(logFile.length()));
                // The file is emptied when it exceeds 5 * 1024 * 1024 = 5,242,880 bytes; the size
                // is checked only at init, not on each write.
                if (lengthBytes > 5 * 1024 * 1024) {
                    clearLogFile();
                }
            }
        }
    }

    private void writeLine(String tag, String message, String level) {
        if (logFile != null) {
            synchronized (this) {

                //create Buffered writer
                try {
                    BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true));
                    try {
                        //create time stamp
                        TimeZone tz = TimeZone.getTimeZone("UTC");
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
                        df.setTimeZone(tz);

                        String timestamp = df.format(new Date());

                        // The UTC timestamp is 20 characters, so with its colon it overflows the
                        // 20-wide column and gets no padding; the tag with its colon is padded to
                        // 28 characters, so a shorter tag gets trailing spaces.
                        String line = String.format("%-20s %-1s %-28s %s", (timestamp + ":"), (level + ":"),
                                (tag + ":"), message);

                        writer.append(line);
                        writer.newLine();
                    } catch (IOException e) {
                        Log.e("Logger", String.format("error writing to file: %s",
                                e.getMessage()));
                    } finally {
                        // Closing flushes the buffered line; it runs even when writing failed, and
                        // an IOException from close is caught by the outer handler.
                        writer.close();
                    }
                } catch (IOException e) {
                    Log.e("Logger", String.format("error writing to file: %s",
                            e.getMessage()));
                }
            }
        }
    }

    public void v(String tag, String message) {
        Log.v(tag, message);
        if (level >= 5) {
            writeLine(tag, message, "V");
        }
    }

    public void w(String tag, String message) {
        Log.w(tag, message);
        if (level >= 2) {
            writeLine(tag, message, "W");
        }
    }

    public static final class InstanceHolder {
        private static final Logger instance = new Logger(0);

        public static Logger get() {
            return instance;
        }
    }
}
