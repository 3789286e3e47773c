/*
 * Converts a picked content or file Uri into an absolute filesystem path, or null when no path can
 * be found. resolvePath handles document Uris from three provider authorities (external storage,
 * downloads, media), which it tells apart with the is*Document helpers, as well as plain content
 * Uris and file Uris. Every branch that needs a provider goes through queryDataPath, which reads
 * the MediaStore DATA column of the first matching row. The class holds no state, and all of its
 * methods are static.
 */
package com.jalnerel.onecut.test;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.syretor.android.framework.util2.LogWriter;

public final class FilePathResolver {

    /**
     * 根据Uri转成文件地址
     */
    public static String resolvePath(Context context, Uri uri) {
        // Document Uris are routed by authority. One whose authority matches none of the three, or
        // an external storage id whose volume is not primary, falls through to the final null.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                // The id is split at ':' into volume and relative path, e.g. primary:Movies/a.mp4
                // gives the external storage directory followed by /Movies/a.mp4.
                String[] split = docId.split(":");
                String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                String id = DocumentsContract.getDocumentId(uri);
                // The downloads document id must be numeric. Any other id yields null.
                long numericId;
                try {
                    numericId = Long.valueOf(id);
                } catch (NumberFormatException e) {
                    return null;
                }
                // The numeric id becomes the last path segment of the public downloads content
                // Uri, and that row's data column is queried.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), numericId);
                return queryDataPath(context, contentUri, null, null);
            } else if (isMediaDocument(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                String type = split[0];
                Uri contentUri = null;
                // The part before ':' picks the MediaStore table and the part after it is the row
                // id, e.g. image:31 queries the images table for _ID 31.
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type) || "videoController".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                String selection = MediaStore.Images.Media._ID + "=?";// BaseColumns._ID
                String[] selectionArgs = new String[]{split[1]};
                return queryDataPath(context, contentUri, selection, selectionArgs);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Non-document content Uris are queried directly with no selection, so the first row's
            // data column is the answer.
            return queryDataPath(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        return null;
    }

    /**
     * Queries uri for the DATA column alone and returns the first row's value. It returns null
     * when the cursor is null or empty, or when the query throws; the exception is caught and its
     * stack trace printed rather than passed to the caller.
     */
    private static String queryDataPath(Context context, Uri uri, String selection, String[] selectionArgs) {
        String data = null;
        String column = MediaStore.MediaColumns.DATA;
        String[] projection = new String[]{column};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(column);
                data = cursor.getString(index);
            }
        } catch (Exception e) {
            new StringBuilder("e ").append(e.toString());
            LogWriter.logCallSite();
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }

        return data;
    }

    /**
     * 是否外部存储设备
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * 是否下载设备
     */
    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * 是否多媒体设备
     */
    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

}
