package com.mm.rifle;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.mm.mdata.MData;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashUtils {
    private static String cachedModel;
    private static String cachedManufacturer;
    private static String cachedCrashDir;
    private static String cachedProcessName;
    private static String cachedMmuid;
    private static long cachedTotalMemory = -1;

    public static String getModel() {
        if (!TextUtils.isEmpty(cachedModel)) {
            return cachedModel;
        }

        if (TextUtils.isEmpty(Build.MODEL)) {
            return "unknown";
        }
        return hasControlChars(Build.MODEL) ? encodeUrl(Build.MODEL) : Build.MODEL;
    }

    public static String getManufacturer() {
        if (!TextUtils.isEmpty(cachedManufacturer)) {
            return cachedManufacturer;
        }

        String manufacturer = Build.MANUFACTURER;
        if (TextUtils.isEmpty(manufacturer)) {
            manufacturer = "unknow manufacturer";
        }
        return hasControlChars(manufacturer) ? encodeUrl(manufacturer) : manufacturer;
    }

    private static String encodeUrl(String input) {

        try {
            return URLEncoder.encode(input, "UTF-8");
        } catch (Exception e) {
            return "momo";
        }
    }

    private static boolean hasControlChars(String input) {
        if (!TextUtils.isEmpty(input)) {
            for (char c : input.toCharArray()) {
                if (c <= 31 || c >= 127) {
                    // 只要包含一个非打印字符，则认为是乱码
                    return true;
                }
            }
        }
        return false;
    }

    private static String readProcessName(Context context) {
        String defaultName = "unknownProcess";
        int pid = android.os.Process.myPid();
        if (context == null || pid <= 0) {
            return defaultName;
        }

        //let's try ActivityManager first
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            try {
                List<ActivityManager.RunningAppProcessInfo> appProcesses = manager.getRunningAppProcesses();
                if (appProcesses != null) {
                    ActivityManager.RunningAppProcessInfo processInfo = null;
                    for (ActivityManager.RunningAppProcessInfo pi : appProcesses) {
                        if (pi.pid == pid) {
                            processInfo = pi;
                            break;
                        }
                    }
                    if (processInfo != null) {
                        return processInfo.processName;
                    }
                }
            } catch (Exception e) {
                //ignore
            }
        }

        FileInputStream inputStream = null;
        //or try to read process name manually
        byte[] buffer = new byte[128];
        try {
            inputStream = new FileInputStream("/proc/" + pid + "/cmdline");
            int len = inputStream.read(buffer);
            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    // cmdline 会有结束符\u0000
                    if ((buffer[i] & 0xFF) > 0x80 || buffer[i] <= 0) {
                        len = i;
                        break;
                    }
                }
                return new String(buffer, 0, len);
            }
        } catch (Exception e) {
            //ignore
        } finally {
            closeQuietly(inputStream);
        }

        return defaultName;
    }

    public static String getProcessName(Context context) {
        if (cachedProcessName != null) {
            return cachedProcessName;
        }

        cachedProcessName = readProcessName(context);
        return cachedProcessName;
    }

    public static String getVersionCode(Context context, UserStrategy strategy) {
        if (strategy != null && strategy.getVersionCode() != null
                && !strategy.getVersionCode().trim().equals("")) {
            return strategy.getVersionCode();
        }
        PackageManager packageManager = context.getPackageManager();
        String versionCode = "unknown";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            Logger.printError(e);
        }

        return versionCode;
    }

    public static String getVersionName(Context context, UserStrategy strategy) {
        if (strategy != null && strategy.getVersionName() != null
                && !TextUtils.isEmpty(strategy.getVersionName().trim())
                && !TextUtils.isEmpty(strategy.getVersionCode())) {
            return strategy.getVersionName() + "(" + strategy.getVersionCode() + ")";
        }
        PackageManager packageManager = context.getPackageManager();
        String versionName = "unknown";
        String versionCode = "unknown";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = packageInfo.getLongVersionCode() + "";
            } else {
                versionCode = packageInfo.versionCode + "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.printError(e);
        }

        return versionName + "(" + versionCode + ")";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    public static String getCrashCollectorDir(Context context) {
        if (cachedCrashDir == null) {
            File crashDir = context.getDir("crash_collector_", Context.MODE_PRIVATE);
            cachedCrashDir = crashDir.getAbsolutePath();
        }
        return cachedCrashDir;
    }

    public static final String sanitizeFileName(String fileName) {
        return Pattern.compile("[\\s\\\\/:\\*\\?\\\"<>\\|]").matcher(fileName).replaceAll("_");
    }

    public static void writeFile(File outputFile, String content) throws IOException {
        writeFile(outputFile, content, false);
    }

    public static void writeFile(File outputFile, String content, boolean append) throws IOException {
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(outputFile, append);
            stream.write(content.getBytes(Charset.forName("UTF-8")));
        } catch (IOException error) {
            Logger.printError(error);
            throw error;
        } finally {
            closeQuietly(stream);
        }
    }

    public static void closeQuietly(Closeable target) {
        closeQuietly(new Closeable[]{target});
    }

    public static void closeQuietly(Closeable... targets) {
        if (targets == null) {
            return;
        }
        for (Closeable target : targets) {
            if (target != null) {
                try {
                    target.close();
                } catch (IOException error) {
                    //ignore
                }
            }
        }
    }

    public static void moveFile(File fromFile, File toFile) throws IOException {

        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(fromFile);
            output = new FileOutputStream(toFile);
            int len;
            byte[] buffer = new byte[2048];
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
            fromFile.delete();
        } finally {
            closeQuietly(input, output);
        }
    }

    public static File getBaseDir() {
        File baseDir = new File(Config.baseDir);
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }
        return baseDir;
    }

    public static File getCrashDir() {
        File crashDir = new File(Config.baseDir, "crash");
        if (!crashDir.exists()) {
            crashDir.mkdirs();
        }
        return crashDir;
    }

    public static File getCrashTypeDir(int crashType) {
        String dirName = "other";
        switch (crashType) {
            case 1:
                dirName = "java";
                break;
            case 2:
                dirName = "native";
                break;
            case 3:
                dirName = "exception";
                break;
        }
        File crashTypeDir = new File(getCrashDir(), dirName);
        if (!crashTypeDir.exists()) {
            crashTypeDir.mkdirs();
        }
        return crashTypeDir;
    }

    public static File createCrashRecordDir(int crashType) {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String sign = format.format(new Date());
        final File dir = new File(getProcessDir(getCrashTypeDir(crashType)), sanitizeFileName(sign));
        if (!dir.mkdirs()) {
            Logger.info("create crash root dir error");
            return null;
        }
        return dir;
    }

    public static File getProcessDir(File typeDir) {
        File processDir = new File(typeDir, sanitizeFileName(getProcessName(Config.appContext)));
        if (!processDir.exists()) {
            processDir.mkdirs();
        }
        return processDir;
    }

    public static File getLogsDir() {
        File logsDir = new File(getBaseDir(), "logs");
        if (!logsDir.exists()) {
            logsDir.mkdirs();
        }
        return getProcessDir(logsDir);
    }

    public static File getUploadingDir() {
        File uploadingDir = new File(getBaseDir(), "uploading");
        if (!uploadingDir.exists()) {
            uploadingDir.mkdirs();
        }
        return uploadingDir;
    }

    @SuppressLint("MissingPermission")
    public static String getMmuid(Context ctx) {
        if (!TextUtils.isEmpty(cachedMmuid)) {
            return cachedMmuid;
        }
        cachedMmuid = MData.getMmuid(ctx);
        return cachedMmuid;

    }

    public static String md5(String data) {
        if (TextUtils.isEmpty(data)) {
            return "";
        }
        String md5;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data.getBytes());
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                StringBuilder tmp = new StringBuilder(Integer.toHexString(digest[i] & 0xFF));
                while (tmp.length() < 2) tmp.insert(0, "0");
                sb.append(tmp);
            }
            md5 = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            md5 = data;
        }

        return md5;
    }

    public static void deleteRecursively(File root) {
        if (root == null) {
            return;
        }
        File[] children = root.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteRecursively(child);
                } else {
                    child.delete();
                }
            }
        }
        root.delete();
    }

    public static boolean isAppInForeground(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcessInfoList = activityManager.getRunningAppProcesses();
            if (appProcessInfoList == null) {
                return false;
            }
            for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfoList) {
                if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.printError(e);
        }

        return false;
    }

    public static String readMappingMd5(Context context) {
        if (isDebuggable(context)) {
            // 可调试的包不读取混淆映射的 MD5
            return "";
        }

        AssetManager am = context.getAssets();
        try {
            InputStream is = am.open("rifle_config.json");
            BufferedInputStream bis = null;
            ByteArrayOutputStream baos = null;
            try {
                bis = new BufferedInputStream(is);
                baos = new ByteArrayOutputStream();
                int len;
                byte[] buffer = new byte[4096];
                while ((len = bis.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                String config = new String(baos.toByteArray());
                JSONObject jsonObject = new JSONObject(config);
                return jsonObject.optString("mappingMD5");
            } catch (IOException e) {
                Logger.printError(e);
                throw e;
            } catch (JSONException e) {
                Logger.printError(e);
                throw e;
            } finally {
                closeQuietly(bis, baos);
            }
        } catch (IOException e) {
            Logger.printError(e);
        } catch (JSONException e) {
            Logger.printError(e);
        }
        return "";
    }

    public static boolean isDebuggable(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo == null) {
                return false;
            }
            return (ApplicationInfo.FLAG_DEBUGGABLE & packageInfo.applicationInfo.flags) != 0;
        } catch (Exception e) {
            Logger.printError(e);
        }

        return false;
    }

    public static BasicInfo readBasicInfo(File crashDir) {
        File basicInfoFile = new File(crashDir, "basic.json");
        try {
            String basicInfo = readFileToString(basicInfoFile);
            return new BasicInfo(basicInfo);
        } catch (IOException e) {
            Logger.printError(e);
            return null;
        }
    }

    public static String readFileToString(File file) throws IOException {
        if (!file.exists()) {
            return "";
        }
        BufferedInputStream bis = null;
        ByteArrayOutputStream baos = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            baos = new ByteArrayOutputStream();
            int len;
            byte[] buffer = new byte[4096];
            while ((len = bis.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            return new String(baos.toByteArray());
        } catch (IOException e) {
            Logger.printError(e);
            throw e;
        } finally {
            closeQuietly(bis, baos);
        }
    }

    public static int getInternalFreePercent() {
        try {
            File root = Environment.getDataDirectory();
            StatFs statFs = new StatFs(root.getPath());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return (int) ((statFs.getAvailableBlocksLong() * 100.0F) / statFs.getBlockCountLong());
            } else {
                return (int) ((statFs.getAvailableBlocks() * 100.0F) / statFs.getBlockCount());
            }
        } catch (Throwable throwable) {
            Logger.printError(throwable);
        }

        return -1;
    }

    public static int getExternalFreePercent() {
        try {
            File root = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(root.getPath());
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? (int) ((statFs.getAvailableBlocksLong() * 100.0F) / statFs.getBlockCountLong()) : (int) ((statFs.getAvailableBlocks() * 100.0F) / statFs.getBlockCount());
        } catch (Throwable t) {
            Logger.printError(t);
            return -1;
        }
    }

    public static int getOrientation(Context context) {
        Configuration cfg = context.getResources().getConfiguration();
        if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return 2;
        } else {
            return 1;
        }
    }

    public static synchronized long getTotalMemory() {
        if (cachedTotalMemory == -1) {
            long totalMemSize = 0;
            String memInfo = readMemInfoValue(new File("/proc/meminfo"), "MemTotal");
            if (!TextUtils.isEmpty(memInfo)) {
                memInfo = memInfo.toUpperCase(Locale.US);

                try {
                    if (memInfo.endsWith("KB")) {
                        totalMemSize = parseMemValue(memInfo, "KB", 1024);
                    } else if (memInfo.endsWith("MB")) {
                        totalMemSize = parseMemValue(memInfo, "MB", 1048576);
                    } else if (memInfo.endsWith("GB")) {
                        totalMemSize = parseMemValue(memInfo, "GB", 1073741824);
                    } else {
                        Logger.info("Unexpected meminfo format while computing RAM: %s", memInfo);
                    }
                } catch (NumberFormatException e) {
                    Logger.info("Unexpected meminfo format while computing RAM: %s\n%s", memInfo, Log.getStackTraceString(e));
                }
            }

            cachedTotalMemory = totalMemSize;
        }

        return cachedTotalMemory;
    }

    public static String readMemInfoValue(File file, String key) {
        String mem = null;
        if (file.exists()) {
            BufferedReader bufferedReader = null;
            try {
                String line;
                String[] strArr;
                bufferedReader = new BufferedReader(new FileReader(file), 1024);
                do {
                    line = bufferedReader.readLine();
                    if (line == null) {
                        return mem;
                    }
                    strArr = Pattern.compile("\\s*:\\s*").split(line, 2);
                } while (strArr.length <= 1 || !strArr[0].equals(key));
                mem = strArr[1];
            } catch (Exception e) {
                Logger.printError(e);
            } finally {
                closeWithMessage(bufferedReader, "Failed to close system file reader.");
            }
        }
        return mem;
    }

    public static void closeWithMessage(Closeable closeable, String errorMsg) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Logger.printError(e);
            }
        }
    }

    static long parseMemValue(String value, String units, int scalar) {
        return Long.parseLong(value.split(units)[0].trim()) * scalar;
    }

    public static long getAvailMemory(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            return memoryInfo.availMem;
        } catch (Throwable throwable) {
            Logger.printError(throwable);
        }
        return -1L;
    }
}
