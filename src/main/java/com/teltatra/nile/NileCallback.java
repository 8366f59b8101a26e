package com.teltatra.nile;

import java.io.IOException;

/**
 * Receives the outcome of a NileCall. Exactly one of the two methods is expected per call.
 */
public interface NileCallback {

    /**
     * 请求出错的回调
     *
     * @param call NileCall 对象
     * @param e    错误对象
     */
    void onFailure(NileCall call, IOException e);

    /**
     * 请求响应回调
     *
     * @param call         NileCall 对象
     * @param nileResponse 请求响应对象
     * @throws IOException 错误
     */
    void onResponse(NileCall call, NileResponse nileResponse) throws IOException;

}
