/*
 * Stand-in for the maker's resource helper (its utility library cannot be used here): resources
 * looked up by name (0 when absent), the SDK's cache folder and text length rules.
 */
package com.mob.tools.utils;

import android.content.Context;

import java.io.File;

public class R {

    public static int getStringRes(Context context, String name) {
        return getRes(context, "string", name);
    }

    public static int getBitmapRes(Context context, String name) {
        return getRes(context, "drawable", name);
    }

    public static int getPluralsRes(Context context, String name) {
        return getRes(context, "plurals", name);
    }

    private static int getRes(Context context, String type, String name) {
        return context == null ? 0 : context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** A folder under the app's cache: the SDK's own, or its sub-folder when sub is not null. */
    public static String getCachePath(Context context, String sub) {
        File dir = new File(context.getCacheDir(), sub == null ? "milalia" : "milalia/" + sub);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static void clearCache(Context context) {
        deleteFilesInFolder(new File(getCachePath(context, null)));
    }

    /** Deletes what the folder holds; the folder stays. */
    public static void deleteFilesInFolder(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteFilesInFolder(f);
                }
                f.delete();
            }
        }
    }

    /** Bytes of a file, or of everything under a folder. */
    public static long getFileSize(String path) {
        File file = new File(path);
        File[] files = file.listFiles();
        if (files == null) {
            return file.length();
        }
        long size = 0;
        for (File f : files) {
            size += getFileSize(f.getAbsolutePath());
        }
        return size;
    }

    /** Length counting a CJK character as 2 and any other as 1. */
    public static int getTextLengthInWord(String text) {
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(text.charAt(i));
            boolean cjk = block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                    || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                    || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
            length += cjk ? 2 : 1;
        }
        return length;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
