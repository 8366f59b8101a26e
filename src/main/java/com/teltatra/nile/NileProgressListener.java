package com.teltatra.nile;

/**
 * 上传进度回调接口
 */
public interface NileProgressListener {

  /**
   * @param read       已经写入的数量
   * @param total      总数
   * @param uploadDone 是否上传完成
   */
  public void onProgress(long read, long total, boolean uploadDone);

}
