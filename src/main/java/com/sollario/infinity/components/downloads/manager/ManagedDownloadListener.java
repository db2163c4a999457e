package com.sollario.infinity.components.downloads.manager;

/**
 * Callbacks pair every listener with every extra packet stored for the URL. A listener therefore
 * hears each event once per packet, not only with its own.
 */
public interface ManagedDownloadListener {
    /**
     * On download complete
     * @param fileName String path to downloaded file on the device
     * @param extraPacket Object[] package of downloaded data containing any
     *                    user-passed objects
     * */
    public void downloadComplete(String fileName, Object[] extraPacket);

    /**
     * Download failed
     * @param extraPacket Object[] package of downloaded data containing any
     *                    user-passed objects
     * */
    public void downloadFailed(Object[] extraPacket);

    /**
     * On download progress update
     * @param percent int download percentage
     * @param extraPacket Object[] package of downloaded data containing any
     *                    user-passed objects
     * */
    public void progressUpdate(int percent, Object[] extraPacket);
}
