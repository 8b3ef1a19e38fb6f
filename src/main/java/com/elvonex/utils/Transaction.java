/*
 * Wraps an SQLite transaction in a Closeable so try-with-resources ends it: the constructor begins
 * the transaction, callers record the outcome with succeed, fail or assertEqual, and close marks
 * it successful only if that outcome is still success, then ends it. The outcome starts as
 * success, so a transaction closed with no outcome recorded is committed. The database is borrowed
 * and never closed here, and a null db field marks a transaction that has already been closed.
 */
package com.elvonex.utils;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.Closeable;

public class Transaction implements Closeable {
    private String TAG = "EV.Transaction";

    public Transaction(@NonNull SQLiteDatabase db) {
        this(db,false,null);
    }
    public Transaction(@NonNull SQLiteDatabase db, boolean nonExclusive) {
        this(db, nonExclusive,null);
    }
    @Nullable private final String tag;
    public Transaction(@NonNull SQLiteDatabase db, boolean nonExclusive, @Nullable String tag) {
        // the optional tag identifies this transaction in the log messages
        if (db == null || !db.isOpen())
            throw new NullPointerException("FaceDB.Transaction must connect to an open SQLiteDatabase object");
        this.db = db;
        this.tag = tag;
        try {
            if (nonExclusive)
                this.db.beginTransactionNonExclusive();
            else
                this.db.beginTransaction();
        }
        catch (Exception e) {
            this.db = null; //should not close it, the database is not owned by this transaction
            throw e;
        }
        Log.v(TAG, String.format("a transaction%s has begun",this.comment()));
    }

    private SQLiteDatabase db;
    /**
     * Returns the tag prefixed with " #" for log text, or an empty string when the tag is null or
     * empty.
     */
    protected String comment(){
        if(this.tag != null && this.tag.length() > 0)
            return " #" + this.tag;
        else
            return "";
    }

    private boolean isSuccessful = true;
    public boolean isSuccessful(){
        return this.isSuccessful;
    }
    private String errorMessage = null;
    public String getErrorMessage() {
        return errorMessage;
    }
    public void succeed(){
        this.isSuccessful = true;
        this.errorMessage = null;
    }
    public void fail(String errorMessage){
        this.isSuccessful = false;
        this.errorMessage = errorMessage;
    }
    public void fail(Exception e){
        this.isSuccessful = false;
        // The message joins the exception's simple class name and its message, for example
        // "IllegalStateException: busy".
        this.errorMessage = e.getClass().getSimpleName() + ": " + e.getMessage();
    }
    public void fail(){
        this.isSuccessful = false;
        this.errorMessage = null;
    }

    @Override
    public void close(){
        // A second close throws because the first close set db to null.
        if (this.db == null)
            throw new NullPointerException("FaceDB.Transaction can not be closed twice");

        Log.v(TAG, String.format("now ending a transaction%s: %s", this.comment(), this.isSuccessful?"succeed":"fail"));

        // setTransactionSuccessful is only called for a success outcome; ending without it makes
        // SQLite roll the changes back.
        if (this.isSuccessful) {
            try {
                db.setTransactionSuccessful();
            }
            catch (Exception e) {
                this.isSuccessful = false;
                // A message already set by fail or assertEqual takes priority, so the log shows
                // the first reported cause.
                if(this.errorMessage == null || this.errorMessage.isEmpty())
                    this.errorMessage = String.format("failed to end a transaction%s: %s", this.comment(), e.toString());
            }
        }
        try {
            // endTransaction runs even when marking success failed, so the transaction begun in
            // the constructor is still ended.
            db.endTransaction();
        }
        catch (Exception e) {
            this.isSuccessful = false;
            if(this.errorMessage == null || this.errorMessage.isEmpty())
                this.errorMessage = String.format("failed to end a transaction%s: %s", this.comment(), e.toString());
        }
        this.db = null;
        if (this.isSuccessful)
            Log.d(TAG, String.format("a transaction%s has ended", this.comment()));
        else
            Log.e(TAG,this.errorMessage != null && ! this.errorMessage.isEmpty()? this.errorMessage:String.format("a transaction%s has failed", this.comment()));
    }

    // marks the transaction as failed unless the resulting time equals the wanted new time
    public boolean assertEqual(long realTime, long newTime){
        // Replaces the current outcome: a match clears any earlier failure, while a mismatch such
        // as newTime 500 against realTime 499 sets a message quoting both values.
        this.isSuccessful = (realTime == newTime);
        if (this.isSuccessful)
            this.errorMessage = null;
        else {
            this.errorMessage = String.format("a transaction%s has failed: want to set a new time of %d"
                    + ", but the result is %d", this.comment(), newTime, realTime);
        }
        return this.isSuccessful;
    }
}
