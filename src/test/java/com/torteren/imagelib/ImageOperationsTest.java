/*
 * Exercises the static helpers of ImageOperations against real files in the app's cache directory:
 * saving with an effect, rotation, stamps and compression, bitmap rotation and cloning, downscaled
 * loading, content URI lookups and folder handling. picture writes a solid-color PNG whose name
 * depends only on its width, so two calls with the same width overwrite the same file. Pictures is
 * a content provider registered under the pictures authority. It answers every query with one
 * fixed row and records each cursor it returns, so the URI test can check that every cursor was
 * closed.
 */
package com.torteren.imagelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.melsaza.besttechtracking.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ImageOperationsTest {
    private File dir;

    @Before
    public void setUp() {
        dir = RuntimeEnvironment.getApplication().getCacheDir();
    }

    /**
     * Fills a new ARGB bitmap with one color and writes it as a lossless PNG. Since every pixel
     * has the same color, the tests can sample any point.
     */
    private String picture(int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, "picture" + width + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getPath();
    }

    @Test
    public void saveImageAppliesTheEffect() throws Exception {
        String saved = new File(dir, "saved.jpg").getPath();
        // Gray scale on a red source must give a pixel whose channels lie within 8 of each other;
        // the tolerance allows for small shifts when the result is saved.
        assertTrue(ImageOperations.saveImage(picture(40, 30, Color.rgb(200, 40, 40)), saved, 0, ImageEffect.GRAY_SCALE, false, false, null));
        int pixel = BitmapFactory.decodeFile(saved).getPixel(20, 15);
        assertTrue(Math.abs(Color.red(pixel) - Color.green(pixel)) < 8 && Math.abs(Color.green(pixel) - Color.blue(pixel)) < 8);

        // Sepia turns a green source warm, so red must exceed blue by more than 40.
        assertTrue(ImageOperations.saveImage(picture(40, 30, Color.rgb(40, 200, 40)), saved, 0, ImageEffect.SEPIA, false, false, null));
        pixel = BitmapFactory.decodeFile(saved).getPixel(20, 15);
        assertTrue(Color.red(pixel) > Color.blue(pixel) + 40);

        // nothing to change: no file
        assertFalse(ImageOperations.saveImage(picture(40, 30, Color.RED), new File(dir, "none.jpg").getPath(), 0, -1, false, false, null));
        // Rotation 0, effect -1 and both flags false make saveImage return false.
        assertFalse(new File(dir, "none.jpg").exists());
    }

    @Test
    public void saveImageRotatesStampsAndCompresses() throws Exception {
        String saved = new File(dir, "stamped.jpg").getPath();
        // LinkedHashMap keeps the stamps in insertion order.
        Map<String, String> stamps = new LinkedHashMap<String, String>();
        stamps.put("top_left", "17/12/2569 08:30");
        String source = picture(40, 30, Color.BLUE);
        // Rotating by 90 turns the 40 by 30 source into 30 by 40. With the first flag true, the
        // source file is expected to be deleted after saving.
        assertTrue(ImageOperations.saveImage(source, saved, 90, -1, true, false, stamps));
        Bitmap result = BitmapFactory.decodeFile(saved);
        assertEquals(30, result.getWidth());
        assertEquals(40, result.getHeight());
        assertFalse(new File(source).exists());

        // compressImage scales the 3000 by 1000 picture so its width comes out at 2048.
        assertTrue(ImageOperations.compressImage(picture(3000, 1000, Color.GREEN), saved, 0, -1, false));
        assertEquals(2048, BitmapFactory.decodeFile(saved).getWidth());
    }

    @Test
    public void rotateCloneAndLoadSmall() throws Exception {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // A zero angle yields null rather than a bitmap, so callers must keep the original.
        assertNull(ImageOperations.rotateImage(b, 0));
        // 90 degrees turns 40 by 30 into 30 by 40. cloneImage without a size keeps that shape, and
        // with 12 and 7 it gives a bitmap 12 wide.
        Bitmap turned = ImageOperations.rotateImage(b, 90);
        assertEquals(30, turned.getWidth());
        assertEquals(40, ImageOperations.cloneImage(turned).getHeight());
        assertEquals(12, ImageOperations.cloneImage(turned, 12, 7).getWidth());

        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.setImageBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        // The ImageView overload leaves a drawable rotated by 90 degrees, so the intrinsic width
        // becomes 30.
        ImageOperations.rotateImage(view, 90);
        assertEquals(30, view.getDrawable().getIntrinsicWidth());

        // loadSmallImage returns exactly the requested 300 by 200 from a 1200 by 800 file, and
        // loadResImage scales the pin drawable to 12 pixels high.
        Bitmap small = ImageOperations.loadSmallImage(picture(1200, 800, Color.RED), 300, 200);
        assertEquals(300, small.getWidth());
        assertEquals(200, small.getHeight());
        Bitmap pin = ImageOperations.loadResImage(RuntimeEnvironment.getApplication().getResources(), R.drawable.active_pin, 12, 12);
        assertEquals(12, pin.getHeight());
    }

    /** Serves one picture row, orientation 90, and keeps each cursor it hands out. */
    public static class Pictures extends ContentProvider {
        /**
         * Static, so the test can read it after the provider instance Robolectric creates has
         * answered. Nothing here clears it, so it keeps the cursors of every query made to this
         * provider.
         */
        static final List<Cursor> served = new ArrayList<Cursor>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The columns are orientation and data, in that order; the row gives orientation 90
            // and a file path.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.DATA});
            cursor.addRow(new Object[] {90, "/sdcard/DCIM/a.jpg"});
            served.add(cursor);
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void contentUriReadsCloseTheirCursor() {
        Robolectric.setupContentProvider(Pictures.class, "pictures");
        Uri uri = Uri.parse("content://pictures/1");
        // rotationForImage yields the orientation column and getRealPathFromURI the data column.
        // That makes two served cursors, and both must be closed afterwards.
        assertEquals(90f, ImageOperations.rotationForImage(RuntimeEnvironment.getApplication(), uri), 0f);
        assertEquals("/sdcard/DCIM/a.jpg", ImageOperations.getRealPathFromURI(RuntimeEnvironment.getApplication(), uri));
        assertEquals(2, Pictures.served.size());
        for (Cursor cursor : Pictures.served) assertTrue(cursor.isClosed());
    }

    @Test
    public void foldersAndFiles() throws Exception {
        // Sets the shadow's external storage state to mounted before the folder helpers run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // createDir takes a relative path and returns the directory it created.
        File folder = ImageOperations.createDir("Example/Test");
        assertTrue(folder.isDirectory());
        // createImageFile builds the file name from the prefix and suffix given.
        File image = ImageOperations.createImageFile("Example/Test", "IMG_", ".jpg");
        assertTrue(image.getName().startsWith("IMG_") && image.getName().endsWith(".jpg"));
        assertTrue(ImageOperations.saveImageToSD(new File(folder, "copy.png").getPath(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        new File(folder, ".hidden.jpg").createNewFile();
        // The folder holds copy.png, .hidden.jpg, whose name starts with a dot, and whatever
        // createImageFile left in it; filtered by .jpg, listFiles must return exactly one entry.
        assertEquals(1, ImageOperations.listFiles(folder, ".jpg").length);
        // clearDir removes the folder itself, not only its contents.
        ImageOperations.clearDir("Example/Test");
        assertFalse(folder.exists());
    }
}
