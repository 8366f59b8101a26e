package com.teltatra.nile;

import okhttp3.MediaType;

public class NileConsts {
    /**
     * Content type of a raw byte body.
     */
    public static final MediaType BODY_MEDIA_TYPE = MediaType.parse("application/octet-stream");
}
