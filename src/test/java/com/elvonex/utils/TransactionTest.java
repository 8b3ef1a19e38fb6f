/*
 * Tests Transaction around an in-memory SQLite table. Closing commits the work unless fail was
 * called or an assertEqual check failed; then the insert is rolled back and the row count stays
 * the same. Each failed transaction keeps a message saying why.
 */
package com.elvonex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransactionTest {
    private SQLiteDatabase db;

    @Before
    public void openDatabase() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Face (name TEXT)");
    }

    /**
     * Inserts one row inside the open transaction and closes it, so the returned count shows
     * whether that row was committed.
     */
    private long insertAndCount(Transaction transaction) {
        db.execSQL("INSERT INTO Face (name) VALUES ('ann')");
        transaction.close();
        return DatabaseUtils.queryNumEntries(db, "Face");
    }

    @Test
    public void workCommitsUnlessTheTransactionFailed() {
        // Nothing failed, so the row is committed and the count is 1.
        assertEquals(1, insertAndCount(new Transaction(db)));

        Transaction failed = new Transaction(db, true, "failing");
        failed.fail("no face updated");
        // fail rolls the insert back, so the count stays 1 and the given message is kept.
        assertEquals(1, insertAndCount(failed));
        assertFalse(failed.isSuccessful());
        assertEquals("no face updated", failed.getErrorMessage());

        Transaction late = new Transaction(db, false);
        // The unequal check returns false and marks the transaction as failed, and its message
        // names the expected 200.
        assertFalse(late.assertEqual(100, 200));
        assertEquals(1, insertAndCount(late));
        assertTrue(late.getErrorMessage().contains("200"));

        // late was already closed inside insertAndCount, and a second close throws
        // NullPointerException.
        assertThrows(NullPointerException.class, late::close);
    }
}
