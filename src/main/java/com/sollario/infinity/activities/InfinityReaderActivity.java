/*
 * Reader screen built on the template activity. onCreate takes the reader bundle from the extras,
 * sends a loadDigitalEdition event to each Google Analytics tracking config, and opens the
 * tutorial the first time the reader opens for this install. Once the template view has loaded,
 * viewLoaded finds the ReaderView tagged with the reader component id and hands it the bundle, the
 * tutorial listener and a tap handler that toggles the menus around it. onDestroy empties the
 * shared static click-listener collections.
 */
package com.sollario.infinity.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.sollario.infinity.R;
import com.sollario.infinity.components.objectified.infinity.TrackingConfig;
import com.sollario.infinity.components.objectified.infinity.TrackingEvent;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;
import com.sollario.infinity.reader.ClickListeners;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.widgets.ReaderView;
import com.sollario.thirdparty.coremetrics.TaggingHttpClient;

public class InfinityReaderActivity extends InfinityRotatableActivity
{
    protected Bundle readerBundle;
    protected ReaderView readerView;
    protected Listeners.TutorialClickListener tutorialClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // The reader fragment calls this listener; only an open request starts the tutorial,
            // and a close request does nothing.
            tutorialClickListener = new Listeners.TutorialClickListener()
            {
                @Override
                public void toggleVisibility(boolean open)
                {
                    if (open)
                    {
                        showTutorial();
                    }
                }
            };

            Bundle bundle = getIntent().getExtras();

            if (bundle != null && bundle.containsKey("readerBundle"))
            {
                readerBundle = bundle.getBundle("readerBundle");

                //Load the events assigned to the tracking scheme.
                if (application.trackingConfigs != null && application.trackingConfigs.size() > 0)
                {
                    for (TrackingConfig trackingConfig : application.trackingConfigs)
                    {
                        if (trackingConfig.events != null && trackingConfig.events.size() > 0)
                        {
                            TrackingEvent trackingEvent = trackingConfig.events.get("loadDigitalEdition");

                            if (trackingEvent != null)
                            {
                                // The provider name is compared case-insensitively, so a config
                                // whose provider is "google analytics" also fires the event.
                                if (trackingConfig.provider.equalsIgnoreCase("Google Analytics"))
                                {
                                    TrackingMinion.trackSpecialOnGA(trackingEvent, readerBundle);
                                }

                            }
                        }
                    }
                }
            }

            SharedPreferences settings = getSharedPreferences("ReaderSettingsFile", MODE_PRIVATE);

            // Only the key's presence is checked. The flag is committed synchronously before the
            // tutorial starts, so the tutorial opens automatically once per install of these
            // preferences.
            if (!settings.contains("shownTutorial"))
            {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("shownTutorial", "shown");
                editor.commit();

                showTutorial();
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void showTutorial()
    {
        Intent tutorialPage = new Intent(InfinityReaderActivity.this, InfinityReaderHelpActivity.class);
        startActivity(tutorialPage);
    }

    @Override
    protected int getLayout()
    {
        return R.layout.activity_reader;
    }

    @Override
    protected void setRotationLock()
    {
    }

    @Override
    protected void viewLoaded(View _rootView)
    {
        // super runs first so rootView already points at the loaded template root before the tag
        // lookup.
        super.viewLoaded(_rootView);

        try
        {
            View childView = rootView.findViewWithTag(application.readerComponentId);
            if (childView != null && childView instanceof ReaderView)
            {
                readerView = (ReaderView) childView;
                readerView.readerFragment.tutorialClickListener = tutorialClickListener;

                // A null readerBundle means the view has not been given data yet. It then gets
                // this activity's bundle and the reader is updated from it; otherwise the reader
                // re-fires its value-changed events for the data it already has.
                if (readerView.readerBundle == null)
                {
                    readerView.readerBundle = readerBundle;
                    readerView.readerFragment.updateReader(readerBundle);
                } else
                {
                    //The Reader data has been set before the view has loaded.
                    readerView.readerFragment.triggerOnValueChangedEvents();
                }

                //Reader uses this event as the overriding tap-click.
                readerView.readerFragment.publicPageClickListener = new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        templateFragment.viewMaker.toggleVisibility(application.readerComponentId, rootView);
                    }
                };

                // When this build flag is false, the menus are toggled once as soon as the reader
                // loads. When it is true, they change only through the tap handler above.
                boolean hiddenByDefault = getResources().getBoolean(R.bool.buildFlag_reader_clickShowsMenu);

                if (!hiddenByDefault)
                {
                    //Toggle the visibility of the menus around the reader component.
                    templateFragment.viewMaker.toggleVisibility(application.readerComponentId, rootView);
                }
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy()
    {
        try
        {
            // The click-listener collections are static, so they outlive this activity. They are
            // emptied here so listeners from this reader do not remain for the next one.
            if (ClickListeners.clickListeners != null)
            {
                ClickListeners.clickListeners.clear();
            }

            if (ClickListeners.downClickListeners != null)
            {
                ClickListeners.downClickListeners.clear();
            }

            if (ClickListeners.rightClickListeners != null)
            {
                ClickListeners.rightClickListeners.clear();
            }

            if (ClickListeners.upClickListeners != null)
            {
                ClickListeners.upClickListeners.clear();
            }

            if (ClickListeners.leftClickListeners != null)
            {
                ClickListeners.leftClickListeners.clear();
            }

            readerView = null;

        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        super.onDestroy();
    }

    public ReaderView getReaderView()
    {
        return readerView;
    }

    @Override
    protected void trackCoreMetrics()
    {
        try
        {
            // A request is created only when CoreMetrics tracking is turned on.
            if (application.enableCoreMetricsTracking)
            {
                TaggingHttpClient.getInstance().createRequest();
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
