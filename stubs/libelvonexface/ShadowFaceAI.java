/*
 * Stand-in for the native engine libElvoNexFace: the native methods of FaceAI, which Robolectric
 * routes here. Images are cached as ARGB pixels per handle; see EngineState.
 */
package libelvonexface;

import android.graphics.Bitmap;

import com.elvonex.faceai.FaceAI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import libelvonexface.EngineState.Image;

@Implements(FaceAI.class)
public class ShadowFaceAI {
    private static final int FOREGROUND_DIFFERENCE = 40;
    private static final int GRID = 16;

    @Implementation
    protected static long ctor() {
        return EngineState.newHandle(new Image());
    }

    @Implementation
    protected static int getNativeError(long nativePtr) {
        Image image = EngineState.get(nativePtr);
        return image != null ? image.error : -1;
    }

    @Implementation
    protected static void dispose(long nativePtr) {
        EngineState.drop(nativePtr);
    }

    @Implementation
    protected static int inputBitmap(long nativePtr, Bitmap bitmap, int left, int top, int right, int bottom) {
        Image image = EngineState.get(nativePtr);
        int[] r = EngineState.region(bitmap.getWidth(), bitmap.getHeight(), left, top, right, bottom);
        if (r == null) {
            return EngineState.fail(image, -2);
        }
        int width = r[2] - r[0];
        int height = r[3] - r[1];
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, r[0], r[1], width, height);
        image.pixels = pixels;
        image.width = width;
        image.height = height;
        return image.error = 0;
    }

    /** Formats by their SDK codes: 0 RGB_565, 1 YV12, 5 NV21, 6 YUY2; the YUV ones become grey. */
    @Implementation
    protected static int inputBytes(long nativePtr, byte[] data, int rawWidth, int rawHeight,
                                    int formatInSDK, int rotationDegree, boolean flipHorizontally) {
        Image image = EngineState.get(nativePtr);
        int count = rawWidth * rawHeight;
        boolean twoBytes = formatInSDK == 0 || formatInSDK == 6;
        if (data.length < (twoBytes ? count * 2 : count * 3 / 2)) {
            return EngineState.fail(image, -3);
        }
        int[] raw = new int[count];
        for (int i = 0; i < count; i++) {
            if (formatInSDK == 0) {
                int v = (data[2 * i] & 0xff) | (data[2 * i + 1] & 0xff) << 8;
                raw[i] = 0xff000000 | (v >> 11 & 0x1f) * 255 / 31 << 16 | (v >> 5 & 0x3f) * 255 / 63 << 8 | (v & 0x1f) * 255 / 31;
            } else {
                raw[i] = EngineState.grey(data[twoBytes ? 2 * i : i] & 0xff);
            }
        }
        boolean quarter = rotationDegree == 90 || rotationDegree == 270;
        int width = quarter ? rawHeight : rawWidth;
        int height = quarter ? rawWidth : rawHeight;
        int[] pixels = new int[count];
        for (int y = 0; y < rawHeight; y++) {
            for (int x = 0; x < rawWidth; x++) {
                // clockwise rotation, then the mirror
                int nx = rotationDegree == 90 ? rawHeight - 1 - y : rotationDegree == 180 ? rawWidth - 1 - x
                        : rotationDegree == 270 ? y : x;
                int ny = rotationDegree == 90 ? x : rotationDegree == 180 ? rawHeight - 1 - y
                        : rotationDegree == 270 ? rawWidth - 1 - x : y;
                if (flipHorizontally) {
                    nx = width - 1 - nx;
                }
                pixels[ny * width + nx] = raw[y * rawWidth + x];
            }
        }
        image.pixels = pixels;
        image.width = width;
        image.height = height;
        return image.error = 0;
    }

    /**
     * Faces are the 4-connected areas that differ from the region's top-left pixel, at least
     * minSize wide and high (workType when it is 20 or more, else 20), largest first.
     *
     * @return five floats a face: left, top, right - 1, bottom - 1 and the wanted value
     */
    @Implementation
    protected static float[] nativeDetect(long nativePtr, int left, int top, int right, int bottom,
                                          int workTypeVal, int valType, int wantedFaceCount) {
        Image image = EngineState.get(nativePtr);
        if (image == null || image.pixels == null) {
            EngineState.fail(image, -1);
            return null;
        }
        int[] r = EngineState.region(image, left, top, right, bottom);
        if (r == null) {
            EngineState.fail(image, -2);
            return null;
        }
        int minSize = workTypeVal >= 20 ? workTypeVal : 20;
        int background = image.pixel(r[0], r[1]);
        int width = r[2] - r[0];
        int height = r[3] - r[1];
        boolean[] seen = new boolean[width * height];
        int[] stack = new int[width * height];
        List<int[]> faces = new ArrayList<>();
        for (int start = 0; start < seen.length; start++) {
            if (seen[start] || !isForeground(image, r, start, background)) {
                continue;
            }
            // {left, top, right, bottom, foreground pixels}
            int[] face = {width, height, -1, -1, 0};
            int size = 0;
            stack[size++] = start;
            seen[start] = true;
            while (size > 0) {
                int at = stack[--size];
                int x = at % width;
                int y = at / width;
                face[0] = Math.min(face[0], x);
                face[1] = Math.min(face[1], y);
                face[2] = Math.max(face[2], x);
                face[3] = Math.max(face[3], y);
                face[4]++;
                int[] next = {x > 0 ? at - 1 : -1, x < width - 1 ? at + 1 : -1,
                        y > 0 ? at - width : -1, y < height - 1 ? at + width : -1};
                for (int n : next) {
                    if (n >= 0 && !seen[n] && isForeground(image, r, n, background)) {
                        seen[n] = true;
                        stack[size++] = n;
                    }
                }
            }
            if (face[2] - face[0] + 1 >= minSize && face[3] - face[1] + 1 >= minSize) {
                faces.add(face);
            }
        }
        faces.sort((a, b) -> Integer.compare(area(b), area(a)));
        int count = Math.max(0, Math.min(wantedFaceCount, faces.size()));
        float[] out = new float[count * 5];
        for (int i = 0; i < count; i++) {
            int[] face = faces.get(i);
            out[5 * i] = face[0] + r[0];
            out[5 * i + 1] = face[1] + r[1];
            out[5 * i + 2] = face[2] + r[0];
            out[5 * i + 3] = face[3] + r[1];
            out[5 * i + 4] = valType == FaceAI.DetectionResultType.Angle.value ? 0 : face[4] * 100f / area(face);
        }
        image.error = 0;
        return out;
    }

    /** The area of a face's box, its right and bottom inclusive. */
    private static int area(int[] face) {
        return (face[2] - face[0] + 1) * (face[3] - face[1] + 1);
    }

    private static boolean isForeground(Image image, int[] r, int at, int background) {
        int width = r[2] - r[0];
        int pixel = image.pixel(r[0] + at % width, r[1] + at / width);
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs((pixel >> shift & 0xff) - (background >> shift & 0xff)) > FOREGROUND_DIFFERENCE) {
                return true;
            }
        }
        return false;
    }

    /** A 288-byte feature: type, width and height in the 32-byte header, then the 16x16 luma grid. */
    @Implementation
    protected static byte[] extractFeature(long nativePtr, int nativePtrType, int x1, int y1, int x2, int y2, int type) {
        Image image = EngineState.get(nativePtr);
        int[] r = EngineState.region(image, x1, y1, x2, y2);
        if (r == null) {
            EngineState.fail(image, -4);
            return null;
        }
        int width = r[2] - r[0];
        int height = r[3] - r[1];
        byte[] feature = new byte[EngineState.FEATURE_SIZE];
        ByteBuffer.wrap(feature).put((byte) type).putInt(width).putInt(height);
        for (int gy = 0; gy < GRID; gy++) {
            for (int gx = 0; gx < GRID; gx++) {
                int left = r[0] + gx * width / GRID;
                int top = r[1] + gy * height / GRID;
                int right = Math.max(left + 1, r[0] + (gx + 1) * width / GRID);
                int bottom = Math.max(top + 1, r[1] + (gy + 1) * height / GRID);
                long sum = 0;
                for (int y = top; y < bottom; y++) {
                    for (int x = left; x < right; x++) {
                        sum += EngineState.luma(image.pixel(x, y));
                    }
                }
                feature[EngineState.FEATURE_HEADER + gy * GRID + gx] = (byte) (sum / ((right - left) * (bottom - top)));
            }
        }
        image.error = 0;
        return feature;
    }

    /** LightScore: mean luma; Living and LivingForColorful: 1 when the box is colourful, else 0. */
    @Implementation
    protected static long extractLabel(long nativePtr, int nativePtrType, int x1, int y1, int x2, int y2, int type) {
        Image image = EngineState.get(nativePtr);
        int[] r = EngineState.region(image, x1, y1, x2, y2);
        if (r == null) {
            return EngineState.fail(image, -4);
        }
        boolean light = type == FaceAI.LabelType.LightScore.value;
        if (!light && type != FaceAI.LabelType.Living.value && type != FaceAI.LabelType.LivingForColorful.value) {
            return EngineState.fail(image, -1);
        }
        long sum = 0;
        for (int y = r[1]; y < r[3]; y++) {
            for (int x = r[0]; x < r[2]; x++) {
                int p = image.pixel(x, y);
                int red = p >> 16 & 0xff;
                int green = p >> 8 & 0xff;
                int blue = p & 0xff;
                sum += light ? EngineState.luma(p)
                        : Math.max(red, Math.max(green, blue)) - Math.min(red, Math.min(green, blue));
            }
        }
        long mean = sum / ((long) (r[2] - r[0]) * (r[3] - r[1]));
        image.error = 0;
        return light ? mean : mean > 16 ? 1 : 0;
    }

    @Implementation
    protected static long transferImageBuffer(long nativePtr) {
        Image image = EngineState.get(nativePtr);
        if (image == null || image.pixels == null) {
            return 0;
        }
        return EngineState.newHandle(new Image(image.pixels.clone(), image.width, image.height));
    }

    /** Copies the output-sized region at (left, top), or the whole image for -1, -1. */
    @Implementation
    protected static int fetchImage(long nativePtr, int nativePtrType, Bitmap output, int left, int top,
                                    Bitmap.Config bmpCfg, int needByteSize) {
        Image image = EngineState.get(nativePtr);
        if (left == -1 && top == -1) {
            left = 0;
            top = 0;
        }
        int[] r = EngineState.region(image, left, top, left + output.getWidth(), top + output.getHeight());
        if (r == null) {
            return EngineState.fail(image, -1);
        }
        output.setPixels(image.pixels, top * image.width + left, image.width, 0, 0, output.getWidth(), output.getHeight());
        return image.error = 0;
    }

    @Implementation
    protected static int fetchPixels(long nativePtr, int nativePtrType, int[] output, int left, int top, int right, int bottom) {
        Image image = EngineState.get(nativePtr);
        int[] r = EngineState.region(image, left, top, right, bottom);
        if (r == null || output.length < (r[2] - r[0]) * (r[3] - r[1])) {
            return EngineState.fail(image, -1);
        }
        int width = r[2] - r[0];
        for (int y = r[1]; y < r[3]; y++) {
            System.arraycopy(image.pixels, y * image.width + r[0], output, (y - r[1]) * width, width);
        }
        return image.error = 0;
    }

    @Implementation
    protected static int fetchBuffer(long nativePtr, int nativePtrType, byte[] output, int byteOffset,
                                     int left, int top, int right, int bottom) {
        Image image = EngineState.get(nativePtr);
        int[] r = EngineState.region(image, left, top, right, bottom);
        if (r == null || byteOffset < 0 || output.length < byteOffset + 3 * (r[2] - r[0]) * (r[3] - r[1])) {
            return EngineState.fail(image, -1);
        }
        int at = byteOffset;
        for (int y = r[1]; y < r[3]; y++) {
            for (int x = r[0]; x < r[2]; x++) {
                int p = image.pixel(x, y);
                output[at++] = (byte) p;
                output[at++] = (byte) (p >> 8);
                output[at++] = (byte) (p >> 16);
            }
        }
        return image.error = 0;
    }

    /** The face box grown on each side by a quarter of its longer edge (or scale times it), clamped. */
    @Implementation
    protected static int[] extendToFriendlyFace(int imageWidth, int imageHeight, int left, int top, int right, int bottom,
                                                int outputSize, float scale) {
        int edge = Math.max(right - left, bottom - top);
        int grow = scale > 0 ? Math.round(scale * edge) : edge / 4;
        return new int[]{Math.max(0, left - grow), Math.max(0, top - grow),
                Math.min(imageWidth, right + grow), Math.min(imageHeight, bottom + grow)};
    }
}
