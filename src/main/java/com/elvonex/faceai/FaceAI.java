package com.elvonex.faceai;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Java-side handle to one native face-analysis instance. Each input call replaces the image cached
 * natively, and later detect, feature, label and fetch calls work on that cached image.
 */
public class FaceAI extends NativePointer {
    private final static String TAG = "ElvoNexFace";
    /**
     * Rises by one per successful input and stays 0 until the first one. It is volatile so other
     * threads see the latest value, but the ++ and -- are not atomic.
     */
    private volatile int inputTick = 0;
    private int inputWidth;
    private int inputHeight;
    /**
     * Holds {rawWidth, rawHeight, formatInSDK, rotationDegree, flip 0/1}. Index 2 is the SDK code,
     * not the ImageFormat constant; getImageDataFormat converts it back.
     */
    private int[] inputDataFormat;

    public enum DetectionWorkType {
        DetectFaceInWholeImage(0),
        DetectFaceFromPredictedRect(2),
        /**
         * Default takes the other constant's value, so native code receives the same int for both.
         */
        Default(DetectFaceInWholeImage.value);

        public final int value;

        DetectionWorkType(int val) {
            value = val;
        }
    }

    public enum DetectionResultType {
        Confidence(0),
        Angle(1),
        Quality(5),
        Default(Quality.value);

        public final int value;

        DetectionResultType(int val) {
            value = val;
        }
    }

    public enum FeatureType {
        FaceRecognition(0);

        public final int value;

        FeatureType(int val) {
            value = val;
        }
    }

    public enum LabelType {
        /**
         * Living and LivingForInfrared share value 6, so native code receives the same type for
         * either.
         */
        LightScore(65),
        Living(6),
        LivingForInfrared(6),
        LivingForColorful(9);

        public final int value;

