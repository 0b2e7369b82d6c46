package com.alvazo.net;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands cache files to other apps: content://com.alvazo.net.img/cam.jpg is the camera's output
 * file, opened in the mode asked so that the camera can write it, and
 * content://com.alvazo.net.share/<name> is the last shareFile payload, read-only, under that name.
 */
public class CacheProvider extends ContentProvider {
  boolean img(Uri u){ return "com.alvazo.net.img".equals(u.getAuthority()); }
  File file(Uri u){
    if(img(u)) return new File(getContext().getCacheDir(),"cam.jpg");
    return new File(new File(getContext().getCacheDir(),"share"),"f.bin");
  }
  @Override public boolean onCreate(){ return true; }
  @Override public ParcelFileDescriptor openFile(Uri u,String mode) throws FileNotFoundException{
    return ParcelFileDescriptor.open(file(u), img(u)? ParcelFileDescriptor.parseMode(mode) : ParcelFileDescriptor.MODE_READ_ONLY);
  }
  @Override public Cursor query(Uri u,String[] proj,String sel,String[] args,String sort){
    MatrixCursor c=new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE});
    c.addRow(new Object[]{u.getLastPathSegment(),file(u).length()});
    return c;
  }
  @Override public String getType(Uri u){ return null; }
  @Override public Uri insert(Uri u,ContentValues v){ return null; }
  @Override public int delete(Uri u,String s,String[] a){ return 0; }
  @Override public int update(Uri u,ContentValues v,String s,String[] a){ return 0; }
}
