/*
 * Shows one edition of a publication in a horizontal pager whose items are groups of page columns,
 * with a strip of thumbnails that follows the pager. Loading goes from updateReader or openEdition
 * to downloadEditionPages, which fetches the pages feed. parseEditionPages then turns the feed
 * into pageGroups, updateAdapter rebuilds both adapters, jumpToPage restores the saved place, and
 * the reader menu feed is fetched last. The current place is kept in horizontalPageNumber and also
 * in the application's pageIndex map, keyed by publication and edition guid. pageIndex holds
 * single-page units, which are halved on the way in and doubled on the way out when two columns
 * share a landscape spread. Page changes flow into triggerOnValueChangedEvents, which updates the
 * page listener and feeds the analytics paths, while whole-edition downloads report back through
 * editionChangeListener.
 */
package com.sollario.infinity.reader.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.BasicActivity;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.InfinityPagesActivity;
import com.sollario.infinity.activities.InfinityReaderSearchActivity;
import com.sollario.infinity.activities.LightBoxActivity;
import com.sollario.infinity.activities.TransparentInfinityActivity;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.downloads.LocalImageCache;
import com.sollario.infinity.components.manager.InfinityDownloadManager;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.components.objectified.infinity.TrackingConfig;
import com.sollario.infinity.components.objectified.infinity.TrackingEvent;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.minions.StateMinion;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;
import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.reader.adapters.HorizontalAdapter;
import com.sollario.infinity.reader.adapters.ThumbnailAdapter;
import com.sollario.infinity.reader.adapters.ThumbnailGroupAdapter;
import com.sollario.infinity.reader.concurrent.EditionParser;
import com.sollario.infinity.reader.downloads.InfinityProgressiveDownloader;
import com.sollario.infinity.reader.objectified.CustomLoadViewMenuItem;
import com.sollario.infinity.reader.objectified.CustomMenuItem;
import com.sollario.infinity.reader.objectified.CustomSectionJumpMenuItem;
import com.sollario.infinity.reader.objectified.ParcelableEdition;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.infinity.reader.parser.MenuParser;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.sql.PS_EditionDataSource;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.readersdkv3.xml.editions.PS_Publication;
import com.sollario.thirdparty.coremetrics.TaggingHttpClient;
import com.sollario.thirdparty.coremetrics.TaggingRequest;

import it.sephiroth.android.library.widget.HListView;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import pdftron.PDF.PDFNet;

/**
 * The fragment owns the pager, the thumbnail strip, both progress indicators and the feed requests
 * for pages and menu. Lifecycle callbacks start loading, and public methods such as jumpToPage,
 * findAndJumpToPage, openReaderMenu and setDoublePaged let the hosting screen drive it.
 */
@SuppressWarnings("deprecation")
public class ReaderFragment extends BasicFragment
{
    public static final String TAG = "ReaderFragment";

    //Main
    protected ProgressBar progressBar;
    /**
     * Shown while the pages feed or the menu feed is being fetched and hidden through
     * hideLoadingSpinner, which may be called from a thread other than the main one.
     */
    protected ProgressBar loadingSpinner;
    /**
     * Taken from the application in onActivityCreated; editionChangeListener is added to its
     * listener list while a stored edition is still downloading, and removed again when that
     * download finishes or the fragment is destroyed.
     */
    protected InfinityDownloadManager downloadManager;
    /**
     * Every callback compares its guid with editionGuid first, so events for other editions are
     * ignored.
     */
    protected Listeners.EditionChangeListener editionChangeListener;
    /**
     * Local store of edition records; downloadFinished writes the finished edition, its full
     * progress and the finish notice into it.
     */
    protected PS_EditionDataSource dataSource;
    /**
     * Index of the current pager item, i.e. of the group on screen. In double-paged landscape this
     * is half the single-page index kept in pageIndex, so a saved 5 is shown as item 3.
     */
    public int horizontalPageNumber = 0;
    /**
     * Row reported by the vertical pager inside the current group; updateThumbnails uses it as the
     * highlighted entry.
     */
    public int verticalPageNumber = 0;
    /**
     * Must be a string Color.parseColor accepts; setupViews ignores a value it rejects, and the
     * thumbnail adapter takes it as its highlight colour.
     */
    public String foregroundColour = "#0099ff";
    /**
     * Starts true when the view is created in landscape. Most index conversions also check the
     * current orientation, so a true value only halves indices while the device is in landscape.
     */
    public boolean isDoublePaged = false;
    /**
     * Set once the first pages parse finishes. Until then horizontalPageChangeListener moves the
     * thumbnails but stores nothing and fires no events; openEdition and result 781 clear it again
     * for the next edition.
     */
    protected boolean isLoaded = false;
    /**
     * Gate for trackPageLoaded: cleared on each real page change and set after tracking, so one
     * page is tracked once even when events repeat.
     */
    public boolean alreadyNotified = false;
    protected String editionGuid;
    protected String publicationGuid;
    /**
     * Entries shaped name:startPage, split from the pipe-separated string the parser returns;
     * getMySection and getPageCount read them.
     */
    protected String[] sections;
    /**
     * Page label last sent to analytics; trackPageLoaded skips a label equal to it, so repeated
     * notifications for one page track it once.
     */
    protected String lastPage = "";
    /**
     * Taken from the parsed feed. When true, pageGroups is stored reversed, so item 0 holds the
     * last pages and reading starts at the final item.
     */
    public boolean isRightToLeft = false;
    /**
     * Set when the edition had no local record and this fragment began fetching the pages itself;
     * downloadFinished then reports the finish to the download manager.
     */
    protected boolean isProgressive;
    /**
     * Makes the CoreMetrics conversion event fire once per edition; updateReader resets it for
     * each new bundle.
     */
    protected boolean hasTrackedEdition = false;
    /**
     * Null until a non-empty menu feed parses; while null the popup inflates the built-in menu
     * resource and matches clicks by resource id.
     */
    protected ArrayList<CustomMenuItem> customMenuItems;
    /**
     * Build flag read in onActivityCreated; when true, page labels and counts come from sections
     * instead of plain numbers.
     */
    protected boolean useSections = false;
    /**
     * Limits the automatic opening of the thumbnail strip to the first adapter update after each
     * parse.
     */
    protected boolean alreadyShownThumbnails = false;
    /**
     * Filled by generateSectionTitles with title:pageNumber strings, one per section-jump menu
     * item, in menu order.
     */
    public ArrayList<String> sectionTitles;

    //Edition Downloader
    protected String downloadUrl;
    /**
     * The one request in flight. The pages request and the later menu request share this field and
     * downloadUrl, and each clears it after reporting a parse outcome back to it.
     */
    protected PS_HttpRetrieverV25 downloader;
    public PS_Edition edition;
    /**
     * Three levels: pager items, each a list of columns, each column a list of pages scrolled
     * vertically. Portrait and single-paged layouts have one column per item; double-paged
     * landscape has up to two.
     */
    public ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups;

    //Pager
    protected int lastOrientation;
    /**
     * Replaced by a new adapter on each updateAdapter; moveUp, moveDown and jumpToPage look up the
     * group fragment through its registeredFragments.
     */
    protected HorizontalAdapter pageAdapter;
    /**
     * Handed to each pager adapter; its callbacks report the row inside the current group rather
     * than the group itself.
     */
    protected ViewPager.OnPageChangeListener verticalPageChangeListener;
    /**
     * Set on the pager once, in onActivityCreated; updateAdapter also calls it directly to sync
     * the thumbnails with the restored item.
     */
    protected ViewPager.OnPageChangeListener horizontalPageChangeListener;
    protected ViewPager viewPager;
    protected View.OnClickListener pageClickListener;

    //Thumbnails
    protected ViewGroup thumbnailsContainer;
    protected HListView thumbnails;
    public ThumbnailGroupAdapter thumbnailGroupAdapter;
    /**
     * Receives a row and a group index from the thumbnail strip and turns them into a jumpToPage
     * call.
     */
    protected com.sollario.infinity.reader.Listeners.ThumbClickListener thumbClickListener;
    /**
     * Created lazily by getThumbsAdapter and shared by every thumbnail adapter this fragment
     * builds, until onDestroy stops it.
     */
    protected RequestQueue thumbnailQueue;

    //Listeners
    public Listeners.ValueChangeListener pageChangeListener;
    /**
     * Called after the built-in page click has toggled the thumbnail strip.
     */
    public View.OnClickListener publicPageClickListener;
    public com.sollario.infinity.reader.Listeners.TutorialClickListener tutorialClickListener;

    //Live Download
    public InfinityProgressiveDownloader progressiveDownloader;

    //Analytics
    protected HashMap<String, String> mOmnitureParams;

