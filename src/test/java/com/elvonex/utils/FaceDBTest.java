/*
 * Tests FaceDB, the SQLite store of faces. Writes must stamp ids and times, and reads work by id,
 * name, id list or SQL condition. A custom EntityAdapter adds an extra column, and a new schema
 * version starts the file over. Each entity has a 288-byte feature whose first byte marks the
 * face, so features read back can be matched to their rows.
 */
package com.elvonex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Pair;

import com.elvonex.entity.FaceEntity;
import com.elvonex.entity.IDTimePair;
import com.elvonex.faceai.FaceFixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FaceDBTest {

    private static FaceEntity face(String name, int marker) {
        // Only byte 0 differs between faces; the other 287 bytes stay zero.
        byte[] feature = new byte[288];
        feature[0] = (byte) marker;
        return new FaceEntity(feature, name, name + ".png", null);
    }

    private static String[] names(FaceEntity[] faces) {
        return Arrays.stream(faces).map(FaceEntity::getName).toArray(String[]::new);
    }

    @Test
    public void writesKeepTimesCountsAndIds() {
        FaceDB db = new FaceDB(FaceFixtures.context());
        FaceEntity ann = face("ann", 1);
        // insert fills in the entity's id and timestamp, and the table version follows the time of
        // that latest write.
        assertTrue(db.insert(ann));
        assertTrue(ann.getDbId() > 0);
        assertTrue(ann.getTimestamp() > 0);
        assertEquals(1, db.getTotalCount());
        assertEquals(ann.getTimestamp(), db.getTableVersion());
        // Once set, the id can't be changed.
        assertThrows(IllegalStateException.class, () -> ann.setDbId(99));

        // stale has ann's id but an older time. An update checked against a time just before ann's
        // must be refused and leave ann's row unchanged.
        FaceEntity stale = new FaceEntity(ann.getDbId(), 0, ann.getFaceFeature(), "stale", null, null);
        assertFalse(db.updateFace(stale, ann.getTimestamp() - 1));
        assertEquals("ann", db.getByDbId(ann.getDbId()).getName());
        ann.setName("anne");
        // With a time 5 past ann's, the same kind of update is accepted.
        assertTrue(db.updateFace(ann, ann.getTimestamp() + 5));
        assertEquals("anne", db.getByDbId(ann.getDbId()).getName());

        FaceEntity bob = face("bob", 2);
        FaceEntity cid = face("cid", 3);
        db.insert(bob);
        db.insert(cid);
        assertTrue(db.remove(bob));
        // Removing an id that is already gone gives -1, not an exception.
        assertEquals(-1, db.remove(bob.getDbId()));
        assertEquals(2, db.getTotalCount());

        ann.setName("ann");
        ann.setTimestamp(ann.getTimestamp() + 10);
        FaceEntity dan = face("dan", 4);
        // One batch writes ann, back to her old name with a newer time, inserts dan, and deletes
        // cid through its id-time pair. That leaves ann and dan, and dan gets a new id beyond
        // cid's.
        db.doBatchUpdates(new FaceEntity[]{ann, dan}, new IDTimePair[]{new IDTimePair(cid.getDbId(), 1)});
        assertArrayEquals(new String[]{"ann", "dan"}, names(db.selectBy(null, null, "id", 0)));
        assertTrue(dan.getDbId() > cid.getDbId());
        assertEquals(2, db.getTotalCount());

        db.clear();
        assertEquals(0, db.getTotalCount());
        // After clear, selectBy gives an empty array, not null.
        assertEquals(0, db.selectBy(null, null).length);
    }

    @Test
    public void readsFindFacesByIdNameAndCondition() {
        // A named file keeps these rows apart from the default store used by the test above.
        FaceDB db = new FaceDB(FaceFixtures.context(), "read.sqlite", null);
        FaceEntity[] faces = {face("ann", 1), face("bob", 2), face("ann", 3)};
        for (FaceEntity face : faces) {
            db.insert(face);
        }
        int first = faces[0].getDbId();
        int last = faces[2].getDbId();

        // Ordered by name descending and limited to 2: bob, then one ann.
        assertArrayEquals(new String[]{"bob", "ann"}, names(db.selectBy(null, null, "name DESC", 2)));
        // getBy wants a single row, so a condition that matches both anns throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> db.getBy("name = ?", new String[]{"ann"}));
        assertEquals("bob", db.getByDbId(faces[1].getDbId()).getName());
        assertNull(db.getByDbId(last + 1));
        assertEquals(2, db.selectByDbIdList(Arrays.asList(first, last)).length);
        // Ids without a row are left out, so three ids give two faces.
        assertEquals(2, db.selectByDbIdList(new int[]{first, last, last + 1}).length);
        assertEquals(2, db.selectByName("ann").length);
        assertEquals(faces[1].getDbId(), db.getByName("bob").getDbId());
        // getNextDbId is expected to equal the id of the last insert.
        assertEquals(last, db.getNextDbId());

        assertEquals(3, db.selectIdTimePairs().length);
        // Pairs can be chosen from all rows, by id list or by SQL condition, and each carries the
        // row's stored time.
        IDTimePair[] pairs = db.selectIdTimePairs(Arrays.asList(first));
        assertEquals(faces[0].getTimestamp(), pairs[0].time);
        assertEquals(faces[1].getDbId(), db.selectIdTimePairs("name = 'bob'")[0].id);

        Pair<int[], byte[][]> all = db.fetchAllFeatures();
        for (int i = 0; i < all.first.length; i++) {
            // The marker byte ties each fetched feature to the id at the same index.
            assertEquals(db.getByDbId(all.first[i]).getFaceFeature()[0], all.second[i][0]);
        }
    }

    /** A book with an extra column that keeps the entity's extra info. */
    private static final FaceDB.EntityAdapter NOTED = new FaceDB.EntityAdapter() {
        @Override
        public ContentValues fetchDataFields(FaceEntity face) {
            ContentValues values = new ContentValues();
            // id and time are not put here, only the data columns, including the extra note.
            values.put("name", face.getName());
            values.put("feature", face.getFaceFeature());
            values.put("note", (String) face.getExtraInfo());
            return values;
        }

        @Override
        public String[] getFieldsForSelect() {
            return new String[]{"id", "time", "name", "feature", "note"};
        }

        @Override
        public FaceEntity createFaceEntity(Cursor row) {
            // The column numbers follow the order in getFieldsForSelect: 0 id, 1 time, 2 name, 3
            // feature, 4 note. The entity constructor takes the feature before the name.
            return new FaceEntity(row.getInt(0), row.getLong(1), row.getBlob(3), row.getString(2), null, row.getString(4));
        }

        @Override
        public String getDDL() {
            // The table must declare every column used by fetchDataFields and getFieldsForSelect,
            // including note.
            return "CREATE TABLE Face (id INTEGER PRIMARY KEY AUTOINCREMENT, time BIGINT NOT NULL,"
                    + " name TEXT NOT NULL, feature BLOB NOT NULL, note TEXT);";
        }
    };

    @Test
    public void anOwnAdapterAndANewVersionShapeTheTables() {
        FaceDB noted = new FaceDB(FaceFixtures.context(), "noted.sqlite", NOTED);
        FaceEntity ann = face("ann", 1);
        ann.setExtraInfo("left-handed");
        noted.insert(ann);
        assertEquals("left-handed", noted.getByName("ann").getExtraInfo());

        // Opening the same file as version 2 must give an empty table, so bob's row from version 1
        // is not carried over.
        FaceDB old = new FaceDB(FaceFixtures.context(), "versioned.sqlite", 1, null);
        old.insert(face("bob", 2));
        FaceDB upgraded = new FaceDB(FaceFixtures.context(), "versioned.sqlite", 2, null);
        assertEquals(0, upgraded.getTotalCount());
    }
}
