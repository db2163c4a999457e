/*
 * Downloads a geofence feed for the configured app, turns it into geofences and registers them
 * through a requester. initialise checks for Play services and an enabled location provider,
 * asking the user to open location settings when neither the GPS nor the network provider is on,
 * and otherwise calls setupGeofences. setupGeofences starts a receiver service, builds the feed
 * URL from a string template and runs a downloader whose listener parses the result, stores fresh
 * results and hands them to createInfinityGeofences. The public isAlreadyWorking flag is shared by
 * both entry points, and each of them refuses to start while it is true.
 */
package com.sollario.infinity.components.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.gms.location.Geofence;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.objectified.infinity.PushSuiteConfig;
import com.sollario.infinity.location.geofencing.GeoFenceParser;
import com.sollario.infinity.location.geofencing.GeofenceRemover;
import com.sollario.infinity.location.geofencing.GeofenceRequester;
import com.sollario.infinity.location.helpers.GeofenceUtils;
import com.sollario.infinity.location.models.InfinityGeoPush;
import com.sollario.infinity.location.models.PS_GeoFence;
import com.sollario.infinity.location.models.SimpleGeofence;
import com.sollario.infinity.location.services.GeoReceiverService;
import com.sollario.infinity.utils.StaticUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GeofenceHelper {

    /**
     * Rebuilt on each setupGeofences call, and used again by the listener and giveCachedConfig as
     * the key when reporting parse results to the downloader.
     */
    private String geofenceURL;
    protected Context mActivity;
    public Boolean isAlreadyWorking = false;
    public GeofenceRequester mGeofenceRequester;
    public GeofenceRemover mGeofenceRemover;
    /**
     * Null when no download is in progress; giveCachedConfig also resets it to null after
     * reporting a failure.
     */
    protected PS_HttpRetrieverV25 configDownloader;
    public ArrayList<String> mGeofenceIdsToRemove;
    public GeofenceUtils.REMOVE_TYPE mRemoveType;
    public GeofenceUtils.REQUEST_TYPE mRequestType;

    /**
     * Created anew in each setupGeofences call, so fences from an earlier run are not added twice.
     */
    public ArrayList<Geofence> mCurrentGeofences;

    /**
     * Callers go through initialise first; calling this directly skips the Play services and
     * location provider checks.
     */
    public void setupGeofences(Context context){
        try {
            synchronized (isAlreadyWorking) {
                if (!isAlreadyWorking && InfinityApplication.getInstance() != null) {
                    PushSuiteConfig pConfig = InfinityApplication.getPushSuiteConfig();
                    if (pConfig != null) {
                        // Busy until createInfinityGeofences or a failed download clears the flag.
                        isAlreadyWorking = true;
                        // The receiver service is started before the download, so it is already
                        // running by the time geofences are registered.
                        startListenerService(context);
                        mCurrentGeofences = new ArrayList<Geofence>();
                        mActivity = context;
                        // Each {NAME} placeholder in the template is replaced in turn; a
                        // placeholder the template lacks is left untouched by replace.
                        geofenceURL = context.getString(R.string.urls_geofencesUrl);
                        geofenceURL = geofenceURL.replace("{APPID}", pConfig.mAppId);
                        geofenceURL = geofenceURL.replace("{PLATFORMID}", "2");
                        // Tablets get size id 1 and phones get size id 2.
                        if (InfinityApplication.isTablet(context)) {
                            geofenceURL = geofenceURL.replace("{SIZEID}", "1");
                        } else {
                            geofenceURL = geofenceURL.replace("{SIZEID}", "2");
                        }
                        geofenceURL = geofenceURL.replace("{KEY}", pConfig.mKey);
                        geofenceURL = geofenceURL.replace("{SECRET}", pConfig.mSecret);

                        mGeofenceRequester = new GeofenceRequester(context);
                        mGeofenceRemover = new GeofenceRemover(context);
                        // The parser shares the requester created just above, so both work against
                        // the same registration object.
                        final GeoFenceParser geofenceParser = new GeoFenceParser(mGeofenceRequester);
                        PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {

                            @Override
                            public void finished(String result, boolean fromCache) {
                                try {
                                    // A null parse result skips caching and registration, and the
                                    // busy flag is not cleared on that path.
                                    ArrayList<InfinityGeoPush> parsedResult = geofenceParser.parse(result);
                                    if (parsedResult != null) {
                                        if (configDownloader != null)
                                            configDownloader.fileParsedCorrectly(mActivity, geofenceURL, "feeds", fromCache);
                                        // Only a fresh download is written to disk and reported as
                                        // unfenced; a result that came from the cache goes
                                        // straight to registration.
                                        if (!fromCache) {
                                            saveParsedContent(parsedResult);
                                            geofenceParser.sendUnfenced(mActivity);
                                        }
                                        createInfinityGeofences(parsedResult);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void cancelled() {
                            }

                            @Override
                            public void failed(DownloaderException ex) {
                                // A failed download leaves the helper ready for the next setup.
                                isAlreadyWorking = false;
                                // When the error is BADDOWNLOAD_NOCACHE, the downloader is not
                                // told of a failure and configDownloader is left as it is.
                                if (!ex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)) {
                                    giveCachedConfig(false);
                                }
                            }
                        };

                        InfinityApplication application = InfinityApplication.getInstance();
                        configDownloader = null;
                        // The downloader constructor is chosen by connection: with no network, or
                        // on mobile data with a cached copy of this URL, the six-argument form is
                        // used; on Wi-Fi, or on mobile data with no cached file, the four-argument
                        // form is used. For example, a phone on mobile data that has fetched the
                        // feed before takes the six-argument branch.
                        if (application.isNetworkAvailable()) {
                            if (!PS_HttpUtils.isConnectedWifi(application)) {
                                if (application.fileExists(geofenceURL)) {
                                    configDownloader = new PS_HttpRetrieverV25(application, geofenceURL, "feeds", true, true, true, listener);
                                } else {
                                    configDownloader = new PS_HttpRetrieverV25(application, geofenceURL, "feeds", true, listener);
                                }
                            } else {
                                configDownloader = new PS_HttpRetrieverV25(application, geofenceURL, "feeds", true, listener);
                            }
                        } else {
                            configDownloader = new PS_HttpRetrieverV25(application,
                                    geofenceURL, "feeds", true, true, true, listener);
                        }
                        // The listener runs when the download finishes, and that is where the busy
                        // flag is cleared.
                        configDownloader.execute();
                    }
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    protected void startListenerService(Context context){
        try {
            // The action name is stored in a static field and also saved in preferences, so it can
            // be read again when this object is no longer around.
            GeofenceUtils.ACTION_RECEIVE_GEOFENCE = context.getString(R.string.geofence_intent) + "_" + context.getString(R.string.config_appId);
            SharedPreferences prefs = context.getSharedPreferences("geoFencePreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("receiverKey", GeofenceUtils.ACTION_RECEIVE_GEOFENCE);
            // commit writes synchronously, so the key is saved before the service is started.
            editor.commit();
            Intent geoIntent = new Intent(context, GeoReceiverService.class);
            geoIntent.putExtra("filter", GeofenceUtils.ACTION_RECEIVE_GEOFENCE);
            // The application context is used, so the service start is not tied to the lifecycle
            // of the calling activity.
            context.getApplicationContext().startService(geoIntent);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    protected void saveParsedContent(ArrayList<InfinityGeoPush> parsedResult){
        try {
            // The file sits in the app's private file storage and is overwritten on each fresh
            // download.
            File savedFile = mActivity.getFileStreamPath("fences.bodge");
            FileOutputStream fos = new FileOutputStream(savedFile);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            // Java serialization is used, so every object reachable from the list must be
            // serializable, or an exception is thrown and only printed.
            oos.writeObject(parsedResult);
            oos.close();
            fos.close();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    protected void giveCachedConfig(boolean fromCache) {
        try {
            if (configDownloader != null) {
                // Tells the downloader that the file at this URL did not parse, then drops the
                // downloader reference.
                configDownloader.fileDidNotParse(mActivity, geofenceURL, "feeds", fromCache, true, false);
                configDownloader = null;
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    protected void createInfinityGeofences(ArrayList<InfinityGeoPush> geoPushes) {
        try {
            // The request type is recorded before the add call, so it is already set when the
            // requester reports back.
            mRequestType = GeofenceUtils.REQUEST_TYPE.ADD;
            HashMap<String, SimpleGeofence> fences = combineFences(geoPushes);
            Set<Map.Entry<String, SimpleGeofence>> fenceEntrySet = fences.entrySet();
            for (Map.Entry<String, SimpleGeofence> entry : fenceEntrySet) {
                // combineFences returns one entry per fence id, so each id is added to the list
                // only once.
                mCurrentGeofences.add(entry.getValue().toGeofence());
            }
            // Start a request to add geofences
            try {
                mGeofenceRequester.addGeofences(mCurrentGeofences);
            } catch (UnsupportedOperationException e) {
                // Thrown when an add request is already pending; the user is told, and the busy
                // flag is still cleared below.
                Toast.makeText(mActivity, R.string.add_geofences_already_requested_error, Toast.LENGTH_LONG).show();
            }
            isAlreadyWorking = false;
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Returns every preference key that matches no fence locationID. For example, with preference
     * keys a and b and fences whose locationIDs are a and c, the result is [b]. The titles put
     * into the map are never read.
     */
    private ArrayList<String> checkRemovedFences(ArrayList<PS_GeoFence> fences, SharedPreferences prefs) {
        ArrayList<String> array = new ArrayList<String>();
        HashMap<String, String> map = new HashMap<String, String>();
        for (PS_GeoFence fence : fences) {
            map.put(fence.locationID, fence.title);
        }
        Set<String> keySet = prefs.getAll().keySet();
        for(String key : keySet) {
            if(!map.containsKey(key)) {
                array.add(key);
            }
        }
        return array;
    }

    private void onUnregisterGeofenceList() {
        // Record the removal type
        mRemoveType = GeofenceUtils.REMOVE_TYPE.LIST;
        // Check for Google Play services
        if (!StaticUtils.checkPlayServices(mActivity)) {
            return;
        }

        try {
            // The ids come from the public mGeofenceIdsToRemove field, which has to be filled
            // before this is called.
            mGeofenceRemover.removeGeofencesById(mGeofenceIdsToRemove);
        } catch (IllegalArgumentException e) {

            e.printStackTrace();
        } catch (UnsupportedOperationException e) {
            Toast.makeText(mActivity, R.string.remove_geofences_already_requested_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fences are grouped by their mId rather than by their map key. When an id appears again, its
     * transition type is ORed into the fence stored first. For example, values 1 and 2 for the
     * same id give 3. That first SimpleGeofence object is changed in place, so the push that owns
     * it sees the merged value as well.
     */
    private HashMap<String, SimpleGeofence> combineFences(ArrayList<InfinityGeoPush> pushes){
        HashMap<String, SimpleGeofence> combined = new HashMap<String, SimpleGeofence>();
        for(InfinityGeoPush push : pushes) {
            // Pushes with no fence map are skipped.
            if(push.mFences != null){
                Set<Map.Entry<String, SimpleGeofence>> fenceEntrySet = push.mFences.entrySet();
                for(Map.Entry<String, SimpleGeofence> entry : fenceEntrySet){
                    if(combined.containsKey(entry.getValue().mId)){
                        SimpleGeofence fence = combined.get(entry.getValue().mId);
                        fence.mTransitionType |= entry.getValue().mTransitionType;
                    }
                    else{
                        combined.put(entry.getValue().mId, entry.getValue());
                    }
                }
            }
        }
        return combined;
    }

    /**
     * An Activity is needed here because the settings screen is opened with
     * startActivityForResult.
     */
    public void initialise(final Activity context){
        try {
            synchronized (isAlreadyWorking) {
                // Devices whose manufacturer is "amazon" are skipped entirely. The flag is set
                // before any other step so that a second call is rejected, and cleared again
                // when no setup follows.
                if (!isAlreadyWorking && !Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
                    isAlreadyWorking = true;
                    mActivity = context;
                    // When Play services are missing or there is no push config, the flag is
                    // simply cleared below.
                    if (StaticUtils.checkPlayServices(context) && InfinityApplication.getPushSuiteConfig() != null) {

                        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                        boolean gps_enabled = false;
                        boolean network_enabled = false;
                        // If asking for the provider state fails, both providers count as disabled
                        // and the dialog is shown.
                        try {
                            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // While this dialog is shown setupGeofences is not called; the flag is
                        // cleared so that a later initialise can start it.
                        if (!gps_enabled && !network_enabled) {
                            AlertDialog.Builder locationDia = new AlertDialog.Builder(context);
                            locationDia.setMessage(context.getString(R.string.dialogs_enableLocationServices));
                            locationDia.setPositiveButton(context.getString(R.string.dialogs_enableLocation_yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            // The result comes back to the activity's
                                            // onActivityResult with request code 786; this helper
                                            // does not restart setup on its own.
                                            context.startActivityForResult(intent, 786);
                                        }
                                    });

                            locationDia.setNegativeButton(context.getString(R.string.str_cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Cancelling only closes the dialog, and no geofences
                                            // are set up.
                                            dialog.dismiss();
                                        }
                                    });

                            locationDia.show();
                            isAlreadyWorking = false;
                        } else {
                            // Cleared first because setupGeofences returns without doing anything
                            // while the flag is true.
                            isAlreadyWorking = false;
                            setupGeofences(context);
                        }
                    } else {
                        isAlreadyWorking = false;
                    }
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
