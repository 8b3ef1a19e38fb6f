/*
 * Tests DetectedFace as FaceAI returns it: match scores and light labels, whether a face survives
 * new input, and the avatar cut around the face. Each test first puts the SDK behind the licence
 * check through FaceFixtures. It then draws square faces on a white bitmap, inputs that bitmap and
 * detects. Faces are sorted by their left edge, so array positions follow the drawing order.
 */
package com.elvonex.faceai;

import static com.elvonex.faceai.FaceFixtures.DARK;
import static com.elvonex.faceai.FaceFixtures.LIGHT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Comparator;

@RunWith(RobolectricTestRunner.class)
public class DetectedFaceTest {

    @Before
    public void startBehindLicenceCheck() throws Exception {
        FaceFixtures.startBehindLicenceCheck();
    }

    /** The faces of the bitmap, left to right. */
    private static DetectedFace[] facesOf(FaceAI faceAI, Bitmap bitmap, int count) {
        faceAI.input(bitmap);
        // copyOf fixes the length at count, and sorting by left edge makes faces[i] the i-th drawn
        // face whatever order the detector reports.
        DetectedFace[] faces = Arrays.copyOf(faceAI.detectFaces(count), count);
        Arrays.sort(faces, Comparator.comparingInt(face -> face.left));
        return faces;
    }

    @Test
    public void theSameFaceScoresHigherThanAnotherAndLabelsFollowTheLight() {
        FaceAI faceAI = new FaceAI();
        // Three 100-pixel faces are drawn: light at x 10 and 140, dark at x 270. After sorting,
        // faces[0] and faces[1] have the same look and faces[2] differs.
        Bitmap bitmap = FaceFixtures.draw(400, 160, 10, 10, 100, LIGHT, 140, 40, 100, LIGHT, 270, 20, 100, DARK);
        DetectedFace[] faces = facesOf(faceAI, bitmap, 3);

        int same = ElvoNexFaceSDK.Compare(faces[0], faces[1]);
        int different = ElvoNexFaceSDK.Compare(faces[0], faces[2]);
        assertTrue(same + " vs " + different, same > different);
        // compareTo on the other face must give the same score as Compare with the arguments
        // swapped.
        assertEquals(different, faces[2].compareTo(faces[0]));

        int light = faces[0].getLabel(FaceAI.LabelType.LightScore);
        assertTrue(light > faceAI.extractLabel(faces[2], FaceAI.LabelType.LightScore));
        // Cropping the input to the face's own bounding box must give the same LightScore from the
        // whole input as the detected face gives.
        faceAI.input(bitmap, faces[0].getBoundingBox());
        assertEquals(light, faceAI.extractLabelFromWholeInput(FaceAI.LabelType.LightScore));
    }

    @Test
    public void aFaceOutlivesNewInputOnlyWhenPersistent() {
        FaceAI faceAI = new FaceAI();
        Bitmap bitmap = FaceFixtures.draw(300, 140, 10, 10, 100, LIGHT, 150, 20, 100, DARK);
        DetectedFace[] faces = facesOf(faceAI, bitmap, 2);
        DetectedFace kept = faces[0];
        DetectedFace dropped = faces[1];
        byte[] feature = kept.getFaceFeature().clone();
        // Only kept is marked. The next input must leave it usable, while dropped's feature then
        // throws IllegalStateException.
        kept.markAsPersistent();

        faceAI.input(FaceFixtures.draw(200, 200));
        assertThrows(IllegalStateException.class, dropped::getFaceFeature);
        kept.resetFaceFeature();
        // After the reset, the feature must equal the clone taken before the blank 200x200 input,
        // so the persistent face still answers from its own image.
        assertArrayEquals(feature, kept.getFaceFeature());
        Rect inAvatar = new Rect();
        // Offset (30,40) inside the face maps to the same offset past inAvatar's corner, and the
        // avatar must hold the original bitmap's pixel there.
        assertEquals(bitmap.getPixel(kept.left + 30, kept.top + 40),
                kept.getAvatar(inAvatar).getPixel(inAvatar.left + 30, inAvatar.top + 40));

        // Once pure Java, the face keeps its feature bytes, but labels and persistence are refused
        // with IllegalStateException.
        kept.markAsPureJava();
        assertArrayEquals(feature, kept.getFaceFeature());
        assertThrows(IllegalStateException.class, () -> kept.getLabel(FaceAI.LabelType.LightScore));
        assertThrows(IllegalStateException.class, kept::markAsPersistent);
    }

    @Test
    public void theAvatarHoldsTheFaceAndIsCached() {
        FaceAI faceAI = new FaceAI();
        Bitmap bitmap = FaceFixtures.draw(400, 300, 100, 60, 80, DARK);
        DetectedFace face = facesOf(faceAI, bitmap, 1)[0];

        // inAvatar receives the face's place inside the avatar. The checks need it to lie inside
        // the avatar, to be as wide as the face, and to map three offsets, the last being pixel 79
        // of the 80-pixel face.
        Rect inAvatar = new Rect();
        Bitmap avatar = face.getAvatar(inAvatar);
        assertTrue(inAvatar.left >= 0 && inAvatar.top >= 0);
        assertTrue(inAvatar.right <= avatar.getWidth() && inAvatar.bottom <= avatar.getHeight());
        assertEquals(face.getWidth(), inAvatar.width());
        for (int[] at : new int[][]{{0, 0}, {30, 30}, {79, 79}}) {
            assertEquals(bitmap.getPixel(face.left + at[0], face.top + at[1]),
                    avatar.getPixel(inAvatar.left + at[0], inAvatar.top + at[1]));
        }
        // The no-argument call must return the very bitmap made by the first call.
        assertSame(avatar, face.getAvatar());
    }
}
