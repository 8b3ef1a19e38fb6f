package com.elvonex.faceai;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvonex.entity.FaceFeature;

import java.util.HashMap;

/**
 * <p>A Face as a value type.
 *
 * @see ElvoNexFaceSDK#Compare(FaceFeature, FaceFeature)
 * @see #compareTo(FaceFeature)
 */
public final class DetectedFace extends FaceFeature {
    /** in actual pixels of the input image, zero-based */
    public final int left;
    /** in actual pixels of the input image, zero-based */
    public final int top;
    /** in actual pixels of the input image */
    public final int right;
    /** in actual pixels of the input image */
    public final int bottom;
    public final int score;
    /** cached labels, keyed by the value of their label type */
    @Nullable
    private HashMap<Integer, Long> labels;

    /**
     * Avatar bitmap cut around the face, plus the face box in that bitmap's own coordinates.
     */
    private static class CachedAvatar {
        final Bitmap avatar;
        final Rect rect;
        CachedAvatar(Bitmap bmp, Rect rect) {
            avatar = bmp;
            this.rect = rect;
        }
    }
    @Nullable
    private NativeImageBuffer imageBuffer = null;
    private FaceAI.FeatureType featureType;
    @Nullable
    private CachedAvatar cachedAvatar;
    @Nullable
    private FaceAI source;
    /**
     * a final copy of source.InputID, for checking whether the input image has been modified since detection
     */
    final int sourceInputID;

