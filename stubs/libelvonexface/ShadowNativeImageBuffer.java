/*
 * Stand-in for the native engine libElvoNexFace: the native method of the package-private
 * NativeImageBuffer, which Robolectric routes here.
 */
package libelvonexface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.elvonex.faceai.NativeImageBuffer")
public class ShadowNativeImageBuffer {

    @Implementation
    protected static void dispose(long bufferPtr) {
        EngineState.drop(bufferPtr);
    }
}
