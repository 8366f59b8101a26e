/*
 * Keeps one process-wide SQLite helper for the beacon database and caches a single writable handle
 * across calls. onCreate runs the statement at index 1 of each BeaconSchema.tables entry. The
 * version passed to the superclass is BeaconSchema.dbVersion. Any version change, up or down, goes
 * through resetDatabase, which drops the user tables and rebuilds them from the schema, so stored
 * rows do not survive a version change.
 */
package com.teltatra.analytics.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.teltatra.analytics.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BeaconDbHelper extends SQLiteOpenHelper
{
    protected Context context;
    
    /**
     * Created by the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    protected static BeaconDbHelper instance;
    
    /**
     * Static, so once a handle is opened every later getWritableDatabase call returns it without
     * trying to open again.
     */
    private static SQLiteDatabase writableDb = null;
    
    private BeaconDbHelper( Context context )
    {
        super( context, "bang_beacon_db", null, BeaconSchema.dbVersion );
        this.context = context;
    }
    
    public static synchronized BeaconDbHelper getInstance( Context context )
    {
        if ( instance == null )
        {
            instance = new BeaconDbHelper( context );
        }
        return instance;
    }
    
    /**
     * Recreates the schema only when dropping succeeded; if dropping failed, it deletes the
     * database file when that file is writable and creates no tables here.
     */
    private void resetDatabase( SQLiteDatabase db )
    {
        boolean rc = false;
        rc = this.dropAllTables( db );
        if ( rc )
        {
            this.onCreate( db );
        }
        else
        {
            File f = this.context.getDatabasePath( "bang_beacon_db" );
            if ( f != null && f.canWrite() )
            {
                f.delete();
            }
        }
    }
    
    /**
     * Returns false if the query or any drop throws, and tables dropped before the failure stay
     * dropped; the cursor is closed either way.
     */
    protected synchronized boolean dropAllTables( SQLiteDatabase db )
    {
        Cursor cursor = null;
        try
        {
            List< String > tables = new ArrayList< String >();
            cursor = db.query( "sqlite_master", new String[] { "name" }, "type = 'table'", null, null, null, null );
            if ( cursor != null )
            {
                while ( cursor.moveToNext() )
                {
                    tables.add( cursor.getString( 0 ) );
                }
            }
            if ( tables.size() > 0 )
            {
                for ( String tableName : tables )
                {
                    // sqlite_sequence is maintained by SQLite itself and android_metadata by the
                    // Android helper, so both are left in place.
                    if ( !tableName.equals( "sqlite_sequence" ) && !tableName.equals( "android_metadata" ) )
                    {
                        db.execSQL( String.format( Locale.US, "drop table if exists %s", tableName ) );
                    }
                }
            }
        }
        catch ( Throwable e )
        {
            return false;
        }
        finally
        {
            if ( cursor != null && !cursor.isClosed() )
            {
                cursor.close();
            }
        }
        return true;
    }
    
    // Tries up to five times to open the database, pausing between failed attempts.
    @Override
    public synchronized SQLiteDatabase getWritableDatabase()
    {
        int retry = 0;
        while ( ( writableDb == null ) && ( retry < 5 ) )
        {
            try
            {
                retry += 1;
                writableDb = super.getWritableDatabase();
            }
            catch ( Exception e )
            {
                // On the fifth failure the exception is logged and the loop ends, so null is
                // returned. Earlier failures wait 200 ms each: for example, three failures
                // followed by a success return the handle after about 600 ms of sleeping.
                if ( retry == 5 )
                {
                    Logger.logException( e );
                    break;
                }
                try
                {
                    Thread.sleep( 200 );
                }
                catch ( InterruptedException e1 )
                {
                    Logger.logException( e1 );
                }
            }
        }
        return writableDb;
    }
    
    @Override
    public synchronized void onCreate( SQLiteDatabase db )
    {
        if ( db == null || BeaconSchema.tables == null )
        {
            return;
        }
        for ( String[] table : BeaconSchema.tables )
        {
            db.execSQL( table[1] );
        }
    }
    
    @Override
    public synchronized void onDowngrade( SQLiteDatabase db, int arg1, int arg2 )
    {
        resetDatabase( db );
    }
    
    @Override
    public synchronized void onUpgrade( SQLiteDatabase db, int arg1, int arg2 )
    {
        resetDatabase( db );
    }
    
}
