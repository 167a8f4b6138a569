package org.soldanex.memory;

import android.os.StatFs;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * File, history and shell helpers for MainActivity. The native library reads storagePath too.
 */
public class Helper {

    private static final String TAG = "EPC(>_<)";

    private static String storagePath;

    public static void setStoragePath(String path) {
        storagePath = path;
    }

    /**
     * Bytes available to the app on the storage path.
     */
    public static long getFreeSpaceAuto() {
        StatFs statFs = new StatFs(storagePath);
        return statFs.getAvailableBytes();
    }

    /**
     * One file per tab id and slot: slot 0 holds the log text, slot 1 the last result.
     */
    public static void WriteHistory(int id, int slot, String text) {
        try {
            FileOutputStream out = new FileOutputStream(storagePath + "/history_" + id + "_" + slot + ".txt");
            out.write(text.getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            Log.e(TAG, "WriteHistory", e);
        }
    }

    public static String LoadHistory(int id, int slot) {
        return loadSYS(storagePath + "/history_" + id + "_" + slot + ".txt");
    }

    /**
     * Reads to the end, so /proc files (which report size 0) work too; "" when it can't be read.
     */
    public static String loadSYS(String path) {
        try {
            FileInputStream in = new FileInputStream(path);
            String text = readAll(in);
            in.close();
            return text;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getLineFromMutiline(String text, String key) {
        for (String line : text.split("\n")) {
            if (line.contains(key))
                return line;
        }
        return "";
    }

    public static String shellExec(String cmd) {
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            String text = readAll(process.getInputStream());
            process.waitFor();
            return text;
        } catch (Exception e) {
            Log.e(TAG, "shellExec " + cmd, e);
            return "";
        }
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
