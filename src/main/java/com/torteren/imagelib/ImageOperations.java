/*
 * Static helpers for photos: reading orientation, rotating, scaling, stamping text, writing JPEG
 * or PNG files, managing a folder on external storage, and firing gallery-scan and share intents.
 * saveImage is the main pipeline. It decodes a file, optionally caps the longest side at 2048,
 * then rotates, applies an ImageEffect, stamps labels, writes a JPEG and can delete the source.
 * Several methods recycle the bitmap they are given once they have a new one, so callers must use
 * the returned bitmap and not the argument. Most errors, OutOfMemoryError included, are swallowed
 * and reported as null, false or 0.
 */
package com.torteren.imagelib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ImageOperations {
    
    /**
     * Content URIs read MediaStore's ORIENTATION column from the first row, and an empty cursor
     * gives 0. File URIs read the EXIF orientation tag, and an IOException gives 0. Any other
     * scheme also gives 0.
     */
    public static float rotationForImage(Context context, Uri uri) {
        if (uri.getScheme().equals("content")) {
            String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};
            Cursor c = context.getContentResolver().query(uri, projection, null, null, null);
            try {
                if (c.moveToFirst()) {
                    return c.getInt(0);
                }
            } finally {
                c.close();
            }
        } else if (uri.getScheme().equals("file")) {
            try {
                return exifOrientationToDegrees(new ExifInterface(uri.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
            } catch (IOException e) {
                return 0f;
            }
        }
        
        return 0f;
    }
    
    /**
     * Only ROTATE_90, ROTATE_180 and ROTATE_270 map to degrees; NORMAL, the flip and transpose
     * codes, and any unknown value all give 0.
     */
    private static float exifOrientationToDegrees(int exifOrientation) {
        if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { 
            return 90; 
        } else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  
            return 180; 
        } else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  
            return 270; 
        }           
        return 0; 
    } 
    
    /**
     * Rotates the view's bitmap about its centre. createBitmap with the matrix sizes the result to
     * the rotated bounds, so 400x300 turned 90 degrees becomes 300x400. Only OutOfMemoryError is
     * caught; a drawable that is not a BitmapDrawable throws ClassCastException to the caller.
     */
    public static void rotateImage(ImageView mImageView, int degrees) {
        try {
            Bitmap b = ((BitmapDrawable) mImageView.getDrawable()).getBitmap();
    
            if (degrees != 0 && b != null) {
                
                Matrix m = new Matrix();
    
                m.setRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
            
                Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
    
                // The old bitmap is recycled only after the new one exists, and the view is
                // switched right away so it never draws a recycled bitmap.
                if (b != b2) {
                    b.recycle();
                    b = b2;
                    mImageView.setImageBitmap(b);
                }
            }
        } catch (OutOfMemoryError ex) {
            
        }
    }
    
    /**
     * Returns the rotated bitmap and recycles the input. It returns null when degrees is 0, b is
     * null, memory runs out or createBitmap hands back the same object. In those cases the input
     * is not recycled, so a null result still leaves b usable.
     */
    public static Bitmap rotateImage(Bitmap b, int degrees) {
        
        if (degrees != 0 && b != null) {
            try {
                Matrix m = new Matrix();
        
                m.setRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
            
                Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            
                if (b != b2) {
                    b.recycle();
                    return b2;
                }
            } catch (OutOfMemoryError ex) {
                
            }
        }
        
        return null;
    }

    /**
     * Scales to the bitmap's own size without filtering; the input is not recycled, and out of
     * memory gives null.
     */
    public static Bitmap cloneImage(Bitmap bitmap) {
        Bitmap bitmap1 = null;
        
        try {
            bitmap1 = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);
        } catch (OutOfMemoryError ex) {
            
        }
        
        return bitmap1;
    }
    
    /**
     * Scales to exactly dWidth by dHeight without keeping the aspect ratio; out of memory gives
     * null.
     */
    public static Bitmap cloneImage(Bitmap bitmap, int dWidth, int dHeight) {
        Bitmap bitmap1 = null;
        
        try {
            bitmap1 = Bitmap.createScaledBitmap(bitmap, dWidth, dHeight, false);
        } catch (OutOfMemoryError ex) {
            
        }
        
        return bitmap1;
    }
    
    /**
     * Returns true only when at least one step changed the image and the JPEG was written. A small
     * photo with rotation 0, effect -1, no compression and no stamps writes nothing and returns
     * false.
     */
    public static boolean saveImage(String path, String savePath, int rotation, int effect, boolean fromCamera, boolean compress, Map<String, String> stampText) {
        boolean ret = false;
        
        try {
            boolean edited = false;
            Bitmap b = BitmapFactory.decodeFile(path);
            
            // The longest side drives the scale factor, so portrait and landscape images are
            // capped the same way.
            float imageSize = b.getHeight() > b.getWidth() ? b.getHeight() : b.getWidth();
                
            // Example: 4000x3000 gives imageFactor 4000/2048 = 1.953125, so the result is
            // 2048x1536 with the aspect ratio kept.
            if (compress && imageSize > 2048) {
                float imageFactor = imageSize/2048;
                int width = (int)(b.getWidth()/imageFactor);
                int height = (int)(b.getHeight()/imageFactor);
                
                Bitmap b2 = Bitmap.createScaledBitmap(b, width, height, false);
                
                if (b != b2) {
                    b.recycle();
                    b = b2;
                }
                 
                edited = true;
            }
            
            // Only positive angles rotate; 0 and negative values leave the image as it is.
            if (rotation > 0) {
                b = rotateImage(b, rotation);
                edited = true;
            }
           
            // A negative effect skips ImageEffect.doEffect; 0 and above are passed through as the
            // effect index.
            if (effect >= 0) {
                b = ImageEffect.doEffect(b, effect);
                edited = true;
            }
            
            if (stampText != null) {
                // stampTextOnBitmap draws through a Canvas, which needs a mutable bitmap, so a
                // mutable ARGB_8888 copy replaces the decoded one first.
                Bitmap b2 = b.copy(Bitmap.Config.ARGB_8888, true);
                
                if (b != b2) {
                    b.recycle();
                    b = b2;
                }
                
                // The map key is the anchor and the value is the text, so each corner holds at
                // most one label. An unknown anchor draws nothing.
                for (Map.Entry<String, String> entry : stampText.entrySet()) {
                    b = stampTextOnBitmap(b, entry.getValue(), entry.getKey());
                }
                
                edited = true;
            }
            
            if (edited) {
                File file = new File(savePath);
                
                if (file.exists()){
                    file.delete();
                }
                
                FileOutputStream fOut = new FileOutputStream(file);
                try {
                    // JPEG at quality 100, whatever the source file's format was.
                    b.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    fOut.flush();
                } finally {
                    fOut.close();
                }
                b.recycle();
                
                // The source is deleted only after the new file has been written and flushed
                // without an exception.
                if (fromCamera) {
                    File file2 = new File(path);
                    
                    if (file2.exists()){
                        file2.delete();
                    }
                }
                
                ret = true;
            }
        } catch (Exception ex) {
            Log.e("Unexpected", "saveImage => "+ex.toString());
        } catch (OutOfMemoryError ex) {
            Log.e("Unexpected", "saveImage OutOfMemoryError => "+ex.toString());
        }
        
        return ret;
    }
    
    /**
     * Runs saveImage with the 2048 cap on and no stamps.
     */
    public static boolean compressImage(String path, String savePath, int rotation, int effect, boolean fromCamera) {
        boolean ret = false;
        
        try {
            ret = saveImage(path, savePath, rotation, effect, fromCamera, true, null);
        } catch (Exception ex) {

        } catch (OutOfMemoryError ex) {

        }
        
        return ret;
    }
    
    /**
     * Scales so the longest side equals the larger destination dimension. For example, 1600x1200
     * with a 400x300 destination gives compSize 400, factor 4 and a 400x300 result; images already
     * that small are returned unscaled. A file that cannot be decoded makes bitmap null, the
     * getHeight call throws, and the method returns null.
     */
    public static Bitmap loadSmallImage(String path, float destWidth, float destHeight) {
        Bitmap bitmap = null;
        
        try {
            bitmap = BitmapFactory.decodeFile(path);
            
            float imageSize = bitmap.getHeight() > bitmap.getWidth() ? bitmap.getHeight() : bitmap.getWidth();
             
            float compSize = destHeight > destWidth ? destHeight : destWidth;
            
            if (imageSize > compSize) {
                float imageFactor = imageSize/compSize;
                int width = (int)(bitmap.getWidth()/imageFactor);
                int height = (int)(bitmap.getHeight()/imageFactor);
                
                Bitmap b2 = Bitmap.createScaledBitmap(bitmap, width, height, false);
                
                if (bitmap != b2) {
                    bitmap.recycle();
                    bitmap = b2;
                }
            }
        } catch (Exception ex) {
            bitmap = null;
        } catch (OutOfMemoryError ex) {
            bitmap = null;
        }
        
        return bitmap;
    }
    
    /**
     * Same scaling as loadSmallImage, applied to a decoded resource instead of a file.
     */
    public static Bitmap loadResImage(Resources res, int resId, float destWidth, float destHeight) {
        Bitmap bitmap = null;
        
        try {
            bitmap = BitmapFactory.decodeResource(res, resId);
            
            float imageSize = bitmap.getHeight() > bitmap.getWidth() ? bitmap.getHeight() : bitmap.getWidth();
             
            float compSize = destHeight > destWidth ? destHeight : destWidth;
            
            if (imageSize > compSize) {
                float imageFactor = imageSize/compSize;
                int width = (int)(bitmap.getWidth()/imageFactor);
                int height = (int)(bitmap.getHeight()/imageFactor);
                
                Bitmap b2 = Bitmap.createScaledBitmap(bitmap, width, height, false);
                
                if (bitmap != b2) {
                    bitmap.recycle();
                    bitmap = b2;
                }
            }
        } catch (Exception ex) {
            bitmap = null;
        } catch (OutOfMemoryError ex) {
            bitmap = null;
        }
        
        return bitmap;
    }
    
    /**
     * Recycles the view's bitmap but leaves it set on the view, so the caller must replace the
     * drawable before the view draws again. All failures are ignored.
     */
    public static void releaseImage(ImageView view) {
        try {
            Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
            b.recycle();
        } catch (Exception ex) {
            
        } catch (OutOfMemoryError ex) {
            
        }
    }
    
    /**
     * Asks the media scanner, through a broadcast with a file URI, to index the file at path.
     */
    public static void galleryAddPic(Context context, String path) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(path);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }
    
    /**
     * True when at least one activity resolves the bare action with the default category.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
    
    /**
     * A null cursor falls back to the URI's own path; otherwise the DATA column of the first row
     * is returned.
     */
    public static String getRealPathFromURI(Context context, Uri contentURI) {
        String result;
        Cursor cursor = context.getContentResolver().query(contentURI, null, null, null, null);
        
        if (cursor == null) {
            result = contentURI.getPath();
        } else { 
            try {
                cursor.moveToFirst(); 
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA); 
                result = cursor.getString(idx);
            } finally {
                cursor.close();
            }
        }
        
        return result;
    }
    
    /**
     * The name is prefix + timestamp + "_". createTempFile then appends unique digits and the
     * suffix. If createDir gives null, createTempFile falls back to the system temp directory. An
     * IOException returns null.
     */
    public static File createImageFile(String folderName, String JPEG_FILE_PREFIX, String JPEG_FILE_SUFFIX) {
        File file = null;
        try {
            File storageDir = createDir(folderName);
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
            
            file = File.createTempFile(imageFileName,  JPEG_FILE_SUFFIX, storageDir);
        } catch (IOException e) {
        }
        
        return file;
    }
    
    /**
     * Returns null when external storage is not mounted or the folder can neither be created nor
     * found. mkdirs returns false for a folder that already exists, hence the exists check.
     */
    public static File createDir(String folderName) {
        try {
            File storageDir = null;
            
            if ("mounted".equals(Environment.getExternalStorageState())) {
                storageDir = getImageDir(folderName);
                
                if (storageDir != null) {
                    if (! storageDir.mkdirs()) {
                        if (! storageDir.exists()){
                            return null;
                        }
                    }
                }
            } else {
                return null;
            }
            
            return storageDir;
        } catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Only builds the path under external storage; nothing is created on disk.
     */
    public static File getImageDir(String folderName) {
        File storageDir = new File(Environment.getExternalStorageDirectory() + "/"+ folderName);
        
        return storageDir;
    }
    
    /**
     * Deletes depth first, because a directory must be empty before delete succeeds; a
     * non-directory argument is left alone. Delete results are not checked.
     */
    public static void deleteDirectory(File dir){
        if (dir.isDirectory()) {
            String[] children = dir.list();
            
            for (int i=0; i<children.length; i++) {
                File child = new File(dir, children[i]);
                
                if (child.isDirectory()){
                    deleteDirectory(child);
                    child.delete();
                } else {
                    child.delete();
                }
                
            }
            dir.delete();
        }
    }
    
    /**
     * Removes the folder itself as well as its contents; any exception is ignored.
     */
    public static void clearDir(String folderName) {
        try {
            File dir = getImageDir(folderName);
            deleteDirectory(dir);
        } catch (Exception ex) {
            
        }
    }
    
    /**
     * Writes PNG data even for a .jpg path. The quality value is ignored for PNG, and the whole
     * image is encoded in memory before the write. IO errors return false.
     */
    public static boolean saveImageToSD(String realpath, Bitmap bmp) {
        
        try {
            
            File file = new File(realpath);
            if(file.exists()){
                file.delete();
            }
            
            file.createNewFile();
            
            FileOutputStream fos = new FileOutputStream(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                fos.write(bytes.toByteArray());
            } finally {
                fos.close();
            }
            
            return true;
        } catch (FileNotFoundException ex) {
    
        } catch (IOException ex) {
            
        }
        
        return false;
    }
    
    /**
     * Opens a chooser titled "Share Image!" with the file passed as a file URI in EXTRA_STREAM.
     */
    public static void shareImage(Context context, String imagePath) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
   
        File imageFileToShare = new File(imagePath);
        Uri uri = Uri.fromFile(imageFileToShare);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(Intent.createChooser(share, "Share Image!"));
    }
    
    /**
     * Keeps names that contain filter and are neither hidden nor dot-prefixed; an empty filter
     * keeps every visible file. File.listFiles returns null when file is not a readable directory.
     */
    public static File[] listFiles(File file, final String filter) {
        File[] files = file.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                File file = new File(dir, filename);
                return filename.contains(filter) && !file.isHidden() && !filename.startsWith(".");
            }
        });
        
        return files;
    }
    
    /**
     * Draws onto bm in place and returns the same object, so bm must be mutable. Text height is 2%
     * of the image height, so a 1000-pixel-tall image gets 20-pixel text.
     */
    public static Bitmap stampTextOnBitmap(Bitmap bm, String text, String anchor){
        Typeface tf = Typeface.create( "Helvetica", Typeface.BOLD);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTypeface(tf);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(bm.getHeight()*.02f);
        Rect textRect = new Rect();
        paint.getTextBounds(text, 0, text.length(), textRect);
        
        //0.5f is just here to round the float value
        //0.5f +5 <== is the padding
        int width = (int) (paint.measureText(text) + 0.5f + 5);
        float baseline = (int) (-paint.ascent() + 0.5f + 1);
        int height = (int) (baseline + paint.descent() + 0.5f + 5);
        
        Bitmap textImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(textImage);
        
        // semi-transparent black background behind the text
        cv.drawColor(Color.parseColor("#80000000"));
        cv.drawText(text, 0, baseline, paint);
        Canvas canvas = new Canvas(bm);
        
        // Anchors place the label flush against that corner; any other string still builds the
        // label image but draws nothing.
        if (anchor.equals("bottom_left")) {
            canvas.drawBitmap(textImage, 0, bm.getHeight()-textImage.getHeight(), null);
        } else if (anchor.equals("bottom_right")) {
            canvas.drawBitmap(textImage, bm.getWidth()-textImage.getWidth(), bm.getHeight()-textImage.getHeight(), null);
        } else if (anchor.equals("top_right")) {
            canvas.drawBitmap(textImage, bm.getWidth()-textImage.getWidth(), 0, null);
        } else if (anchor.equals("top_left")) {
            canvas.drawBitmap(textImage, 0, 0, null);
        }
        
        // The label bitmap is only needed until it is drawn, so it is recycled before returning.
        textImage.recycle();
        
        return bm;
    }
    
}
