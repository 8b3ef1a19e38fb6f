/*
 * Stand-in for the native engine libElvoNexFace, which can't be had here: the engine's state,
 * shared by the shadows that Robolectric routes the SDK's native methods to. It is no face
 * recogniser: faces are the connected areas that stand out from the background, and a feature is
 * the face's luma on a 16x16 grid.
 */
package libelvonexface;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

final class EngineState {
    static final int FEATURE_SIZE = 288;
    static final int FEATURE_HEADER = 32;

    /** One handle: the cached ARGB image (null before the first input) and the last error. */
    static final class Image {
        int[] pixels;
        int width;
        int height;
        int error;

        Image() {
        }

        Image(int[] pixels, int width, int height) {
            this.pixels = pixels;
            this.width = width;
            this.height = height;
        }

        int pixel(int x, int y) {
            return pixels[y * width + x];
        }
    }

    private static final Map<Long, Image> handles = new HashMap<>();
    private static long nextHandle = 1;
    /** The faces synced from a database: database ID to feature, in ID order. */
    static final Map<Integer, byte[]> synced = new TreeMap<>();
    static int flags = allTypes();

    private EngineState() {
    }

    private static int allTypes() {
        int all = 0;
        for (com.elvonex.faceai.FaceAI.FeatureType type : com.elvonex.faceai.FaceAI.FeatureType.values()) {
            all |= 1 << type.value;
        }
        for (com.elvonex.faceai.FaceAI.LabelType type : com.elvonex.faceai.FaceAI.LabelType.values()) {
            all |= 1 << type.value;
        }
        return all;
    }

    static synchronized long newHandle(Image image) {
        long handle = nextHandle++;
        handles.put(handle, image);
        return handle;
    }

    static synchronized Image get(long handle) {
        return handles.get(handle);
    }

    static synchronized void drop(long handle) {
        handles.remove(handle);
    }

    /** Sets the handle's last error and passes it on, so a failing call can return it. */
    static int fail(Image image, int error) {
        if (image != null) {
            image.error = error;
        }
        return error;
    }

    /**
     * @return {left, top, right, bottom} (right and bottom exclusive), all zeros meaning the whole
     * image, or null when the image is missing or the region does not lie inside it
     */
    static int[] region(Image image, int left, int top, int right, int bottom) {
        return image == null || image.pixels == null ? null
                : region(image.width, image.height, left, top, right, bottom);
    }

    static int[] region(int width, int height, int left, int top, int right, int bottom) {
        if (left == 0 && top == 0 && right == 0 && bottom == 0) {
            return new int[]{0, 0, width, height};
        }
        if (left < 0 || top < 0 || right > width || bottom > height || left >= right || top >= bottom) {
            return null;
        }
        return new int[]{left, top, right, bottom};
    }

    static int luma(int argb) {
        return (299 * (argb >> 16 & 0xff) + 587 * (argb >> 8 & 0xff) + 114 * (argb & 0xff)) / 1000;
    }

    static int grey(int luma) {
        return 0xff000000 | luma << 16 | luma << 8 | luma;
    }

    static boolean isFeature(byte[] feature) {
        return feature != null && (feature.length == FEATURE_SIZE || feature.length == FEATURE_SIZE - FEATURE_HEADER);
    }

    /** 100 for the same grid, falling with the mean difference of the last 256 bytes. */
    static int score(byte[] a, byte[] b) {
        int n = FEATURE_SIZE - FEATURE_HEADER;
        if (a == null || b == null || a.length < n || b.length < n) {
            return 0;
        }
        long sum = 0;
        for (int i = 1; i <= n; i++) {
            sum += Math.abs((a[a.length - i] & 0xff) - (b[b.length - i] & 0xff));
        }
        return 100 - (int) Math.round(sum * 100.0 / 255 / n);
    }
}
