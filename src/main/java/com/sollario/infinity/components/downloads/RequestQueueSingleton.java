package com.sollario.infinity.components.downloads;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.LruCache;

import com.android.volley.Cache;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.sollario.infinity.components.downloads.customrequest.CacheEntryRequest;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Purpose: Central singleton for queuing network downloads.
 * Responsible for processing, and caching downloaded files
 * through Volley.
 * */
public class RequestQueueSingleton {
    /**
     * Created lazily by getInstance. The queue, caches and maps stay null until initalizeQueue
     * runs, so download, stopListening and cancelDownload need that call first.
     */
    private static RequestQueueSingleton mInstance = null;
    private RequestQueue mRequestQueue;
    private Cache mTempCache;
    private Cache mPermCache;
    /**
     * Listeners waiting on each URL. One result is fed to every listener in the list, and the list
     * is then removed.
     */
    private HashMap<String, ArrayList<DownloadListener>> mListeners;
    private ImageLoader mImageLoader;
    /**
     * Failed attempts per URL, used to cap retries. The count is cleared on success, on final
     * failure and when offline.
     */
    private HashMap<String, Integer> mErrorCount;

    /**
     * Gets the stored instance of this Object (auto initializes)
     * @return RequestQueueSingleton global instance
     * */
    public static synchronized RequestQueueSingleton getInstance() {
        if (mInstance == null) {
            mInstance = new RequestQueueSingleton();
        }
        return mInstance;
    }

    private RequestQueueSingleton() {
    }

    /**
     * Initalizes and creates resources used by this Object (if not already
     * initialized)
     * @param cacheFilePath String path to folder to use for caching downloads
     * */
    public void initalizeQueue(String cacheFilePath) {
        // Only the first call builds anything. Later calls with another path are ignored, and the
        // first cache folders stay in use.
        if (mRequestQueue == null) {
            // The temporary cache lives in a subfolder of the permanent one. Each is capped at
            // 1024 * 1024 * 1024 bytes (1 GiB).
            File tempCacheLocation = new File(cacheFilePath + "/temp");
            File permCacheLocation = new File(cacheFilePath);
            mTempCache = new DiskBasedCache(tempCacheLocation, 1024 * 1024 * 1024);
            // The cache is initialized before the queue starts, so existing files on disk are
            // known before any get or put.
            mTempCache.initialize();
            mPermCache = new DiskBasedCache(permCacheLocation, 1024 * 1024 * 1024);
            mPermCache.initialize();
            BasicNetwork network = new BasicNetwork(new HurlStack());
            // The queue reads and writes only the temporary cache. Entries reach the permanent
            // cache only through fileWasGood.
            mRequestQueue = new MyRequestQueue(mTempCache, network, 2);
            mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
                // sizeOf is not overridden, so this LruCache counts entries rather than bytes: it
                // holds at most 20 bitmaps of any size.
                private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
            mListeners = new HashMap<String, ArrayList<DownloadListener>>();
            mErrorCount = new HashMap<String, Integer>();
            // The queue is started last, after the listener and error maps it relies on exist.
            mRequestQueue.start();
        }
    }

    /**
     * Gets the RequestQueue object for processing network requests
     * @return RequestQueue object
     * */
    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    /**
     * Adds a new request to the download queue
     * @param req Request to queue
     * @param <T> Object type
     * */
    public <T> void addToRequestQueue(Request<T> req) {
        // Requests added before initalizeQueue are dropped without notice.
        if(mRequestQueue != null) {
            mRequestQueue.add(req);
        }
    }

    /**
     * Gets the ImageLoader associated with network downloads
     * @return ImageLoader
     * */
    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public void download(Context appContext, String url, DownloadListener listener) {
        download(appContext, url, false, listener);
    }

