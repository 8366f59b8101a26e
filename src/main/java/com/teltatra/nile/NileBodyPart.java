/*
 * Immutable holder for one multipart part, built only through the two create factories, which turn
 * a file or a byte array into an OkHttp RequestBody.
 */
package com.teltatra.nile;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * One part of a multipart request: a form name, an optional file name and its body.
 */
public class NileBodyPart {
    private final String name;
    private final String fileName;
    private final RequestBody body;

    private NileBodyPart(String name, String fileName, RequestBody body) {
        this.name = name;
        this.fileName = fileName;
        this.body = body;
    }

    public static NileBodyPart create(String name, File file, String contentType, String fileName) {
        // The file is not read here; OkHttp's file body reads it each time the request is written.
        return new NileBodyPart(name, fileName, RequestBody.create(mediaType(contentType), file));
    }

    public static NileBodyPart create(String name, byte[] bytes, String contentType, String fileName) {
        return new NileBodyPart(name, fileName, RequestBody.create(mediaType(contentType), bytes));
    }

    private static MediaType mediaType(String contentType) {
        // A null or unparsable content type gives a body without a media type, since
        // MediaType.parse returns null for bad text.
        return contentType == null ? null : MediaType.parse(contentType);
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return fileName;
    }

    public RequestBody getBody() {
        return body;
    }
}
