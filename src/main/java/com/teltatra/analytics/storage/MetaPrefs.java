/*
 * Wraps one private SharedPreferences file behind a lazily created singleton, with synchronized
 * reads and one shared editor. Writes need the order edit(), then put() calls, then
 * scheduleCommit(); without edit() first, put() and scheduleCommit() do nothing. The commit runs
 * on the scheduler when called from the main thread and inline otherwise. The lock makes a
 * concurrent commit skip rather than wait.
 */
package com.teltatra.analytics.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.teltatra.analytics.dispatch.Scheduler;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MetaPrefs
{
    private static volatile MetaPrefs instance = null;
    
    private SharedPreferences prefs;
    
    private SharedPreferences.Editor editor;
    
    private Lock lock = new ReentrantLock();
    
    private MetaPrefs( Context context )
    {
        if ( context != null )
        {
            prefs = context.getSharedPreferences( "BANG_DENGTA_META", Context.MODE_PRIVATE );
        }
    }
    
    public static MetaPrefs getInstance( Context pContext )
    {
        if ( instance == null )
        {
            synchronized ( MetaPrefs.class )
            {
                if ( instance == null )
                {
                    // Double-checked with a volatile field, so only the first caller's context is
                    // ever used.
                    instance = new MetaPrefs( pContext );
                }
            }
        }
        return instance;
    }
    
    public synchronized MetaPrefs edit()
    {
        // The editor is created once and kept, so later edit() calls reuse it and pending puts
        // accumulate across batches.
        if ( prefs != null && editor == null )
        {
            editor = prefs.edit();
        }
        return this;
    }
    
    public synchronized int getInt( String key , int defVal )
    {
        return prefs.getInt( key , defVal );
    }
    
    public synchronized long getLong( String key , long defVal )
    {
        return prefs.getLong( key , defVal );
    }
    
    public synchronized MetaPrefs put( String key , Object val )
    {
        if ( prefs == null || editor == null )
        {
            return this;
        }
        // Only String, Boolean, Integer and Long values are written; any other type, and null, is
        // ignored.
        if ( val instanceof String )
        {
            editor.putString( key , (String)val );
        }
        else if ( val instanceof Boolean )
        {
            editor.putBoolean( key , (Boolean)val );
        }
        else if ( val instanceof Integer )
        {
            editor.putInt( key , (Integer)val );
        }
        else if ( val instanceof Long )
        {
            editor.putLong( key , (Long)val );
        }
        return this;
    }
    
    public synchronized String getString( String key , String defVal )
    {
        return prefs.getString( key , defVal );
    }
    
    private Runnable commitTask = new Runnable()
    {
        @Override
        public void run()
        {
            commitEditor();
        }
    };
    
    // On the main thread the commit is handed to the scheduler to keep disk writes off the UI thread.
    public void scheduleCommit()
    {
        if ( prefs == null || editor == null )
        {
            return;
        }
        if ( Looper.myLooper() == Looper.getMainLooper() )
        {
            Scheduler.getInstance().post( commitTask );
        }
        else
        {
            commitEditor();
        }
    }
    
    private void commitEditor()
    {
        // tryLock does not wait: if another commit holds the lock, this call returns without
        // committing.
        if ( lock.tryLock() )
        {
            editor.commit();
            lock.unlock();
        }
    }
}
