/*
 * Asks the system media scanner to index files, either by sending scan-file broadcasts or through
 * MediaScannerConnection with an audio MIME type. The directory variants go one level deep: each
 * direct child is handled, and subdirectories are not walked. A single shared ScanSdReceiver is
 * registered and unregistered on the application context, and it only logs when the scanner starts
 * or finishes.
 */
package com.norvidor.ble.fastcon.light.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.norvidor.ble.fastcon.light.bean.SimpleCallback;
import com.norvidor.ble.fastcon.light.helper.recorder.utils.Logger;

import java.io.File;

public class EMediaSyncUtils {

    public static final String TAG = "jyq_mp3";

    public static final String ACTION_MEDIA_SCANNER_SCAN_DIR = "android.intent.action.MEDIA_SCANNER_SCAN_DIR";
    /**
     * One receiver instance is shared by all callers, so each registerScanSdcard needs a matching
     * unregisterScanSdcard; unregistering a receiver that is not registered makes Android throw
     * IllegalArgumentException.
     */
    private static ScanSdReceiver scanSdReceiver = new ScanSdReceiver();

    public EMediaSyncUtils() {
    }

    /**
     * 扫描指定的文件，通知系统将文件更新到系统中
     */
    public static void scanSdCard(Context cxt, String path) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path)));
        cxt.sendBroadcast(intent);
    }


    /**
     * 注册扫描Sdcard广播
     */
    public static void registerScanSdcard() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // Scanner start and finish broadcasts carry a file: URI, so without this scheme the filter
        // would not match them.
        filter.addDataScheme("file");
        EAppUtils.getApp().registerReceiver(scanSdReceiver, filter);
    }

    /**
     * 反注册扫描Sdcard广播
     */
    public static void unregisterScanSdcard() {
        EAppUtils.getApp().unregisterReceiver(scanSdReceiver);
    }

    /**
     * For a directory, broadcasts each direct child and then the directory itself; for a file,
     * broadcasts it through mediaScanBroadcast and again at the end. A null listFiles result, as
     * for an unreadable directory, skips the children.
     */
    public static void mediaScanBroadcastDir(File dir) {
        if (dir.isDirectory()) {// 处理目录
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    mediaScanBroadcast(files[i]);
                }
            }
        } else {
            mediaScanBroadcast(dir);
        }
        // The scanner reads the path of a file: URI, as scanSdCard sends it.
        Uri fileUrl = Uri.fromFile(dir);
        if (fileUrl != null) {
            ELogUtils.w(TAG, "fileUrl:  " + fileUrl.toString());
            Intent updateIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUrl);
            EAppUtils.getApp().sendBroadcast(updateIntent);
        }
    }

    /**
     * 通知系统扫描单个文件
     */
    public static void mediaScanBroadcast(File scannerFile) {
        Uri fileUrl = Uri.fromFile(scannerFile);
        if (fileUrl != null) {
            ELogUtils.w(TAG, "fileUrl:  " + fileUrl.toString());
            Intent updateIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUrl);
            EAppUtils.getApp().sendBroadcast(updateIntent);
        }
    }

    /**
     * The callback fires once per scanned file with a null argument, e.g. a directory with three
     * files gives three calls. When listFiles returns null, nothing is scanned and the callback is
     * never called.
     */
    public static void mediaScan(Context context, File scannerFile, SimpleCallback<String> callback) {
        if (scannerFile.isDirectory()) {// 处理目录
            File[] files = scannerFile.listFiles();
            if (files == null) {
                Logger.e(TAG, "mediaScan files is null：%s", scannerFile.getAbsolutePath());
                return;
            }
            for (int i = 0; i < files.length; i++) {
                mediaScan(context, files[i].getAbsolutePath(), callback);
            }
        } else {
            mediaScan(context, scannerFile.getAbsolutePath(), callback);
        }
    }

    //扫描指定文件的信息
    private static void mediaScan(Context context, String scannerFile, SimpleCallback<String> callback) {
        // Scanning is asynchronous: onScanCompleted runs later, its uri is null when the scan
        // failed, and the callback is invoked either way.
        MediaScannerConnection.scanFile(context, new String[]{scannerFile},
                new String[]{"audio/*"},
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        ELogUtils.d(TAG, "file " + path + " was scanned successfully: " + uri);
                        if (callback != null) {
                            callback.onCallback(null);
                        }
                    }
                });
    }

    //广播接收者

    public static class ScanSdReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only logs the action; no other state changes.
            String action = intent.getAction();
            ELogUtils.d(TAG, "action = " + action);
            if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
                ELogUtils.d(TAG, "action = ACTION_MEDIA_SCANNER_STARTED");
            } else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
                ELogUtils.d(TAG, "action = ACTION_MEDIA_SCANNER_FINISHED");
            }
        }

    }

}
