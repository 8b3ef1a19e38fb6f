package com.elvonex.faceai;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Pair;

import com.elvonex.entity.FaceEntity;
import com.elvonex.entity.FaceFeature;
import com.elvonex.utils.FaceDB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>A JNI wrapping class for the current library.
 * <p>Call {@link #Compare} to compare two face features by Java;
 * or call {@link #SearchList(FaceFeature, List, int)} to search a target feature in a list.
 * See {@link FaceDB} for maintaining a book of face features in a database.
 *
 * @see FaceAI
 * @see FaceDB
 * @see #Compare(FaceFeature, FaceFeature)
 * @see #SearchList(FaceFeature, List, int)
 * @see #InstallDB(FaceDB)
 */
public class ElvoNexFaceSDK {
    public static final String TAG = "ElvoNexFace";
    public static final String JAR_VERSION = "m2";
    /**
     * Upper bound for WaitUntilInited: 20000 ms, i.e. 20 seconds.
     */
    private static final int MAX_INITING_TIME = 20000; // in milliseconds

    public static String getRoot() {
        return root;
    }

    private static String root = null;
    private static boolean soInited = false;
    /**
     * volatile so threads polling in WaitUntilInited see it change without taking the class lock.
     */
    private static volatile int inited = -1;  // -1:no op, 0:initing, 1:inited
    private static int lastInitError = 0;
    /**
     * 0 means the size has not been read from the engine yet. getFaceFeatureSize polls until it is
     * non-zero.
     */
    private static int FeatureSize = 0;
    private static int flags = -1;

    /**
     * <p>Initialize the C++ engine with {@link #DefaultLicenseType}.
     * @param context the caller's context.
     * @param license the license string, see {@link ElvoNexFaceSDK#getMachineID(Context) getMachineID()}
     * @param modelFolder the folder where models are located.
     * @throws NullPointerException for null context, or null/empty license or modelFolder
     * @throws RuntimeException if the native engine fails to init so that {@link #getLastInitError()} is negative
     * @see ElvoNexFaceSDK#getLastInitError()
     */
    public static void InitSDK(@NonNull Context context,
                                            @NonNull String license, @NonNull String modelFolder) {
        InitSDK(context, license, DefaultLicenseType, modelFolder);
    }

    /**
     * <p>Initialize the C++ engine.
     * @param context the caller's context.
     * @param license the license string, see {@link ElvoNexFaceSDK#getMachineID(Context) getMachineID()}
     * @param type the license type, must not be 0
     * @param modelFolder the folder where models are located.
     * @throws NullPointerException for null context, or null/empty license or modelFolder
     * @throws RuntimeException if the native engine fails to init so that {@link #getLastInitError()} is negative
     * @see ElvoNexFaceSDK#getLastInitError()
     */
    public synchronized static void InitSDK(@NonNull Context context, @NonNull String license,
                                            int type, @NonNull String modelFolder) {
        // A second call after success is a no-op, even with a different license or folder.
        if (inited > 0) {
            return;
        }
        // Checked in the body because @NonNull is not enforced. lastInitError becomes -1 for a bad
        // context and -2 for a bad license, type or folder. inited stays -1 in both cases.
        if (context != null && context.getApplicationContext() != null) {
            if (modelFolder != null && license != null && type != 0 && !modelFolder.isEmpty()) {
                // Marks "initializing" so WaitUntilInited keeps polling instead of reporting that
                // InitSDK was never called.
                inited = 0;
                int ret = nativeInit(context, license, type, modelFolder);

                // license files not found
                ret = (ret >= -3 && ret <= -1) ? -3 : ret;

                // license verification on this machine failed
                ret = (ret == 10 || ret == 15) ? -4 : ret;

                // Remaining positive native codes are moved below -100 so every failure is
                // negative. Example: native 7 becomes -107. Codes mapped to -3 or -4 above stay as
                // they are.
                ret = (ret == 0) ? 0 : (ret > 0) ? (-100 - ret) : ret;

                lastInitError = ret;
                // inited stays 0 on failure, so WaitUntilInited waits out its timeout and reports
                // a possibly failed init.
                if (ret != 0) {
                    // Only -3 (license files missing) and -4 (verification failed on this device)
                    // get extra text. Other codes show just the number.
                    String errmsg = (ret == -3) ? "授权文件f1.bin或f2.bin未找到" :
                            (ret == -4) ? "本机授权信息验证失败" : "";
                    errmsg = errmsg.isEmpty() ? "" : " " + errmsg.trim();
                    Log.i(ElvoNexFaceSDK.TAG, "InitSDK failed: errno=" + ret + errmsg);
                    throw new RuntimeException("ElvoNexFaceSDK初始化失败: errno=" + ret + errmsg);
                }
                root = modelFolder;
                // Written under the TAG lock, the same lock getFaceFeatureSize reads FeatureSize
                // under.
                synchronized (TAG) {
                    FeatureSize = nativeGetFeatureSizeInByte();
                    flags = nativeGetFlags();
                }
                Log.i(ElvoNexFaceSDK.TAG, "SDK inited successfully");
                // Set last, so a thread that sees inited > 0 through the volatile read also sees
                // root, FeatureSize and flags.
                inited = 1;
            } else {
                lastInitError = -2;
                throw new NullPointerException("模型文件夹和授权字符串不应为空");
            }
        } else {
            lastInitError = -1;
            throw new NullPointerException("Context不应为空");
        }
    }

    /***
     * Release the native engine.
     */
    public synchronized static void Uninit() {
        // Leaves inited at 0, not -1, so InitSDK can run again. FeatureSize and root keep their
        // old values.
        nativeUninit();
        inited = 0;
        lastInitError = 0;
        flags = 0;
    }

    private final static Object machineIDLock = new Object();
    /** in Java */
    public final static int DefaultLicenseType = 4;

    /**
     *
     * @param context an Android context
     * @return the machine ID to generate a License
     */
    @NonNull
    public static String getMachineID(@NonNull Context context) {
        // Works before InitSDK because it loads the native library itself. machineIDLock
        // serializes the native call.
        loadSoLibrary();
        String out;
        synchronized (machineIDLock) {
            out = nativeGetMachineID(context.getApplicationContext());
        }
        return out;
    }

    /**
     *
     * @return true if SDK inits successfully; false if any error happens, which you may call {@link #getLastInitError()} for the details.
     */
    public static boolean hasInited() {
        return inited > 0;
    }

    /**
     *
     * @return 0 means seems successful or source of error is beyond SDK; -xx means exception on internal call in the SDK.
     */
    public static int getLastInitError() {
        return lastInitError;
    }

    /**
     * <p>Block until the native engine has finished initialization.
     * @throws RuntimeException if {@link #InitSDK(Context, String, String)} has never got called,
     *                          or it timed out after {@link #MAX_INITING_TIME}
     */
    public static void WaitUntilInited() throws RuntimeException {
        if (inited > 0) {
            return;
        }
        Log.v(ElvoNexFaceSDK.TAG, "need to wait until SDK gets inited");
        // 20s
        long initStart = SystemClock.uptimeMillis();
        // Polls every 100 ms. time starts at 0, so the loop always checks inited at least once.
        // Interrupts are swallowed, so an interrupted caller keeps waiting until the timeout.
        for (long time = 0; time < MAX_INITING_TIME && inited <= 0; time = SystemClock.uptimeMillis() - initStart) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        if (inited > 0) {
            return;
        }
        // -1 means InitSDK never reached the native call, including calls rejected for bad
        // arguments. 0 covers both a running and a failed init.
        if (inited == -1) {
            Log.e(ElvoNexFaceSDK.TAG, "waiting: InitSDK has never got called");
            throw new RuntimeException("Wait for initing but InitSDK has never got called");
        } else {
            Log.e(ElvoNexFaceSDK.TAG, "waiting: timed out (may failed to init)");
            throw new RuntimeException("init of " + ElvoNexFaceSDK.TAG + " may have failed");
        }
    }
    /**
     *
     * @return Get length of face feature in bytes.
     * @throws RuntimeException only if the C++ engine fails to return length for crossing 5 seconds.
     */
    public static int getFaceFeatureSize() {
        // Up to 50 tries of 100 ms, about 5 seconds, waiting for InitSDK to store the size.
        int size = FeatureSize;
        if (size == 0) {
            // wait for 5 seconds, like a rpc call
            for (int i = 0; i < 50; ++i) {
                synchronized (TAG) {
                    size = FeatureSize;
                }
                if (size == 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                    }
                }
            }
            if (size == 0) {
                throw new RuntimeException("can not get correct feature size");
            }
        }
        return size;
    }

    /**
     *
     * @param feature1 the face to compare
     * @param feature2 the another face to compare
     * @return the matched score of the two features
     */
    public static int Compare(@NonNull FaceFeature feature1, @NonNull FaceFeature feature2) {
        return computeScore(feature1.getFaceFeature(), feature2.getFaceFeature());
    }

    private static FaceDB faceDB = null;

    private static volatile int totalCount = -1;

    /**
     *
     * @return the currently installed database whose features have been synced into C++.
     */
    public static FaceDB getCurrentDB() {
        return faceDB;
    }

    /**
     *
     * @return total count for all face features in database which has been synced into C++,
     *          or -1 if no database has been synced
     * @see #SyncFromDB()
     */
    public static int getDBCount() {
        return totalCount;
    }

    /**
     * Install a database and sync it into C++ at once.
     * NOTE: do not run the method on UI thread, considering database syncing might cost a long time.
     * @param newFaceDB the database, or null to clear the synced data
     * @throws RuntimeException for errors in synchronization
     * @see #InstallDB(FaceDB, boolean, OnSyncFromDatabaseComplete)
     */
    public static void InstallDB(@Nullable final FaceDB newFaceDB) {
        InstallDB(newFaceDB, true, null);
    }

    /**
     *
     * NOTE: do not run the method on UI thread if syncAtOnce is true, considering database syncing might cost a long time.
     * @param newFaceDB the database, or null to clear the synced data
     * @param syncAtOnce sync the feature cache of database into C++ at once and block until it finishes.
     * @throws RuntimeException when syncing at once, for errors in synchronization
     * @see #InstallDB(FaceDB)
     * @see #InstallDB(FaceDB, boolean, ElvoNexFaceSDK.OnSyncFromDatabaseComplete)
     */
    public static void InstallDB(@Nullable final FaceDB newFaceDB, boolean syncAtOnce) throws RuntimeException {
        InstallDB(newFaceDB, syncAtOnce, null);
    }

    /**
     *
     * NOTE: do not run the method on UI thread if syncAtOnce is true, considering database syncing might cost a long time.
     * @param newFaceDB the database, or null to clear the synced data
     * @param syncAtOnce sync the feature cache of database into C++ at once and block until it finishes when true;
     *                   otherwise sync it in a new thread.
     * @param onComplete a not-null object if you'd prefer to capture any exceptions by callback.
     * @throws RuntimeException when syncing at once without onComplete, for errors in synchronization
     * @see #InstallDB(FaceDB)
     * @see #InstallDB(FaceDB, boolean)
     */
    public static void InstallDB(@Nullable final FaceDB newFaceDB,
                                 boolean syncAtOnce, @Nullable final OnSyncFromDatabaseComplete onComplete) throws RuntimeException {
        // Installed before any syncing, so getCurrentDB returns the new database even if its sync
        // fails or is still running.
        faceDB = newFaceDB;
        // Background sync never throws to the caller: errors reach only onComplete and logcat. A
        // null database always takes the synchronous path, which clears the native copy.
        if (!syncAtOnce && newFaceDB != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SyncFromDBWithoutThrow(onComplete);
                }
            }, TAG + ".syncDB#" + newFaceDB.getClass().getSimpleName()).start();
            return;
        }
        if (newFaceDB != null) {
            // Only a real database needs the engine ready. Clearing with null skips the wait here.
            WaitUntilInited();
        }
        if (onComplete != null) {
            SyncFromDBWithoutThrow(onComplete);
        } else {
            SyncFromDB();
        }
    }

    /**
     *
     * @param onComplete null if you don't care about any exception; otherwise its {@link OnSyncFromDatabaseComplete#onSyncFromDatabaseComplete(Exception) onSyncFromDatabaseComplete()} gets the error or null.
     */
    public static void SyncFromDBWithoutThrow(@Nullable OnSyncFromDatabaseComplete onComplete) {
        // Errors from waiting and syncing are captured, logged and passed to onComplete. Nothing
        // is thrown.
        Exception error = null;
        try {
            WaitUntilInited();
            SyncFromDB();
        } catch (Exception ex) {
            Log.e(TAG, "failed when SyncFromDB: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
            error = ex;
        }
        if (onComplete != null) {
            // Callback exceptions are logged and not rethrown, so a background sync thread ends
            // quietly.
            try {
                onComplete.onSyncFromDatabaseComplete(error);
            } catch (Exception ex) {
                Log.e(TAG, String.format("the onSyncFromDatabaseComplete(%s) throws an error: %s: %s",
                        (error != null) ? error.getClass().getSimpleName() : "null",
                        ex.getClass().getSimpleName(), ex.getMessage()), ex);
            }
        }
    }

    /**
     * Syncs the database into C++ without checking the feature sizes in Java
     * and without throwing for wrong features reported by C++.
     * @return -1 if no wrong feature is reported, or the ID of the first wrong feature.
     * @throws RuntimeException for the same reason of {@link #SyncFromDB()}
     */
    public static int SyncFromDBIgnoringWrongLines() throws RuntimeException {
        return SyncFromDB(true);
    }

    /**
     * <p>Synchronize all face features of a database into the faceDB of C++ engine.
     * <p>Call it again whenever the database changes.
     * @throws RuntimeException
     *              if any feature in database doesn't match the feature size of the C++ engine
     *              or there is any feature that the C++ engine can not insert.
     * @see #getFaceFeatureSize()
     * @see #getDBCount()
     */
    public static void SyncFromDB() throws RuntimeException {
        SyncFromDB(/*ignoreWrongLines*/false);
    }
    /**
     * Class-level lock, so syncs run one at a time and never overlap InitSDK or Uninit.
     */
    private static synchronized int SyncFromDB(boolean ignoreWrongLines) throws RuntimeException {
        FaceDB db = getCurrentDB();
        // No database: clear the native copy and set the count to -1 so SearchDB refuses to
        // search.
        if (db == null) {
            totalCount = -1;
            syncFeatures(0, null, null, ignoreWrongLines);
            Log.i(ElvoNexFaceSDK.TAG, "C++ data synced from faceDB has been cleared");
            return -1;
        }
        WaitUntilInited();
        Pair<int[], byte[][]> pair = db.fetchAllFeatures();
        int[] ids = pair.first;
        byte[][] features = pair.second;
        int featureSize = getFaceFeatureSize();
        if (!ignoreWrongLines) {
            int index = -1;
            for (byte[] feature : features) {
                ++index;
                // Accepted lengths are the engine's feature size or 32 bytes less. Example: with a
                // size of 544, lengths 544 and 512 pass.
                if (feature.length == featureSize || feature.length == featureSize - 32) {
                    continue;
                }
                throw new RuntimeException(String.format("A face #id=%d,index=%d has a wrong" +
                        " feature (len=%d / expected=%d)", ids[index], index, feature.length, featureSize));
            }
        }
        int validSize = ids.length;
        // The count stays -1 while the native data is being replaced, so SearchDB refuses during
        // the sync.
        totalCount = -1;
        long newCountAndFirstWrongLine = syncFeatures(validSize, ids, features, ignoreWrongLines);
        // Low 32 bits hold the count and the arithmetic shift yields the high 32 bits. Example:
        // 0xFFFFFFFF0000000A gives count 10 and first wrong ID -1.
        int newCount = (int) newCountAndFirstWrongLine;
        int firstWrongID = (int) (newCountAndFirstWrongLine >> 32);
        Log.i(TAG, String.format("Now %d id-feature pairs in faceDB have been synced into " +
                    "C++: newTotal=%d firstWrongLine.id=%d", validSize, newCount, firstWrongID));

        // A sync with a wrong line that inserted nothing keeps the count at -1. Otherwise the new
        // count is kept, even 0, and SearchDB still refuses at 0.
        totalCount = (newCount > 0 || firstWrongID == -1) ? newCount : -1;
        if (firstWrongID != -1) {
            String msg = "SyncFromDB: A face #id=" + firstWrongID + " has a wrong feature"
                    + " (see more errors in logcat)";
            if (!ignoreWrongLines) {
                throw new RuntimeException(TAG + "." + msg);
            } else {
                Log.e(TAG, msg);
            }
        }
        return firstWrongID;
    }

    /**
     * <p>Search within the faceDB of current ElvoNexFaceSDK,
     * Make sure to call {@link #SyncFromDB()} to sync the data of database into the faceDB of C++ engine
     * whenever the database changes.
     * @param face the face to search for
     * @param nearestCount a positive integer (maxed by 6) for the target's nearest neighbours.
     * @return an array of length {@code min(nearestCount, 6)} with the FaceEntities of the top scores,
     *         which may have blank ({@code null}) items at the end.
     * @throws NullPointerException no face entities synced into C++
     * @see #Compare(FaceFeature, FaceFeature)
     * @see FaceEntity
     */
    @NonNull
    public static FaceEntity[] SearchDB(@NonNull FaceFeature face, int nearestCount) {
        // Reads the static field once, so a concurrent InstallDB cannot swap the database between
        // the search and the lookup.
        FaceDB theFaceDB = faceDB;
        if (theFaceDB == null || totalCount <= 0) {
            throw new NullPointerException("No face entities has been synced into C++");
        }
        int[] dbIDAndScores = selectTopN(face, nearestCount, null);
        // Sized to the capped count. Slots without a found entity stay null at the end.
        FaceEntity[] out = new FaceEntity[Math.min(nearestCount, 6)];
        if (dbIDAndScores.length == 0) {
            return out;
        }
        ArrayList<Integer> list = new ArrayList<>(dbIDAndScores.length / 2);
        // The native result is [id, score] pairs. The first negative ID marks the end of valid
        // results.
        for (int i = 0; i < dbIDAndScores.length && dbIDAndScores[i] >= 0; i += 2) {
            list.add(dbIDAndScores[i]);
        }
        FaceEntity[] gotFaces = theFaceDB.selectByDbIdList(list);

        int j = 0;
        for (int i = 0; i < dbIDAndScores.length; i += 2) {
            int id = dbIDAndScores[i];
            if (id < 0) {
                break;
            }
            // Matching by ID keeps the native ranking order whatever order selectByDbIdList
            // returns. IDs not found in the database are skipped, so gaps collect at the end.
            for (FaceEntity gotFace : gotFaces) {
                if (gotFace.getDbId() == id) {
                    gotFace.setScore(dbIDAndScores[i + 1]);
                    out[j++] = gotFace;
                    break;
                }
            }
        }
        return out;
    }

    /**
     * @param face the face to search for
     * @param searchedList all target face features to search for nearest neighbours
     * @param nearestCount a positive integer (maxed by 6).
     * @param ignoreBrokenListItem skip checking the list items instead of throwing errors
     * @return the search result of the native engine
     * @throws NullPointerException for a null list, or a null item or item feature
     * @throws RuntimeException for an item feature of wrong length, or errors in searching
     */
    @NonNull
    public static int[] SearchList(@NonNull FaceFeature face, @NonNull List<FaceFeature> searchedList,
                                   int nearestCount, boolean ignoreBrokenListItem) throws RuntimeException {
        if (searchedList == null) {
            throw new NullPointerException("The list to search should not be null");
        }

        int featureSize = getFaceFeatureSize();
        byte[][] searchedFrom = new byte[searchedList.size()][];
        int i = 0;
        for (FaceFeature faceFeature : searchedList) {
            byte[] itemFeature = (faceFeature != null) ? faceFeature.getFaceFeature() : null;
            if (!ignoreBrokenListItem) {
                if (itemFeature == null) {
                    throw new NullPointerException(String.format(
                            "A face [%d] or its feature is null)", i));
                }
                // Same length rule as SyncFromDB: the full size or 32 bytes less.
                if (itemFeature.length != featureSize && itemFeature.length != featureSize - 32) {
                    throw new RuntimeException(String.format("A face [%d] has a wrong feature (len=%d / expected=%d)", i, itemFeature.length, featureSize));
                }
            }
            searchedFrom[i++] = itemFeature;
        }

        return selectTopN(face, nearestCount, searchedFrom);
    }

    /**
     * @param face the face to search for
     * @param searchedList all target face features to search for nearest neighbours
     * @param nearestCount a positive integer (maxed by 6).
     * @return the search result of the native engine
     * @throws NullPointerException for a null list, or a null item or item feature
     * @throws RuntimeException for an item feature of wrong length, or errors in searching
     */
    @NonNull
    public static int[] SearchList(@NonNull FaceFeature face, @NonNull List<FaceFeature> searchedList,
                                   int nearestCount) throws RuntimeException {
        return SearchList(face, searchedList, nearestCount, /*ignoreBrokenListItem*/false);
    }

    /**
     * @param face the face to search for
     * @param searchedList all target face features to search for nearest neighbours
     * @param nearestCount a positive integer (maxed by 6).
     * @param ignoreBrokenListItem skip checking the list items instead of throwing errors
     * @return the search result of the native engine
     * @throws NullPointerException for a null item or item feature
     * @throws RuntimeException for an item feature of wrong length, or errors in searching
     */
    @NonNull
    public static int[] SearchList(@NonNull FaceFeature face, @NonNull FaceFeature[] searchedList,
                                   int nearestCount, boolean ignoreBrokenListItem) {
        // Arrays.asList wraps the array without copying it.
        return SearchList(face, Arrays.asList(searchedList), nearestCount, ignoreBrokenListItem);
    }

    /**
     * @param face the face to search for
     * @param searchedList all target face features to search for nearest neighbours
     * @param nearestCount a positive integer (maxed by 6).
     * @return the search result of the native engine
     * @throws NullPointerException for a null item or item feature
     * @throws RuntimeException for an item feature of wrong length, or errors in searching
     */
    @NonNull
    public static int[] SearchList(@NonNull FaceFeature face, @NonNull FaceFeature[] searchedList,
                                   int nearestCount) {
        return SearchList(face, Arrays.asList(searchedList), nearestCount, /*ignoreBrokenListItem*/false);
    }

    /**
     *
     * @param face the face to search for
     * @param nearestCount a positive integer, capped to 6.
     * @param bytesToSearch the list to search for nearest neighbours, or null to search the synced database.
     * @return pairs of [id, score] of the nearest neighbours
     * @throws IllegalArgumentException for face is null or nearestCount is not positive
     * @throws RuntimeException if the native search fails
     */
    @NonNull
    private static int[] selectTopN(@NonNull FaceFeature face, int nearestCount, @Nullable byte[][] bytesToSearch) {
        if (face == null) {
            throw new IllegalArgumentException("The face to search for should not be null");
        }
        if (nearestCount < 1) {
            throw new IllegalArgumentException("nearestCount must be >= 1");
        }
        // Counts above 6 are capped with a warning rather than rejected.
        if (nearestCount > 6) {
            Log.w(TAG, "Search1vN: max of supported nearestCount is 6, but not " + nearestCount);
            nearestCount = 6;
        }
        byte[] feature = face.getFaceFeature();
        int[] outID = selectTopN(feature, nearestCount, bytesToSearch);
        if (outID == null) {
            throw new RuntimeException("Failed to search in " + ((bytesToSearch != null) ? "list": "db")
                    + ", see logcat for more details");
        }
        return outID;
    }

    /**
     * @param type see {@link FaceAI.LabelType} in Java {@link FaceAI}
     * @return true if the native flags enable this label type
     */
    public static boolean doesSupport(FaceAI.LabelType type) {
        if (inited <= 0) {
            throw new IllegalStateException("Please wait ElvoNexFace SDK initing!");
        }
        // Each type's value is a bit position in the native flags; << binds tighter than &.
        // Example: value 3 tests bit mask 8.
        return (1 << type.value & flags) != 0;
    }

    /**
     * @param type see {@link FaceAI.FeatureType} in Java {@link FaceAI}
     * @return true if the native flags enable this feature type
     */
    public static boolean doesSupport(FaceAI.FeatureType type) {
        if (inited <= 0) {
            throw new IllegalStateException("Please wait ElvoNexFace SDK initing!");
        }
        return (1 << type.value & flags) != 0;
    }

    /**
     *
     * @return the version information of the native engine
     */
    public static String getVersions() {
        return nativeGetVersions();
    }

    /**
     * <p>Inits the native engine.
     *
     * @param context context of Android
     * @param license the license string
     * @param licenseType the license type
     * @param modelFolder the folder where models are located
     * @return 0 on success, otherwise an error code
     */
    private native static int nativeInit(@NonNull Context context,
                                         @Nullable String license,
                                         int licenseType,
                                         @NonNull String modelFolder);
    /**
     * @see ElvoNexFaceSDK#Uninit()
     */
    private native static void nativeUninit();

    @NonNull
    private native static String nativeGetMachineID(@NonNull Context application);

    /**
     *
     * @param combinedType {@link FaceAI.LabelType} or {@link FaceAI.FeatureType}
     * @param on true for enable, false for disable.
     * @return result of operation
     */
    public static native int setFlags(int combinedType, boolean on);

    private native static int nativeGetFeatureSizeInByte();

    private native static int nativeGetFlags();

    private native static String nativeGetVersions();

    /**
     * Native scorer shared by Compare and DetectedFace.compareTo. It takes raw feature bytes.
     */
    static native int computeScore(@NonNull byte[] feature1, @NonNull byte[] feature2);

    /**
     *
     * @param validSize the count of features to sync, 0 to clear all features.
     * @param ids the ids of features to sync into C++ one by one.
     * @param bytesToSync the features to sync into C++ one by one.
     * @param ignoreWrongLines true to save the features although there exists wrong feature.
     * @return the new total count in the low 32 bits,
     *          and the ID of the first wrong feature (or -1) in the high 32 bits
     */
    private native static long syncFeatures(int validSize,
               @Nullable int[] ids, @Nullable byte[][] bytesToSync, boolean ignoreWrongLines);

    /**
     *
     * @param feature1 the feature of the face to search for
     * @param topN the count of nearest matched features to search for
     * @param bytesToSearch null if already synced from database, or the whole list to search for
     * @return pairs where [i] is the ID and [i + 1] is its score, or null on failure
     */
    @Nullable
    private native static int[] selectTopN(@NonNull byte[] feature1, int topN, @Nullable byte[][] bytesToSearch);

    /**
     * The flag avoids repeated loadLibrary calls. System.loadLibrary itself ignores a second load
     * of the same library in one class loader.
     */
    static void loadSoLibrary() {
        if (!soInited) {
            System.loadLibrary("ElvoNexFace");
            soInited = true;
        }
    }

    /**
     * Called when a database synchronization of {@link #InstallDB(FaceDB, boolean, OnSyncFromDatabaseComplete)} finishes.
     */
    public interface OnSyncFromDatabaseComplete {
        /**
         * @param ex a null for success, or the exception thrown while syncing
         * @see #InstallDB(FaceDB, boolean, OnSyncFromDatabaseComplete)
         * @see #SyncFromDBWithoutThrow(OnSyncFromDatabaseComplete)
         */
        void onSyncFromDatabaseComplete(@Nullable Exception ex);
    }
}
