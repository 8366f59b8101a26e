/*
 * A Tars struct with no fields whose read and write do nothing, returned as the result when a
 * request sets no response struct.
 */
package com.teltatra.tup;

import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;

class EmptyResponse extends TarsStruct {

    @Override
    public void readFrom(TarsInputStream input) {
    }

    @Override
    public void writeTo(TarsOutputStream output) {
    }
}
