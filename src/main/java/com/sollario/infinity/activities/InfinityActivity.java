/*
 * Hosts a TemplateFragment that renders a template and keeps it sized in dp for both orientations.
 * onCreate finds the views, reads the intent extras and builds the listener that the fragment
 * calls back through. The first onPostResume schedules setup, which computes the sizes, creates
 * the fragment and then either reuses a cached template or starts a download; later resumes only
 * reload the existing template. onConfigurationChanged swaps the fragment's size between the
 * portrait and landscape values that setup stored. Subclasses change behaviour through the
 * viewChanged, viewEmpty, viewLoaded and getLayout hooks.
 */
package com.sollario.infinity.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;
import com.sollario.infinity.fragments.TemplateFragment;
import com.sollario.infinity.utils.StaticUtils;

public class InfinityActivity extends BasicActivity
{
    protected TemplateFragment templateFragment;
    protected View rootView;
    protected TextView loadingText;
    /**
     * The four size fields hold dp values as decimal strings, which createTemplate and
     * onConfigurationChanged parse. Values taken from the intent extras are overwritten by setup.
     */
    protected String screenWidth;
    protected String screenHeight;
    protected String landscapeWidth;
    protected String landscapeHeight;
    protected Listeners.ViewChangeListener viewChangeListener;
    protected boolean isSetup;
    protected Template currentTemplate;
    protected String existingViewId;
    protected String jsonUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        rootView = findViewById(R.id.relativeLayout);
        loadingText = (TextView) findViewById(R.id.layout_loadingText);

