/*
 * Prints the machine ID, then tries to start the SDK with a licence and a model folder read from
 * system properties, then feeds one image to a FaceAI and prints what it holds. A refused start is
 * only reported, so the image steps still run without a licence. An image that can't be read ends
 * the run early.
 */
package com.elvonex.example;

import android.content.Context;
import android.graphics.Bitmap;

import com.elvonex.faceai.ElvoNexFaceSDK;
import com.elvonex.faceai.FaceAI;
import com.elvonex.utils.ImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;

/**
 * A caller app's first steps with the library, run under Robolectric as the Android host:
 * <pre>mvn -B -q test -Dtest=Example -Dimage=photo.png [-Dlicense=...] [-Dmodels=folder]</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void firstSteps() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("Machine ID: " + ElvoNexFaceSDK.getMachineID(context));

        // With no model folder given, an empty temporary folder is made, so InitSDK still receives
        // a real directory path.
        String models = System.getProperty("models");
        if (models == null || models.isEmpty()) {
            models = Files.createTempDirectory("models").toString();
        }
        try {
            // InitSDK reports a refusal by throwing. The catch keeps the run going and adds the
            // code from getLastInitError to the message; ElvoNexFaceSDKTest expects codes such as
            // -3 and -4 there.
            ElvoNexFaceSDK.InitSDK(context, System.getProperty("license", ""), models);
            System.out.println("The SDK is ready");
        } catch (RuntimeException e) {
            System.out.println("The SDK refused to start: " + e.getMessage()
                    + " (getLastInitError() = " + ElvoNexFaceSDK.getLastInitError() + ")");
        }

        String image = System.getProperty("image", "");
        // ImageUtilsTest shows getBitmap returning null for a missing or empty file, and treating
        // the two numbers as limits on the long and short edge.
        Bitmap bitmap = ImageUtils.getBitmap(image, 1920, 1080);
        if (bitmap == null) {
            System.out.println("Can't read the image '" + image + "'");
            return;
        }
        FaceAI faceAI = new FaceAI();
        faceAI.input(bitmap);
        System.out.println("Input #" + faceAI.getInputID() + ": " + faceAI.getInputWidth() + "x" + faceAI.getInputHeight());
        // Reads back the bitmap FaceAI cached from the input rather than the one passed in.
        Bitmap input = faceAI.getLastInput();
        System.out.println("FaceAI holds " + input.getWidth() + "x" + input.getHeight());
    }
}
