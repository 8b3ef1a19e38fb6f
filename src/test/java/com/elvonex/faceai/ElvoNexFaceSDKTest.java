/*
 * Tests SDK start-up. The machine ID must be stable, and each failing InitSDK must leave its own
 * getLastInitError code. Engine queries are refused until start-up; the second test reaches that
 * state through FaceFixtures instead of a real licence.
 */
package com.elvonex.faceai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ElvoNexFaceSDKTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void licenceIsRefusedAndTheMachineIdStays() throws Exception {
        Context context = FaceFixtures.context();
        String machineId = ElvoNexFaceSDK.getMachineID(context);
        assertFalse(machineId.isEmpty());
        assertEquals(machineId, ElvoNexFaceSDK.getMachineID(context));

        // Uninit first, so a state left by another test can't make InitSDK succeed or hasInited
        // return true.
        ElvoNexFaceSDK.Uninit();
        File models = temp.newFolder("models");
        // An empty model folder gives -3, a folder with two empty .bin files gives -4, a null
        // context gives -1 and an empty models path gives -2. The last two throw
        // NullPointerException.
        assertInitFails(RuntimeException.class, context, models.getPath(), -3);
        assertTrue(new File(models, "f1.bin").createNewFile());
        assertTrue(new File(models, "f2.bin").createNewFile());
        assertInitFails(RuntimeException.class, context, models.getPath(), -4);
        assertInitFails(NullPointerException.class, null, models.getPath(), -1);
        assertInitFails(NullPointerException.class, context, "", -2);
        assertFalse(ElvoNexFaceSDK.hasInited());
    }

    private static void assertInitFails(Class<? extends RuntimeException> thrown, Context context, String models, int error) {
        // The licence text is arbitrary: every call here must throw before any licence is
        // accepted, so the error code alone shows which check refused.
        assertThrows(thrown, () -> ElvoNexFaceSDK.InitSDK(context, "any licence", models));
        assertEquals(error, ElvoNexFaceSDK.getLastInitError());
    }

    @Test
    public void engineInfoIsGivenOnlyBehindTheLicenceCheck() throws Exception {
        ElvoNexFaceSDK.Uninit();
        assertThrows(IllegalStateException.class, () -> ElvoNexFaceSDK.doesSupport(FaceAI.LabelType.LightScore));

        FaceFixtures.startBehindLicenceCheck();
        // The engine reports 288-byte features, the same size FaceDBTest gives its made-up
        // features.
        assertEquals(288, ElvoNexFaceSDK.getFaceFeatureSize());
        assertNotNull(ElvoNexFaceSDK.getVersions());
        assertTrue(ElvoNexFaceSDK.doesSupport(FaceAI.LabelType.LightScore));
        assertTrue(ElvoNexFaceSDK.doesSupport(FaceAI.FeatureType.FaceRecognition));
    }
}
