package com.sollario.infinity.components.downloads.manager;

/**
 * Callbacks pair each listener with the extra packet passed with it for the URL, so a listener
 * hears each event once, with its own packet.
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
