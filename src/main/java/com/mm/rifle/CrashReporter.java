/*
 * Turns one crash, described by a CrashHandler, into a folder on disk and optionally uploads it
 * right away. report goes through fixed steps in order: notify the callback, create the folder,
 * build and save basic.json, move the buffered logs in, write the stack dump, create a .auth file,
 * then upload. A missing folder or a failure saving basic.json or writing the dump ends the run
 * early, while a missing logs folder is only reported through handleError. buildBasicInfo starts
 * from the device info in Config.crashStore and overwrites the values that change at crash time.
 */
package com.mm.rifle;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class CrashReporter {

  /**
   * Holder idiom: the instance is created when getInstance is first called, and class
   * initialization makes that thread-safe.
   */
  private static class SingletonHolder {
    private static CrashReporter instance = new CrashReporter();
  }

  public static CrashReporter getInstance() {
    return SingletonHolder.instance;
  }

  private CrashReporter() {

  }

  public void report(CrashHandler handler) {
    CrashCallback callback = handler.getCrashCallback();
    int type = handler.getType();
    if (callback != null) {
      // The callback gets the stack before any file work starts, so it still runs even if the
      // folder cannot be created.
      callback.onCrashStart(toCrashType(type), handler.getStack());
    }

    // 建一个crash对应的文件夹，用于保存dump等文件
    File crashDir = CrashUtils.createCrashRecordDir(type);
    if (crashDir == null || !crashDir.exists()) {
      handler.handleError("crash save dir error");
      return;
    }

    BasicInfo basicInfo = buildBasicInfo(crashDir, type, handler.getThreadName(), handler.getThreadId());
    // The handler may change basicInfo before it is written to basic.json.
    handler.onBasicInfoCollect(basicInfo);
    // On failure the new folder is deleted, so no folder without basic.json is kept.
    if (!saveBasicInfo(crashDir, basicInfo)) {
      handler.handleError("save basic info error");
      CrashUtils.deleteRecursively(crashDir);
      return;
    }

    // 保存tag log
    File logsDir = new File(crashDir, "logs");
    // Flushes the in-memory log buffer and renames the shared logs folder to crashDir/logs. The
    // rename result is not returned, so success is judged by whether the target exists.
    Config.logWriter.saveLogToFile(logsDir);
    if (!logsDir.exists()) {
      handler.handleError("save log file error");
    }

    // Stops before .auth is created. For Java crashes, writeDumpFile has already deleted the
    // folder on an I/O error.
    if (!handler.dumpStack(crashDir)) {
      handler.handleError("dump stack error");
      return;
    }

    //创建标记文件
    File authFile = new File(crashDir, ".auth");
    try {
      // Created only after all other files are written. A failure here is only logged, and the
      // upload still runs.
      authFile.createNewFile();
    } catch (IOException e) {
      Logger.printError(e);
    }

    //立即上传
    if (handler.shortUpload()) {
      // The second argument is true when more than 3000 ms have passed since the stored last
      // active time. For example, a crash 1000 ms after that time passes false.
      boolean crashUploadResult = new SyncUploader().upload(crashDir, (System.currentTimeMillis() - Config.crashStore.getLastActiveTime()) > 3 * 1000);
      Logger.info("upload crash : %s ", crashUploadResult);
    }
  }

  private boolean saveBasicInfo(File dumpDir, BasicInfo basicInfo) {
    String info = basicInfo.toString();
    Logger.info("crash happen, basicInfo: %s", info);
    File target = new File(dumpDir, "basic.json");
    try {
      CrashUtils.writeFile(target, info);
    } catch (IOException e) {
      Logger.printError(e);
      return false;
    }
    return true;
  }

  /**
   * Any type other than 1 or 2 becomes UNKNOWN here, so type 3 gives UNKNOWN to the callback even
   * though buildBasicInfo records it as JAVA.
   */
  private CrashType toCrashType(int type) {
    switch (type) {
      case 1: return CrashType.JAVA;
      case 2: return CrashType.NATIVE;
    }
    return CrashType.UNKNOWN;
  }


  /**
   * 获取orientation，内存、内部和外部存储占用等信息
   */
  public static BasicInfo buildBasicInfo(File dumpDir, int crashType, String threadName, String threadId) {
    BasicInfo basicInfo = new BasicInfo();
    // The copied values are the starting point; memory percent, free percents, orientation, type,
    // foreground, crash name and time are replaced below with values read now.
    copyDeviceInfo(basicInfo);
    basicInfo.setUserData(Config.crashStore.getUserData().getValues());
    Context context = Config.appContext;

    long totalMemory = CrashUtils.getTotalMemory();
    long memory = CrashUtils.getAvailMemory(Config.appContext);
    if (totalMemory > 0 && memory > 0) {
      // The percentage is available memory over total memory. For example, 512 available of 2048
      // total gives 25. When either value is not positive, -1 is recorded.
      int memoryPercent = (int) (memory * 100.f / totalMemory);
      basicInfo.setMemoryPercent(memoryPercent);
    } else {
      basicInfo.setMemoryPercent(-1);
    }

    basicInfo.setInternalFreePercent(CrashUtils.getInternalFreePercent());
    basicInfo.setExternalFreePercent(CrashUtils.getExternalFreePercent());
    basicInfo.setOrientation(CrashUtils.getOrientation(context));
    // Types 1 and 2 get crashKind 1, and type 3 gets JAVA with crashKind 2. Any other type keeps
    // the crashType copied from device info and leaves crashKind unset.
    switch (crashType) {
      case 1:
        basicInfo.setCrashType(CrashType.JAVA);
        basicInfo.setCrashKind(1);
        break;
      case 2:
        basicInfo.setCrashType(CrashType.NATIVE);
        basicInfo.setCrashKind(1);
        break;
      case 3:
        basicInfo.setCrashKind(2);
        basicInfo.setCrashType(CrashType.JAVA);
        break;
    }
    basicInfo.setForeground(CrashUtils.isAppInForeground(Config.appContext) ? 1 : 0);
    // Thread name and id, for example "main(1)".
    basicInfo.setCrashName(threadName + "(" + threadId + ")");
    basicInfo.setTime(System.currentTimeMillis());
    return basicInfo;
  }

  private static void copyDeviceInfo(BasicInfo basicInfo) {
    // Copies the stored device fields one by one. buildBasicInfo overwrites several of them
    // afterward.
    BasicInfo deviceInfo = Config.crashStore.getDeviceInfo();
    basicInfo.setDeviceId(deviceInfo.getDeviceId());
    basicInfo.setModel(deviceInfo.getModel());
    basicInfo.setManufacturer(deviceInfo.getManufacturer());

    basicInfo.setTime(deviceInfo.getTime());
    basicInfo.setForeground(deviceInfo.isForeground());

    basicInfo.setInternalFreePercent(deviceInfo.getInternalFreePercent());
    basicInfo.setExternalFreePercent(deviceInfo.getExternalFreePercent());

    basicInfo.setTotalMemory(deviceInfo.getTotalMemory());
    basicInfo.setCrashType(deviceInfo.getCrashType());
    basicInfo.setOsVersion(deviceInfo.getOsVersion());
    basicInfo.setAvailMemory(deviceInfo.getAvailMemory());
    basicInfo.setLanguage(deviceInfo.getLanguage());
    basicInfo.setAppVersion(deviceInfo.getAppVersion());
    basicInfo.setSdkInt(deviceInfo.getSdkInt());
    basicInfo.setBrand(deviceInfo.getBrand());
    basicInfo.setProcessName(deviceInfo.getProcessName());
    basicInfo.setRooted(deviceInfo.isRooted());
    basicInfo.setCrashName(deviceInfo.getCrashName());
    basicInfo.setOrientation(deviceInfo.getOrientation());
    basicInfo.setFingerprint(deviceInfo.getFingerprint());
  }

}
