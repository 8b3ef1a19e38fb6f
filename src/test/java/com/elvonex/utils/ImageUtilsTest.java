/*
 * Tests ImageUtils decoding. A file is scaled within edge limits and rotated, a missing or empty
 * file gives null, and a large frame is decoded within 1920x1080. Crop pixels are read row by row.
 */
package com.elvonex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;

import com.elvonex.faceai.FaceFixtures;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void aFileIsScaledToTheEdgeLimitsAndRotated() throws Exception {
        File png = temp.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            FaceFixtures.draw(400, 200, 20, 20, 100, FaceFixtures.DARK).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The limits apply to the long and short edge. 400x200 needs 1/2 for the long edge (400 to
        // 200) and 1/4 for the short edge (200 to 50). The smaller factor gives 100x50, and the
        // 90-degree turn makes it 50x100.
        Bitmap bitmap = ImageUtils.getBitmap(png.getPath(), 200, 50, 90);
        assertEquals(50, bitmap.getWidth());
        assertEquals(100, bitmap.getHeight());

        assertNull(ImageUtils.getBitmap(new File(temp.getRoot(), "missing.png").getPath()));
        assertNull(ImageUtils.getBitmap(temp.newFile("empty.png").getPath(), 100));
        // A 50x100 bitmap already fits long 100 and short 50, and with no turn the same object
        // comes back.
        assertSame(bitmap, ImageUtils.getBitmap(bitmap, 100, 50, 0));
    }

    @Test
    public void aLargeFrameIsDecodedWithin1920x1080() {
        // 2400x1200 is scaled by 1920/2400 = 0.8 to 1920x960, so the 1080 limit never binds.
        Bitmap bitmap = ImageUtils.decodeYuvImage(new byte[2400 * 1200 * 3 / 2], 2400, 1200, ImageFormat.NV21, 0);
        assertEquals(1920, bitmap.getWidth());
        assertEquals(960, bitmap.getHeight());
    }

    @Test
    public void pixelsOfACropAreReadRowByRow() {
        Bitmap bitmap = FaceFixtures.draw(100, 80, 10, 10, 60, FaceFixtures.LIGHT);
        Rect crop = new Rect(5, 30, 45, 50);
        int[] expected = new int[40 * 20];
        for (int i = 0; i < expected.length; i++) {
            // Index i is column i % 40 and row i / 40 of the 40x20 crop.
            expected[i] = bitmap.getPixel(crop.left + i % 40, crop.top + i / 40);
        }
        assertArrayEquals(expected, ImageUtils.getRGBFromBitmap(bitmap, crop));
    }
}
