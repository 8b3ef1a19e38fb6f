package com.elvonex.faceai;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Shared set-up: the SDK state behind the licence check, and faces drawn on a white bitmap. */
public final class FaceFixtures {
    public static final int LIGHT = 0;
    public static final int DARK = 1;

    private FaceFixtures() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Leaves ElvoNexFaceSDK as a successful InitSDK would, with the engine's feature size and
     * flags. No licence is made or accepted: tests begin behind the check.
     */
    public static void startBehindLicenceCheck() throws Exception {
        set("root", context().getFilesDir().getPath());
        set("FeatureSize", engine("nativeGetFeatureSizeInByte"));
        set("flags", engine("nativeGetFlags"));
        set("lastInitError", 0);
        set("inited", 1);
    }

    private static Object engine(String name) throws Exception {
        Method method = ElvoNexFaceSDK.class.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(null);
    }

    private static void set(String name, Object value) throws Exception {
        Field field = ElvoNexFaceSDK.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** @param faces left, top, size and look (LIGHT or DARK) of each face */
    public static Bitmap draw(int width, int height, int... faces) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        for (int i = 0; i + 3 < faces.length; i += 4) {
            int left = faces[i];
            int top = faces[i + 1];
            int size = faces[i + 2];
            boolean light = faces[i + 3] == LIGHT;
            paint.setColor(light ? 0xFFF2C9A0 : 0xFF6B4A33);
            canvas.drawRect(left, top, left + size, top + size, paint);
            paint.setColor(light ? Color.BLACK : Color.WHITE);
            int eye = size / (light ? 8 : 5);
            canvas.drawRect(left + size / 4, top + size / 3, left + size / 4 + eye, top + size / 3 + eye, paint);
            canvas.drawRect(left + 3 * size / 4 - eye, top + size / 3, left + 3 * size / 4, top + size / 3 + eye, paint);
            canvas.drawRect(left + size / 4, top + 3 * size / 4, left + 3 * size / 4, top + 3 * size / 4 + size / 10, paint);
        }
        return bitmap;
    }

    /** Inputs the bitmap into a new FaceAI and detects up to wanted faces. */
    public static DetectedFace[] detect(Bitmap bitmap, int wanted) {
        FaceAI faceAI = new FaceAI();
        faceAI.input(bitmap);
        return faceAI.detectFaces(wanted);
    }
}