        viewChangeListener = new Listeners.ViewChangeListener()
        {
            // Each callback forwards to an overridable hook, so subclasses react to fragment
            // events without replacing this listener.
            @Override
            public void viewIsEmpty()
            {
                viewEmpty();
            }

            @Override
            public void onViewChanged()
            {
                viewChanged();
            }

            @Override
            public void onViewLoaded(View _rootView)
            {
                // The loading label is hidden before the hook runs, so any overriding viewLoaded
                // sees it already gone.
                if (loadingText != null && loadingText.getVisibility() != View.GONE)
                {
                    loadingText.setVisibility(View.GONE);
                }

                viewLoaded(_rootView);
            }
        };

        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            screenWidth = bundle.getString("width");
            screenHeight = bundle.getString("height");
            existingViewId = bundle.getString("viewId");
        }
    }

    @Override
    protected void onPostResume()
    {
        TrackingMinion.setScreenName("App Session");

        super.onPostResume();

        // isSetup is set before the delayed post, so a second resume inside the 200 ms window
        // cannot schedule setup twice.
        if (!isSetup)
        {
            isSetup = true;
            rootView.postDelayed(new Runnable()
            {
                public void run()
                {
                    setup();
                }
            }, 200);

        } else if (templateFragment != null && templateFragment.viewMaker != null)
        {
            rootView.post(new Runnable()
            {
                public void run()
                {
                    // Clearing isReady before loadTemplate(false) makes the view maker treat the
                    // reload as not yet ready on every resume after the first.
                    templateFragment.viewMaker.isReady = false;
                    templateFragment.viewMaker.loadTemplate(false);
                }
            });
        }
    }

    protected void setup()
    {
        try
        {
            int[] screenSize = StaticUtils.getScreenSize(this);
            double screenDensity = StaticUtils.getScreenDensityScale(this);
            int orientation = getResources().getConfiguration().orientation;

            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            int statusHeight = 0;

            // When the platform has no status_bar_height resource, the lookup returns 0 and the
            // status height stays 0.
            if (resourceId > 0)
            {
                statusHeight = getResources().getDimensionPixelSize(resourceId);
            }

            boolean hasNavBar = StaticUtils.hasNavBar(getResources());
            int navHeight = 0;
            int navHeightLandscape = 0;

            if (hasNavBar)
            {
                navHeight = StaticUtils.getNavigationBarHeight(getResources(), false);
                navHeightLandscape = StaticUtils.getNavigationBarHeight(getResources(), true);
            }

            // The current orientation's sizes come straight from screenSize, and the other
            // orientation is derived by swapping its two sides. Example in portrait: screenSize
            // 1080 by 1920, density 3.0, status 72, both nav heights 144. The height is (1920 -
            // 72) / 3 = 616 and the width is 1080 / 3 = 360. The landscape width is (1920 + 144) /
            // 3 = 688 and the landscape height is (1080 - 72 - 144) / 3 = 288.
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                screenHeight = Integer.toString((int) ((screenSize[1] - statusHeight) / screenDensity)); //px to dp
                screenWidth = Integer.toString((int) (screenSize[0] / screenDensity));

                int rotatedWidth = screenSize[1] + navHeight;
                int rotatedHeight = screenSize[0] - statusHeight - navHeightLandscape;

                landscapeWidth = Integer.toString((int) (rotatedWidth / screenDensity));
                landscapeHeight = Integer.toString((int) (rotatedHeight / screenDensity));

            } else
            {
                landscapeHeight = Integer.toString((int) ((screenSize[1] - statusHeight) / screenDensity)); //px to dp
                landscapeWidth = Integer.toString((int) (screenSize[0] / screenDensity));

                int rotatedWidth = screenSize[1] + navHeightLandscape;
                int rotatedHeight = screenSize[0] - statusHeight - navHeight;

                screenWidth = Integer.toString((int) (rotatedWidth / screenDensity));
                screenHeight = Integer.toString((int) (rotatedHeight / screenDensity));
            }

            // The size strings must already be filled here, because createTemplate parses all
            // four.
            createTemplate();

            // With a view id from the extras, no download is started. The fragment gets whatever
            // the cache maps that id to, which can be null if the id is not cached.
            if (existingViewId != null)
            {
                //Reuse the cached template instead of downloading it again.

                if (templateFragment != null)
                {
                    if (application.cachedTemplates != null)
                    {
                        if (application.cachedTemplates.size() > 0)
                        {
                            templateFragment.activeTemplate = application.cachedTemplates.get(existingViewId);
                            templateFragment.viewId = existingViewId;
                        }
                    }
                }
            } else
            {
                updateJSONUrl();
                downloadTemplate();
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * If the extras have no viewIdDownload, jsonUrl keeps its earlier value. templateFragment is
     * dereferenced here, so this must run after createTemplate.
     */
    protected void updateJSONUrl()
    {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            jsonUrl = bundle.getString("viewIdDownload");
        }

        if (jsonUrl != null)
        {
            templateFragment.templateUrl = jsonUrl;
        }
    }

    public void createTemplate()
    {
        try
        {
            // The null check makes repeat calls a no-op. The fragment gets a copy of the whole
            // extras bundle plus the listener and sizes, and is added to the container with state
            // loss allowed.
            if (this.templateFragment == null && !isFinishing())
            {
                Bundle bundle = new Bundle();
                if (getIntent().getExtras() != null)
                {
                    bundle.putAll(getIntent().getExtras());
                }

                this.templateFragment = TemplateFragment.newInstance(bundle);
                this.templateFragment.viewChangeListener = viewChangeListener;
                this.templateFragment.screenWidth = Integer.parseInt(screenWidth);
                this.templateFragment.screenHeight = Integer.parseInt(screenHeight);
                this.templateFragment.landscapeWidth = Integer.parseInt(landscapeWidth);
                this.templateFragment.landscapeHeight = Integer.parseInt(landscapeHeight);

                FragmentManager manager = getSupportFragmentManager();
                manager.beginTransaction().add(R.id.layout_fragmentContainer, this.templateFragment).commitAllowingStateLoss();
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void downloadTemplate()
    {
        if (templateFragment != null)
        {
            templateFragment.downloadTemplateJson();
        }
    }

    protected void viewChanged()
    {
    }

    /**
     * An empty view closes the activity by default.
     */
    protected void viewEmpty()
    {
        finish();
    }

    /**
     * The loaded root replaces the activity's own root, so later posts and tag lookups run against
     * the template's view tree.
     */
    protected void viewLoaded(View _rootView)
    {
        rootView = _rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        try
        {
            if (this.templateFragment != null)
            {
                // Landscape takes the landscape sizes that setup computed. The sizes are set before
                // super passes the change on, so the fragment sees the new orientation's sizes.
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    this.templateFragment.screenWidth = Integer.parseInt(landscapeWidth);
                    this.templateFragment.screenHeight = Integer.parseInt(landscapeHeight);
                } else
                {
                    this.templateFragment.screenWidth = Integer.parseInt(screenWidth);
                    this.templateFragment.screenHeight = Integer.parseInt(screenHeight);
                }
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    protected void trackCoreMetrics()
    {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home finishes the activity but is still passed to super, so the result is whatever super
        // returns.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayout()
    {
        return R.layout.activity_infinity;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A purchase result is offered to the purchase helper first. super receives it only when
        // any link of the billing chain is null or the helper returns false.
        if (application != null && application.mSubscriptionManager != null && application.mSubscriptionManager.getBillingManager() != null)
        {
            if (application.mSubscriptionManager.getBillingManager().getGooglePurchaseHelper() != null)
            {
                // Pass on the activity result to the helper for handling
                if (!application.mSubscriptionManager.getBillingManager().getGooglePurchaseHelper().handleActivityResult(requestCode, resultCode,
                        data))
                {
                    super.onActivityResult(requestCode, resultCode, data);
                }
            } else
            {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
