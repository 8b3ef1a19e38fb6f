/*
 * Wraps a native image buffer handle with its pixel width and height, which fetchImage uses as the
 * full size; finalize frees it through this class's native dispose.
 */
package com.elvonex.faceai;

class NativeImageBuffer extends NativePointer {
    final int width;
    final int height;

    NativeImageBuffer(long bufferPtr, int width, int height) {
        super(bufferPtr, TYPE_IMAGE_BUFFER);
        this.width = width;
        this.height = height;
    }

    @Override
    protected void disposeSelf(long bufferPtr) {
        dispose(bufferPtr);
    }

    private static native void dispose(long bufferPtr);
}
