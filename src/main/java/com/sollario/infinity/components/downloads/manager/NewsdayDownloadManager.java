package com.sollario.infinity.components.downloads.manager;

import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Tracks DownloadManager downloads by URL. One system download is shared among all callers of the
 * same URL, with progress, completion and failure fanned out to them.
 */
public class NewsdayDownloadManager {
    // Packet layout: [0] download id, [1] listeners, [3] extra packets (one per listener, same
    // index). The map is synchronized, as the timer thread iterates it while callers change it.
    public Map<String, Object[]> mCurrentDownloads;
    /**
     * URLs seen running at the last timer tick and not updated since. Progress callbacks remove a
     * URL; a second running sighting cancels it.
     */
    public ArrayList<String> mUrlsWithoutProgress = new ArrayList<String>();
    protected DownloadManager mDownloadManager;
    protected DownloadManagerReceiver mDownloadReceiver;
    protected DownloadObserver mDownloadObserver;
    /**
     * The timer thread is a daemon, so it does not keep the process alive.
     */
    protected Timer mTimer = new Timer("DownloadChecker", true);
    protected TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            // Stall rule with 4 s ticks: a download seen running at one tick, with no progress
            // before the next, is cancelled at that next tick. That is between 4 and 8 s without
            // progress.
            if(mCurrentDownloads != null && mCurrentDownloads.size() > 0) {
                synchronized(mUrlsWithoutProgress) {
                    ArrayList<String> activeDownloads = findActiveDownloads();
                    if (activeDownloads != null && activeDownloads.size() > 0) {
                        for (String key : activeDownloads) {
                            if (mUrlsWithoutProgress.contains(key)) {
                                cancelDownload(key);
                                mUrlsWithoutProgress.remove(key);
                            } else {
                                mUrlsWithoutProgress.add(key);
                            }
                        }
                    }
                }
            }
        }
    };

    public NewsdayDownloadManager(Context context) {
        // The first check runs 4 s after construction and then every 4 s, on the timer's own
        // thread.
        mTimer.scheduleAtFixedRate(timerTask, 4000, 4000);
        mCurrentDownloads = Collections.synchronizedMap(new HashMap<String, Object[]>());
        mDownloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        mDownloadReceiver = new DownloadManagerReceiver();
        mDownloadReceiver.mDownloadManager = mDownloadManager;
        mDownloadReceiver.mNewsdayDownloadManager = this;
        // Completion broadcasts reach mDownloadReceiver, which is given both the DownloadManager
        // and this manager.
        context.registerReceiver(mDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // A null Handler means onChange is not posted to the main thread; it runs on the thread
        // the platform notifies from.
        mDownloadObserver = new DownloadObserver(null);
        mDownloadObserver.mDownloadManager = mDownloadManager;
        mDownloadObserver.mProgressListener = new DownloadProgressListener() {
            @Override
            public void progressUpdate(long downloadId, int percentage, String url) {
                try {
                    // Progress is matched by the download's URI, so it must equal the url string
                    // passed to download().
                    Object[] packet = mCurrentDownloads.get(url);
                    if (packet == null || packet[1] == null
                            || !(packet[1] instanceof ArrayList)) {
                        //Do nothing
                    } else {
                        synchronized (mUrlsWithoutProgress) {
                            // Any progress update clears the stall mark set by the timer.
                            mUrlsWithoutProgress.remove(url);
                            ArrayList<ManagedDownloadListener> listeners =
                                    (ArrayList<ManagedDownloadListener>) packet[1];
                            ArrayList<Object[]> extraPackets =
                                    (ArrayList<Object[]>) packet[3];
                            for (int i = 0; i < listeners.size(); i++) {
                                if (listeners.get(i) != null) {
                                    listeners.get(i).progressUpdate(percentage, extraPackets.get(i));
                                }
                            }
                        }
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        // Descendant URIs are observed too (true), so per-download URIs arrive with the download
        // id as their last segment.
        Uri uri = Uri.parse("content://downloads/my_downloads");
        context.getContentResolver().registerContentObserver(uri, true, mDownloadObserver);
    }

    /**
     * Downloads a file from the requested url, assigned with a user specified description and title.
     * Can also be assigned to a ./components/downloads/manager/ManagedDownloadListener interface to
     * receive updates upon data status
     * @param url URL of download location
     * @param description String Description of download
     * @param title String Title of download
     * @param listener ManagedDownloadListener to communicate status to
     * @param extraContent Object User-passed data to reference in the listener interface
     * */
    public void download(String url, String description, String title,
                         ManagedDownloadListener listener, Object[] extraContent) {
        try {
            //Check if already being downloaded and if so add user as a listener
            Object[] packet = mCurrentDownloads.get(url);
            long downloadId;
            ArrayList<ManagedDownloadListener> listeners;
            ArrayList<Object[]> extraPackets;
            // Only the first caller for a URL enqueues a system download. Later callers append to
            // the existing packet and share its id.
            if (packet == null) {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setDescription(description);
                request.setTitle(title);
                request.setVisibleInDownloadsUi(false);
                // VISIBILITY_HIDDEN requires the DOWNLOAD_WITHOUT_NOTIFICATION permission.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                downloadId = mDownloadManager.enqueue(request);
                // Slot 2 is never set or read.
                packet = new Object[4];
                packet[0] = downloadId;
                listeners = new ArrayList<ManagedDownloadListener>();
                extraPackets = new ArrayList<Object[]>();
            } else {
                //Download already in progress
                listeners = (ArrayList<ManagedDownloadListener>) packet[1];
                extraPackets = (ArrayList<Object[]>) packet[3];
            }
            // The listener and extraContent are appended side by side, and callbacks give each
            // listener the packet at its own index.
            listeners.add(listener);
            packet[1] = listeners;
            extraPackets.add(extraContent);
            packet[3] = extraPackets;
            mCurrentDownloads.put(url, packet);
        } catch(Exception ex) {
            ex.printStackTrace();
            // No download was enqueued (malformed URL, missing permission): the caller hears it.
            if (listener != null) {
                listener.downloadFailed(extraContent);
            }
        }
    }

    /**
     * Communicates there is complete data for the user
     * */
    public void downloadComplete(long downloadId, String localUri, String url) {
        // localUri is the local file URI of the finished download, and url is the tracking key. The
        // entry is removed even when no packet matched.
        try {
            Object[] packet = mCurrentDownloads.get(url);
            if(packet != null) {
                //Extract file path
                String fileName = Uri.parse(localUri).getPath();
                if (packet[1] == null
                        || !(packet[1] instanceof ArrayList)) {
                    //Do nothing
                } else {
                    ArrayList<ManagedDownloadListener> listeners =
                            (ArrayList<ManagedDownloadListener>) packet[1];
                    ArrayList<Object[]> extraPackets =
                            (ArrayList<Object[]>) packet[3];
                    for (int i = 0; i < listeners.size(); i++) {
                        if (listeners.get(i) != null) {
                            listeners.get(i).downloadComplete(fileName, extraPackets.get(i));
                        }
                    }
                }
            }
            mCurrentDownloads.remove(url);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops tracking an intended download
     * @param url String url of the download
     * */
    public void cancelDownload(String url) {
        // Every listener gets downloadFailed with its own packet. Then the entry and the system
        // download are both removed.
        try {
            Object[] packet = mCurrentDownloads.get(url);
            if (packet != null && packet[1] != null
                    && packet[1] instanceof ArrayList) {
                ArrayList<ManagedDownloadListener> listeners =
                        (ArrayList<ManagedDownloadListener>) packet[1];
                ArrayList<Object[]> extraPackets =
                        (ArrayList<Object[]>) packet[3];
                for (int i = 0; i < listeners.size(); i++) {
                    if (listeners.get(i) != null) {
                        listeners.get(i).downloadFailed(extraPackets.get(i));
                    }
                }
                mCurrentDownloads.remove(url);
                mDownloadManager.remove((Long) packet[0]);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cancels all tracked downloads
     * */
    public void cancelAllDownloads() {
        // Removes the system downloads and stops tracking them. No listener is notified.
        try {
            synchronized (mCurrentDownloads) {
                Set<Map.Entry<String, Object[]>> entrySet = mCurrentDownloads.entrySet();
                for (Map.Entry<String, Object[]> entry : entrySet) {
                    long downloadId = (Long)entry.getValue()[0];
                    mDownloadManager.remove(downloadId);
                }
                mCurrentDownloads.clear();
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops tracking a file should the user cease to need it
     * @param url String url of the download to cease tracking
     * */
    public void fileNoLongerNeeded(String url) {
        try {
            Object[] packet = mCurrentDownloads.get(url);
            // Stops tracking without any listener callback, unlike cancelDownload.
            mCurrentDownloads.remove(url);
            if (packet != null) {
                mDownloadManager.remove((Long) packet[0]);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Checks if the current manager Object is downloading the
     * given URL
     * @param url URL to the expected download file
     * */
    public boolean isDownloading(String url) {
        return mCurrentDownloads.containsKey(url);
    }

    /**
     * Adds a new listener to the current download queue
     * @param url URL to the expected download file
     * @param extraPacket Object[] package to receive upon completion of download
     * */
    public void addDownloadListener(String url, Object[] extraPacket) {
        try {
            Object[] packet = mCurrentDownloads.get(url);
            if (packet != null) {
                ArrayList<Object[]> extraPackets =
                        (ArrayList<Object[]>) packet[3];
                ArrayList<ManagedDownloadListener> listeners =
                        (ArrayList<ManagedDownloadListener>) packet[1];
                // The packet is added without a listener, so it is paired with every listener
                // already registered and delivered to each of them.
                for (ManagedDownloadListener listener : new ArrayList<ManagedDownloadListener>(listeners)) {
                    listeners.add(listener);
                    extraPackets.add(extraPacket);
                }
                extraPackets.trimToSize();
                packet[3] = extraPackets;
                mCurrentDownloads.put(url, packet);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Checks current downloads and determines which ones are active
     * @return ArrayList of URLs for download items currently running
     * */
    public ArrayList<String> findActiveDownloads() {
        try {
            if (mCurrentDownloads != null) {
                // Each key costs one DownloadManager query through getDownloadStatus while this
                // lock is held.
                synchronized (mCurrentDownloads) {
                    if (mCurrentDownloads.size() > 0) {
                        Set<String> keys = mCurrentDownloads.keySet();
                        ArrayList<String> activeDownloads = new ArrayList<String>();
                        for (String key : keys) {
                            int downloadStatus = getDownloadStatus(key);
                            if (downloadStatus != -1) {
                                switch(downloadStatus) {
                                    // Only running downloads are returned, so pending, paused or
                                    // finished ones are never cancelled by the stall check.
                                    case DownloadManager.STATUS_RUNNING:
                                        activeDownloads.add(key);
                                }
                            }
                        }
                        activeDownloads.trimToSize();
                        return activeDownloads;
                    }
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Grabs a download status using the DownloadManager corresponding
     * to the given file
     * @param url URL to a given download
     * @return int status code or -1 if there is an error
     * */
    public int getDownloadStatus(String url) {
        // -1 also covers an unknown URL, a missing row and any exception.
        try {
            Object[] packet = mCurrentDownloads.get(url);
            if (packet != null) {
                long downloadId = (Long) packet[0];
                DownloadManager.Query q = new DownloadManager.Query();
                q.setFilterById(downloadId);
                Cursor c = mDownloadManager.query(q);
                try {
                    if (c.moveToFirst()) {
                        return c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    }
                } finally {
                    c.close();
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return -1;
    }
}
