/*
 * Stand-in for the native engine libElvoNexFace: the native methods of ElvoNexFaceSDK, which
 * Robolectric routes here. Its licence check refuses every licence.
 */
package libelvonexface;

import android.content.Context;
import android.provider.Settings;

import com.elvonex.faceai.ElvoNexFaceSDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@Implements(ElvoNexFaceSDK.class)
public class ShadowElvoNexFaceSDK {

    /** The licence check: -1 when f1.bin or f2.bin is missing, else 10 (refused on this machine). */
    @Implementation
    protected static int nativeInit(Context context, String license, int licenseType, String modelFolder) {
        if (!new File(modelFolder, "f1.bin").isFile() || !new File(modelFolder, "f2.bin").isFile()) {
            return -1;
        }
        return 10;
    }

    @Implementation
    protected static void nativeUninit() {
        synchronized (EngineState.synced) {
            EngineState.synced.clear();
        }
    }

    @Implementation
    protected static String nativeGetMachineID(Context application) {
        String androidId = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (application.getPackageName() + "/" + androidId).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static int setFlags(int combinedType, boolean on) {
        if (on) {
            EngineState.flags |= 1 << combinedType;
        } else {
            EngineState.flags &= ~(1 << combinedType);
        }
        return 0;
    }

    @Implementation
    protected static int nativeGetFeatureSizeInByte() {
        return EngineState.FEATURE_SIZE;
    }

    @Implementation
    protected static int nativeGetFlags() {
        return EngineState.flags;
    }

    @Implementation
    protected static String nativeGetVersions() {
        return "libElvoNexFace stand-in (stubs/): feature " + EngineState.FEATURE_SIZE + " bytes";
    }

    @Implementation
    protected static int computeScore(byte[] feature1, byte[] feature2) {
        return EngineState.score(feature1, feature2);
    }

    /** @return the stored count in the low 32 bits, the first wrong ID (or -1) in the high 32 bits */
    @Implementation
    protected static long syncFeatures(int validSize, int[] ids, byte[][] bytesToSync, boolean ignoreWrongLines) {
        Map<Integer, byte[]> good = new TreeMap<>();
        int firstWrong = -1;
        for (int i = 0; i < validSize; i++) {
            if (EngineState.isFeature(bytesToSync[i])) {
                good.put(ids[i], bytesToSync[i]);
            } else if (firstWrong == -1) {
                firstWrong = ids[i];
            }
        }
        if (firstWrong != -1 && !ignoreWrongLines) {
            good.clear();
        }
        synchronized (EngineState.synced) {
            EngineState.synced.clear();
            EngineState.synced.putAll(good);
        }
        return (long) firstWrong << 32 | good.size();
    }

    /** @return [id, score] pairs, best first and ties to the lower ID, unused pairs -1, -1 */
    @Implementation
    protected static int[] selectTopN(byte[] feature1, int topN, byte[][] bytesToSearch) {
        if (!EngineState.isFeature(feature1)) {
            return null;
        }
        List<int[]> found = new ArrayList<>();
        if (bytesToSearch != null) {
            for (int i = 0; i < bytesToSearch.length; i++) {
                if (EngineState.isFeature(bytesToSearch[i])) {
                    found.add(new int[]{i, EngineState.score(feature1, bytesToSearch[i])});
                }
            }
        } else {
            synchronized (EngineState.synced) {
                for (Map.Entry<Integer, byte[]> face : EngineState.synced.entrySet()) {
                    found.add(new int[]{face.getKey(), EngineState.score(feature1, face.getValue())});
                }
            }
        }
        found.sort((a, b) -> a[1] != b[1] ? Integer.compare(b[1], a[1]) : Integer.compare(a[0], b[0]));
        int[] out = new int[2 * topN];
        for (int i = 0; i < topN; i++) {
            boolean has = i < found.size();
            out[2 * i] = has ? found.get(i)[0] : -1;
            out[2 * i + 1] = has ? found.get(i)[1] : -1;
        }
        return out;
    }
}