    /**
     * Package-private, so only package code such as FaceAI creates faces. Storing the source's
     * input ID lets later calls detect that the FaceAI has received a new image.
     */
    DetectedFace(int left, int top, int right, int bottom, int score, @NonNull FaceAI source) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.score = score;
        this.source = source;
        this.sourceInputID = source.getInputID();
    }

    /**
     *
     * @return a {@link Rect} created from {@link #left}/{@link #top}/{@link #right}/{@link #bottom} of this face
     */
    @NonNull
    public Rect getBoundingBox() {
        return new Rect(left, top, right, bottom);
    }

    /**
     *
     * @return <code>{@link #right} - {@link #left}</code>
     */
    public int getWidth() {
        // No clamping: the result follows the raw coordinates as given.
        return (right - left);
    }

    /**
     *
     * @return <code>{@link #bottom} - {@link #top}</code>
     */
    public int getHeight() {
        return (bottom - top);
    }


    /**
     * @return the image of face avatar.
     * @see #getAvatar(Rect)
     */
    @NonNull
    public Bitmap getAvatar() {
        return getAvatar(null);
    }

    /**
     * <p>The avatar bitmap is cut from the input image with the face region extended.
     *
     * @param outFaceRectInAvatar     a valid rect to retrieve the detected face area in avatar image.
     * @return the avatar image, cached after the first call
     */
    @NonNull
    public Bitmap getAvatar(@Nullable Rect outFaceRectInAvatar) {
        // Double-checked lazy init: only the first call cuts the avatar. Later calls return the
        // cached bitmap and box without touching the image buffer, even after markAsPureJava.
        if (cachedAvatar == null) {
            synchronized (this) {
                if (cachedAvatar == null) {
                    checkImageBuffer();
                    // A persistent face has no source, so the bounds come from the transferred
                    // buffer's own size.
                    int maxRight = (source != null) ? source.getInputWidth() : imageBuffer.width;
                    int maxBottom= (source != null) ? source.getInputHeight(): imageBuffer.height;
                    // rect is read as the crop's left, top, right and bottom in input-image
                    // pixels.
                    int[] rect = FaceAI.extendToFriendlyFace(maxRight, maxBottom,
                            left, top, right, bottom, 1, 0f);
                    Bitmap avatar = FaceAI.fetchImage(source, imageBuffer,
                            rect[0], rect[1], rect[2], rect[3]);
                    // Face box shifted into avatar coordinates. Example: face (120,80)-(220,200)
                    // with crop origin (90,40) gives (30,40)-(130,160).
                    cachedAvatar = new CachedAvatar(avatar, new Rect(
                            this.left - rect[0], this.top - rect[1],
                            this.right - rect[0], this.bottom - rect[1]));
                }
            }
        }
        // Copied field by field so the caller's Rect is filled in place and the cached Rect is
        // never handed out.
        if (outFaceRectInAvatar != null) {
            outFaceRectInAvatar.left = cachedAvatar.rect.left;
            outFaceRectInAvatar.top = cachedAvatar.rect.top;
            outFaceRectInAvatar.right = cachedAvatar.rect.right;
            outFaceRectInAvatar.bottom = cachedAvatar.rect.bottom;
        }
        return cachedAvatar.avatar;
    }

    @Nullable
    public FaceAI getSource() {
        return source;
    }

    /**
     *
     * @return the feature calculated from current avatar which can be ranked within the same feature only
     */
    @NonNull
    @Override
    public byte[] getFaceFeature() {
        // Falls back to FaceRecognition until a feature is cached. After that, the cached type is
        // used. It is read once, so a concurrent reset cannot turn it null between check and use.
        FaceAI.FeatureType cachedType = featureType;
        return getFaceFeature((cachedType != null) ? cachedType :
                FaceAI.FeatureType.FaceRecognition);
    }

    /**
     *
     * @param faceFeatureType see #featureType
     * @return the feature calculated from current avatar which can be ranked within the same feature only
     */
    @NonNull
    public byte[] getFaceFeature(@NonNull FaceAI.FeatureType faceFeatureType) {
        if (faceFeatureType == null) {
            throw new NullPointerException("Face feature type can not be null");
        }
        // Double-checked, so extraction runs at most once until resetFaceFeature clears the cache.
        // The fields are read once into locals, so a concurrent reset cannot null them mid-call.
        byte[] cachedFeature = feature;
        FaceAI.FeatureType cachedType = featureType;
        if (cachedFeature == null || cachedType == null) {
            synchronized (this) {
                if (feature == null || featureType == null) {
                    checkImageBuffer();
                    byte[] newFeature = FaceAI.extractFeature(source, imageBuffer,
                            left, top, right, bottom, faceFeatureType);
                    if (newFeature == null) {
                        throw new IllegalStateException("Failed to extract feature for a detected face");
                    }
                    // The first caller's requested type becomes the cached type. Requests for
                    // another type then throw below.
                    featureType = faceFeatureType;
                    feature = newFeature;
                }
                cachedFeature = feature;
                cachedType = featureType;
            }
        }
        // Compared by value: a cached feature is only served for the type it was cached under.
        if (faceFeatureType.value != cachedType.value) {
            throw new IllegalArgumentException("The detected face has get another" +
                    " feature of type=" + cachedType.toString());
        }
        return cachedFeature;
    }

    /** force to reset and forget cached feature of current detected-face, if exist */
    public synchronized void resetFaceFeature() {
        // Clearing the type alone is enough to make the next getFaceFeature extract again.
        featureType = null;
        feature = null;
    }

    /**
     * @return the type of cached feature
     */
    @NonNull
    public FaceAI.FeatureType getFaceFeatureType() {
        if (featureType == null) {
            throw new IllegalStateException("The detected face has neither" +
                    " a cached feature, nor its type");
        }
        return featureType;
    }

    /**
     *
     * @param labelType the type of face label
     * @return a label in integer from native calculating on this face.
     * @throws IllegalStateException the image buffer has been cleared by {@link #markAsPureJava()}
     * @see #getLongLabel(FaceAI.LabelType)
     */
    public int getLabel(@NonNull FaceAI.LabelType labelType) {
        // The cast keeps only the low 32 bits of the long label.
        return (int) getLongLabel(labelType, null);
    }

    /**
     *
     * @param labelType the type of face label
     * @param associatedColorfulFace the associated face of a colorful image
     * @return a label in integer from native calculating on this face.
     * @throws IllegalStateException the image buffer has been cleared by {@link #markAsPureJava()}
     * @see #getLongLabel(FaceAI.LabelType)
     */
    public int getLabel(@NonNull FaceAI.LabelType labelType, @Nullable DetectedFace associatedColorfulFace) {
        return (int) getLongLabel(labelType, associatedColorfulFace);
    }

    /**
     *
     * @param labelType the type of face label
     * @return a label in long from native calculating on this face.
     * @throws IllegalStateException the image buffer has been cleared by {@link #markAsPureJava()}
     * @see #getLabel(FaceAI.LabelType)
     */
    public long getLongLabel(@NonNull FaceAI.LabelType labelType) {
        return getLongLabel(labelType, null);
    }

    /**
     *
     * @param labelType the type of face label
     * @param associatedColorfulFace the associated face of a colorful image
     * @return a label in long from native calculating on this face, cached per label type.
     * @throws IllegalStateException the image buffer has been cleared by {@link #markAsPureJava()}
     * @see #getLabel(FaceAI.LabelType)
     */
    @SuppressLint("UseSparseArrays")
    public long getLongLabel(@NonNull FaceAI.LabelType labelType, @Nullable DetectedFace associatedColorfulFace) {
        if (labelType == null) {
            throw new NullPointerException("Label type can not be null");
        }

        // A hit returns without computing. On a miss, the second block looks again under the lock
        // before extracting, so each label type is extracted at most once.
        Long savedValue = null;
        if (labels != null) {
            synchronized (this) {
                savedValue = labels.get(labelType.value);
            }
        }
        if (savedValue == null) {
            synchronized (this) {
                if (labels != null) {
                    savedValue = labels.get(labelType.value);
                    if (savedValue != null) {
                        return savedValue;
                    }
                }
                checkImageBuffer();
                savedValue = FaceAI.extractLabel(source, imageBuffer,
                        left, top, right, bottom, labelType);
                if (labels == null) {
                    // Created lazily, so faces whose labels are never read carry no map.
                    labels = new HashMap<>(1);
                }
                labels.put(labelType.value, savedValue);
            }
        }
        return savedValue;
    }

    /**
     * Takes over the image buffer from the source FaceAI, so that the face stays usable
     * after the FaceAI gets new input. Does nothing if it has already been done.
     *
     * @throws IllegalStateException the face has been marked as pure Java by {@link #markAsPureJava()}
     */
    synchronized public void markAsPersistent() {
        // A null source means the buffer was either already taken over (return quietly) or freed
        // by markAsPureJava (throw).
        if (source == null) {
            if (imageBuffer == null) {
                throw new IllegalStateException("This face instance has been marked as pure Java object");
            }
            return;
        }
        // From here on, the face owns the buffer and no longer follows the FaceAI's input ID.
        // checkImageBuffer passes as long as the buffer exists.
        imageBuffer = source.transferImageBuffer();
        source = null;
    }

    /**
     * <p>cleanup the resources associated to this object out of heap(jvm).
     *
     * @see #markAsPersistent()
     */
    synchronized public void markAsPureJava() {
        // After this, checkImageBuffer and every call needing fresh native work throw. The already
        // cached avatar, feature and labels stay readable.
        source = null;
        if (imageBuffer != null) {
            // The field is cleared before the buffer is released, so no later call reaches a
            // released buffer through it.
            NativeImageBuffer old = imageBuffer;
            imageBuffer = null;
            old.finalize();
        }
    }

    /**
     *
     * @return the input ID of the source FaceAI at detection time
     */
    public int getSourceInputID() {
        return sourceInputID;
    }

    /**
     *
     * @param testedSource the value of {@link #getSource()} that should be same to this.
     * @throws IllegalStateException the tested source is different to this face's source
     * @see #checkImageBuffer()
     */
    public void checkImageBuffer(@NonNull FaceAI testedSource) {
        // Identity comparison. Persistent and pure-Java faces have a null source, so they fail for
        // any non-null FaceAI.
        if (source != testedSource) {
            throw new IllegalStateException("The face rect doesn't belong" +
                    " to this FaceAI instance");
        }
        checkImageBuffer();
    }

    /**
     * call it before you deal with the live face info (e.g. in java level) from FaceAI
     * and make sure of #inputID of FaceAI is same to {@link #sourceInputID}.
     *
     * @throws IllegalStateException
     *          1. the input buffer of FaceAI has been modified since the last detection
     *          2. this face's associated image buffer has been cleared by {@link #markAsPureJava()}
     */
    public void checkImageBuffer() {
        if (source == null) {
            if (imageBuffer == null) {
                throw new IllegalStateException("This face's associated image" +
                        " buffer has been cleared by #markAsPureJava()");
            }
            return;
        }
        // A different ID means the FaceAI got new input after detection, so this face's
        // coordinates no longer refer to its current image.
        if (source.getInputID() != sourceInputID) {
            throw new IllegalStateException("The input buffer of FaceAI has been modified since" +
                    " the last detection (you may need #markAsPersistent())");
        }
    }

    /**
     * @param theOther Another face feature to compare
     * @return the matched score of the two features
     * @see ElvoNexFaceSDK#Compare(FaceFeature, FaceFeature)
     */
    public int compareTo(@NonNull FaceFeature theOther) {
        // Extracts this face's feature first if none is cached yet.
        return ElvoNexFaceSDK.computeScore(getFaceFeature(), theOther.getFaceFeature());
    }
}
