/*
 * Packs recorded crash directories into zip archives and posts them to the crash API. uploadCrash
 * reads basic.json for the crash type and record key, zips the directory into the uploading
 * directory, deletes the source directory and then uploads the zip. The zip is deleted only when
 * the server answers with an accepted code. uploadPendingCrashes runs on TaskExecutor. Without
 * network it waits for a connectivity broadcast; otherwise it sets a static flag, uploads every
 * record directory holding a .auth marker, then retries the zips left in the uploading directory.
 */
package com.mm.rifle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.mm.rifle.http.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashUploader {
    /**
     * Set by uploadPendingCrashes before a scan; the connectivity receiver reads it so it does not
     * start a second scan while one is running.
     */
    private static AtomicBoolean uploading = new AtomicBoolean(false);

    /**
     * Returns true only when the zip was uploaded and accepted. Any Throwable is logged and turned
     * into false, so callers never see an exception from here.
     */
    public static boolean uploadCrash(final File crashDir) {
        try {
            if (!crashDir.isDirectory()) {
                Logger.info("uploadCrashSync failed, error crash dir");
                return false;
            }
            File uploadingDir = CrashUtils.getUploadingDir();
            BasicInfo basicInfo = CrashUtils.readBasicInfo(crashDir);
            // When basic info can't be read the record can't be typed or named, so it is dropped
            // instead of being kept for later scans.
            if (basicInfo == null) {
                Logger.info("basic info is null, upload crash failed");
                CrashUtils.deleteRecursively(crashDir);
                return false;
            }
            CrashType crashType = CrashType.parse(basicInfo.getCrashType());
            // The name is type_recordKey_md5(path). uploadPendingCrashes later splits on '_' and
            // parses the first part back into a CrashType, so the type has to come first. Hashing
            // the path keeps names distinct per record directory.
            String fileName = crashType.toString() + "_" + basicInfo.getRecordKey() + "_" + CrashUtils.md5(crashDir.getAbsolutePath());
            File zipFile = new File(uploadingDir, fileName + ".zip");
            // A zip left by an earlier attempt for the same directory is replaced rather than
            // reused.
            if (zipFile.exists()) {
                zipFile.delete();
            }
            ZipOutputStream zos = null;
            try {
                zos = new ZipOutputStream(new FileOutputStream(zipFile));
                long start = System.currentTimeMillis();
                FileZipper.addToZip(crashDir, zos, "crash", true);
                Logger.info("compress log file time: %s", System.currentTimeMillis() - start);
            } catch (Throwable error) {
                Logger.printError(error);
                // On a zip failure the method returns before the source directory is deleted, so a
                // later scan can try this record again.
                return false;
            } finally {
                if (zos != null) {
                    try {
                        zos.close();
                    } catch (IOException error) {
                        Logger.printError(error);
                    }
                }
            }
            if (!zipFile.exists()) {
                return false;
            }
            String name = crashDir.getName();
            // The source is deleted before the network call. From here on the zip is the only
            // copy, and the second loop of uploadPendingCrashes picks it up if this upload fails.
            CrashUtils.deleteRecursively(crashDir);
            long start = System.currentTimeMillis();
            long size = zipFile.length();
            boolean result = uploadWithRetry(zipFile, crashType, 1, true);
            Logger.info("upload zip(%d) file %s cost time: %d", size, name, System.currentTimeMillis() - start);
            return result;
        } catch (Throwable error) {
            Logger.printError(error);
            return false;
        }
    }

    /**
     * Recursive. Each failure calls again with retryCount - 1 until retryCount is 0 or less, so
     * retryCount n means at most n + 1 requests; with 1: fail, call with 0, fail, return false.
     * Success needs an HTTP success response whose JSON body has code 10000 or 10005, and a body
     * that isn't JSON counts as a failure. When remove is true an accepted file is deleted.
     */
    private static boolean uploadWithRetry(File uploadFile, CrashType crashType, int retryCount, boolean remove) {
        Logger.info("perform upload crash, type: %s, retry count: %d", crashType.toString(), retryCount);
        Response response = CrashApi.uploadCrash(uploadFile, crashType);
        boolean uploadSuccess = false;
        if (response != null && response.isSuccessful() && !TextUtils.isEmpty(response.getBody())) {
            try {
                JSONObject object = new JSONObject(response.getBody());
                int code = object.getInt("code");
                switch (code) {
                    case 10000:
                    case 10005:
                        uploadSuccess = true;
                        break;
                }
            } catch (JSONException e) {
                Logger.printError(e);
            }
        }
        if (uploadSuccess) {
            if (remove) {
                uploadFile.delete();
            }
            return true;
        }
        if (retryCount <= 0) {
            return false;
        }
        return uploadWithRetry(uploadFile, crashType, retryCount - 1, remove);
    }

    /**
     * Returns at once; the whole scan runs on TaskExecutor.
     */
    public static void uploadPendingCrashes() {
        TaskExecutor.post(new Runnable() {
            @Override
            public void run() {
                if (!NetworkUtil.isNetworkAvailable(Config.appContext)) {
                    final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                    // The receiver unregisters itself once it sees a scan running, or once the
                    // network is back and it starts a new scan. Otherwise it stays registered for
                    // the next broadcast.
                    Config.appContext.registerReceiver(new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (CrashUploader.uploading.get()) {
                                Config.appContext.unregisterReceiver(this);
                            }
                            if (NetworkUtil.isNetworkAvailable(context) && !CrashUploader.uploading.get()) {
                                Config.appContext.unregisterReceiver(this);
                                uploadPendingCrashes();
                            }
                        }

                    }, filter);
                    return;
                }
                // getAndSet checks and claims the flag in one atomic step, so only one scan gets
                // past this point.
                if (CrashUploader.uploading.getAndSet(true)) {
                    return;
                }
                // The layout is crash/<type>/<process>/<record>, as built by CrashUtils.
                final File crashDir = CrashUtils.getCrashDir();
                File[] crashTypeDirs = crashDir.listFiles();
                if (crashTypeDirs == null || crashTypeDirs.length == 0) {
                    return;
                }
                Logger.info("-->  start upload origin files");
                for (File crashTypeDir : crashTypeDirs) {
                    File[] processDirs = crashTypeDir.listFiles();
                    if (processDirs == null || processDirs.length == 0) {
                        continue;
                    }
                    for (File processDir : processDirs) {
                        File[] recordDirs = processDir.listFiles();
                        if (recordDirs == null || recordDirs.length == 0) {
                            continue;
                        }
                        for (File recordDir : recordDirs) {
                            // Only records with a .auth marker are uploaded; others are skipped
                            // and stay on disk.
                            File authFile = new File(recordDir, ".auth");
                            if (!authFile.exists()) {
                                continue;
                            }
                            String name = recordDir.getName();
                            boolean result = uploadCrash(recordDir);
                            Logger.info("==> %s : %b", name, result);
                        }
                    }
                }
                File[] uploadingFiles = CrashUtils.getUploadingDir().listFiles();
                if (uploadingFiles == null || uploadingFiles.length <= 0) {
                    return;
                }
                Logger.info("--> start upload zip files");
                for (File uploadingFile : uploadingFiles) {
                    String name = uploadingFile.getName();
                    // Anything in the uploading directory that isn't a zip is deleted.
                    if (!name.endsWith(".zip")) {
                        if (uploadingFile.isDirectory()) {
                            CrashUtils.deleteRecursively(uploadingFile);
                        } else if (uploadingFile.exists()) {
                            uploadingFile.delete();
                        }
                        continue;
                    }
                    String[] split = name.split("_");
                    // A name without '_', such as "abc.zip", splits into one part and has no type
                    // prefix, so the file is deleted instead of uploaded.
                    if (split.length <= 1) {
                        if (uploadingFile.isDirectory()) {
                            CrashUtils.deleteRecursively(uploadingFile);
                        } else if (uploadingFile.exists()) {
                            uploadingFile.delete();
                        }
                        continue;
                    }
                    // split[0] is the CrashType text that uploadCrash put at the front of the
                    // name.
                    boolean uploadResult = uploadWithRetry(uploadingFile, CrashType.parse(split[0]), 1, true);
                    Logger.info("==> %s : %b", name, uploadResult);
                }
            }
        });
    }
}
