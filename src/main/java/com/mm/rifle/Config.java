/*
 * Process-wide static state shared by the other classes: init flag, log switch, app context, base
 * directory, strategy, process name and shared helpers.
 */
package com.mm.rifle;

import android.content.Context;

/**
 * 保存全局配置、上下文等信息
 */
public class Config {

    public static volatile boolean initialized;
    public static boolean logEnabled;
    public static Context appContext;
    public static CrashStore crashStore = new CrashStore();
    public static UserStrategy strategy;
    public static String baseDir;
    public static LogWriter logWriter = new LogWriter();
    public static String processName;
}
