/*
 * Handles app-level events from the event minion: clearing downloaded content after a confirmation
 * dialog, and restarting the app at its main activity. confirmClearCache shows the dialog and
 * routes the answer, and a yes runs clearCache. clearCache removes the feeds folder and asks the
 * dispatcher's download handler to delete each edition found under the pdfs folder. It then
 * removes that folder and empties the timestamp preferences. Unless clearCache throws, the event
 * bubble is popped once the dialog is answered or dismissed.
 */
package com.sollario.infinity.components.viewmaker.minions.eventminion.handlers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.viewmaker.minions.EventMinion;
import com.sollario.infinity.utils.StaticUtils;

import java.io.File;

public class EventHandler_App extends EventHandler_Basic {

    public EventHandler_App(EventMinion minion){
        super(minion);
    }

    /**
     * Builds a yes/no dialog from string resources, with one listener serving both buttons and
     * telling them apart by the which code. A yes leaves the bubble pop to clearCache, while a no
     * or a cancel (back key or touch outside) pops it here. An exception while building is printed
     * and no dialog appears.
     */
    public void confirmClearCache(){
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            clearCache();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            popEventBubble();
                            break;
                    }
                }
            };
            String title = mApplication.getString(R.string.dialogs_clearCache_title);
            String message = mApplication.getString(R.string.dialogs_clearCache_message);
            String yes = mApplication.getString(R.string.str_yes);
            String no = mApplication.getString(R.string.str_no);

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(yes, dialogClickListener)
                    .setNegativeButton(no, dialogClickListener);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    popEventBubble();
                }
            });
            builder.show();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Works under the app's private files directory and deletes the feeds folder outright when it
     * exists. Under pdfs, each entry of each publication folder is passed by name to the download
     * handler's deleteEdition while the files still exist. Only after that is the whole pdfs tree
     * removed. Any exception skips the remaining steps, including the pop.
     */
    protected void clearCache(){
        try{
            //BURST THE FEED CACHE
            String fileDir = mActivity.getFilesDir().getAbsolutePath().toString()+"/feeds";
            File targetDir = new File(fileDir);
            if(targetDir != null && targetDir.exists()) {
                StaticUtils.deleteRecursive(targetDir);
            }

            //Loop through publication folders & delete each edition
            fileDir = mActivity.getFilesDir().getAbsolutePath().toString()+"/pdfs";
            targetDir = new File(fileDir);
            if(targetDir != null && targetDir.exists() && targetDir.isDirectory()){
                //Loop through publications
                String[] publications = targetDir.list();
                // File.list() returns null when the path cannot be listed, so a null or empty
                // result both skip the loop.
                if(publications != null && publications.length > 0){
                    for (String publication : publications) {
                        File publicationDir = new File(fileDir+"/"+publication);
                        if(publicationDir != null && publicationDir.exists() && publicationDir.isDirectory()){
                            //Loop through editions
                            String[] editions = publicationDir.list();
                            if(editions != null && editions.length > 0){
                                for (String edition : editions) {
                                    mEventMinion.mDispatcher.mHandlerDownload.deleteEdition(edition);
                                }
                            }
                        }
                    }
                }
                //Delete entire dir
                StaticUtils.deleteRecursive(targetDir);
            }

            //BURST the SharedPreferences for Timestamps
            SharedPreferences preferences = mActivity.getSharedPreferences("timestampsFile", Context.MODE_PRIVATE);
            // commit() writes the cleared timestamps synchronously before the bubble is popped
            // below.
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.commit();

            popEventBubble();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts the main activity given by InfinityApplication as the root of a fresh task.
     * FLAG_ACTIVITY_CLEAR_TASK only takes effect with FLAG_ACTIVITY_NEW_TASK, and together they
     * discard the activities already in the task. The current activity is then finished explicitly
     * as well.
     */
    public void launchApp(){
        try {
            Intent intent = new Intent(mActivity, InfinityApplication.getMainActivity());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            mActivity.finish();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

}
