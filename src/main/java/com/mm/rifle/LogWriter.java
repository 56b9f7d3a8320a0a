/*
 * Keeps recent log lines in an in-memory buffer and spills them to numbered files in the shared
 * logs folder. Every 100th appended line posts a flush to TaskExecutor, and each flush takes the
 * whole buffer and writes it as one new file. The file count is kept near ten. At crash time
 * saveLogToFile flushes what is left and moves the logs folder into the crash folder. The instance
 * monitor guards the buffer, and saveLock guards file writes and the move.
 */
package com.mm.rifle;

import android.os.Build;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * 把缓存中的log刷到文件
 */
class LogWriter {
  private StringBuilder buffer = new StringBuilder();
  /**
   * This is a separate lock from the instance monitor, so appendLog is not blocked while files are
   * being written.
   */
  private final Object saveLock = "saveLocker";
  /**
   * Counts every append since creation and serves as each line's index. takeBuffer never resets
   * it.
   */
  private int logCount = 0;

  /**
   * 添加一条log(一条log格式： logindex|timestamp|type|content)
   */
  public synchronized void appendLog(String type, String content) {
    final byte[] utf8Bytes;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      utf8Bytes = content.getBytes(StandardCharsets.UTF_8);
    } else {
      utf8Bytes = content.getBytes(Charset.forName("UTF-8"));
    }
    if (utf8Bytes == null) return;
    // Content is cut to its first 2048 UTF-8 bytes and decoded again with the default charset. A
    // multibyte character split at the cut turns into a replacement character.
    if (utf8Bytes.length > 2048) {
      Logger.info("log split");
      content = new String(utf8Bytes, 0, 2048);
    }
    buffer.append(logCount).append("|")
        .append(System.currentTimeMillis()).append("|")
        .append(type).append("|")
        .append(content).append("\n");

    logCount++;
    // For example, the 100th and 200th appends each post one flush, which runs off the caller's
    // thread.
    if (logCount % 100 == 0) {
      TaskExecutor.post(new FlushTask());
    }
  }

  /**
   * Swaps in a new buffer under the instance lock, so lines appended during a file write go to the
   * new buffer and none are lost or written twice.
   */
  public synchronized String takeBuffer() {
    String out = buffer.toString();
    buffer = new StringBuilder();
    return out;
  }

  private class FlushTask implements Runnable {
    @Override
    public void run() {
      flushSync();
    }
  }

  public void flushSync() {
    // logCount is read without the instance lock, but it is only used in the log message.
    Logger.info("saveLog2FileSync, count: %d", logCount);
    synchronized (saveLock) {
      writeLogFile(10, takeBuffer());//只保存固定数量的日志文件
    }
  }

  /**
   * 把缓存中的log都刷一遍到文件中
   */
  public void saveLogToFile(File targetDir) {
    // flushSync takes saveLock again, which works because Java monitors are reentrant. Holding the
    // lock across the flush and the rename keeps any flush from writing between them.
    synchronized (saveLock) {
      flushSync();
      Logger.info("saveLog2File");
      CrashUtils.getLogsDir().renameTo(targetDir);
    }
  }

  /**
   * Writes logstr to log_(highest id + 1).txt, starting at log_1.txt. If logSize or more files
   * already existed, the smallest id is deleted once the new file is written. For example, log_1
   * to log_10 with logSize 10 gives a new log_11 and removes log_1.
   */
  public static void writeLogFile(int logSize, String logstr) {
    // An empty or whitespace-only buffer creates no file.
    if (logstr == null || "".equals(logstr.trim())) {
      return;
    }
    File logDir = CrashUtils.getLogsDir();
    //1 获取当前文件个数 如果不小于logSize的话，需删除最早的log文件
    File[] logFiles = logDir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        if (name == null) {
          return false;
        }
        //确保命名符合规定
        int prefixIndex = name.indexOf("log_");
        int suffixIndex = name.indexOf(".txt");
        if (prefixIndex == -1 || suffixIndex == -1) {
          return false;
        }
        try {
          Integer.parseInt(name.substring(prefixIndex + "log_".length(), suffixIndex));
        } catch (Exception e) {
          Logger.printError(e);
          return false;
        }
        return true;
      }
    });
    int newLogId;
    File oldestLogFile = null;
    int length = 0;
    if (logFiles == null || logFiles.length == 0) {
      newLogId = 1;
    } else {
      int maxLogId = 0;
      int minLogId = -1;
      length = logFiles.length;
      for (File logFile : logFiles) {
        String name = logFile.getName();
        int underscoreIndex = name.lastIndexOf("_");
        String id = name.substring(underscoreIndex + 1, name.lastIndexOf("."));
        try {
          int number = Integer.parseInt(id);
          maxLogId = Math.max(maxLogId, number);
          // The first file parsed, or any file with a smaller id, becomes the deletion candidate.
          if (oldestLogFile == null || number < minLogId) {
            minLogId = number;
            oldestLogFile = logFile;
          }
        } catch (Exception e) {
          Logger.printError(e);
        }
      }
      newLogId = maxLogId + 1;
    }

    File newLog = new File(logDir, "log_" + newLogId + ".txt");
    try {
      CrashUtils.writeFile(newLog, logstr, true);
    } catch (IOException e) {
      Logger.printError(e);
      // The new file was not written, so the oldest one is kept.
      return;
    }
    // length counts files that existed before this write, and only one file is deleted per call.
    if (oldestLogFile != null && length >= logSize) {
      oldestLogFile.delete();
    }
  }

}
