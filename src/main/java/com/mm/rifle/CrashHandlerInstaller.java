/*
 * Installs a process-wide uncaught-exception handler that records each Java crash through
 * CrashReporter and then passes the crash on to the handler that was there before. install also
 * starts a helper thread that waits once on the monitor of the interned string "RifleJavaDump".
 * The first crash after that wait begins stores its thread and throwable in static fields and
 * wakes the helper to do the dump. Crashes before the helper is waiting, or after it has finished,
 * are dumped on the crashing thread itself. writeDumpFile writes the stacks of the crashing thread
 * and of every other live thread into one JSON file.
 */
package com.mm.rifle;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashHandlerInstaller {

  /**
   * Starts true, so a crash that comes before the helper thread has set it false is handled
   * inline. It is volatile because the helper thread writes it and crashing threads read it.
   */
  private static volatile boolean dumpImmediately = true; //为true时在崩溃线程中直接dump，否则交给dump线程处理   // 同步控制

  //记录前一个异常处理handler，主要是为第三方、系统的异常handler
  private static Thread.UncaughtExceptionHandler defaultHandler = null;

  /**
   * Set by the crashing thread while it holds the monitor, and read by the helper thread after
   * wait() returns.
   */
  private static Throwable crashThrowable;  //crash的异常信息，用于传递

  private static Thread crashThread;  //crash的线程

  public static void install() {
    // Captured before the new handler replaces it, so the earlier handler can still be called at
    // the end of every crash.
    defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    new Thread(new Runnable() {

      @Override
      public void run() {
        // String literals are interned, so this block and the handler below lock the same object.
        // wait() releases the monitor, which lets the crashing thread enter and notify.
        synchronized ("RifleJavaDump") {
          try {
            dumpImmediately = false;
            "RifleJavaDump".wait();
            Logger.info("dump thread run");
            // If the helper wakes with no crash recorded, it skips the dump and ends.
            if (crashThread != null && crashThrowable != null) {
              dumpSafely(crashThread, crashThrowable);
            }
            "RifleJavaDump".notifyAll();
            Logger.info("dump thread finish");
          } catch (InterruptedException e) {
            Logger.printError(e);
          } finally {
            // This thread waits only once, so after it nobody is waiting any more and later
            // crashes must be dumped on their own thread.
            dumpImmediately = true;
          }
        }
      }

    }).start();
    //install我们的crash处理handler
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

      @Override
      public void uncaughtException(Thread t, Throwable e) {
        try {
          synchronized ("RifleJavaDump") {
            // True unless the helper thread is currently parked in wait().
            if (dumpImmediately) {
              dumpSafely(t, e);
            } else {
              crashThread = t;
              crashThrowable = e;
              "RifleJavaDump".notifyAll();
              try {
                "RifleJavaDump".wait(5000);
              } catch (InterruptedException e1) {
                Logger.printError(e1);
              }
              Logger.info("finish handle exception");
            }
          }
        } catch (Throwable throwable) {
          Logger.printError(throwable);
        }

        //保存好记录后，再回调之前的handler，比如弹出系统对话框，或者其他三方的异常捕获
        if (defaultHandler != null) {
          defaultHandler.uncaughtException(t, e);
        }
      }
    });
  }

  /**
   * Throwables from dumping are only logged when CrashRecovery.isRecoverable accepts them. Any
   * other throwable is rethrown: on a crashing thread it reaches the catch in uncaughtException,
   * and on the helper thread it leaves run() after the finally block resets dumpImmediately.
   */
  private static void dumpSafely(Thread t, Throwable e) {
    try {
      dumpCrash(t, e);
    } catch (Throwable throwable) {
      Logger.info("catch recycle crash");
      Logger.printError(throwable);
      if (!CrashRecovery.isRecoverable(throwable)) {
        throw throwable;
      }
    }
  }

  private static void dumpCrash(Thread t, Throwable e) {
    Logger.info("crash happened, fuck !!! %s", e.getMessage());
    // The timing is only logged and has no effect on handling.
    long start = System.currentTimeMillis();
    handleCrash(t,e);
    long cost = System.currentTimeMillis() - start;
    Logger.info("dump java crash info cost time: %s", cost);
  }


  static void handleCrash(final Thread t, final Throwable e) {
    // Wraps the crashing thread and throwable as a CrashHandler for CrashReporter. Type 1 maps to
    // CrashType.JAVA, shortUpload true requests an immediate upload, and the null prefix means no
    // stack frames are filtered out.
    CrashReporter.getInstance().report(new CrashHandler() {

      @Override
      public void handleError(String errorMsg) {
        Logger.warn(errorMsg);
      }

      @Override
      public CrashCallback getCrashCallback() {
        // With no strategy configured there is no callback, and CrashReporter skips onCrashStart.
        return Config.strategy == null ? null : Config.strategy.getCrashCallback();
      }

      @Override
      public String getStack() {
        return Log.getStackTraceString(e);
      }

      @Override
      public String getThreadName() {
        return t.getName();
      }

      @Override
      public String getThreadId() {
        return t.getId() + "";
      }

      @Override
      public boolean dumpStack(File dumpDir) {
        return writeDumpFile(dumpDir, t, e, null);
      }

      @Override
      public int getType() {
        return 1;
      }

      @Override
      public boolean shortUpload() {
        return true;
      }

      @Override
      public void onBasicInfoCollect(BasicInfo basicInfo) {

      }
    });
  }

  public static void crashForTest() {
    // Thrown on the caller's thread. Unless the caller catches it, it reaches the installed
    // handler.
    throw new RuntimeException("this crash is only for test");
  }

    /*
    [
      {
        "threadName": "",
        "threadId": 0,
        "isCrashThread": 1,
        "stackList": [
          {
            "lineId": 1,
            "line": ""
          }
        ]
      }
    ]
     */

  /*
   * thread all stack
   * find crash thread stack
   */
  public static boolean writeDumpFile(File crashDir, Thread t, Throwable e, String filterStackPrefix) {
    // Writes the JSON layout shown in the block comment above to jvm.dmp: the crash thread comes
    // first, then every other live thread with a non-empty stack. Returns false on a JSON or I/O
    // error, and an I/O error also deletes the whole crash folder.
    File targetDumpFile = new File(crashDir, "jvm.dmp");
    try {
      //崩溃线程 线程栈信息
      JSONArray threadsArray = new JSONArray();
      JSONObject crashThreadObj = new JSONObject();
      crashThreadObj.put("threadName", t.getName());
      crashThreadObj.put("threadId", t.getId());
      crashThreadObj.put("isCrashThread", 1);

      JSONArray crashThreadStack = new JSONArray();
      // lineId numbers entries across the whole cause chain. Any value other than 1 means earlier
      // lines exist, so a "Caused by:" header is added. For example, a top throwable with 3 frames
      // uses ids 1 to 3; its cause then gets 4 for the header, 5 for class:message, and 6 onward
      // for its frames.
      int lineId = 1;
      Throwable lastThrow = null;
      StackTraceElement[] lastStackTrace = null;
      Throwable current = e;
      do { //循环打印

        StackTraceElement[] stackTraceElements = current.getStackTrace();
        lastStackTrace = stackTraceElements;
        // A throwable with no frames adds nothing. In a do-while, continue jumps to the loop
        // condition, so the chain still moves on to its cause.
        if (stackTraceElements == null || stackTraceElements.length <= 0) {
          continue;
        }

        if (lineId != 1) {
          JSONObject causeObj = new JSONObject();
          causeObj.put("lineId", lineId);
          causeObj.put("line", "Caused by:");  //打印关键语句：Caused by:
          crashThreadStack.put(causeObj);
          lineId++;

          //打印异常类名+异常信息
          JSONObject exceptionObj = new JSONObject();
          exceptionObj.put("lineId", lineId);
          exceptionObj.put("line", current.getClass().getName() + ":" + current.getMessage());
          crashThreadStack.put(exceptionObj);
          lineId++;
        }

        for (StackTraceElement stackElement : stackTraceElements) {
          String stackInfo = stackElement.toString();

          //跳过以filterStackPrefix开头的行
          if (filterStackPrefix != null && stackInfo.startsWith(filterStackPrefix)) {
            continue;
          }

          //打印栈信息
          JSONObject stackInfoObj = new JSONObject();
          stackInfoObj.put("lineId", lineId);
          stackInfoObj.put("line", stackInfo);
          crashThreadStack.put(stackInfoObj);
          lineId++;
          // The cap stops the frame loop when lineId reaches 300. For example, after the entry
          // with id 299 is written, lineId becomes 300, the loop breaks, and the marker below
          // takes id 300.
          if(lineId >= 300) break;  //记录条数超过300条，直接跳出
        }
        lastThrow = current;  //记录最后一个异常

        if(lineId >= 300) {
          //日志过长
          JSONObject causeObj = new JSONObject();
          causeObj.put("lineId", lineId);
          causeObj.put("line", "too long be cutted!");
          crashThreadStack.put(causeObj);
          // Leaves the cause chain entirely, so deeper causes are not written.
          break;
        }
      } while ((current = current.getCause()) != null);

      crashThreadObj.put("stackList", crashThreadStack);
      // lastStackTrace belongs to the last throwable visited. If that one had no frames,
      // crashLine, crashName and crashMessage are all left out.
      if (lastThrow != null && lastStackTrace != null && lastStackTrace.length > 0) {
        if (filterStackPrefix != null) {
          // crashLine is the first frame that does not start with the prefix. If every frame
          // matches, no crashLine is written.
          for (StackTraceElement stackElement : lastStackTrace) {
            if (stackElement.toString().startsWith(filterStackPrefix)) {
              continue;
            }
            crashThreadObj.put("crashLine", stackElement.toString());
            break;
          }
        } else {
          crashThreadObj.put("crashLine", lastStackTrace[0].toString());
        }
        crashThreadObj.put("crashName", lastThrow.getClass().getName());
        crashThreadObj.put("crashMessage", lastThrow.getMessage());
      }
      threadsArray.put(crashThreadObj);

      //其他线程 线程栈信息
      Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
      for (Thread otherThread : map.keySet()) {
        if (otherThread.getId() == t.getId()) {
          continue;
        }
        StackTraceElement[] stackTraceElements = map.get(otherThread);
        if (stackTraceElements == null || stackTraceElements.length == 0) {
          continue;
        }
        JSONObject otherThreadObj = new JSONObject();
        otherThreadObj.put("threadName", otherThread.getName());
        otherThreadObj.put("threadId", otherThread.getId());
        otherThreadObj.put("isCrashThread", 0);

        JSONArray otherThreadArray = new JSONArray();
        // Numbering restarts for each thread, under the same 300-entry cap and cut marker.
        lineId = 1;
        for (StackTraceElement stackElement : stackTraceElements) {
          JSONObject stackInfoObj = new JSONObject();
          stackInfoObj.put("lineId", lineId);
          stackInfoObj.put("line", stackElement.toString());
          otherThreadArray.put(stackInfoObj);
          lineId++;
          if(lineId >= 300) {
            //日志过长
            JSONObject causeObj = new JSONObject();
            causeObj.put("lineId", lineId);
            causeObj.put("line", "too long be cutted!");
            otherThreadArray.put(causeObj);
            break;
          }
        }

        //记录异常栈信息
        otherThreadObj.put("stackList", otherThreadArray);
        threadsArray.put(otherThreadObj);
      }

      //写入dump文件
      CrashUtils.writeFile(targetDumpFile, threadsArray.toString());
    } catch (JSONException e1) {
      Logger.printError(e1);
      return false;
    } catch (IOException e2) {
      Logger.printError(e2);
      // Deleting crashDir also removes basic.json, which CrashReporter wrote earlier, so no
      // partial record is left behind.
      CrashUtils.deleteRecursively(crashDir);
      return false;
    }
    return true;
  }

}
