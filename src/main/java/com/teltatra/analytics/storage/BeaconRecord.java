/*
 * Plain holder for one stored beacon row: type, code, timestamp and raw payload, with -1 marking
 * fields not yet set.
 */
package com.teltatra.analytics.storage;

public class BeaconRecord
{
    public long rowId = -1L;
    
    public int type = -1;
    
    public int code = -1;
    
    public long time = -1L;
    
    public byte[] data = null;
    
    public long dataLength = 0;
    
    public BeaconRecord()
    {
        
    }
    
    public BeaconRecord( int t, int code, long time, byte[] data )
    {
        this.type = t;
        this.code = code;
        this.time = time;
        this.data = data;
        if ( data != null )
        {
            // dataLength stays 0 when data is null.
            this.dataLength = this.data.length;
        }
    }
}
