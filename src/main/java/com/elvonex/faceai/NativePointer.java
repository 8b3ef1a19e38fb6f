/*
 * Owns one native handle plus a type tag that native calls use to tell a FaceAI instance from an
 * image buffer.
 */
package com.elvonex.faceai;

abstract class NativePointer {
    static final int TYPE_FACEAI = 0;
    static final int TYPE_IMAGE_BUFFER = 1;
    private long nativePtr;
    final int nativePtrType;

    protected NativePointer(long ptr, int type) {
        nativePtr = ptr;
        nativePtrType = type;
    }

    long getNativePtr() {
        return nativePtr;
    }

    @Override
    public void finalize() {
        // Zeroing the field first means a repeat finalize call sees 0 and skips disposeSelf, so
        // the handle is freed once.
        long ptr = nativePtr;
        nativePtr = 0;
        if (ptr != 0) {
            disposeSelf(ptr);
        }
    }

    protected abstract void disposeSelf(long nativePtr);
}