    /**
     * A fresh permanent-cache entry is served directly. Otherwise the listener joins the URL's
     * list, and each connected call adds its own request, even when listeners are already waiting.
     */
    public void download(Context appContext, String url, boolean skipCache, DownloadListener listener) {
        Cache.Entry permEntry = null;
        try {
            if(!skipCache) {
                synchronized(mPermCache) {
                    permEntry = mPermCache.get(url);
                }
                // An entry that is expired or due for refresh is not served here. It stays in
                // permEntry as the offline fallback below.
                if (permEntry != null && !permEntry.isExpired() && !permEntry.refreshNeeded()) {
                    listener.onSuccess(url, true, permEntry);
                    return;
                }
            }
            boolean joined = false;
            synchronized(mListeners) {
                ArrayList<DownloadListener> existingListeners = mListeners.get(url);
                // A listener joining an existing list is told it is queued immediately. A new list
                // is notified through feedAddedToDownload below.
                if (existingListeners != null) {
                    if (listener != null) {
                        synchronized (existingListeners) {
                            listener.onAddedToDownloadQueue();
                            existingListeners.add(listener);
                        }
                    }
                    joined = true;
                } else {
                    ArrayList<DownloadListener> newListeners = new ArrayList<DownloadListener>();
                    if (listener != null) {
                        newListeners.add(listener);
                    }
                    // The list is stored even when it is empty (null listener), which marks the
                    // URL as awaiting a result.
                    mListeners.put(url, newListeners);
                }
            }
            if (isConnected(appContext)) {
                if (!joined) {
                    feedAddedToDownload(url);
                }
                /**
                 * Requests a file asynchronously and possibly grabs the object
                 * if it has been downloaded or a download of it is
                 * in progress
                 * */
                CacheEntryRequest.CacheEntrySuccessListener success = new CacheEntryRequest.CacheEntrySuccessListener() {
                    @Override
                    public void onSuccess(String url, Cache.Entry entry) {
                        //Listener success
                        feedSuccess(url, false, entry);
                        // A success resets the retry count for the URL.
                        synchronized(mErrorCount) {
                            mErrorCount.remove(url);
                        }
                    }
                };
                CacheEntryRequest.CacheEntryFailureListener failure = new CacheEntryRequest.CacheEntryFailureListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }

                    @Override
                    public void onErrorSFResponse(String sfURL,
                                                  CacheEntryRequest itself,
                                                  VolleyError error) {
                        // The count starts at 0, and a failure with a count of 2 or more is final.
                        // A URL therefore gets at most three attempts: first failure 0→1 and
                        // retry, second 1→2 and retry, third is reported.
                        Integer errorCount;
                        synchronized (mErrorCount) {
                            errorCount = mErrorCount.get(sfURL);
                        }
                        if (errorCount == null) {
                            errorCount = 0;
                        }
                        if (errorCount >= 2) { // Maximum errors reached
                            feedFailure(sfURL, DownloadErrorHolder.volleyErrorToDownloadError(error));
                            synchronized (mErrorCount) {
                                mErrorCount.remove(sfURL);
                            }
                        } else {
                            errorCount += 1;
                            synchronized (mErrorCount) {
                                mErrorCount.put(sfURL, errorCount);
                            }
                            if (shouldRetryDownload(error)) { // No retry when the host could not be resolved
                                // The same request object is added to the queue again.
                                retryDownload(itself);
                            } else {
                                feedFailure(sfURL, DownloadErrorHolder.volleyErrorToDownloadError(error));
                                synchronized (mErrorCount) {
                                    mErrorCount.remove(sfURL);
                                }
                            }
                        }
                    }
                };
                CacheEntryRequest request = new CacheEntryRequest(url, success, failure);
                // Volley's queue cache is bypassed for this request. Caching is decided through
                // fileWasGood and fileWasBad instead.
                request.setShouldCache(false);
                // The listener is the tag, so cancelDownload can cancel through
                // cancelAll(listener).
                request.setTag(listener);
                getRequestQueue().add(request);
            } else {
                // Offline: the listener leaves the URL's list, as no request of this call will feed
                // it. NO_CONNECTION is reported first. Then any stale permanent entry found above is
                // delivered as a cached success to the same listener.
                stopListening(url, listener);
                if (listener != null) {
                    listener.onFailure(url, DownloadErrorHolder.DownloadError.NO_CONNECTION);
                    if (!skipCache && permEntry != null) {
                        listener.onSuccess(url, true, permEntry);
                    }
                }
                synchronized (mErrorCount) {
                    mErrorCount.remove(url);
                }
            }
        } catch(Exception e) {
            // Any exception ends the call here, and the listener gets no further callback from
            // this call.
            e.printStackTrace();
        }
    }

    /**
     * Removes a listener from receiving further download updates
     * @param url URL to listening to stop receiving data from
     * @param listener DownloadListener reference to cease communication with
     * */
    public void stopListening(String url, DownloadListener listener) {
        ArrayList<DownloadListener> existingListeners;
        // The list is looked up under the map lock and changed under its own lock, the same lock
        // order used by download and the feed methods.
        synchronized(mListeners) {
            existingListeners = mListeners.get(url);
        }
        if (existingListeners != null) {
            synchronized (existingListeners) {
                existingListeners.remove(listener);
            }
        }
    }

    /**
     * Cancels a file download in progress (if any)
     * @param url String url to file
     * @param listener DownloadListener that requested download
     * */
    public void cancelDownload(String url, DownloadListener listener) {
        if(listener != null) {
            try {
                // Removes only this listener for the URL. cancelAll then cancels only requests
                // tagged with this listener, so other listeners' requests still feed them.
                stopListening(url, listener);
                mRequestQueue.cancelAll(listener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Notifies the success of a download to any listeners that wanted
     * that download
     * @param url String url to download
     * @param fromCache boolean depicting whether local (cached) file was used
     * @param entry Cache.Entry object containing reference to the data (cached or downloaded)
     * */
    private void feedSuccess(String url, boolean fromCache, Cache.Entry entry) {
        // Listeners are called with both the map and list locks held. Removing the list afterwards
        // means the next download call starts a new one.
        synchronized(mListeners) {
            ArrayList<DownloadListener> listeners = mListeners.get(url);
            if (listeners != null) {
                synchronized (listeners) {
                    for (DownloadListener dl : listeners) {
                        dl.onSuccess(url, fromCache, entry);
                    }
                }
            }
            mListeners.remove(url);
        }
    }

    /**
     * Notifies the failure of a download to any listeners that wanted
     * that download
     * @param url String url to download
     * @param error DownloadError communicating the error type
     * */
    private void feedFailure(String url, DownloadErrorHolder.DownloadError error) {
        // Delivery and removal mirror feedSuccess, with onFailure.
        synchronized(mListeners) {
            ArrayList<DownloadListener> listeners = mListeners.get(url);
            if (listeners != null) {
                synchronized (listeners) {
                    for (DownloadListener dl : listeners) {
                        dl.onFailure(url, error);
                    }
                }
            }
            mListeners.remove(url);
        }
    }

    /**
     * Notifies any listeners that a download has been
     * queued
     * @param url URL to file to download
     * */
    private void feedAddedToDownload(String url) {
        ArrayList<DownloadListener> listeners;
        synchronized(mListeners) {
            listeners = mListeners.get(url);
        }
        if (listeners != null) {
            synchronized (listeners) {
                for (DownloadListener dl : listeners) {
                    dl.onAddedToDownloadQueue();
                }
            }
        }
    }

    /**
     * Checks a VolleyError and determines if it is
     * one that should be retried
     * @param error VolleyError to check
     * @return boolean True for retry allowed, false otherwise
     * */
    private boolean shouldRetryDownload(VolleyError error) {
        // Only a NoConnectionError caused by UnknownHostException stops retries. Every other
        // error, including other connection errors, may be retried.
        if (error instanceof NoConnectionError) {
            Throwable cause = error.getCause();
            if (cause != null) {
                if (cause instanceof UnknownHostException) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Resubmits a CacheEntryRequest for download
     * @param itself CacheEntryRequest to download
     * */
    private void retryDownload(CacheEntryRequest itself) {
        getRequestQueue().add(itself);
    }

    /**
     * Stores a downloaded file that was confirmed in the permanent cache
     * @param url String url to the downloaded file
     * @param entry Cache.Entry object referencing the file data
     * */
    public void fileWasGood(String url, Cache.Entry entry) {
        // download checks this cache first, so the entry is served without network while it is
        // neither expired nor due for refresh.
        synchronized (mPermCache) {
            mPermCache.put(url, entry);
        }
    }

    /**
     * Removes a bad file from the temporary cache
     * @param url String url of the bad file
     * */
    public void fileWasBad(String url) {
        // Only the temporary copy is removed; a permanent entry for the URL is untouched.
        synchronized (mTempCache) {
            mTempCache.remove(url);
        }
    }

    /**
     * Grabs an entry from the permanent cache
     * @param url String url to file
     * @return Entry cache entry of the file
     * */
    public Cache.Entry getPermCacheEntry(String url) {
        synchronized (mPermCache) {
            return mPermCache.get(url);
        }
    }

    /**
     * Grabs an entry from the temporary cache
     * @param url String URL to file
     * @return Entry cache entry of the file
     * */
    public Cache.Entry getTempCacheEntry(String url) {
        synchronized (mTempCache) {
            return mTempCache.get(url);
        }
    }

    /**
     * Retrieves the network information
     * @param context Context to use for call
     * @return NetworkInfo of the active network, or null if there is none
     * */
    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Determines if the device is connected to the network
     * @param context Context to use when performing the call
     * @return boolean True for connected, false otherwise
     * */
    public static boolean isConnected(Context context){
        NetworkInfo info = getNetworkInfo(context);
        // A null NetworkInfo means there is no active network.
        return (info != null && info.isConnected());
    }

    public interface DownloadListener {
        /**
         * Callback fired upon completion of downloading/caching
         * a file
         * @param url String url of the file
         * @param fromCache boolean depicting whether local (cached) file was used
         * @param entry Cache.Entry cache entry object
         * */
        public void onSuccess(String url, boolean fromCache, Cache.Entry entry);

        /**
         * Callback fired when a download fails to complete
         * @param url String url of the file
         * @param error DownloadError code for the error type
         * */
        public void onFailure(String url, DownloadErrorHolder.DownloadError error);

        /**
         * Callback fired when the request has been added
         * to the download queue
         * */
        public void onAddedToDownloadQueue();
    }

}
