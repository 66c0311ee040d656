/*
 * Turns a Uri into a filesystem path string, returning null when none is found. Document Uris are
 * split by provider authority: external-storage ids are mapped to storage paths, and download ids
 * are used raw or looked up. Media ids are looked up only for audio; other types show a toast
 * instead. Plain content Uris go through getAbsPath, which reads the MediaStore DATA column of the
 * first matching row, and file Uris yield their own path.
 */
package com.dorvevik.mixmusic;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

/**
 * 路径解析
 */

public class ResolveUri {
    public static String ResolveUriToPath(Context mContext, Uri uri) {
        String filePath = null;
        if (DocumentsContract.isDocumentUri(mContext, uri)) {
            if (isExternalStorageDocument(uri)) {//如果是ExternalStorageProvider
                String docId = DocumentsContract.getDocumentId(uri);
                // An id like "primary:Music/a.mp3" splits into volume and relative path. "primary"
                // maps to the external storage directory; any other volume, such as "SD01", gives
                // /storage/SD01/Music/a.mp3.
                String[] split = docId.split(":");
                if ("primary".equalsIgnoreCase(split[0])) {
                    filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                } else {
                    filePath = "/storage/" + split[0] + "/" + split[1];
                }
            } else if (isDownloadUri(uri)) {//如果是DownloadsProvider
                String id = DocumentsContract.getDocumentId(uri);
                if (id.startsWith("raw:")) {//id为文件路径
                    // Both prefixes are four characters long, so substring(4) leaves just the path
                    // or the media-store id.
                    filePath = id.substring(4);
                } else if (id.startsWith("msf:")) {//id为媒体库中的编号
                    filePath = getAbsPath(mContext, MediaStore.Files.getContentUri("external"), "_id=?", new String[]{id.substring(4)});
                } else {
                    // Any other id is parsed as a long; a non-numeric id throws
                    // NumberFormatException here.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    filePath = getAbsPath(mContext, contentUri, null, null);
                }
            } else if (isMediaUri(uri)) {//如果是MediaProvider
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                Uri contentUri = null;
                String type = split[0];
                if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    // Any non-audio media type shows a toast and returns null without a query.
                    Toast.makeText(mContext, "请选择MP3文件", Toast.LENGTH_SHORT).show();
                    return null;
                }
                String selection = "_id=?";
                String[] selectionArgs = new String[]{split[1]};
                filePath = getAbsPath(mContext, contentUri, selection, selectionArgs);
            } else {//其他Provider，取解码后Uri的最后一段作为路径
                String[] split = Uri.decode(uri.toString()).split("//", 3);
                filePath = "/" + split[split.length - 1];
            }
        } else {
            // Schemes other than content and file leave filePath null.
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                filePath = getAbsPath(mContext, uri, null, null);
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                filePath = uri.getPath();
            }
        }
        return filePath;
    }

    /**
     * @param uri
     * @return 是否是ExternalStorageProvider
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri
     * @return 是否是DownloadsProvider
     */
    public static boolean isDownloadUri(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri
     * @return 是否是MediaProvider
     */
    public static boolean isMediaUri(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static String getAbsPath(Context mContext, Uri uri, String selection, String[] selectionArgs) {
        Log.d("CCD", "getAbsPath: ");
        String filePath = null;
        String data = MediaStore.MediaColumns.DATA;
        // Projects only the DATA column; selection and its arguments may both be null, in which
        // case the Uri alone picks the rows.
        Cursor cursor = mContext.getContentResolver().query(uri, new String[]{data}, selection, selectionArgs, null);
        // Only the first row is read. The cursor is closed in both branches, and null is returned
        // when there is no cursor or no row.
        if (cursor != null && cursor.moveToFirst()) {
            filePath = cursor.getString(cursor.getColumnIndexOrThrow(data));
            if (cursor != null) {
                cursor.close();
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
        return filePath;
    }
}
