package com.teltatra.analytics.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Reads and writes the event rows (t_event) and the cached batches (t_req) of BeaconDbHelper's
 * database; each method answers -1, false or null when the database cannot be opened.
 */
public class EventDatabase
{
    private static SQLiteDatabase open( Context context )
    {
        return BeaconDbHelper.getInstance( context ).getWritableDatabase();
    }

    private static String in( String column, List< String > args )
    {
        return column + " in (" + TextUtils.join( ",", Collections.nCopies( args.size(), "?" ) ) + ")";
    }

    private static List< String > typeArgs( int[] types )
    {
        List< String > args = new ArrayList< String >();
        for ( int type : types )
        {
            args.add( String.valueOf( type ) );
        }
        return args;
    }

    public static int countByTypes( Context context, int[] types, long from, long to )
    {
        SQLiteDatabase db = open( context );
        if ( db == null )
        {
            return -1;
        }
        List< String > args = typeArgs( types );
        String where = in( "_type", args ) + " and _time between ? and ?";
        args.add( String.valueOf( from ) );
        args.add( String.valueOf( to ) );
        return (int) DatabaseUtils.queryNumEntries( db, "t_event", where, args.toArray( new String[0] ) );
    }

    /**
     * Oldest first within each priority code, at most limit rows; the two mode arguments are not
     * used.
     */
    public static List< BeaconRecord > queryRecords( Context context, int[] types, int mode1, int mode2, int limit )
    {
        SQLiteDatabase db = open( context );
        if ( db == null )
        {
            return null;
        }
        List< String > args = typeArgs( types );
        List< BeaconRecord > records = new ArrayList< BeaconRecord >();
        Cursor cursor = db.query( "t_event", new String[] { "_id", "_type", "_code", "_time", "_datas" }, in( "_type", args ),
                args.toArray( new String[0] ), null, null, "_code, _id", String.valueOf( limit ) );
        try
        {
            while ( cursor.moveToNext() )
            {
                BeaconRecord record = new BeaconRecord( cursor.getInt( 1 ), cursor.getInt( 2 ), cursor.getLong( 3 ), cursor.getBlob( 4 ) );
                record.rowId = cursor.getLong( 0 );
                records.add( record );
            }
        }
        finally
        {
            cursor.close();
        }
        return records;
    }

    /**
     * All rows or none; each stored record gets its row id.
     */
    public static boolean insertRecords( Context context, List< BeaconRecord > records )
    {
        SQLiteDatabase db = open( context );
        if ( db == null )
        {
            return false;
        }
        db.beginTransaction();
        try
        {
            for ( BeaconRecord record : records )
            {
                ContentValues values = new ContentValues();
                values.put( "_type", record.type );
                values.put( "_code", record.code );
                values.put( "_time", record.time );
                values.put( "_datas", record.data );
                values.put( "_length", record.dataLength );
                record.rowId = db.insert( "t_event", null, values );
                if ( record.rowId < 0 )
                {
                    return false;
                }
            }
            db.setTransactionSuccessful();
            return true;
        }
        finally
        {
            db.endTransaction();
        }
    }

    public static int deleteByIds( Context context, Long[] ids )
    {
        SQLiteDatabase db = open( context );
        if ( db == null || ids == null )
        {
            return -1;
        }
        List< String > args = new ArrayList< String >();
        for ( Long id : ids )
        {
            if ( id != null )
            {
                args.add( String.valueOf( id ) );
            }
        }
        return args.isEmpty() ? 0 : db.delete( "t_event", in( "_id", args ), args.toArray( new String[0] ) );
    }

    public static int deleteOlderThan( Context context, long time )
    {
        SQLiteDatabase db = open( context );
        return db == null ? -1 : db.delete( "t_event", "_time < ?", new String[] { String.valueOf( time ) } );
    }

    public static int countAll( Context context )
    {
        SQLiteDatabase db = open( context );
        return db == null ? -1 : (int) DatabaseUtils.queryNumEntries( db, "t_req" );
    }

    /**
     * Caches one encoded batch of count events; answers its row id, or -1.
     */
    public static long insert( Context context, byte[] data, int count )
    {
        SQLiteDatabase db = open( context );
        if ( db == null )
        {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put( "_time", System.currentTimeMillis() );
        values.put( "_datas", data );
        values.put( "_count", count );
        return db.insert( "t_req", null, values );
    }

    /**
     * The oldest cached batch matching where (empty for any) as [_id, _time, _datas, _count], or
     * null.
     */
    public static List query( Context context, String where )
    {
        SQLiteDatabase db = open( context );
        if ( db == null )
        {
            return null;
        }
        Cursor cursor = db.query( "t_req", new String[] { "_id", "_time", "_datas", "_count" },
                TextUtils.isEmpty( where ) ? null : where, null, null, null, "_id", "1" );
        try
        {
            return cursor.moveToFirst()
                    ? Arrays.< Object >asList( cursor.getInt( 0 ), cursor.getLong( 1 ), cursor.getBlob( 2 ), cursor.getInt( 3 ) )
                    : null;
        }
        finally
        {
            cursor.close();
        }
    }

    public static int delete( Context context, int id )
    {
        SQLiteDatabase db = open( context );
        return db == null ? -1 : db.delete( "t_req", "_id = ?", new String[] { String.valueOf( id ) } );
    }
}
