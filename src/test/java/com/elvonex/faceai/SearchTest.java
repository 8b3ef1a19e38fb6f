/*
 * Tests face search against an installed FaceDB and against plain lists of features. Before each
 * test the SDK is put behind the licence check and three faces are detected: light, dark, and
 * probe, a light face drawn at another place on a larger bitmap. The book installed in the SDK is
 * static state, so each test ends by removing it. Results must come best match first.
 */
package com.elvonex.faceai;

import static com.elvonex.faceai.FaceFixtures.DARK;
import static com.elvonex.faceai.FaceFixtures.LIGHT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.elvonex.entity.FaceEntity;
import com.elvonex.entity.FaceFeature;
import com.elvonex.utils.FaceDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private DetectedFace light;
    private DetectedFace dark;
    private DetectedFace probe;

    @Before
    public void detectFaces() throws Exception {
        FaceFixtures.startBehindLicenceCheck();
        // Each face comes from its own new FaceAI.
        light = FaceFixtures.detect(FaceFixtures.draw(160, 160, 20, 20, 100, LIGHT), 1)[0];
        dark = FaceFixtures.detect(FaceFixtures.draw(160, 160, 30, 10, 100, DARK), 1)[0];
        probe = FaceFixtures.detect(FaceFixtures.draw(300, 200, 150, 60, 100, LIGHT), 1)[0];
    }

    @After
    public void clearTheBook() {
        // Removing the book here keeps it from reaching the next test; getDBCount then gives -1,
        // as the first test checks.
        ElvoNexFaceSDK.InstallDB(null);
    }

    @Test
    public void theBookFindsTheSamePersonFirst() throws Exception {
        FaceDB db = new FaceDB(FaceFixtures.context(), "search.sqlite", null);
        FaceEntity ann = new FaceEntity(light.getFaceFeature(), "ann", "ann.png", null);
        FaceEntity bob = new FaceEntity(dark.getFaceFeature(), "bob", "bob.png", null);
        // bob is inserted before ann, so ann coming first can only come from the score, not from
        // insertion order.
        db.insert(bob);
        db.insert(ann);

        ElvoNexFaceSDK.InstallDB(db);
        assertEquals(2, ElvoNexFaceSDK.getDBCount());
        // The result has the asked-for length with null in unused slots, and each entity carries
        // the score that Compare gives.
        FaceEntity[] found = ElvoNexFaceSDK.SearchDB(probe, 3);
        assertEquals(3, found.length);
        assertEquals(ann.getDbId(), found[0].getDbId());
        assertEquals(ElvoNexFaceSDK.Compare(probe, ann), found[0].getScore());
        assertEquals("bob", found[1].getName());
        assertTrue(found[0].getScore() > found[1].getScore());
        assertNull(found[2]);

        CountDownLatch synced = new CountDownLatch(1);
        // The error starts as a non-null exception, so the assertNull below passes only if the
        // callback really ran and reported no error.
        AtomicReference<Exception> error = new AtomicReference<>(new Exception("not called"));
        ElvoNexFaceSDK.InstallDB(db, false, ex -> {
            error.set(ex);
            synced.countDown();
        });
        assertTrue(synced.await(10, TimeUnit.SECONDS));
        assertNull(error.get());
        assertSame(db, ElvoNexFaceSDK.getCurrentDB());

        // A 10-byte feature can't be loaded. SyncFromDB must throw, while the ignoring variant
        // returns the broken row's id and loads the two good rows.
        FaceEntity broken = new FaceEntity(new byte[10], "broken", "broken.png", null);
        db.insert(broken);
        assertThrows(RuntimeException.class, ElvoNexFaceSDK::SyncFromDB);
        assertEquals(broken.getDbId(), ElvoNexFaceSDK.SyncFromDBIgnoringWrongLines());
        assertEquals(2, ElvoNexFaceSDK.getDBCount());

        // Without a book the count is -1 and SearchDB throws NullPointerException.
        ElvoNexFaceSDK.InstallDB(null);
        assertEquals(-1, ElvoNexFaceSDK.getDBCount());
        assertThrows(NullPointerException.class, () -> ElvoNexFaceSDK.SearchDB(probe, 1));
    }

    @Test
    public void aListIsSearchedBestFirst() {
        // The result holds pairs of list index and score, best first: light at index 1, then dark
        // at index 0.
        int[] found = ElvoNexFaceSDK.SearchList(probe, Arrays.asList(dark, light), 2);
        assertArrayEquals(new int[]{1, ElvoNexFaceSDK.Compare(probe, light), 0, ElvoNexFaceSDK.Compare(probe, dark)}, found);
        assertEquals(0, ElvoNexFaceSDK.SearchList(probe, new FaceFeature[]{light, dark}, 1)[0]);
        assertEquals(12, ElvoNexFaceSDK.SearchList(probe, new FaceFeature[]{light}, 9).length);
        // Asking for zero results throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ElvoNexFaceSDK.SearchList(probe, new FaceFeature[]{light}, 0));

        FaceEntity shortFeature = new FaceEntity(new byte[10], "short", null, null);
        // A feature of the wrong length makes the search throw by default.
        assertThrows(RuntimeException.class, () -> ElvoNexFaceSDK.SearchList(probe, new FaceFeature[]{light, shortFeature}, 1));
    }

    @Test
    public void brokenListItemsAreSkippedOnlyWhenAskedTo() {
        FaceFeature[] list = {null, dark, light};
        // With skipping on, the null at index 0 is passed over, light at index 2 and dark at index
        // 1 are ranked, and the third slot is filled with -1, -1.
        int[] found = ElvoNexFaceSDK.SearchList(probe, list, 3, true);
        assertArrayEquals(new int[]{2, ElvoNexFaceSDK.Compare(probe, light), 1, ElvoNexFaceSDK.Compare(probe, dark), -1, -1}, found);
        // With skipping off, the same null item throws NullPointerException.
        assertThrows(NullPointerException.class, () -> ElvoNexFaceSDK.SearchList(probe, list, 3, false));
    }
}
