/*
 * Stand-in for a piece of the Android host that Robolectric 4.18.1 lacks: YuvImage's native JPEG
 * encoder, which ImageUtils.decodeYuvImage calls. It converts the NV21 or YUY2 frame to ARGB and
 * hands it to Bitmap.compress, which Robolectric's native graphics encode for real.
 */
package androidhost;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImage {

    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height, int[] offsets,
                                                  int[] strides, int quality, OutputStream stream, byte[] tempStorage) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma;
                int u;
                int v;
                if (format == ImageFormat.NV21) {
                    luma = yuv[offsets[0] + y * strides[0] + x] & 0xff;
                    int chroma = offsets[1] + y / 2 * strides[1] + x / 2 * 2;
                    v = yuv[chroma] & 0xff;
                    u = yuv[chroma + 1] & 0xff;
                } else {
                    // YUY2: Y0 U Y1 V for each two pixels
                    int pair = offsets[0] + y * strides[0] + x / 2 * 4;
                    luma = yuv[pair + x % 2 * 2] & 0xff;
                    u = yuv[pair + 1] & 0xff;
                    v = yuv[pair + 3] & 0xff;
                }
                argb[y * width + x] = 0xff000000 | clamp(luma + 1.402 * (v - 128)) << 16
                        | clamp(luma - 0.344 * (u - 128) - 0.714 * (v - 128)) << 8 | clamp(luma + 1.772 * (u - 128));
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
