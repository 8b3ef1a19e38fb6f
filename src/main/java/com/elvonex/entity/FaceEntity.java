package com.elvonex.entity;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A face feature with a person's name, avatar address, caller-held extra info and a match score.
 * Its table ID stays -1 until it is assigned once.
 */
public class FaceEntity extends FaceFeature {
    private String name;
    private String address;
    private int score_;
    private Object extraInfo;
    private int dbId_ = -1;
    private long timestamp_ = 0;

    /**
     * @param feature bytes of the face feature
     * @param name
     * @param address
     * @param extraInfo any object to hold
     */
    public FaceEntity(@NonNull byte[] feature, @NonNull String name, @Nullable String address, @Nullable Object extraInfo) {
        // Checked at runtime because @NonNull is not enforced. The name is stored unchecked.
        if (feature == null) {
            throw new NullPointerException("Feature for a face entity should not be null");
        }
        this.name = name;
        this.feature = feature;
        this.address = address;
        this.extraInfo = extraInfo;
    }

    /**
     * @param dbId a unique in table # of the face
     * @param feature bytes of the face feature
     * @param name
     * @param address
     * @param extraInfo any object to hold
     */
    public FaceEntity(int dbId, long timestamp, @NonNull byte[] feature, @NonNull String name, @Nullable String address, @Nullable Object extraInfo) {
        // Delegates so the null feature check also covers entities built with an ID and timestamp.
        this(feature, name, address, extraInfo);
        dbId_ = dbId;
        timestamp_ = timestamp;
    }


    /**
     * @return a unique in table # of the face entity, or -1 if unsetted.
     */
    public int getDbId() {
        return dbId_;
    }

    /**
     * May only be set once, while the ID is still -1.
     *
     * @param dbId a unique in table # of the face.
     */
    public void setDbId(int dbId) {
        // -1 marks an unassigned ID. Once any other value is stored, every further call throws,
        // even with the same value. Setting -1 leaves the ID still unassigned.
        if (dbId_ != -1) {
            throw new IllegalStateException("Should not change an ID of a face entity");
        }
        dbId_ = dbId;
    }

    public long getTimestamp() {
        return timestamp_;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp_ = timestamp;
    }

    /**
     * @return the name of the person
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name of the person
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the avatar address of the person
     */
    public String getAvatarAddress() {
        return address;
    }

    /**
     * @param address the avatar address of the person
     */
    public void setAvatarAddress(String address) {
        this.address = address;
    }

    /**
     * The same with that has been passed to constructor unless it is changed by {@link #setExtraInfo(Object)}
     */
    public void setExtraInfo(Object userData) {
        this.extraInfo = userData;
    }

    /**
     * The same with that has been passed to constructor unless it is changed by {@link #setExtraInfo(Object)}
     */
    public Object getExtraInfo() {
        return this.extraInfo;
    }


    /**
     * @return the score of this entity matched with a face model, if exists.
     */
    public int getScore() {
        return score_;
    }
    /**
     * Set the score of this entity matched with a face model
     */
    public void setScore(int score) {
        // ElvoNexFaceSDK.SearchDB writes this on each returned entity, so a later search
        // overwrites the earlier score.
        this.score_ = score;
    }
}
