/*
 * Wraps an OkHttp Response. The status code, message and body reference are copied at
 * construction, while headers are read from the live Response on each call. Body accessors return
 * null, or 0 for the length, when the Response has no body. An OkHttp body can be consumed only
 * once, so use just one of stream, bytes or string per response; bytes and string load everything
 * into memory.
 */
package com.teltatra.nile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * NileResponse maps Response.
 */
public class NileResponse {

    private ResponseBody mBody;
    private int mStatusCode;
    private String mMessage;
    private Response mResponse;

    NileResponse(Response response){
        this.mResponse = response;
        this.mStatusCode = mResponse.code();
        this.mMessage = response.message();
        mBody = response.body();
    }

    public int code() {
        return mStatusCode;
    }

    public boolean successful() {
        return mResponse.isSuccessful();
    }

    public Map<String, List<String>> headers() {
        return mResponse.headers().toMultimap();
    }

    public String header(String header) {
        return mResponse.headers().get(header);
    }

    public String location() {
        return header("Location");
    }


    public String message() {
        return mMessage;
    }

    public void close(){
        if(mBody != null){
            // Closing the Response also closes its body; with no body, nothing is closed.
            mResponse.close();
        }
    }

    public InputStream stream() {
        if (mBody != null) {
            return mBody.byteStream();
        }
        return null;
    }

    public byte[] bytes() throws IOException {
        if (mBody != null) {
            return mBody.bytes();
        }
        return null;
    }

    public String string() throws IOException {
        if (mBody != null) {
            return mBody.string();
        }
        return null;
    }

    public long contentLength() {
        if(mBody != null){
            // OkHttp reports -1 when the length is unknown, while a missing body gives 0 here.
            return mBody.contentLength();
        }
        return 0L;
    }

    public String contentType(){
        if(mBody != null && mBody.contentType() != null){
            return mBody.contentType().toString();
        }
        return null;
    }

    public Charset charset(){
        if(mBody != null && mBody.contentType() != null){
            return mBody.contentType().charset();
        }
        return null;
    }

}
