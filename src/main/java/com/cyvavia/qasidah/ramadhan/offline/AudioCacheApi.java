package com.cyvavia.qasidah.ramadhan.offline;

/**
 * The audio cache as the screens hold it; no call goes through it.
 */
public interface AudioCacheApi {
}
