package com.teltatra.analytics.storage;

/**
 * Tables of bang_beacon_db as {name, CREATE statement}: t_event holds serialized event records,
 * t_req the encoded batches waiting for an answer from the server.
 */
public class BeaconSchema
{
    static final int dbVersion = 1;

    static String[][] tables = {
            { "t_event", "CREATE TABLE t_event (_id INTEGER PRIMARY KEY AUTOINCREMENT, _type INTEGER, _code INTEGER, _time INTEGER, _datas BLOB, _length INTEGER)" },
            { "t_req", "CREATE TABLE t_req (_id INTEGER PRIMARY KEY AUTOINCREMENT, _time INTEGER, _datas BLOB, _count INTEGER)" } };
}