        LabelType(int val) {
            value = val;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // public API

    /**
     * Create FaceAI instance.
     */
    public FaceAI() {
        this(1, 2);
    }

    /**
     * Create FaceAI instance.
     *
     * @param jobs  jobs for this instance (currently not used)
     */
    public FaceAI(int... jobs) {
        // super(...) must be the first statement, so the static wrapper loads the native library
        // before ctor() runs. Calling ctor() directly could fail if the library was not loaded
        // yet.
        super(ctorWrapper(), TYPE_FACEAI);
    }

    /**
     * Reached from NativePointer.finalize, which has already cleared the stored pointer.
     */
    @Override
    synchronized protected void disposeSelf(long nativePtr) {
        dispose(nativePtr);
    }

    /**
     * Get the input tick, it also is as an ID for input image, increases by 1
     * at each input() called. can be used as a flag to judge whether the input
     * data is changed. Default value is 0 (indicates has no input called)
     * @return input tick
     */
    public int getInputID() {
        return inputTick;
    }

    /**
     * Get the width of recently received input image (from input()).
     * @return the width
     */
    public int getInputWidth() {
        return inputWidth;
    }

    /**
     * Get the height of recently received input image (from input()).
     * @return the height
     */
    public int getInputHeight() {
        return inputHeight;
    }

    /**
     * Check whether the SDK inited
     * @return true - inited, false - not
     */
    public boolean hasInited() {
        return ElvoNexFaceSDK.hasInited();
    }

    /**
     * Input an Bitmap to this FaceAI instance. FaceAI will cache the image buffer into the SDK for further usage.
     * You can input infinite Bitmap to this instance
     * @param image the bitmap to be input
     */
    public void input(@NonNull Bitmap image) {
        input(image, 0, 0, 0, 0);
    }

    /**
     * Input an Bitmap to this FaceAI instance. FaceAI will cache the image buffer into the SDK for further usage.
     * You can input infinite Bitmap to this instance
     * @param image the bitmap to be input
     * @param rect region of interest
     */
    public void input(@NonNull Bitmap image, @Nullable Rect rect) {
        if (rect == null) {
            input(image, 0, 0, 0, 0);
        }
        else {
            input(image, rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    /**
     * Input an Bitmap to this FaceAI instance. FaceAI will cache the image buffer into the SDK for further usage.
     * You can input infinite Bitmap to this instance
     * @param image the bitmap to be input
     * @param left region of interest: the left most
     * @param top region of interest: the top most
     * @param right region of interest: the right most
     * @param bottom region of interest: the bottom most
     */
    public void input(@NonNull Bitmap image, int left, int top, int right, int bottom) {
        // Rejected before the tick moves, so an invalid bitmap leaves the state unchanged.
        if (image == null || image.isRecycled())
            throw new NullPointerException("An bitmap to input should never be null or recycled");
        inputTick++;
        // right == 0 and bottom == 0 mean the whole bitmap; a null Rect is passed as all zeros.
        boolean full = right == 0 && bottom == 0;
        int result = inputBitmap(getNativePtr(), image, left, top, right, bottom);
        if (result < 0) {
            // The tick is rolled back so a failed call does not change the input ID.
            inputTick--;
            throw new RuntimeException("Failed to input an bitmap to C++ cache (format=" + image.getConfig().name() + "): errno=" + result);
        }
        // Dimensions are set only after the native call succeeds. A ROI of (10,20,110,220) records
        // 100x200.
        inputWidth = full ? image.getWidth() : right - left;
        inputHeight = full ? image.getHeight() : bottom - top;
    }

    /**
     * Input an image to this FaceAI instance. FaceAI will cache the image buffer into the SDK for further usage.
     * You can input infinite image serials to this instance
     * @param imageData raw image data, it can pass from Camera.PreviewCallback directly.
     * @param rawWidth width of original image, it can check from camera.getParameters().getPreviewSize().
     * @param rawHeight height of original image, it can check from camera.getParameters().getPreviewSize().
     * @param imageFormat format of original image, it can check from camera.getParameters().getPreviewFormat().
     *                    supported formats: RGB_565, YV12, NV21 and YUY2.
     * @param rotationDegree rotating degree (0, 90, 180, 270)
     * @param flipHorizontally flipping the image horizontally for front camera
     */
    public void input(@NonNull byte[] imageData, int rawWidth, int rawHeight, int imageFormat, int rotationDegree, boolean flipHorizontally) {
        final int formatInSDK = parseFormat(imageFormat);
        // Only one wrap is applied: -90 becomes 270, while -450 becomes -90 and is then rejected.
        if (rotationDegree < 0) {
            rotationDegree += 360;
        }
        checkDetectionArguments(rawWidth, rawHeight, imageFormat, formatInSDK, rotationDegree);
        doInput(imageData, rawWidth, rawHeight, formatInSDK, rotationDegree, flipHorizontally);
    }

    /**
     * cache the image format informations for following input(imageData) method, need not to check the informations passed in.
     * @param rawWidth width of original image, it can check from camera.getParameters().getPreviewSize().
     * @param rawHeight height of original image, it can check from camera.getParameters().getPreviewSize().
     * @param imageFormat format of original image, it can check from camera.getParameters().getPreviewFormat().
     *					 supported formats: RGB_565, YV12, NV21 and YUY2.
     * @param rotationDegree rotating degree (0, 90, 180, 270)
     * @param flipHorizontally flipping the image horizontally for front camera
     */
    public void setImageDataFormat(int rawWidth, int rawHeight, int imageFormat, int rotationDegree,
                                   boolean flipHorizontally) {
        final int formatInSDK = parseFormat(imageFormat);
        if (rotationDegree < 0) {
            rotationDegree += 360;
        }
        checkDetectionArguments(rawWidth, rawHeight, imageFormat, formatInSDK, rotationDegree);
        // Validated once here, so input(byte[]) can reuse these values without checking them
        // again.
        inputDataFormat = new int[] { rawWidth, rawHeight, formatInSDK, rotationDegree, flipHorizontally ? 1 : 0 };
    }

    /**
     * cache the image format informations for following input(imageData) method, need not to check the informations passed in.
     * @param dataFormatInfo int[5] = {rawWidth, rawHeight, imageFormat, rotationDegree, flipHorizontally}<br>
     *                   rawWidth: width of original image (camera.getParameters().getPreviewSize())<br>
     *                   rawHeight: height of original image (camera.getParameters().getPreviewSize())<br>
     *                   imageFormat: format of original image (camera.getParameters().getPreviewFormat())<br>
     *                   rotationDegree: rotation degree (0, 90, 180, 270)<br>
     *                   flipHorizontally: image flipping horizontally for front camera<br>
     */
    public void setImageDataFormat(@NonNull int[] dataFormatInfo) {
        if (dataFormatInfo == null)
            throw new NullPointerException("dataFormatInfo should never be null");
        if (dataFormatInfo.length < 5)
            throw new IllegalArgumentException("dataFormatInfo should have at least 5 items");
        // Only the flag is checked here; width, height, format and rotation are checked by the
        // overload called below.
        final int flipHorizontally = dataFormatInfo[4];
        if (flipHorizontally != 0 && flipHorizontally != 1)
            throw new IllegalArgumentException("flipHorizontally (dataFormatInfo[4]) should be 0 or 1");
        final int rawWidth = dataFormatInfo[0];
        final int rawHeight = dataFormatInfo[1];
        final int imageFormat = dataFormatInfo[2];
        final int rotationDegree = dataFormatInfo[3];
        setImageDataFormat(rawWidth, rawHeight, imageFormat, rotationDegree, flipHorizontally != 0);
    }

    /**
     * Get current image data format informations which is cached by setImageDataFormat()
     * @return int[5] = {rawWidth, rawHeight, imageFormat, rotationDegree, flipHorizontally}<br>
     *                   rawWidth: width of original image (camera.getParameters().getPreviewSize())<br>
     *                   rawHeight: height of original image (camera.getParameters().getPreviewSize())<br>
     *                   imageFormat: format of original image (camera.getParameters().getPreviewFormat())<br>
     *                   rotationDegree: rotation degree (0, 90, 180, 270)<br>
     *                   flipHorizontally: image flipping horizontally for front camera<br>
     *         return null if not defined/setImageDataFormat() not called before
     */
    public int[] getImageDataFormat() {
        if (inputDataFormat == null) {
            return null;
        }
        // A copy is returned so callers cannot change the cached format; index 2 goes back to the
        // ImageFormat constant.
        int[] arr = new int[5];
        System.arraycopy(inputDataFormat, 0, arr, 0, 5);
        arr[2] = revertFormat(arr[2]);
        return arr;
    }

    /**
     * Input an image to this FaceAI instance. FaceAI will cache the image buffer into the SDK for further usage.
     * You can input infinite image serials to this instance. The image format informations cached by
     * setImageDataFormat() are used, so setImageDataFormat() has to be called before this API.
     * @param imageData raw image data, it can pass from Camera.PreviewCallback directly.
     */
    public void input(@NonNull byte[] imageData) {
        // Fails until setImageDataFormat has succeeded at least once.
        if (inputDataFormat == null) {
            throw new NullPointerException("No cached format info for given imageData");
        }
        doInput(imageData, inputDataFormat[0], inputDataFormat[1], inputDataFormat[2], inputDataFormat[3], inputDataFormat[4] != 0);
    }

    /**
     * Input an image to this FaceAI instance. FaceAI will cache the image buffer into the SDK for further usage.
     * You can input infinite image serials to this instance.
     * @param imageData raw image data, it can pass from Camera.PreviewCallback directly.
     * @param dataFormatInfo int[5] = {rawWidth, rawHeight, imageFormat, rotationDegree, flipHorizontally}<br>
     *                   rawWidth: width of original image (camera.getParameters().getPreviewSize())<br>
     *                   rawHeight: height of original image (camera.getParameters().getPreviewSize())<br>
     *                   imageFormat: format of original image (camera.getParameters().getPreviewFormat())<br>
     *                   rotationDegree: rotation degree (0, 90, 180, 270)<br>
     *                   flipHorizontally: image flipping horizontally for front camera<br>
     */
    public void input(@NonNull byte[] imageData, int[] dataFormatInfo) {
        if (dataFormatInfo == null) {
            throw new NullPointerException("dataFormatInfo should never be null");
        }
        if (dataFormatInfo.length < 5) {
            throw new IllegalArgumentException("dataFormatInfo should have at least 5 items");
        }
        final int flipHorizontally = dataFormatInfo[4];
        if (flipHorizontally != 0 && flipHorizontally != 1) {
            throw new IllegalArgumentException("flipHorizontally (dataFormatInfo[4]) should be 0 or 1");
        }
        final int rawWidth = dataFormatInfo[0];
        final int rawHeight = dataFormatInfo[1];
        final int imageFormat = dataFormatInfo[2];
        int rotationDegree = dataFormatInfo[3];
        final int formatInSDK = parseFormat(imageFormat);
        if (rotationDegree < 0) {
            rotationDegree += 360;
        }
        checkDetectionArguments(rawWidth, rawHeight, imageFormat, formatInSDK, rotationDegree);
        doInput(imageData, rawWidth, rawHeight, formatInSDK, rotationDegree, flipHorizontally != 0);
    }

    /**
     * Shared last step for byte[] input; callers must already have converted the format to its SDK
     * code and validated the arguments.
     */
    private void doInput(@NonNull byte[] imageData, int rawWidth, int rawHeight, int formatInSDK, int rotationDegree, boolean flipHorizontally) {
        if (imageData == null)
            throw new NullPointerException("The imageData can not be null");
        inputTick++;
        int result = inputBytes(getNativePtr(), imageData, rawWidth, rawHeight, formatInSDK, rotationDegree, flipHorizontally);
        if (result < 0) {
            // The tick is rolled back so a failed call does not change the input ID.
            inputTick--;
            throw new RuntimeException("Failed to input an byte[] image: errno=" + result);
        }
        // A quarter turn swaps the axes: a 640x480 frame at 90 or 270 degrees records 480x640.
        if (rotationDegree == 90 || rotationDegree == 270) {
            inputWidth = rawHeight;
            inputHeight = rawWidth;
        }
        else {
            inputWidth = rawWidth;
            inputHeight = rawHeight;
        }
    }

    private static void checkDetectionArguments(int rawWidth, int rawHeight, int imageFormat, int formatInSDK, int rotationDegree) {
        // Width must be above 60 and height at least 60, so 60x60 is rejected because of its
        // width.
        if (rawWidth <= 60 || rawHeight < 60) {
            throw new IllegalArgumentException("The size (" + rawWidth + "x" + rawHeight + ") of image is too small");
        }
        // parseFormat returns -1 for anything outside RGB_565, YV12, NV21 and YUY2.
        if (formatInSDK < 0) {
            throw new IllegalArgumentException("The image format " + imageFormat + " is not supported");
        }
        if (rotationDegree != 90 && rotationDegree != 270 && rotationDegree != 0 && rotationDegree != 180) {
            throw new IllegalArgumentException("The rotation degree " + rotationDegree + " is not supported");
        }
    }

    /**
     * Detect faces in last input param. Save the detection into SDK cache,
     * its work type is DetectionWorkType.Default, result is DetectionResultType.Default
     * @param wantedFaceCount maximum wanted amount of faces to be detected
     * @return It returns the DetectedFace[] array same with the setting value "wantedFaceCount",
     * each array item will be null when there has no detected DetectedFace child-item
     */
    @NonNull
    public DetectedFace[] detectFaces(int wantedFaceCount) {
        // Default means whole-image detection with the Quality result value, over the whole image
        // (zero ROI).
        return detectFaces(DetectionWorkType.Default.value, DetectionResultType.Default, wantedFaceCount, 0, 0, 0, 0);
    }

    /**
     * Detect faces in last input param. Save the detection into SDK cache
     * @param workType DetectionWorkType value, working method for this detection
     * @param valType DetectionResultType value, final desired val for face.valDefined
     * @param wantedFaceCount maximum wanted amount of faces to be detected
     * @return It returns the DetectedFace[] array same with the setting value "wantedFaceCount",
     * each array item will be null when there has no detected DetectedFace child-item
     */
    @NonNull
    public DetectedFace[] detectFaces(@NonNull DetectionWorkType workType, @NonNull DetectionResultType valType, int wantedFaceCount) {
        return detectFaces(workType.value, valType, wantedFaceCount, 0, 0, 0, 0);
    }

    /**
     * Detect faces in the whole image, passing the minimum face size as the work type value
     * @param minSize minimum size of expected face inside image (at least 20)
     * @param valType DetectionResultType value, final desired val for face.valDefined
     * @param wantedFaceCount maximum wanted amount of faces to be detected
     * @return It returns the DetectedFace[] array same with the setting value "wantedFaceCount",
     * each array item will be null when there has no detected DetectedFace child-item
     */
    @NonNull
    public DetectedFace[] detectFacesOfAllSizes(int minSize, @NonNull DetectionResultType valType, int wantedFaceCount) {
        // minSize is passed in the work-type slot. Requiring at least 20 keeps it from matching
        // the DetectionWorkType values 0 and 2.
        if (minSize < 20)
            throw new IllegalArgumentException("minSize must be >= 20");
        return detectFaces(minSize, valType, wantedFaceCount, 0, 0, 0, 0);
    }

    /**
     * Detect faces in last input param. Save the detection into SDK cache
     * @param workType DetectionWorkType value, working method for this detection
     * @param valType DetectionResultType value, final desired val for face.valDefined
     * @param wantedFaceCount maximum wanted amount of faces to be detected
     * @param crop region of interest
     * @return It returns the DetectedFace[] array same with the setting value "wantedFaceCount",
     * each array item will be null when there has no detected DetectedFace child-item
     */
    @NonNull
    public DetectedFace[] detectFaces(@NonNull DetectionWorkType workType, @NonNull DetectionResultType valType, int wantedFaceCount, @Nullable Rect crop) {
        if (crop == null)
            return detectFaces(workType.value, valType, wantedFaceCount, 0, 0, 0, 0);
        else
            return detectFaces(workType.value, valType, wantedFaceCount, crop.left, crop.top, crop.right, crop.bottom);
    }

    /**
     * Detect faces in last input param. Save the detection into SDK cache
     * @param workTypeVal DetectionWorkType.value, working method for this detection
     * @param valType DetectionResultType value, final desired val for face.valDefined
     * @param wantedFaceCount maximum wanted amount of faces to be detected
     * @param left region of interest: the left most
     * @param top region of interest: the top most
     * @param right region of interest: the right most
     * @param bottom region of interest: the bottom most
     * @return It returns the DetectedFace[] array same with the setting value "wantedFaceCount",
     * each array item will be null when there has no detected DetectedFace child-item
     */
    @NonNull
    public DetectedFace[] detectFaces(int workTypeVal, @NonNull DetectionResultType valType, int wantedFaceCount, int left, int top, int right, int bottom) {
        // Detection is refused until the SDK reports it is initialised.
        if (!ElvoNexFaceSDK.hasInited())
            throw new IllegalStateException("Please wait SDK to init before detecting faces");
        float[] bbox = nativeDetect(getNativePtr(), left, top, right, bottom, workTypeVal, valType.value, wantedFaceCount);
        // A null result is the only failure signal, so the error code is read from the native
        // side.
        if (bbox == null) //This means an error occurred here
            throw new RuntimeException("Failed to detect faces: errno=" + getLastError());
        return parseFaceRects(bbox, valType, wantedFaceCount);
    }

    @NonNull
    private DetectedFace[] parseFaceRects(@NonNull float[] bbox, @NonNull DetectionResultType valType, int wantedFaceCount) {
        // Integer division ignores a trailing incomplete group.
        final int totalCount = bbox.length / 5;
        // The length is at least wantedFaceCount and unused slots stay null: 2 faces with 5 wanted
        // gives 5 slots, the last 3 null. If more faces come back than wanted, all are kept.
        final DetectedFace[] rects = new DetectedFace[Math.max(totalCount, wantedFaceCount)];
        int j = 0;
        for (int i = 0; i < totalCount; i++, j += 5) {
            // The float score is truncated toward zero by the int cast.
            final int score = (int) bbox[j + 4];
            // The third and fourth coordinates get 1 added, e.g. (10,20,109,219) becomes
            // (10,20,110,220).
            rects[i] = new DetectedFace((int) bbox[j], (int) bbox[j + 1], (int) bbox[j + 2] + 1, (int) bbox[j + 3] + 1, score, this);
        }
        return rects;
    }

    /**
     * Maps Android ImageFormat constants to SDK codes, with -1 for unsupported. revertFormat must
     * stay its exact inverse for getImageDataFormat to round-trip.
     */
    public static int parseFormat(int imageFormat) {
        return imageFormat == ImageFormat.RGB_565 ? 0 :
                imageFormat == ImageFormat.YV12 ? 1 :
                        imageFormat == ImageFormat.NV21 ? 5 :
                                imageFormat == ImageFormat.YUY2 ? 6 : -1;
    }

    static int revertFormat(int formatInSDK) {
        return formatInSDK == 0 ? ImageFormat.RGB_565 :
                formatInSDK == 1 ? ImageFormat.YV12 :
                        formatInSDK == 5 ? ImageFormat.NV21 :
                                formatInSDK == 6 ? ImageFormat.YUY2 : -1;
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // face related

    @NonNull NativeImageBuffer transferImageBuffer() {
        // The wrapper takes the current input size. Its width and height do not change with later
        // input calls, and it disposes the native pointer itself when finalized.
        long bufferPtr = transferImageBuffer(getNativePtr());
        return new NativeImageBuffer(bufferPtr, inputWidth, inputHeight);
    }

    /**
     * Extract feature for matching by kernel in this FaceAI instance
     * @param detectedFace the face rect
     * @return byte[] of feature within image of given face rect
     */
    @NonNull
    public byte[] extractFeature(@NonNull DetectedFace detectedFace) {
        if (detectedFace == null)
            throw new NullPointerException("A face rect should not be null");
        detectedFace.checkImageBuffer(this);
        return detectedFace.getFaceFeature();
    }

    /**
     * Extract feature for different tasks in this FaceAI instance
     * @param detectedFace the face rect
     * @param type one of the types defined in FaceAI.FeatureType
     * @return byte[] of feature within image of given face rect
     */
    @NonNull
    public byte[] extractFeature(@NonNull DetectedFace detectedFace, FeatureType type) {
        if (detectedFace == null)
            throw new NullPointerException("A face rect should not be null");
        detectedFace.checkImageBuffer(this);
        return detectedFace.getFaceFeature(type);
    }

    /**
     * Extract one property of a particular detected face
     *
     * @param detectedFace
     *            Detected face object
     * @param labelType
     *            Want to extract light score, living or not property, See
     *            LabelType for valid values
     *
     * @return An integer of one certain property of a particular face, it
     *         represents the status of this property.
     * @see LabelType
     */
    public int extractLabel(@NonNull DetectedFace detectedFace, @NonNull LabelType labelType) {
        if (detectedFace == null)
            throw new NullPointerException("A face rect should not be null");
        detectedFace.checkImageBuffer(this);
        return detectedFace.getLabel(labelType);
    }

    public long extractLabelFromWholeInput(LabelType labelType) {
        // A null buffer and zero coordinates request the label over the whole cached input.
        return extractLabel(this, null, 0, 0, 0, 0, labelType);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // cached image

    /**
     * Get last error for FaceAI instance of current runner
     * @return error code
     */
    public int getLastError() {
        return getNativeError(getNativePtr());
    }

    /**
     * Get last image cached for FaceAI instance from C++ side, this can be
     * also an alternative method to get input image for detection. You can use
     * this to get last processed ROI & format changed images.
     * @return the image cached in C++ buffer
     */
    @NonNull
    public Bitmap getLastInput() {
        // Right and bottom are nonzero here, so this takes the explicit-region path from (0,0) at
        // full input size.
        return fetchImage(this, null, 0, 0, inputWidth, inputHeight);
    }

    /**
     * Get last image cached for FaceAI instance from C++ side, this can be
     * also an alternative method to get input image for detection. You can use
     * this to get last processed ROI & format changed images.
     * @param crop which region of interest, null means whole image
     * @return the image cached in C++ buffer
     */
    @NonNull
    public Bitmap getLastInput(@Nullable Rect crop) {
        if (crop == null) {
            return fetchImage(this, null, 0, 0, inputWidth, inputHeight);
        }
        else {
            return fetchImage(this, null, crop.left, crop.top, crop.right, crop.bottom);
        }
    }

    /**
     * Get last image cached for FaceAI instance from C++ side, this can be
     * also an alternative method to get input image for detection. You can use
     * this to get last processed ROI & format changed images.
     * @param left region of interest: the left most
     * @param top region of interest: the top most
     * @param right region of interest: the right most
     * @param bottom region of interest: the bottom most
     * @return the image cached in C++ buffer
     */
    @NonNull
    public Bitmap getLastInput(int left, int top, int right, int bottom) {
        return fetchImage(this, null, left, top, right, bottom);
    }

    /**
     * Get last image cached for FaceAI instance from C++ side, this can be
     * also an alternative method to get input image for detection. You can use
     * this to get last processed ROI & format changed images.
     * @param pixels pixles int[height][wight] buffer to receive image data
     */
    public void getLastInputPixels(@NonNull int[] pixels) {
        // An empty array is also reported as a NullPointerException.
        if (pixels == null || pixels.length == 0) {
            throw new NullPointerException("getLastInput: pixels should not be null or empty");
        }
        // One int per pixel of the last input: 640x480 needs 307200 entries.
        if (pixels.length != inputWidth*inputHeight) {
            throw new IllegalArgumentException("getLastInput: pixels should be int[" + inputHeight + "][" + inputWidth + "] (Bitmap.Config.ARGB_8888)");
        }
        int result = fetchPixels(getNativePtr(), nativePtrType, pixels, 0, 0, inputWidth, inputHeight);
        if (result < 0) {
            throw new RuntimeException("Failed to read cached image: errno=" + result);
        }
    }

    /**
     * Get last image cached for FaceAI instance from C++ side, this can be
     * also an alternative method to get input image for detection. You can use
     * this to get last processed ROI & format changed images.
     * @param bgrBuffer pixles byte[height][wight][3] (BGR format) buffer to receive image data
     */
    public void getLastInputBGR(@NonNull byte[] bgrBuffer) {
        if (bgrBuffer == null || bgrBuffer.length == 0) {
            throw new NullPointerException("getLastInput: bgrBuffer should not be null or empty");
        }
        // Three bytes per pixel: 640x480 needs 921600 bytes.
        if (bgrBuffer.length != inputWidth*inputHeight*3) {
            throw new IllegalArgumentException("getLastInput: bgrBuffer should be byte[" + inputHeight + "][" + inputWidth + "][3] (BGR_888)");
        }
        int result = fetchBuffer(getNativePtr(), nativePtrType, bgrBuffer, 0, 0, 0, inputWidth, inputHeight);
        if (result < 0) {
            throw new RuntimeException("Failed to read cached image: errno=" + result);
        }
    }

    @NonNull
    static Bitmap fetchImage(@Nullable FaceAI source, @Nullable NativeImageBuffer imageBuffer, int left, int top, int right, int bottom) {
        NativePointer ptr = source != null ? source : imageBuffer;
        Bitmap.Config bmpConfig = Bitmap.Config.ARGB_8888;
        // right == 0 and bottom == 0 mean the whole image. Its size then comes from the source's
        // last input or the buffer's stored size.
        boolean fetchAll = right == 0 && bottom == 0;
        Bitmap output = Bitmap.createBitmap(fetchAll ? (source != null ? source.inputWidth : imageBuffer.width) : (right - left),
                    fetchAll ? (source != null ? source.inputHeight : imageBuffer.height) : (bottom - top), bmpConfig);
        // Whole-image reads pass -1 as left and top. The config is fixed to ARGB_8888, so the last
        // argument is always 5.
        int result = fetchImage(ptr.getNativePtr(), ptr.nativePtrType, output, fetchAll ? -1 : left,
                fetchAll ? -1 : top, bmpConfig, bmpConfig == Bitmap.Config.RGB_565 ? 3 : 5);
        if (result < 0) {
            // An error code can only be read when the source is a FaceAI; a buffer-only read
            // reports no errno.
            throw new RuntimeException("Failed to read cached image" + (source != null ? ": errno=" + source.getLastError() : ""));
        }
        return output;
    }

    @NonNull
    static byte[] extractFeature(@Nullable FaceAI source, @Nullable NativeImageBuffer imageBuffer, int x1, int y1, int x2, int y2, @NonNull FeatureType type) {
        NativePointer ptr = source != null ? source : imageBuffer;
        byte[] result = extractFeature(ptr.getNativePtr(), ptr.nativePtrType, x1, y1, x2, y2, type.value);
        // The native call returns null on failure, never an empty result.
        if (result == null)
            throw new RuntimeException("Failed to extract feature: type=" + type + (source != null ? " errno=" + source.getLastError() : ""));
        return result;
    }

    static long extractLabel(@Nullable FaceAI source, @Nullable NativeImageBuffer imageBuffer, int x1, int y1, int x2, int y2, @NonNull LabelType type) {
        NativePointer ptr = source != null ? source : imageBuffer;
        long result = extractLabel(ptr.getNativePtr(), ptr.nativePtrType, x1, y1, x2, y2, type.value);
        // Any negative value means failure; zero and above is returned to the caller as the label.
        if (result < 0)
            throw new RuntimeException("Failed to extract label: type=" + type + (source != null ? " errno=" + source.getLastError() : ""));
        return result;
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // native methods
    private static long ctorWrapper() {
        ElvoNexFaceSDK.loadSoLibrary();
        return ctor();
    }
    private static native long ctor();
    private static native int getNativeError(long nativePtr);
    private static native void dispose(long nativePtr);

    private static native int inputBitmap(long nativePtr, @NonNull Bitmap image, int left, int top, int right, int bottom);
    private static native int inputBytes(long nativePtr, @NonNull byte[] imageData, int rawWidth, int rawHeight,
                                         int formatInSDK, int rotationDegree, boolean flipHorizontally);
    private static native float[] nativeDetect(long nativePtr, int left, int top, int right, int bottom, int workTypeVal, int valType, int wantedFaceCount);

    private static native byte[] extractFeature(long nativePtr, int nativePtrType, int x1, int y1, int x2, int y2, int type);

    private static native long extractLabel(long nativePtr, int nativePtrType, int x1, int y1, int x2, int y2, int type);

    private static native long transferImageBuffer(long nativePtr);
    private static native int fetchImage(long nativePtr, int nativePtrType, @NonNull Bitmap output, int left, int top, @NonNull Bitmap.Config bmpCfg, int needByteSize);
    private static native int fetchPixels(long nativePtr, int nativePtrType, @NonNull int[] output, int left, int top, int right, int bottom);
    private static native int fetchBuffer(long nativePtr, int nativePtrType, @NonNull byte[] output, int byteOffset, int left, int top, int right, int bottom);

    static native int[] extendToFriendlyFace(int imageWidth, int imageHeight, int left, int top, int right, int bottom, int outputSize, float scale);
}