    /**
     * Fragments are re-created by the framework through this public no-argument constructor, so
     * state arrives through arguments or the saved bundle instead.
     */
    public ReaderFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_reader, container, false);

        viewPager = (ViewPager) rootView.findViewById(R.id.readerFragment_pager);
        progressBar = (ProgressBar) rootView.findViewById(R.id.readerFragment_progressBar);
        loadingSpinner = (ProgressBar) rootView.findViewById(R.id.readerFragment_loadingSpinner);
        thumbnailsContainer = (ViewGroup) rootView.findViewById(R.id.readerFragment_thumbnailsContainer);
        // Tapping the container outside the thumbnail list closes the strip.
        thumbnailsContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                thumbnailsContainer.setVisibility(View.GONE);
            }
        });
        thumbnails = (HListView) thumbnailsContainer.findViewById(R.id.readerFragment_thumbnails);

        // Double paging starts on in landscape; onConfigurationChanged flips it on each later
        // rotation.
        lastOrientation = getResources().getConfiguration().orientation;
        if (lastOrientation == Configuration.ORIENTATION_LANDSCAPE)
            isDoublePaged = true;

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // onActivityCreated reads back the guid, paging, page and colour keys; pageNumber holds
        // the pager item index, not the single-page index.
        outState.putString("publicationGuid", publicationGuid);
        outState.putString("editionGuid", editionGuid);
        outState.putBoolean("isDoublePaged", isDoublePaged);
        outState.putInt("pageNumber", horizontalPageNumber);
        outState.putString("foregroundColour", foregroundColour);
        outState.putBoolean("alreadyShownThumbnails", alreadyShownThumbnails);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Read before updateReader below, because page labels built while loading depend on it.
        useSections = getResources().getBoolean(R.bool.buildFlag_reader_useSectionPageNumber);

        try
        {
            // Saved values are applied first, and a reader bundle in the arguments then overwrites
            // the guids and page number.
            if (savedInstanceState != null)
            {
                editionGuid = savedInstanceState.getString("editionGuid");
                publicationGuid = savedInstanceState.getString("publicationGuid");
                isDoublePaged = savedInstanceState.getBoolean("isDoublePaged");
                horizontalPageNumber = savedInstanceState.getInt("pageNumber");
                foregroundColour = savedInstanceState.getString("foregroundColour");
            }

            //Initialize PDFTron
            PDFNet.initialize(getActivity(), R.raw.pdfnet, "YOUR_PDFNET_LICENSE_KEY");

            //Thumbnail click
            thumbClickListener = new com.sollario.infinity.reader.Listeners.ThumbClickListener()
            {
                @Override
                public void pageClicked(int page, int pageGroup)
                {
                    // Double-paged landscape doubles the group index because jumpToPage halves it
                    // again: group 3 becomes 6, and jumpToPage turns 6 back into item 3.
                    if (isDoublePaged && ReaderFragment.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                        jumpToPage(page, pageGroup * 2);
                    else
                        jumpToPage(page, pageGroup);
                }
            };

            // When a page click shows the menu, no local click listener is built, so the pager
            // adapter gets a null listener and the thumbnail container is stretched to the
            // parent's height instead.
            boolean clickShowsMenu = getResources().getBoolean(R.bool.buildFlag_reader_clickShowsMenu);
            if (!clickShowsMenu)
            {
                pageClickListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Each page click toggles the thumbnail strip between shown and gone.
                        if (thumbnailsContainer.getVisibility() == View.GONE)
                        {
                            thumbnailsContainer.setVisibility(View.VISIBLE);
                            // The strip has no height until it has been laid out, so scrolling it
                            // to the current group waits for the first layout with a height, then
                            // removes this listener so the scroll runs once.
                            thumbnailsContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                            {
                                @SuppressLint("NewApi")
                                @Override
                                public void onGlobalLayout()
                                {
                                    if (thumbnailsContainer.getHeight() > 0)
                                    {
                                        // Platforms before Jelly Bean only offer the older removal
                                        // method name.
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                                            //noinspection deprecation
                                            thumbnailsContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        else
                                            thumbnailsContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                        thumbnails.setSelection(horizontalPageNumber);
                                    }
                                }
                            });
                        }
                        else
                        {
                            thumbnailsContainer.setVisibility(View.GONE);
                        }

                        // The outside listener runs after the strip has been toggled, whichever
                        // way it went.
                        if (publicPageClickListener != null)
                            publicPageClickListener.onClick(v);
                    }
                };
            }
            else
            {
                //Edit layout params so they match the parents height
                ((RelativeLayout.LayoutParams)thumbnailsContainer.getLayoutParams()).height= RelativeLayout.LayoutParams.MATCH_PARENT;
            }
            // Reports moves between rows inside the current group.
            verticalPageChangeListener = new ViewPager.OnPageChangeListener()
            {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                {
                }

                @Override
                public void onPageSelected(int position)
                {
                    // An equal position is ignored, so a repeated selection does not reset
                    // alreadyNotified and track the page again.
                    if (verticalPageNumber != position)
                    {
                        alreadyNotified = false;

                        //Store change
                        verticalPageNumber = position;

                        updateThumbnails(position);

                        triggerOnValueChangedEvents();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state)
                {
                }
            };
            // Reacts to the pager moving between groups.
            horizontalPageChangeListener = new ViewPager.OnPageChangeListener()
            {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                {
                }

                @Override
                public void onPageSelected(int position)
                {
                    // The group highlight moves on every selection, even before the pages have
                    // finished loading.
                    thumbnailGroupAdapter.selectedGroup = position;
                    thumbnailGroupAdapter.notifyDataSetChanged();

                    //Update thumbnails
                    if (Math.abs(position - horizontalPageNumber) > 1)
                        thumbnails.setSelection(position);
                    else
                        thumbnails.smoothScrollToPosition(position);

                    // Until isLoaded is set, selections only move the thumbnails;
                    // horizontalPageNumber, pageIndex and the listeners stay unchanged.
                    if (isLoaded)
                    {
                        //Only trigger event after everything is loaded
                        if (horizontalPageNumber != position)
                        {
                            // Cleared so the new page is tracked by triggerOnValueChangedEvents
                            // below.
                            alreadyNotified = false;

                            //Store change
                            horizontalPageNumber = position;

                            //Store editions last known position
                            savePageIndex();

                            //Update listeners
                            triggerOnValueChangedEvents();
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state)
                {
                }
            };
            viewPager.setOnPageChangeListener(horizontalPageChangeListener);

            //Listen out for download events
            editionChangeListener = new Listeners.EditionChangeListener()
            {
                @Override
                public void progressUpdate(String eGuid, int progress)
                {
                    // The first numeric progress switches the bar out of its indeterminate look.
                    if (eGuid.equals(editionGuid))
                    {
                        if (progressBar.isIndeterminate())
                            progressBar.setIndeterminate(false);
                        progressBar.setProgress(progress);
                    }
                }

                @Override
                public void downloadStarted(String eGuid)
                {
                    if (eGuid.equals(editionGuid))
                    {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void downloadFinished(String eGuid)
                {
                    // The finished edition is written to the local store before the listener
                    // unregisters itself below.
                    if (eGuid.equals(editionGuid))
                    {
                        progressBar.setVisibility(View.GONE);

                        // A missing or empty page count is stored as 0.
                        dataSource.createEdition(edition.editionguid, edition.pubguid, StaticUtils.isNotEmptyOrNull(edition.pages) ? Integer.parseInt(edition.pages) : 0, edition.name, edition.date, edition.pubName);
                        dataSource.setDownloadProgress(edition.editionguid, 100);
                        dataSource.notifyDownloadFinished(edition.editionguid);

                        // Only a download this fragment ran itself is reported to the manager; in
                        // every case the listener then leaves the manager's list, so later events
                        // no longer reach this fragment.
                        if (downloadManager != null)
                        {
                            if (isProgressive)
                            {
                                downloadManager.downloadFinished(editionGuid);
                            }

                            if (downloadManager.downloadChangeListeners != null)
                                downloadManager.downloadChangeListeners.remove(editionChangeListener);
                        }
                    }
                }

                @Override
                public void pauseDownload(String eGuid)
                {

                }

                @Override
                public void resumeDownload(String eGuid)
                {

                }

                @Override
                public void cancelDownload(String eGuid)
                {
                    // A cancelled download only hides the bar; the listener stays registered.
                    if (eGuid.equals(editionGuid))
                        progressBar.setVisibility(View.GONE);
                }

                @Override
                public void deletePage(String eGuid)
                {

                }

                @Override
                public void deleteEdition(String eGuid)
                {

                }
            };
            // Both are used by editionChangeListener above: downloadFinished writes to dataSource
            // and unregisters from downloadManager.
            downloadManager = (InfinityDownloadManager) application.getDownloadManager();
            dataSource = downloadManager.getEditionDataSource();

            //Check activities arguments not supplied through other means first
            if (getArguments() != null)
            {
                // The nested bundle carries the keys updateReader reads, such as EDITIONGUID,
                // PUBLICATIONGUID and PAGENUMBER.
                Bundle readerBundle = getArguments().getBundle("readerBundle");
                if (readerBundle != null)
                    updateReader(readerBundle);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Runs even when the setup above threw, so the pager and the thumbnail list still get
        // adapters.
        setupViews();
    }

    /**
     * This chooses between three cases. If the edition has no local record and the network is up,
     * the pages are fetched progressively. If a local record is not yet fully downloaded and
     * the network is up, this fragment listens to the running download. Otherwise the progress bar
     * is hidden.
     */
    protected void checkProgressiveDownload()
    {
        try
        {
            InfinityDownloadManager downloadManager = (InfinityDownloadManager) application.getDownloadManager();

            // A null record means the edition has never been stored on the device.
            PS_EditionModel localEdition = downloadManager.getEditionDataSource().getEdition(editionGuid);
            if (localEdition == null && application.isNetworkAvailable())
            {
                // The downloader is built from pageGroups, so this check only has work to do after
                // a parse has filled them.
                if (pageGroups != null && pageGroups.size() > 0)
                {
                    //Create a new progressive downloader
                    progressiveDownloader = new InfinityProgressiveDownloader();
                    progressiveDownloader.context = application;
                    progressiveDownloader.publicationGuid = publicationGuid;
                    // Same folder layout as the thumbnail adapter's rootDir, files dir then pdfs,
                    // publication guid and edition guid.
                    progressiveDownloader.folderPath = application.getFilesDir().toString() + "/pdfs/" + publicationGuid + "/" + editionGuid + "/";
                    progressiveDownloader.pageGroups = pageGroups;
                    progressiveDownloader.editionGuid = editionGuid;
                    // Progress from this downloader arrives through the same listener used for
                    // downloads run by the manager.
                    progressiveDownloader.editionChangeListener = editionChangeListener;

                    progressiveDownloader.downloadPages();
                }
                else
                {
                    //Hide progress bar
                    progressBar.setVisibility(View.GONE);
                }

                // Set even when there were no pages to fetch.
                isProgressive = true;
            }
            else if (localEdition != null && localEdition.download_state != PS_EditionModel.STATE_DOWNLOADED && application.isNetworkAvailable())
            {
                //Ensure we're not listening to multiple download changes
                if (!downloadManager.downloadChangeListeners.contains(editionChangeListener))
                    downloadManager.downloadChangeListeners.add(editionChangeListener);
            }
            else
            {
                //Hide progress bar
                progressBar.setVisibility(View.GONE);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void triggerOnValueChangedEvents()
    {
        try
        {
            if (pageChangeListener != null)
            {
                // Without a view the label is not delivered, but page tracking below still runs.
                if (getView() != null)
                {
                    // The runnable runs 100 ms later on the main thread through the view's handler
                    // and reads horizontalPageNumber at that time, so a quick second move reports
                    // only the latest place.
                    getView().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The value is 1-based. For right-to-left it is size minus position.
                            // For example, 10 groups at position 9 reports "1" and position 0
                            // reports "10".
                            String pageNumber = Integer.toString(isRightToLeft ? pageGroups.size() - horizontalPageNumber : horizontalPageNumber + 1);
                            pageChangeListener.valueChanged("pageNumber", pageNumber);
                        }
                    }, 100);
                }

                // Tracking runs once per page change; callers that must not track set
                // alreadyNotified to true first.
                if (!alreadyNotified)
                {
                    trackPageLoaded();

                    alreadyNotified = true;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void trackPageLoaded()
    {
        try
        {
            if (isAdded())
            {
                // getPageNumber gives null when no groups are loaded, which skips all tracking.
                String currentPage = getPageNumber();
                if (currentPage != null && application != null)
                {
                    if (!lastPage.equals(currentPage))
                    {
                        //Check Google Analytics
                        ArrayList<TrackingConfig> trackingConfigs = application.trackingConfigs;
                        // Only the first tracking config that has a PageLoaded event is used; the
                        // loop stops there whether or not that config's provider is Google
                        // Analytics.
                        if (trackingConfigs != null && trackingConfigs.size() > 0)
                        {
                            // Shared event fields; the edition values come from the edition object
                            // built by updateReader or taken from the fetched editions.
                            Bundle bundle = new Bundle();
                            bundle.putString("PUBLICATIONNAME", edition.pubName);
                            bundle.putString("PUBLICATIONGUID", edition.pubguid);
                            bundle.putString("EDITIONGUID", edition.editionguid);
                            bundle.putString("EDITIONNAME", edition.name);
                            bundle.putString("PAGENUMBER", currentPage);

                            for (TrackingConfig trackingConfig : trackingConfigs)
                            {
                                if (trackingConfig.events != null)
                                {
                                    TrackingEvent trackingEvent = trackingConfig.events.get("PageLoaded");
                                    if (trackingEvent != null)
                                    {
                                        if (trackingConfig.provider.equals("Google Analytics"))
                                        {
                                            // The page name keeps the first space-separated token
                                            // of the label, so a spread label such as 6 - 7
                                            // becomes 6.
                                            String pageName = "Reader - " + edition.name + " - " + currentPage.split(" ")[0];
                                            TrackingMinion.setScreenName(pageName);
                                            TrackingMinion.trackSpecialOnGA(trackingEvent, bundle);
                                            TrackingMinion.trackPageSession(getActivity(), pageName);
                                        }

                                        break;
                                    }
                                }
                            }
                        }

                        // Omniture and CoreMetrics do not both fire: CoreMetrics is used only when
                        // Omniture is off or has no handler.
                        if (application.enableOmnitureTracking && application.mOmnitureHandler != null)
                        {
                            //Trigger tracking event on Omniture
                            HashMap<String, Object> extraData = getOmnitureParams();
                            if (extraData != null)
                            {
                                application.mOmnitureHandler.triggerEvent(getActivity(), "editionPageView", extraData);
                            }
                        }
                        else
                        {
                            //CoreMetrics
                            if (application.enableCoreMetricsTracking)
                                trackCoreMetrics();
                        }

                        // Stored after all providers were called, so a failure above leaves the
                        // label free to be tracked again.
                        lastPage = currentPage;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected HashMap<String, Object> getOmnitureParams()
    {
        try
        {
            // Starts from generateEditionOmniture, which also sets the activity's page name that
            // the loop below copies.
            HashMap<String, Object> params = generateEditionOmniture(getPageNumber());
            if (params != null)
            {
                //Replace the native edition object with a parcelable edition object
                ParcelableEdition parcelableEdition = new ParcelableEdition();
                parcelableEdition.date = edition.date;
                parcelableEdition.editionguid = edition.editionguid;
                parcelableEdition.lastmodified = edition.lastmodified;
                parcelableEdition.name = edition.name;
                parcelableEdition.pages = edition.pages;
                parcelableEdition.pubguid = edition.pubguid;
                parcelableEdition.pubName = edition.pubName;
                parcelableEdition.url = edition.url;

                params.put("edition", parcelableEdition);

                //Add in any extra params passed in
                HashMap<String, Object> convertedParams = application.mOmnitureHandler.convertParams(mOmnitureParams);
                if (convertedParams != null)
                    params.putAll(convertedParams);

                Collection<Object> values = params.values();
                if (values != null && values.size() > 0)
                {
                    //Replace %edition%.reader with the pageName
                    for (Map.Entry<String, Object> entry : params.entrySet())
                    {
                        String key = entry.getKey();
                        Object value = entry.getValue();

                        // Any value equal to reader under a key other than pageName takes the
                        // pageName value; with no pageName key it becomes null. Only existing keys
                        // are rewritten, which a HashMap allows during iteration.
                        if ("reader".equals(value))
                        {
                            if (!key.equals("pageName"))
                                params.put(key, params.get("pageName"));
                        }
                    }
                }

                return params;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Null is returned when anything above throws.
        return null;
    }

    protected HashMap<String, Object> generateEditionOmniture(String currentPage)
    {
        try
        {
            HashMap<String, Object> params = new HashMap<>();

            // The host activity must be a BasicActivity; the page name is stored on it and later
            // events read it from there.
            final BasicActivity activity = (BasicActivity) getActivity();

            // Without custom types the activity's page name keeps whatever it held before this
            // call.
            if (application.mOmnitureHandler.mOmnitureConfig.mCustomTypes != null && application.mOmnitureHandler.mOmnitureConfig.mCustomTypes.size() > 0)
            {
                //Apply custom page names if they're defined in the config file, else revert to defaults below
                Object customPageName = application.mOmnitureHandler.mOmnitureConfig.mCustomTypes.get("editionPageName");
                if (customPageName instanceof String)
                    activity.omniture_pageName = (String) customPageName;
                else
                    activity.omniture_pageName = application.getName() + "-Digital Edition Reader-" + edition.name + "-Page" + currentPage;

                //Apply custom page content type if it's defined in the config file
                Object customPageType = application.mOmnitureHandler.mOmnitureConfig.mCustomTypes.get("editionPageType");
                if (customPageType instanceof String)
                    params.put("pageContentType", customPageType);
            }

            //Add collective edition data in one object
            params.put("edition", edition);

            // This key gets a fresh getPageNumber result, not the argument.
            params.put("currentPage", getPageNumber());
            // The argument is compared exactly with 1, so any other label, including a spread
            // label, adds beyondFirstPage.
            if (!currentPage.equals("1"))
                params.put("beyondFirstPage", true);

            if (!TextUtils.isEmpty(activity.omniture_pageName))
            {
                // Names holding a percent sign are treated as templates and filled from params and
                // the edition.
                if (activity.omniture_pageName.contains("%"))
                {
                    //Inject edition object
                    activity.omniture_pageName = application.mOmnitureHandler.parsePlaceholders(activity.omniture_pageName, params, edition);
                }

                params.put("pageName", activity.omniture_pageName);
            }

            return params;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    @Override
    protected void trackCoreMetrics()
    {
        try
        {
            // Tagging runs on its own thread so the network calls stay off the main thread.
            Thread thread = new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Checked again inside the thread because the fragment may detach between
                        // start and run.
                        if (isAdded())
                        {
                            TaggingRequest tagger = TaggingHttpClient.getInstance().createRequest(getActivity());

                            // The page id joins site id, publication name and edition name with
                            // pipes, drops slashes from the edition name and URL-encodes the
                            // result as UTF-8.
                            String cid = URLEncoder.encode((application.coreMetrics_siteId + "|" + edition.pubName + "|" + edition.name.replace("/", "")), "UTF-8");
                            // Devices whose manufacturer is amazon get the Kindle category string,
                            // all others the Google one.
                            String cg = Build.MANUFACTURER.equalsIgnoreCase("amazon") ? getString(R.string.cm_paperCategoryKindle) : getString(R.string.cm_paperCategoryGoogle);

                            cg = URLEncoder.encode(cg, "UTF-8");

                            tagger.firePageview(cid, cg, application.coreMetrics_userId);

                            // hasTrackedEdition keeps the conversion event to once per edition;
                            // updateReader clears it.
                            if (!hasTrackedEdition)
                            {
                                String cpt = application.coreMetrics_siteId + "|Download";
                                cpt = URLEncoder.encode(cpt, "UTF-8");

                                //Track Edition
                                tagger.fireConversionEvent(cid, cg, "2", cpt, application.coreMetrics_userId);

                                hasTrackedEdition = true;
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            };
            thread.start();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected View getViewForPosition(HListView thumbnails, int position)
    {
        View result = null;

        try
        {
            // Visible rows run from the first visible position over getChildCount entries; a list
            // showing positions 4 to 6 has three children.
            int firstListItemPosition = thumbnails.getFirstVisiblePosition();
            int lastListItemPosition = firstListItemPosition + thumbnails.getChildCount() - 1;

            // Outside the visible range the adapter builds a new row that is not on screen; inside
            // it the existing child at the offset is used, so position 5 in the example gives
            // child 1.
            if (horizontalPageNumber < firstListItemPosition || horizontalPageNumber > lastListItemPosition)
            {
                result = thumbnails.getAdapter().getView(horizontalPageNumber, null, thumbnails);
            }
            else
            {
                result = thumbnails.getChildAt(horizontalPageNumber - firstListItemPosition);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return result;
    }

    public void setDoublePaged(boolean makeDoubled)
    {
        try
        {
            isDoublePaged = makeDoubled;

            if (pageGroups != null)
            {
                // Starts from the saved single-page index, so the regrouped pager lands on the
                // same page.
                String key = publicationGuid + "." + editionGuid;
                if (application.pageIndex.containsKey(key))
                    horizontalPageNumber = application.pageIndex.get(key);

                int currentPage = horizontalPageNumber;

                ArrayList<ArrayList<ArrayList<ReaderPage>>> updatedArray = new ArrayList<>();

                //Setup temporary arraylist
                ArrayList<ArrayList<ReaderPage>> columns = new ArrayList<>();
                for (ArrayList<ArrayList<ReaderPage>> pageGroup : pageGroups)
                {
                    for (ArrayList<ReaderPage> pages : pageGroup)
                    {
                        columns.add(pages);
                    }
                }
                columns.trimToSize();

                int i = 0;
                int length = columns.size();
                ArrayList<ArrayList<ReaderPage>> pageGroup = new ArrayList<>();
                for (ArrayList<ReaderPage> column : columns)
                {
                    pageGroup.add(column);

                    //if in portrait reset double paged
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    {
                        pageGroup.trimToSize();
                        updatedArray.add(pageGroup);
                        pageGroup = new ArrayList<>();
                    }
                    else
                    {
                        // In double-paged landscape a group closes after each even index and after
                        // the last column. Five columns give [c0], [c1, c2], [c3, c4]; four give
                        // [c0], [c1, c2], [c3]. The first page therefore stands alone.
                        if (isDoublePaged && i < length - 1)
                        {
                            if (i % 2 == 0)
                            {
                                pageGroup.trimToSize();
                                updatedArray.add(pageGroup);
                                pageGroup = new ArrayList<>();
                            }
                        }
                        else
                        {
                            pageGroup.trimToSize();
                            updatedArray.add(pageGroup);
                            pageGroup = new ArrayList<>();
                        }
                    }

                    if (isRightToLeft)
                        Collections.reverse(pageGroup);

                    i++;
                }

                updatedArray.trimToSize();

                pageGroups = updatedArray;
                updateAdapter();

                // jumpToPage halves the single-page index in double-paged landscape, so a saved 5
                // becomes item 3.
                jumpToPage(0, currentPage);

                // The thumbnail list is moved to the item the pager actually settled on.
                thumbnails.setSelection(viewPager.getCurrentItem());
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void setupViews()
    {
        try
        {
            //Pager
            pageAdapter = getPagerAdapter();
            viewPager.setAdapter(pageAdapter);

            //Thumbnail adapter
            thumbnailGroupAdapter = getThumbsAdapter();
            thumbnails.setAdapter(thumbnailGroupAdapter);

            // Skipped once pages are loaded, so re-running setup does not fetch the feed again.
            if (editionGuid != null && !editionGuid.equals("") && !isLoaded)
            {
                //Download the editions pages
                downloadEditionPages(editionGuid);
            }

            try
            {
                //Colours
                if (foregroundColour != null)
                {
                    // parseColor throws IllegalArgumentException for strings it does not accept;
                    // that is swallowed below and the default tint stays.
                    int foreground = Color.parseColor(foregroundColour);
                    progressBar.getIndeterminateDrawable().setColorFilter(foreground, android.graphics.PorterDuff.Mode.MULTIPLY);
                    progressBar.getProgressDrawable().setColorFilter(foreground, android.graphics.PorterDuff.Mode.MULTIPLY);
                }
            }
            catch (IllegalArgumentException ia)
            {
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private ThumbnailGroupAdapter getThumbsAdapter()
    {
        ThumbnailGroupAdapter adapter = null;
        try
        {
            adapter = new ThumbnailGroupAdapter();
            adapter.highlightColour = foregroundColour;
            adapter.pageClickListener = thumbClickListener;
            adapter.rightToLeftReader = isRightToLeft;
            // One queue per fragment, stopped in onDestroy.
            if (thumbnailQueue == null)
                thumbnailQueue = Volley.newRequestQueue(getActivity().getApplicationContext());
            adapter.mLocalImageLoader = new ImageLoader(thumbnailQueue, new LocalImageCache());
            // Same folder as the progressive downloader's folderPath.
            adapter.rootDir = getActivity().getFilesDir().toString() + "/pdfs/" + publicationGuid + "/" + editionGuid + "/";
            // The same build flag as useSections, read again here.
            adapter.usePageNumsFromPageGroups = getResources().getBoolean(R.bool.buildFlag_reader_useSectionPageNumber);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Null is returned when any step throws.
            adapter = null;
        }

        return adapter;
    }

    protected HorizontalAdapter getPagerAdapter()
    {
        HorizontalAdapter adapter = null;
        try
        {
            adapter = new HorizontalAdapter(getChildFragmentManager());
            // Null when clicks show the menu, as chosen in onActivityCreated.
            adapter.pageClickListener = pageClickListener;
            // The page fragments' arrow buttons call back into the fragment's own navigation
            // methods.
            adapter.goLeftListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    moveLeft();
                }
            };
            adapter.goRightListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    moveRight();
                }
            };
            adapter.goUpListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    moveUp();
                }
            };
            adapter.goDownListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    moveDown();
                }
            };
            // Read at build time, so the listener must exist before the first adapter is made.
            adapter.verticalPageChangeListener = verticalPageChangeListener;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            adapter = null;
        }

        return adapter;
    }

    public void updateReader(Bundle bundle)
    {
        if (bundle != null)
        {
            try
            {
                // Keys are upper case for guids, names and page number, and camel case for
                // pageCount and editionDate.
                editionGuid = bundle.getString("EDITIONGUID");
                String pageCount = bundle.getString("pageCount");
                publicationGuid = bundle.getString("PUBLICATIONGUID");
                String editionName = bundle.getString("EDITIONNAME");
                String pubName = bundle.getString("PUBLICATIONNAME");
                String editionDate = bundle.getString("editionDate");
                // A missing PAGENUMBER reads as 0.
                horizontalPageNumber = bundle.getInt("PAGENUMBER");

                Serializable params = bundle.getSerializable("omnitureParams");
                // Only a HashMap value is taken; anything else keeps the previous params.
                if (params instanceof HashMap)
                    mOmnitureParams = (HashMap<String, String>) params;

                //Create Edition object
                createEditionObject(editionGuid, pageCount, publicationGuid, editionName, pubName, editionDate);

                // A new edition must send its CoreMetrics conversion event again.
                hasTrackedEdition = false;

                // When the fragment is not yet attached, the fetch is left to setupViews, which
                // starts it for a non-empty guid while isLoaded is false.
                if (isAdded())
                    downloadEditionPages(editionGuid);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    protected void createEditionObject(String eGuid, String pageCount, String pubGuid, String editionName, String pubName, String date)
    {
        // Builds a bare edition from the bundle values; pages stays a string, and fields not
        // passed here keep their defaults.
        edition = new PS_Edition();
        edition.editionguid = eGuid;
        edition.pages = pageCount;
        edition.pubguid = pubGuid;
        edition.name = editionName;
        edition.pubName = pubName;
        edition.date = date;
    }

    protected void downloadEditionPages(String eGuid)
    {
        try
        {
            // The pages feed address is the DNS root plus a template whose EGUID, VERSIONID, APPID
            // and PLATFORMID placeholders are filled in.
            downloadUrl = getString(R.string.dns_root) + getString(R.string.urls_editionPages).replace("{EGUID}", eGuid);
            downloadUrl = downloadUrl.replace("{VERSIONID}", StaticUtils.getAppVersion(getActivity()));
            downloadUrl = downloadUrl.replace("{APPID}", application.getString(R.string.config_appId));
            downloadUrl = downloadUrl.replace("{PLATFORMID}", application.getApplicationPlatform());

            if (loadingSpinner != null)
            {
                if (loadingSpinner.getVisibility() != View.VISIBLE)
                    loadingSpinner.setVisibility(View.VISIBLE);
            }

            PS_HttpRetrieverV25.HttpRetrieverListenerV25 httpRetrieverListener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25()
            {
                @Override
                public void finished(String result, boolean fromCache)
                {
                    parseEditionPages(result, fromCache);
                }

                @Override
                public void failed(DownloaderException dex)
                {
                    try
                    {
                        // For any error other than BADDOWNLOAD_NOCACHE the downloader is told the
                        // file did not parse, and this branch leaves the spinner as it is; only
                        // the no-cache error hides it.
                        if (!dex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE))
                        {
                            if (downloader != null)
                            {
                                downloader.fileDidNotParse(getActivity(), downloadUrl, "feeds", false, true, false);
                                downloader = null;
                            }
                        }
                        else
                        {
                            hideLoadingSpinner();
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void cancelled()
                {

                }
            };

            // Forced cache with a stored copy, no network, or mobile data with a stored copy use
            // the six-argument form; Wi-Fi, or mobile data without a stored copy, use the
            // four-argument form.
            boolean forceCache = getResources().getBoolean(R.bool.buildFlag_reader_forceCache);

            if (forceCache && application.fileExists(downloadUrl))
            {
                downloader = new PS_HttpRetrieverV25(getActivity(), downloadUrl, "feeds", true, true, true, httpRetrieverListener);
            }
            else
            {
                if (PS_HttpUtils.isNetworkAvailable(getActivity()))
                {
                    if (PS_HttpUtils.isConnectedWifi(getActivity()))
                        downloader = new PS_HttpRetrieverV25(getActivity(), downloadUrl, "feeds", true, httpRetrieverListener);
                    else
                    {
                        if (application.fileExists(downloadUrl))
                            downloader = new PS_HttpRetrieverV25(getActivity(), downloadUrl, "feeds", true, true, true, httpRetrieverListener);
                        else
                            downloader = new PS_HttpRetrieverV25(getActivity(), downloadUrl, "feeds", true, httpRetrieverListener);
                    }
                }
                else
                {
                    downloader = new PS_HttpRetrieverV25(getActivity(), downloadUrl, "feeds", true, true, true, httpRetrieverListener);
                }
            }
            // The result comes back through httpRetrieverListener, which passes it to
            // parseEditionPages.
            downloader.execute();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void parseEditionPages(String result, final boolean fromCache)
    {
        try
        {
            // A result that arrives after the fragment detached is dropped.
            if (isAdded())
            {
                EditionParser parser = new EditionParser();
                // The parser builds two-column spreads only when double paging is on and the
                // device is in landscape.
                parser.isDoublePaged = isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                parser.listener = new com.sollario.infinity.reader.Listeners.EditionParserListener()
                {
                    @Override
                    public void editionParsed(Object[] packet)
                    {
                        // The packet holds the page groups, the right-to-left flag and the
                        // sections string, in that order.
                        if (packet != null)
                        {
                            // A fresh parse lets the thumbnail strip open automatically again.
                            alreadyShownThumbnails = false;

                            isRightToLeft = (Boolean) packet[1];

                            String secs = (String) packet[2];
                            if (secs != null)
                                sections = secs.split("\\|");

                            ArrayList<ArrayList<ArrayList<ReaderPage>>> groups = (ArrayList<ArrayList<ArrayList<ReaderPage>>>) packet[0];

                            if (groups != null)
                            {
                                //File Parsed correctly
                                if (downloader != null && isAdded())
                                {
                                    // Success is reported before the groups are used, and the
                                    // field is cleared so the menu request can reuse it.
                                    downloader.fileParsedCorrectly(getActivity(), downloadUrl, "feeds", fromCache);
                                    downloader = null;
                                }

                                pageGroups = groups;

                                //Re-order pageGroups if this is a righttoleft reader before the adapters are created
                                if (isRightToLeft)
                                    Collections.reverse(pageGroups);

                                //Create or update adapters
                                updateAdapter();

                                // Right-to-left readers start at the last item, but a saved index
                                // for this edition wins over that start.
                                String key = publicationGuid + "." + editionGuid;
                                if (isRightToLeft)
                                {
                                    horizontalPageNumber = pageGroups.size() - 1;
                                }
                                if (application.pageIndex.containsKey(key))
                                    horizontalPageNumber = application.pageIndex.get(key);

                                // jumpToPage takes pageIndex units, so it gets the value before
                                // the conversion below.
                                int startIndex = horizontalPageNumber;

                                // Away from the start, double paging turns the saved single-page
                                // index into a pager item: odd values round up, then halve, so 5
                                // becomes 6 and then 3; a saved 0 stays 0.
                                if ((!isRightToLeft && horizontalPageNumber > 0) || (isRightToLeft && horizontalPageNumber < pageGroups.size() - 1))
                                {
                                    if (isDoublePaged)
                                    {
                                        if (horizontalPageNumber % 2 == 1)
                                            horizontalPageNumber++;

                                        horizontalPageNumber = horizontalPageNumber / 2;
                                    }
                                }

                                //Jump to initial page
                                jumpToPage(0, startIndex);

                                //Initialize progressive downloader if not already downloaded locally
                                checkProgressiveDownload();

                                //Reader loaded
                                isLoaded = true;

                                //Hide spinner
                                hideLoadingSpinner();

                                // The menu request reuses downloader and downloadUrl, which the
                                // pages request released above.
                                downloadReaderMenu();

                                // Runs after pageGroups is set, so getPageNumber inside it can
                                // produce a label.
                                trackEditionOpen();
                            }
                        }
                    }

                    @Override
                    public void failed()
                    {
                        // A parse failure is reported and the spinner hidden; pageGroups and the
                        // current adapters stay as they were.
                        if (downloader != null && isAdded())
                        {
                            downloader.fileDidNotParse(getActivity(), downloadUrl, "feeds", fromCache, true, false);
                            downloader = null;
                        }

                        hideLoadingSpinner();
                    }
                };
                parser.execute(result);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            hideLoadingSpinner();
        }
    }

    protected void downloadReaderMenu()
    {
        try
        {
            if (isAdded())
            {
                // The menu feed address fills the same version and app placeholders plus
                // EDITION_GUID.
                downloadUrl = getString(R.string.dns_root) + getString(R.string.urls_customReaderMenu);
                downloadUrl = downloadUrl.replace("{VERSIONID}", StaticUtils.getAppVersion(getActivity()));
                downloadUrl = downloadUrl.replace("{APPID}", application.getString(R.string.config_appId));
                // The menu feed uses the template platform id, unlike the pages feed.
                downloadUrl = downloadUrl.replace("{PLATFORMID}", application.getTemplateApplicationPlatform());
                downloadUrl = downloadUrl.replace("{EDITION_GUID}", editionGuid);

                if (loadingSpinner != null)
                {
                    if (loadingSpinner.getVisibility() != View.VISIBLE)
                        loadingSpinner.setVisibility(View.VISIBLE);
                }

                PS_HttpRetrieverV25.HttpRetrieverListenerV25 httpRetrieverListener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25()
                {
                    @Override
                    public void finished(String result, boolean fromCache)
                    {
                        parseReaderMenu(result, fromCache);
                    }

                    @Override
                    public void failed(DownloaderException dex)
                    {
                        // Same rule as the pages feed: only the no-cache error hides the spinner.
                        if (!dex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE))
                        {
                            if (downloader != null && isAdded())
                            {
                                downloader.fileDidNotParse(getActivity(), downloadUrl, "feeds", false, true, false);
                                downloader = null;
                            }
                        }
                        else
                        {
                            hideLoadingSpinner();
                        }
                    }

                    @Override
                    public void cancelled()
                    {

                    }
                };

                // Same connection choice as the pages feed, without the forced-cache build flag.
                if (PS_HttpUtils.isNetworkAvailable(getActivity()))
                {
                    if (PS_HttpUtils.isConnectedWifi(getActivity()))
                        downloader = new PS_HttpRetrieverV25(getActivity(), downloadUrl, "feeds", true, httpRetrieverListener);
                    else
                    {
                        if (application.fileExists(downloadUrl))
                            downloader = new PS_HttpRetrieverV25(getActivity(), downloadUrl, "feeds", true, true, true, httpRetrieverListener);
                        else
                            downloader = new PS_HttpRetrieverV25(getActivity(), downloadUrl, "feeds", true, httpRetrieverListener);
                    }
                }
                else
                {
                    downloader = new PS_HttpRetrieverV25(getActivity(), downloadUrl, "feeds", true, true, true, httpRetrieverListener);
                }
                downloader.execute();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void parseReaderMenu(String result, boolean fromCache)
    {
        try
        {
            ArrayList<CustomMenuItem> menuItems = MenuParser.parseCustomMenu(result);
            // A null list leaves the downloader uninformed; an empty list keeps the previous menu.
            if (menuItems != null)
            {
                if (downloader != null && isAdded())
                {
                    downloader.fileParsedCorrectly(getActivity(), downloadUrl, "feeds", fromCache);
                    downloader = null;
                }

                if (menuItems.size() > 0)
                {
                    customMenuItems = menuItems;

                    // Section titles are built only when sections drive page labels.
                    if (useSections)
                        generateSectionTitles();
                }
            }

            // Reached on any non-throwing path, whether or not the menu parsed.
            hideLoadingSpinner();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void hideLoadingSpinner()
    {
        try
        {
            if (isAdded() && loadingSpinner != null)
            {
                if (loadingSpinner.getVisibility() != View.GONE)
                {
                    // View changes must run on the main thread, so calls from any other thread are
                    // posted to the spinner's queue.
                    if (Looper.getMainLooper().equals(Looper.myLooper()))
                        loadingSpinner.setVisibility(View.GONE);
                    else
                    {
                        loadingSpinner.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                loadingSpinner.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void updateAdapter()
    {
        try
        {
            if (isAdded())
            {
                //Thumbnails: update adapter
                thumbnailGroupAdapter.pageGroups = pageGroups;
                // Thumbnails treat double paging as on only in landscape, while the pager adapter
                // below gets the raw flag together with the orientation.
                thumbnailGroupAdapter.isDoublePaged = isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                thumbnailGroupAdapter.rightToLeftReader = isRightToLeft;
                thumbnailGroupAdapter.sections = sections;
                thumbnailGroupAdapter.notifyDataSetChanged();
                // The adapter is set again so the list rebinds to the new groups.
                thumbnails.setAdapter(thumbnailGroupAdapter);

                //Do we want to automatically show page thumbnails on initial launch?
                boolean showThumbnailsInitially = getResources().getBoolean(R.bool.buildFlag_reader_showPageThumbnailsInitially);
                // The strip opens once per parse when the build flag asks for it; any other update
                // closes it.
                if (showThumbnailsInitially && !alreadyShownThumbnails)
                {
                    alreadyShownThumbnails = true;

                    if (thumbnailsContainer.getVisibility() != View.VISIBLE)
                        thumbnailsContainer.setVisibility(View.VISIBLE);
                }
                else
                {
                    if (thumbnailsContainer.getVisibility() != View.GONE)
                        thumbnailsContainer.setVisibility(View.GONE);
                }

                //Pager: update adapter
                pageAdapter = getPagerAdapter();
                pageAdapter.pageGroups = pageGroups;
                pageAdapter.editionGuid = editionGuid;
                pageAdapter.publicationGuid = publicationGuid;
                pageAdapter.isDoublePaged = isDoublePaged;
                pageAdapter.orientation =  getResources().getConfiguration().orientation;
                pageAdapter.notifyDataSetChanged();
                viewPager.setAdapter(pageAdapter);

                //Finally, trigger this event to populate the current page
                horizontalPageChangeListener.onPageSelected(horizontalPageNumber);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void moveLeft()
    {
        try
        {
            // The pager stays on item 0 when already there.
            if (viewPager.getCurrentItem() > 0)
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void moveRight()
    {
        try
        {
            // Advances one group from the current item.
            if (viewPager.getCurrentItem() < pageGroups.size())
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void moveUp()
    {
        try
        {
            // The current item's registered fragment moves a row; fragments of other types, or
            // none, leave the page as it is.
            BasicFragment fragment = pageAdapter.registeredFragments.get(viewPager.getCurrentItem());
            if (fragment instanceof HorizontalFragment)
            {
                ((HorizontalFragment) fragment).moveUp();
            }
            else if (fragment instanceof DPSFragment)
            {
                ((DPSFragment) fragment).moveUp();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void moveDown()
    {
        try
        {
            // Mirrors moveUp for the opposite direction.
            BasicFragment fragment = pageAdapter.registeredFragments.get(viewPager.getCurrentItem());
            if (fragment instanceof HorizontalFragment)
            {
                ((HorizontalFragment) fragment).moveDown();
            }
            else if (fragment instanceof DPSFragment)
            {
                ((DPSFragment) fragment).moveDown();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * pageGroup is in single-page units and page is a row within the group. In double-paged
     * landscape odd values round up and then halve: 5 gives item 3, 4 gives item 2, 0 gives item
     * 0.
     */
    public void jumpToPage(int page, int pageGroup)
    {
        try
        {
            int position = pageGroup;
            if (isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                if (position % 2 == 1)
                    position++;

                position = position / 2;
            }

            //Dont reset the page group if we're already on the correct page
            if (viewPager.getCurrentItem() != position)
                viewPager.setCurrentItem(position);

            //Jump to specific page in group
            BasicFragment fragment = pageAdapter.registeredFragments.get(viewPager.getCurrentItem());
            // When the pager has not created this item's fragment yet, no branch matches and only
            // the group changes.
            if (fragment instanceof HorizontalFragment)
            {
                ((HorizontalFragment) fragment).moveTo(page);
            }
            else if (fragment instanceof DPSFragment)
            {
                ((DPSFragment) fragment).moveTo(page);
            }

            // The new place is saved before listeners are told, so any reader of pageIndex sees
            // it.
            savePageIndex();

            triggerOnValueChangedEvents();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void findAndJumpToPage(String pageNum)
    {
        try
        {
            int columnID, rowID;
            // Double-paged landscape counts groups and passes columnID times 2, which jumpToPage
            // halves back; a page in group 3 jumps with 6 and lands on item 3. rowID counts pages
            // within the matching column.
            if (isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                columnID = -1;

                for (ArrayList<ArrayList<ReaderPage>> pageGroup : pageGroups)
                {
                    columnID++;

                    for (ArrayList<ReaderPage> pages : pageGroup)
                    {
                        rowID = -1;
                        for (ReaderPage page : pages)
                        {
                            rowID++;
                            if (page.pageNum.equals(pageNum))
                            {
                                //Jump to page
                                jumpToPage(rowID, columnID * 2);
                                return;
                            }
                        }
                    }
                }
            }
            else
            {
                // Other layouts count columns across all groups. The first page whose pageNum
                // matches wins; no match changes nothing.
                columnID = -1;

                for (ArrayList<ArrayList<ReaderPage>> pageGroup : pageGroups)
                {
                    for (ArrayList<ReaderPage> pages : pageGroup)
                    {
                        columnID++;

                        rowID = -1;
                        for (ReaderPage page : pages)
                        {
                            rowID++;
                            if (page.pageNum.equals(pageNum))
                            {
                                //Jump to page
                                jumpToPage(rowID, columnID);
                                return;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void updateThumbnails(int position)
    {
        try
        {
            //Find in the list and update highlight
            View view = getViewForPosition(thumbnails, horizontalPageNumber);
            if (view != null)
            {
                // A spread row holds a left and a right list; both get the same highlighted
                // position and scroll to it.
                if (isDoublePaged)
                {
                    View subView = view.findViewById(R.id.thumbnails_listView_left);
                    //Left
                    if (subView != null)
                    {
                        ListView listView = (ListView) subView;

                        //Update listview
                        ThumbnailAdapter listAdapter = (ThumbnailAdapter) listView.getAdapter();
                        listAdapter.selectedItem = position;
                        listAdapter.notifyDataSetChanged();

                        listView.smoothScrollToPosition(position);
                    }
                    //Right
                    subView = view.findViewById(R.id.thumbnails_listView_right);
                    if (subView != null)
                    {
                        ListView listView = (ListView) subView;

                        //Update listview
                        ThumbnailAdapter listAdapter = (ThumbnailAdapter) listView.getAdapter();
                        listAdapter.selectedItem = position;
                        listAdapter.notifyDataSetChanged();

                        listView.smoothScrollToPosition(position);
                    }
                }
                else
                {
                    // In single layouts the row itself is the list view.
                    ListView listView = (ListView) view;

                    //Update listview
                    ThumbnailAdapter listAdapter = (ThumbnailAdapter) listView.getAdapter();
                    listAdapter.selectedItem = position;
                    listAdapter.notifyDataSetChanged();

                    listView.smoothScrollToPosition(position);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void openReaderMenu(View clickedView)
    {
        try
        {
            // The menu opening is tracked only when the current page has a label.
            if (application.enableOmnitureTracking && application.mOmnitureHandler != null)
            {
                String currentPage = getPageNumber();
                if (!TextUtils.isEmpty(currentPage))
                {
                    //Track that the reader menu has been opened
                    HashMap<String, Object> extraData = generateEditionOmniture(currentPage);
                    if (extraData != null)
                        application.mOmnitureHandler.triggerEvent(getActivity(), "openedEditionMenu", extraData);
                }
            }

            PopupMenu popup = new PopupMenu(getActivity(), clickedView);
            if (customMenuItems == null)
            {
                popup.inflate(R.menu.reader_main);
            }
            else
            {
                // Each custom item gets its list index as item id, so the click handler finds it
                // again with customMenuItems.get(item.getItemId()).
                int length = customMenuItems.size();
                for (int i = 0; i < length; i++)
                {
                    CustomMenuItem menuItem = customMenuItems.get(i);
                    popup.getMenu().add(0, i, 0, menuItem.title);
                }
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    if (customMenuItems == null)
                    {
                        //Issue all the local clicks
                        if (item.getItemId() == R.id.action_share)
                        {
                            doShare();
                            return true;
                        }
                        else if (item.getItemId() == R.id.action_search)
                        {
                            doSearch();
                            return true;
                        }
                        else if (item.getItemId() == R.id.action_dledition)
                        {
                            downloadEdition();
                            return true;
                        }
                        else if (item.getItemId() == R.id.action_openLatestEdition)
                        {
                            openLatestEdition();
                            return true;
                        }
                    }
                    else
                    {
                        //Get the selected menuItem
                        CustomMenuItem menuItem = customMenuItems.get(item.getItemId());
                        if (menuItem != null)
                        {
                            // loadView and jumpToSection are matched ignoring case; the remaining
                            // actions in the switch below must match exactly.
                            if (menuItem.action.equalsIgnoreCase("loadView"))
                            {
                                loadView((CustomLoadViewMenuItem) menuItem);

                                return true;
                            }
                            else if (menuItem.action.equalsIgnoreCase("jumpToSection"))
                            {
                                CustomSectionJumpMenuItem sectionJumpMenuItem = (CustomSectionJumpMenuItem) menuItem;

                                findAndJumpToPage(sectionJumpMenuItem.pageNumber);

                                // Tracked after the jump, so the page label describes the
                                // section's page.
                                if (application.enableOmnitureTracking && application.mOmnitureHandler != null)
                                {
                                    String currentPage = getPageNumber();
                                    if (!TextUtils.isEmpty(currentPage))
                                    {
                                        //Track the section jump
                                        HashMap<String, Object> extraData = generateEditionOmniture(currentPage);
                                        if (extraData != null)
                                        {
                                            //Include the menu item name
                                            extraData.put("readerMenuSection", menuItem.title);

                                            application.mOmnitureHandler.triggerEvent(getActivity(), "editionSectionJump", extraData);
                                        }
                                    }
                                }
                            }
                            else
                            {
                                //Handle default menuItems
                                switch (menuItem.action)
                                {
                                    case "share":
                                        doShare();
                                        return true;
                                    case "search":
                                        doSearch();
                                        return true;
                                    case "downloadEdition":
                                        downloadEdition();
                                        return true;
                                    case "latestEdition":
                                        openLatestEdition();
                                        return true;
                                    case "showPages":
                                        showPages();
                                        return true;
                                }
                            }
                        }
                    }

                    return false;
                }
            });
            popup.show();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void loadView(CustomLoadViewMenuItem menuItem)
    {
        try
        {
            //Get template information
            Template template = application.cachedTemplates.get(menuItem.viewId);
            // Stays empty when the template, its root view or its default state is missing, which
            // selects a regular view below.
            String opacity = "";
            if (template != null)
            {
                ViewConfiguration rootView = template.viewConfigurations.get(template.rootIdentifier);
                if (rootView != null)
                {
                    //Find the opacity
                    final com.sollario.infinity.components.objectified.infinity.State state = StateMinion.getChosenState(rootView, "default", getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
                    if (state != null)
                        opacity = StateMinion.getNamedBinding("opacity", state);
                }
            }

            Intent myIntent = null;
            // A lightBox presentation wins; otherwise an opacity of exactly 0 picks the
            // transparent activity.
            if (menuItem.presentationStyle.equals("lightBox"))
            {
                //Present a dialog
                myIntent = new Intent(getActivity(), LightBoxActivity.class);
                myIntent.putExtra("lightBox", true);
            }
            else if (!opacity.equals("0"))
            {
                //Open a regular view
                myIntent = new Intent(getActivity(), InfinityActivity.class);
            }
            else
            {
                //Open a transparent view
                myIntent = new Intent(getActivity(), TransparentInfinityActivity.class);
            }

            // A cached template is opened by id; otherwise the id is sent under viewIdDownload so
            // the target activity can fetch it.
            if (template != null)
            {
                //We've confirmed the template exists on the device, pass it in
                myIntent.putExtra("viewId", menuItem.viewId);
            }
            else
            {
                //Otherwise try and download it
                myIntent.putExtra("viewIdDownload", menuItem.viewId);
            }

            //Carry over the PGuid and EGuid
            FeedContent content = new FeedContent();
            // The opened view gets the current edition and publication guids as its item data.
            content.strings = new HashMap<>();
            content.strings.put("editionguid", editionGuid);
            content.strings.put("publicationguid", publicationGuid);
            myIntent.putExtra("itemDataBundle", content);

            //Open the view
            this.startActivityForResult(myIntent, 776);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /** Fetches the publication's editions (newest first) and opens the newest. */
    protected void openLatestEdition()
    {
        application.downloadEditions(new Listeners.EditionsListener()
        {
            @Override
            public void complete(ArrayList<PS_Edition> editions)
            {
                // The newest edition is opened only while the fragment is still attached.
                if (isAdded())
                    openEdition(editions.get(0));
            }

            @Override
            public void failed()
            {
            }
        }, publicationGuid);
    }

    protected void openEdition(PS_Edition newEdition)
    {
        try
        {
            // Opening the edition already shown does nothing.
            if (newEdition != null && !newEdition.editionguid.equals(editionGuid))
            {
                isLoaded = false;

                edition = newEdition;
                editionGuid = edition.editionguid;
                publicationGuid = edition.pubguid;

                //Restore Last Known Page
                String key = publicationGuid + "." + editionGuid;
                // Falls back to item 0 when no place is saved for the new edition.
                if (application.pageIndex.containsKey(key))
                    horizontalPageNumber = application.pageIndex.get(key);
                else
                    horizontalPageNumber = 0;

                // Pages still being fetched for the old edition are cancelled before the new feed
                // request.
                if (progressiveDownloader != null)
                    progressiveDownloader.cancel();

                downloadEditionPages(edition.editionguid);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void doSearch()
    {
        try
        {
            // Without a network connection only a short offline message is shown.
            if (application.isNetworkAvailable())
            {
                Intent myIntent = new Intent(getActivity(), InfinityReaderSearchActivity.class);
                myIntent.putExtra("eGuid", edition.editionguid);
                myIntent.putExtra("query", "");
                myIntent.putExtra("foregroundColor", foregroundColour);

                if (application.enableOmnitureTracking && application.mOmnitureHandler != null)
                {
                    HashMap<String, Object> extraData = getOmnitureParams();
                    String currentPage = getPageNumber();
                    // The label is replaced with a fresh getPageNumber result before the map goes
                    // into the Intent.
                    extraData.put("currentPage", currentPage);

                    myIntent.putExtra("omnitureParams", extraData);
                }

                this.startActivityForResult(myIntent, 778);
            }
            else
                Toast.makeText(getActivity(), getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void downloadEdition()
    {
        try
        {
            // The whole edition is handed to the application's download manager.
            application.getDownloadManager().downloadEdition(edition, getActivity());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void doShare()
    {
        try
        {
            // The shared text is publication name, edition name, a dash and the link from
            // getShareText.
            String shareText = edition.pubName + " " + edition.name + " - " + getShareText();

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_subject));
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);

            // Tracking fires after the share chooser has been started.
            if (application.enableOmnitureTracking && application.mOmnitureHandler != null)
            {
                HashMap<String, Object> extraData = getOmnitureParams();
                application.mOmnitureHandler.triggerEvent(getActivity(), "socialShare", extraData);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected String getShareText()
    {
        return "http://share.example/launch.aspx?eid=" + edition.editionguid;
    }

    protected void showPages()
    {
        try
        {
            // When the build flag is set, the pages screen is replaced by toggling the thumbnail
            // strip.
            boolean replacePagesWithThumbnails = getResources().getBoolean(R.bool.buildFlag_reader_replacePagesWithThumbnails);
            if (!replacePagesWithThumbnails)
            {
                Bundle b = new Bundle();
                b.putString("eGuid", edition.editionguid);
                b.putString("pageCount", edition.pages);
                ArrayList<String> pages = new ArrayList<>();
                // Page numbers go in reading order, so the index returned with result 780 maps
                // straight back through getPagesInOrder.
                for (ReaderPage page : getPagesInOrder())
                    pages.add(page.pageNum);
                b.putStringArrayList("pages", pages);

                Intent newIntent = new Intent(getActivity(), InfinityPagesActivity.class);
                newIntent.putExtra("pagesBundle", b);
                startActivityForResult(newIntent, 779);
            }
            else
            {
                if (thumbnailsContainer.getVisibility() == View.GONE)
                    thumbnailsContainer.setVisibility(View.VISIBLE);
                else
                    thumbnailsContainer.setVisibility(View.GONE);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * The edition's pages in reading order: its columns from the first page on, each from the top.
     * Right-to-left groups are stored last page first.
     */
    protected ArrayList<ReaderPage> getPagesInOrder()
    {
        ArrayList<ReaderPage> pages = new ArrayList<>();
        for (int i = 0; i < pageGroups.size(); i++)
            for (ArrayList<ReaderPage> column : pageGroups.get(isRightToLeft ? pageGroups.size() - 1 - i : i))
                pages.addAll(column);
        return pages;
    }

    public void toggleTutorial(boolean show)
    {
        if (tutorialClickListener != null)
            tutorialClickListener.toggleVisibility(show);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are told apart by result code, not by request code.
        if (data != null)
        {
            Bundle b = data.getExtras();
            if (b != null)
            {
                // 780 carries a zero-based page index under "position": the page at that place
                // in reading order. 781 carries a position and a new edition guid, and the pages
                // for that edition are fetched.
                if (resultCode == 780)
                {
                    //Jump to specific page
                    ArrayList<ReaderPage> pages = getPagesInOrder();
                    int index = b.getInt("position", 0);
                    // Indexes outside the page list are ignored.
                    if (index >= 0 && index < pages.size())
                        findAndJumpToPage(pages.get(index).pageNum);
                }
                else if (resultCode == 781)
                {
                    //Load an edition
                    horizontalPageNumber = b.getInt("position", 0);
                    editionGuid = b.getString("EDITIONGUID");

                    // The edition object and publication follow the new edition when the fetched
                    // editions list it, and pager callbacks stay quiet until its pages are parsed.
                    isLoaded = false;
                    for (PS_Publication publication : application.publications)
                        for (PS_Edition found : publication.editions)
                            if (found.editionguid.equals(editionGuid))
                                edition = found;
                    // When the guid was not found in the fetched editions, the previous edition
                    // object and its publication stay.
                    publicationGuid = edition.pubguid;

                    downloadEditionPages(editionGuid);
                }
            }
        }
    }

    @Override
    public void onDestroy()
    {
        try
        {
            // Background work, the thumbnail queue and the download listener are released here,
            // so that none outlives the fragment.
            if (progressiveDownloader != null)
            {
                progressiveDownloader.cancel();
                progressiveDownloader = null;
            }

            if (thumbnailQueue != null)
            {
                thumbnailQueue.stop();
                thumbnailQueue = null;
            }

            if (application != null)
            {
                InfinityDownloadManager downloadManager = (InfinityDownloadManager) application.getDownloadManager();
                if (downloadManager != null && downloadManager.downloadChangeListeners != null)
                    downloadManager.downloadChangeListeners.remove(editionChangeListener);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally {
            // super.onDestroy runs even when releasing the resources above throws.
            super.onDestroy();
        }
    }

    public String getPageNumber()
    {
        try
        {
            if (pageGroups != null && pageGroups.size() > 0)
            {
                int currentPageNumber;
                // Right-to-left groups are stored reversed, so the reading index counts from the
                // end: 10 groups at item 9 give index 0.
                final int reverseNumber = pageGroups.size() - horizontalPageNumber - 1;
                if (isRightToLeft)
                    currentPageNumber = reverseNumber;
                else
                    currentPageNumber = horizontalPageNumber;

                // Out-of-range indexes fall through to a null result.
                if (currentPageNumber > -1 && currentPageNumber < pageGroups.size())
                {
                    ArrayList<ArrayList<ReaderPage>> pageGroup = pageGroups.get(currentPageNumber);
                    if (isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    {
                        //Double paged
                        String pageNum = "";

                        // In double-paged landscape item n shows pages 2n and 2n plus 1, and item
                        // 0 shows page 1; without sections, item 3 with two columns gives 6 - 7.
                        if (currentPageNumber != 0)
                            pageNum = getMySection(currentPageNumber * 2, useSections);
                        else
                            pageNum = getMySection(1, useSections);

                        if (pageGroup.size() > 1)
                        {
                            //Add an additional item if present
                            if (currentPageNumber != 0)
                                pageNum += " - " + getMySection(currentPageNumber * 2 + 1, useSections);
                            else
                                pageNum += " - " + getMySection(1, useSections);
                        }

                        return pageNum;
                    }
                    else
                    {
                        //Single paged
                        return getMySection(currentPageNumber + 1, useSections);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Null when no groups are loaded or something above threw.
        return null;
    }

    public String getPageCount()
    {
        try
        {
            // Without sections the count is the number of columns summed over all groups.
            if (!useSections)
            {
                int pageCount = 0;

                for (ArrayList<ArrayList<ReaderPage>> pageGroup : pageGroups)
                {
                    pageCount += pageGroup.size();
                }

                return Integer.toString(pageCount);
            }
            else
            {
                if (sections != null && sections.length > 0)
                {
                    int currentPageNumber = horizontalPageNumber;
                    // The current page is item times 2 plus 1 in double-paged landscape, otherwise
                    // item plus 1.
                    if (isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                        currentPageNumber = (currentPageNumber * 2) + 1;
                    else
                        currentPageNumber++;

                    int sectionID = 0;
                    String currentSection= "";
                    String lastSection = "";
                    int lastSectionPage = 0;
                    // Walks the section starts to find the one holding the current page. With A:0,
                    // B:10 and C:20, page 5 stops at B and picks A; page 25 passes all and picks
                    // C.
                    for (String section : sections)
                    {
                        String[] sectionSplit = section.split(":");
                        String sectionName = sectionSplit[0];
                        int sectionPage = Integer.parseInt(sectionSplit[1]);

                        if (currentPageNumber <= sectionPage)
                        {
                            currentSection = lastSection;
                            break;
                        }
                        else if (section.equals(sections[sections.length - 1]))
                        {
                            currentSection = sectionName;
                            break;
                        }

                        lastSection = sectionName;
                        lastSectionPage = sectionPage;
                        sectionID++;
                    }

                    // When the page falls before the first section start, currentSection stays
                    // empty and null is returned.
                    if (!currentSection.equals(""))
                    {
                        int totalSectionPages = 0;
                        String sectionStr = sections[sectionID];
                        String[] sectionSplit = sectionStr.split(":");
                        String sectionName = sectionSplit[0];
                        int sectionPage = Integer.parseInt(sectionSplit[1]);

                        // The last section counts from its start to the total columns; any other
                        // counts from the previous start to its own. With 30 columns, page 5 gives
                        // 10 - 0 = 10 and page 25 gives 30 - 20 = 10.
                        if (sectionName.equals(currentSection))
                        {
                            for (ArrayList<ArrayList<ReaderPage>> pageGroup : pageGroups)
                            {
                                totalSectionPages += pageGroup.size();
                            }
                            totalSectionPages -= sectionPage;
                        }
                        else
                            totalSectionPages = sectionPage - lastSectionPage;
                        return Integer.toString(totalSectionPages);
                    }
                }
                else
                {
                    // With sections wanted but none parsed, the plain column count is used.
                    int pageCount = 0;

                    for (ArrayList<ArrayList<ReaderPage>> pageGroup : pageGroups)
                    {
                        pageCount += pageGroup.size();
                    }

                    return Integer.toString(pageCount);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        try
        {
            // Set first so the jump made while regrouping does not track the page again.
            alreadyNotified = true;

            // The rotation flips double paging and regroups the columns for the new orientation.
            setDoublePaged(!isDoublePaged);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected String getMySection(int displayNumber, boolean useSections)
    {
        try
        {
            // Without sections the label is just the number.
            if (!useSections || sections == null || sections.length <= 0)
                return Integer.toString(displayNumber);
            else
            {
                String lastSection = "";
                int lastSectionPage = 0;
                for (String section : sections)
                {
                    String[] sectionSplit = section.split(":");
                    String sectionName = sectionSplit[0];
                    int sectionPage = Integer.parseInt(sectionSplit[1]);

                    // The label is the name of the section holding the page plus the page's offset
                    // within it. With A:0 and B:10, page 5 gives A5 and page 12 gives B2.
                    if (displayNumber <= sectionPage)
                        return lastSection + (displayNumber - lastSectionPage);
                    else if (section.equals(sections[sections.length - 1]))
                        return sectionName + (displayNumber - sectionPage);

                    lastSection = sectionName;
                    lastSectionPage = sectionPage;
                }

                return Integer.toString(displayNumber);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // An empty label is returned when a section entry cannot be parsed.
        return "";
    }

    /**
     * Trigger the omniture tracking for opening the edition
     */
    protected void trackEditionOpen()
    {
        try
        {
            if (application.enableOmnitureTracking && application.mOmnitureHandler != null)
            {
                //Trigger omniture event to track the file open
                HashMap<String, Object> extraData = new HashMap<>();

                // The raw edition object goes in, unlike the parcelable copy used for page views.
                extraData.put("edition", edition);

                if (mOmnitureParams != null && mOmnitureParams.size() > 0)
                {
                    //Add in any extra params passed in
                    HashMap<String, Object> convertedParams = application.mOmnitureHandler.convertParams(mOmnitureParams);
                    if (convertedParams != null)
                        extraData.putAll(convertedParams);

                    Collection<Object> values = extraData.values();
                    if (values != null && values.size() > 0)
                    {
                        //Replace %edition%.reader with the pageName, filled in once it is built below
                        for (Map.Entry<String, Object> entry : extraData.entrySet())
                        {
                            String key = entry.getKey();
                            Object value = entry.getValue();

                            if ("reader".equals(value))
                                extraData.put(key, "pageName");
                        }
                    }
                }

                String currentPage = getPageNumber();
                extraData.put("currentPage", currentPage);

                BasicActivity activity = (BasicActivity) getActivity();
                // A custom editionPageName wins; otherwise the default name joins app name, reader
                // label, edition name and page label.
                Object customPageName = application.mOmnitureHandler.mOmnitureConfig.mCustomTypes.get("editionPageName");
                if (customPageName instanceof String)
                    activity.omniture_pageName = (String) customPageName;
                else
                    activity.omniture_pageName = application.getName() + "-Digital Edition Reader-" + edition.name + "-Page" + currentPage;

                //Does the pagename still contain the string tags? If so parse them
                if (activity.omniture_pageName.contains("%"))
                    activity.omniture_pageName = application.mOmnitureHandler.parsePlaceholders(activity.omniture_pageName, extraData, edition);

                // From here the page name is known and the marked values are filled with it.
                extraData.put("pageName", activity.omniture_pageName);

                // The values marked "pageName" above take the page name now that it is known.
                for (Map.Entry<String, Object> entry : extraData.entrySet())
                    if ("pageName".equals(entry.getValue()))
                        entry.setValue(activity.omniture_pageName);

                application.mOmnitureHandler.triggerEvent(getActivity(), "editionOpen", extraData);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void savePageIndex()
    {
        try
        {
            // Double-paged landscape stores the item times 2 minus 1, the single index of the
            // item's first page: item 3 stores 5, which jumpToPage turns back into item 3.
            int target = horizontalPageNumber;
            if (isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                target = horizontalPageNumber * 2;
                if (target % 2 == 0)
                    target--;
            }

            // Item 0 would give minus 1, so it is raised to 0.
            if (target < 0)
                target = 0;

            // The key is publication guid, a dot and edition guid, the same key read by
            // parseEditionPages, setDoublePaged and openEdition.
            application.pageIndex.put(publicationGuid + "." + editionGuid, target);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void generateSectionTitles()
    {
        try
        {
            if (customMenuItems != null && customMenuItems.size() > 0)
            {
                sectionTitles = new ArrayList<>();

                for (CustomMenuItem menuItem : customMenuItems)
                {
                    // Only section-jump items become titles; other menu actions are skipped.
                    if (menuItem.action.equalsIgnoreCase("jumpToSection"))
                    {
                        CustomSectionJumpMenuItem sectionJumpMenuItem = (CustomSectionJumpMenuItem) menuItem;
                        if (sectionJumpMenuItem != null)
                            sectionTitles.add(sectionJumpMenuItem.title + ":" + sectionJumpMenuItem.pageNumber);
                    }
                }

                // The list is final once built, so spare capacity is released.
                sectionTitles.trimToSize();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
