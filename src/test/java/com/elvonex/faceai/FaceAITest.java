/*
 * Tests FaceAI's inputs and its cache. The inputs are a bitmap with a region, raw NV21 frames with
 * rotation and mirroring, and drawn faces for detection. The cache is read back as ARGB ints or
 * BGR bytes. Each accepted input raises getInputID by one, and a refused input leaves it
 * unchanged. Only the detection test starts the SDK; the input and cache tests run without it.
 */
package com.elvonex.faceai;

import static com.elvonex.faceai.FaceFixtures.DARK;
import static com.elvonex.faceai.FaceFixtures.LIGHT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;

import com.elvonex.utils.ImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceAITest {

    @Test
    public void bitmapInputKeepsTheRegionAndRefusesARecycledBitmap() {
        Bitmap bitmap = FaceFixtures.draw(200, 120, 20, 30, 60, LIGHT);
        FaceAI faceAI = new FaceAI();
        Rect region = new Rect(10, 20, 110, 70);
        // Region (10,20)-(110,70) makes a 100x50 input, and the first input on a new FaceAI has ID
        // 1.
        faceAI.input(bitmap, region);
        assertEquals(1, faceAI.getInputID());
        assertEquals(100, faceAI.getInputWidth());
        assertEquals(50, faceAI.getInputHeight());
        // The buffer must hold width times height ints, here 100*50 = 5000, and is filled row by
        // row like ImageUtils' crop read.
        int[] cached = new int[100 * 50];
        faceAI.getLastInputPixels(cached);
        assertArrayEquals(ImageUtils.getRGBFromBitmap(bitmap, region), cached);

        Bitmap recycled = FaceFixtures.draw(80, 80);
        recycled.recycle();
        // A recycled bitmap throws NullPointerException and does not count as input, so the ID
        // stays at 1.
        assertThrows(NullPointerException.class, () -> faceAI.input(recycled));
        assertEquals(1, faceAI.getInputID());
    }

    @Test
    public void frameInputRotatesAndChecksItsFormat() {
        FaceAI faceAI = new FaceAI();
        // NV21 needs width*height luma bytes plus half as many chroma bytes: 120*80 = 9600, plus
        // 4800, gives 14400.
        byte[] nv21 = new byte[120 * 80 * 3 / 2];
        // A 90-degree turn swaps the sides, so the 120x80 frame becomes an 80x120 input.
        faceAI.input(nv21, 120, 80, ImageFormat.NV21, 90, false);
        assertEquals(80, faceAI.getInputWidth());
        assertEquals(120, faceAI.getInputHeight());
        assertEquals(80, faceAI.getLastInput().getWidth());

        // The stored format serves later input(byte[]) calls. It is read back in the order width,
        // height, format, rotation, mirror; -90 must come back as 270 and true as 1.
        faceAI.setImageDataFormat(120, 80, ImageFormat.NV21, -90, true);
        faceAI.input(nv21);
        assertEquals(2, faceAI.getInputID());
        assertArrayEquals(new int[]{120, 80, ImageFormat.NV21, 270, 1}, faceAI.getImageDataFormat());

        // Data that doesn't fit 60x60, a JPEG format and a 45-degree turn each throw
        // IllegalArgumentException. A 10-byte buffer throws a RuntimeException.
        assertThrows(IllegalArgumentException.class, () -> faceAI.input(nv21, 60, 60, ImageFormat.NV21, 0, false));
        assertThrows(IllegalArgumentException.class, () -> faceAI.input(nv21, 120, 80, ImageFormat.JPEG, 0, false));
        assertThrows(IllegalArgumentException.class, () -> faceAI.input(nv21, 120, 80, ImageFormat.NV21, 45, false));
        assertThrows(RuntimeException.class, () -> faceAI.input(new byte[10], 120, 80, ImageFormat.NV21, 0, false));
        // None of the four refused frames counts, so the ID is still 2.
        assertEquals(2, faceAI.getInputID());
    }

    @Test
    public void detectionFindsTheDrawnFacesWithinTheCrop() throws Exception {
        FaceFixtures.startBehindLicenceCheck();
        FaceAI faceAI = new FaceAI();
        // A light face of 100 pixels at (20,30) and a dark face of 80 pixels at (250,50).
        faceAI.input(FaceFixtures.draw(400, 200, 20, 30, 100, LIGHT, 250, 50, 80, DARK));

        // The result keeps the asked-for length; unused slots are null, and the found boxes must
        // equal the drawn squares exactly.
        DetectedFace[] faces = faceAI.detectFaces(3);
        assertEquals(3, faces.length);
        assertEquals(new Rect(20, 30, 120, 130), faces[0].getBoundingBox());
        assertEquals(new Rect(250, 50, 330, 130), faces[1].getBoundingBox());
        assertNull(faces[2]);

        // Only the right face lies in the crop, and its box is still given in whole-input
        // coordinates.
        DetectedFace[] cropped = faceAI.detectFaces(FaceAI.DetectionWorkType.Default,
                FaceAI.DetectionResultType.Default, 3, new Rect(200, 0, 400, 200));
        assertEquals(new Rect(250, 50, 330, 130), cropped[0].getBoundingBox());
        assertNull(cropped[1]);

        // At a minimum size of 90 only the 100-pixel face is found, not the 80-pixel one, and a
        // minimum of 19 is refused.
        DetectedFace[] large = faceAI.detectFacesOfAllSizes(90, FaceAI.DetectionResultType.Quality, 3);
        assertEquals(new Rect(20, 30, 120, 130), large[0].getBoundingBox());
        assertNull(large[1]);
        assertThrows(IllegalArgumentException.class,
                () -> faceAI.detectFacesOfAllSizes(19, FaceAI.DetectionResultType.Quality, 3));

        // The FaceAI already holds input, yet once the SDK is stopped detection must throw
        // IllegalStateException.
        ElvoNexFaceSDK.Uninit();
        assertThrows(IllegalStateException.class, () -> faceAI.detectFaces(3));
    }

    @Test
    public void theCachedInputReadsBack() {
        Bitmap bitmap = FaceFixtures.draw(120, 90, 10, 10, 50, DARK);
        FaceAI faceAI = new FaceAI();
        faceAI.input(bitmap);
        assertArrayEquals(ImageUtils.getRGBFromBitmap(bitmap), ImageUtils.getRGBFromBitmap(faceAI.getLastInput()));
        Rect crop = new Rect(5, 8, 65, 48);
        assertArrayEquals(ImageUtils.getRGBFromBitmap(bitmap, crop), ImageUtils.getRGBFromBitmap(faceAI.getLastInput(crop)));

        byte[] bgr = new byte[120 * 90 * 3];
        // BGR uses 3 bytes per pixel, row by row. Pixel (20,20) starts at (20*120+20)*3 = 7260 and
        // stores blue, green, red, the ARGB int's bytes from the lowest up.
        faceAI.getLastInputBGR(bgr);
        int pixel = bitmap.getPixel(20, 20);
        int at = (20 * 120 + 20) * 3;
        assertArrayEquals(new byte[]{(byte) pixel, (byte) (pixel >> 8), (byte) (pixel >> 16)},
                new byte[]{bgr[at], bgr[at + 1], bgr[at + 2]});

        // Buffers shorter than the cached input are refused, not partly filled.
        assertThrows(IllegalArgumentException.class, () -> faceAI.getLastInputPixels(new int[10]));
        assertThrows(IllegalArgumentException.class, () -> faceAI.getLastInputBGR(new byte[10]));
    }
}
