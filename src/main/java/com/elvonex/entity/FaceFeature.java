package com.elvonex.entity;

import android.support.annotation.NonNull;

/**
 * Subclasses fill the protected feature array. DetectedFace overrides the getter and computes it
 * on demand.
 */
public abstract class FaceFeature {
    protected byte[] feature;

    /**
     * @return the face feature.
     * @see ElvoNexFaceSDK#Compare
     */
    @NonNull
    public byte[] getFaceFeature() {
        return feature;
    }
}
