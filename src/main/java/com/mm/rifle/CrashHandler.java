package com.mm.rifle;

import java.io.File;

/**
 * Each implementation handles one kind of error and supplies the stack, thread and type details
 * recorded for it.
 */
public interface CrashHandler {
    /**
     * 获取堆栈的文本形式
     *
     * @return 堆栈字符串
     */
    String getStack();

    /**
     * 获取当前的线程名
     *
     * @return 线程名
     */
    String getThreadName();

    /**
     * 获取当前的线程id
     *
     * @return 线程id
     */
    String getThreadId();

    /**
     * 将堆栈转储到文件
     *
     * @param dumpDir 文件
     * @return 结果
     */
    boolean dumpStack(File dumpDir);

    /**
     * 表示这个CrashHandler处理的错误是一个什么类型
     */
    int getType();

    /**
     * 是否是短上传
     */
    boolean shortUpload();

    /**
     * @param basicInfo 一些崩溃信息
     */
    void onBasicInfoCollect(BasicInfo basicInfo);

    /**
     * 处理错误
     */
    void handleError(String errorMsg);

    /**
     * 获取崩溃回调
     */
    CrashCallback getCrashCallback();
}
