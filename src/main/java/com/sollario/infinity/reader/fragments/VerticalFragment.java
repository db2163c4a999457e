/*
 * Shows one reader page, or a two-page spread, as a PDF and lays template-built interactive views
 * and article hotspots over it. onActivityCreated restores state, works out the cache folder and
 * the target PDF path, then runs setupReader a moment later. setupReader opens the file if it
 * exists; otherwise downloadPage walks a stack of page URLs one download at a time and then builds
 * or loads the file. When the document loads, its canvas size and zoom become the baseline for all
 * overlay scaling. loadView then fetches templates that ViewMaker turns into views, and
 * setReaderOrientation schedules the article (Atex) download, which runs once per page of a spread
 * under the doneAtexLeft flag. Click listeners cannot go into a Bundle, so they are kept in static
 * ClickListeners maps keyed by publicationGuid + editionGuid + pid and read back when the fragment
 * is recreated.
 */
package com.sollario.infinity.reader.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.Cache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.FragmentHolderActivity;
import com.sollario.infinity.activities.InfinityReaderActivity;
import com.sollario.infinity.components.TemplateDownloader;
import com.sollario.infinity.components.downloads.DownloadErrorHolder;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.components.downloads.manager.ManagedDownloadListener;
import com.sollario.infinity.components.objectified.infinity.LayoutConfiguration;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.reader.ClickListeners;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.tools.InfinityNewsdayReader_AtexLoader;
import com.sollario.infinity.reader.tools.InfinityToolManager;
import com.sollario.infinity.reader.tools.Infinity_LinkLoader;
import com.sollario.infinity.reader.tools.PDFUtils;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.widgets.ReaderView;
import com.sollario.readersdkv3.activities.sections.reader.V3_PDFViewCtrl;
import com.sollario.readersdkv3.components.V3_Listeners;
import com.sollario.readersdkv3.xml.atex.PS_AtexHandler;
import com.sollario.readersdkv3.xml.links.PS_Link;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.json.JSONObject;

import pdftron.Common.PDFNetException;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFViewCtrl;

public class VerticalFragment extends BasicFragment {

    public static final String TAG = "VerticalFragment";

    /**
     * publicationGuid, editionGuid and pid joined together form the key for the saved click
     * listeners; the two guids also name the cache folder.
     */
    public String editionGuid;
    public String publicationGuid;
    public String pid;
    /**
     * Holds one URL, or two separated by a comma for a spread; null or empty skips the PDF and
     * goes straight to loadView.
     */
    public String pdfUrl;
    /**
     * Comma-separated template ids, the first for the left page and the second for the right; "0",
     * "null" and "null,null" mean no template.
     */
    public String viewId;

    /**
     * Set to filesDir + "/pdfs/" + publicationGuid + "/" + editionGuid + "/"; the trailing slash
     * matters because file names are appended directly.
     */
    protected String folderPath;
    /**
     * URLs still to fetch. pop takes them from the end, so for "a,b" b is fetched before a.
     */
    protected Stack<String> downloads;
    /**
     * Path of the PDF actually opened; for a spread this is a joined file built from the two
     * downloads.
     */
    protected String page;
    protected ViewGroup rootView;
    protected ProgressBar loadingSpinner;

    public boolean isDoublePaged;
    /**
     * Zero-based page position. It is saved under "pageNumber", and one is added to it for link
     * pages and Atex page ids.
     */
    public int horizontalPosition;

    /**
     * Orientation read in loadTemplate; loopLayout relies on this stored value rather than reading
     * the configuration again.
     */
    protected int orientation;

    protected ViewMaker leftViewMaker;
    protected ViewMaker rightViewMaker;

    protected Template leftTemplate;
    protected Template rightTemplate;

    /**
     * Canvas size captured at each document load. Overlay zoom is always the current canvas width
     * divided by originalWidth, so it is 1.0 at the loaded size.
     */
    protected double originalWidth;
    protected double originalHeight;
    /**
     * Reader zoom at document load, handed to each ViewMaker as its screen density.
     */
    protected double normalZoom;

    public float screenDensity;

    public View.OnClickListener goUpListener;
    public View.OnClickListener goDownListener;
    public View.OnClickListener goLeftListener;
    public View.OnClickListener goRightListener;

    protected ImageView upArrow;
    protected ImageView downArrow;
    protected ImageView leftArrow;
    protected ImageView rightArrow;

    /**
     * Decide which navigation arrows are shown in onActivityCreated; they are saved and restored
     * with the other state.
     */
    public boolean canGoUp;
    public boolean canGoDown;
    public boolean canGoLeft;
    public boolean canGoRight;

    protected V3_PDFViewCtrl mPDFView;

    /**
     * Roots of the generated overlays, kept so that adjustPosition can move them as the PDF view
     * scrolls.
     */
    protected View leftView;
    protected View rightView;

    protected V3_Listeners.ProgressListener progressListener;

    public View.OnClickListener pageClickListener;

    /**
     * Last URL popped for download; onDestroy cancels it with the download manager.
     */
    protected String activeDownloadUrl;

    /**
     * Created in onActivityCreated and handed to the tool manager, which calls it on zoom, move
     * and tap.
     */
    protected Listeners.PDFChangeListener changeListener;

    /**
     * Wraps downloadAtex so that setReaderOrientation can cancel a pending run and post a new one.
     */
    protected Runnable atexLoaderRunnable;
    protected Handler mHandler;

    protected RequestQueueSingleton.DownloadListener mAtexListener;

    /**
     * Built from a URL template on each run; its MD5 also names the offline fallback file.
     */
    protected String mAtexUrl;

    /**
     * False while the first page of a spread is being handled and true once the second page has
     * been requested; it selects both the page number and the loader's pnum.
     */
    protected boolean doneAtexLeft = false;

    /**
     * Created on the first parse and reused for the second page.
     */
    protected InfinityNewsdayReader_AtexLoader atexLoader;

    protected InfinityToolManager toolManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated without attaching, as Fragment requires; the view is attached by
        // the framework.
        rootView = (ViewGroup) inflater.inflate(R.layout.view_pdfpage,
                container, false);

        this.mPDFView = (V3_PDFViewCtrl) rootView.findViewById(R.id.pdfPage_pdfView);
        this.mPDFView.setClientBackgroundColor(0, 0, 0, true);
        // The long literal keeps 50 * 1024 * 1024 = 52,428,800 computed as a long.
        this.mPDFView.setupThumbnails(true, false, false, 0, 50L * 1024 * 1024, .1);
        this.mPDFView.setPageSpacing(0, 3, 0, 0);

        // Zoom limits are set before any document is opened, so they apply from the first page
        // shown.
        this.mPDFView.setZoomLimits(2, 1.0, 6.0);

        loadingSpinner = (ProgressBar) rootView.findViewById(R.id.pdfPage_loadingSpinner);

        leftArrow = (ImageView) rootView.findViewById(R.id.pdfPage_arrow_left);
        rightArrow = (ImageView) rootView.findViewById(R.id.pdfPage_arrow_right);
        upArrow = (ImageView) rootView.findViewById(R.id.pdfPage_arrow_right_up);
        downArrow = (ImageView) rootView.findViewById(R.id.pdfPage_arrow_right_down);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only strings and primitives go into the Bundle; listeners are parked separately below.
        outState.putString("pdfUrl", pdfUrl);
        // A viewId of "0" is not saved, so it comes back as null, which loadView also treats as
        // having no template.
        if (viewId != null && !viewId.equals("0")) {
            outState.putString("viewId", viewId);
        }
        outState.putString("publicationGuid", publicationGuid);
        outState.putString("editionGuid", editionGuid);
        outState.putString("pid", pid);
        outState.putBoolean("isDoublePaged", isDoublePaged);
        outState.putInt("pageNumber", horizontalPosition);
        outState.putBoolean("canGoUp", canGoUp);
        outState.putBoolean("canGoDown", canGoDown);
        outState.putBoolean("canGoLeft", canGoLeft);
        outState.putBoolean("canGoRight", canGoRight);

        // String concatenation turns a null part into the text "null"; the restore side builds the
        // key the same way, so the two still match.
        String key = publicationGuid + editionGuid + pid;

        // These listeners cannot be put in a Bundle, so they are stored in static maps that
        // onActivityCreated reads back under the same key.
        ClickListeners.clickListeners.put(key, pageClickListener);
        ClickListeners.upClickListeners.put(key, goUpListener);
        ClickListeners.downClickListeners.put(key, goDownListener);
        ClickListeners.leftClickListeners.put(key, goLeftListener);
        ClickListeners.rightClickListeners.put(key, goRightListener);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The Handler binds to the looper of the thread running onActivityCreated, so the Atex
        // runnable runs there too.
        mHandler = new Handler();

        atexLoaderRunnable = new Runnable() {
            public void run() {
                downloadAtex();
            }
        };

        // Without saved state, the host is expected to have set these public fields before the
        // fragment is shown.
        if (savedInstanceState != null) {
            this.pdfUrl = savedInstanceState.getString("pdfUrl");
            this.editionGuid = savedInstanceState.getString("editionGuid");
            this.pid = savedInstanceState.getString("pid");
            this.publicationGuid = savedInstanceState.getString("publicationGuid");
            this.viewId = savedInstanceState.getString("viewId");
            this.isDoublePaged = savedInstanceState.getBoolean("isDoublePaged");
            this.horizontalPosition = savedInstanceState.getInt("pageNumber");
            this.canGoUp = savedInstanceState.getBoolean("canGoUp");
            this.canGoDown = savedInstanceState.getBoolean("canGoDown");
            this.canGoLeft = savedInstanceState.getBoolean("canGoLeft");
            this.canGoRight = savedInstanceState.getBoolean("canGoRight");

            String key = this.publicationGuid + this.editionGuid + this.pid;

            this.pageClickListener = ClickListeners.clickListeners.get(key);
            this.goUpListener = ClickListeners.upClickListeners.get(key);
            this.goDownListener = ClickListeners.downClickListeners.get(key);
            this.goLeftListener = ClickListeners.leftClickListeners.get(key);
            this.goRightListener = ClickListeners.rightClickListeners.get(key);
        }

        changeListener = new Listeners.PDFChangeListener() {
            @Override
            public void scaleChange() {
                // The canvas width is halved for a spread so that zoom is per page. For example, a
                // canvas of 1600 with originalWidth 800 gives 800 / 800 = 1.0.
                int canvasWidth = (int) (mPDFView.getCanvasWidth() / (VerticalFragment.this.isDoublePaged ? 2 : 1));
                double zoom = canvasWidth / VerticalFragment.this.originalWidth;
                if (toolManager != null) {
                    toolManager.calculatedZoom = zoom;
                }
                // Templates are reloaded at the new scale so that their link rectangles and sizes
                // follow the zoom.
                if (leftViewMaker != null) {
                    loadTemplate(leftViewMaker, true);
                }
                if (rightViewMaker != null) {
                    loadTemplate(rightViewMaker, false);
                }
            }

            @Override
            public void moved() {
                // Called as the PDF scrolls, so the overlays stay pinned to the page origins.
                adjustPosition();
            }

            @Override
            public void tapped() {
                // The tap is passed on with the PDF view as the clicked view.
                if (pageClickListener != null) {
                    pageClickListener.onClick(mPDFView);
                }
            }
        };

        // Computed after the restore above, because the guids may only just have been set from
        // saved state.
        folderPath = getActivity().getFilesDir() + "/pdfs/" + publicationGuid + "/"
                + editionGuid + "/";

        // With no PDF URL, no document load will ever call loadView, so it is called here
        // directly.
        if (pdfUrl != null && !pdfUrl.equalsIgnoreCase("")) {
            // The target path must be known before setupReader checks whether it exists.
            page = getDoublePagePdf();

            // Posting to the view defers setupReader until after this callback returns; it runs
            // about 10 ms later on the UI thread.
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setupReader();
                }
            }, 10);

        } else {
            loadView();
        }

        // Each arrow is shown and wired only when its flag is set; otherwise it is removed from
        // the layout.
        if (canGoUp) {
            upArrow.setVisibility(View.VISIBLE);
            upArrow.bringToFront();
            upArrow.setOnClickListener(goUpListener);
        } else {
            upArrow.setVisibility(View.GONE);
        }

        if (canGoDown) {
            downArrow.setVisibility(View.VISIBLE);
            downArrow.bringToFront();
            downArrow.setOnClickListener(goDownListener);
        } else {
            downArrow.setVisibility(View.GONE);
        }

        if (canGoLeft) {
            leftArrow.setVisibility(View.VISIBLE);
            leftArrow.bringToFront();
            leftArrow.setOnClickListener(goLeftListener);
        } else {
            leftArrow.setVisibility(View.GONE);
        }

        if (canGoRight) {
            rightArrow.setVisibility(View.VISIBLE);
            rightArrow.bringToFront();
            rightArrow.setOnClickListener(goRightListener);
        } else {
            rightArrow.setVisibility(View.GONE);
        }
    }

    protected void setupReader() {
        try {
            if (mPDFView != null) {
                // The listener is registered before any document is set, so the first setDoc from
                // loadPagePdf triggers it.
                this.mPDFView.setDocumentLoadListener(new PDFViewCtrl.DocumentLoadListener() {
                    @Override
                    public void onDocumentLoaded() {
                        setReaderOrientation();
                        if (loadingSpinner != null
                                && loadingSpinner.getVisibility() != View.GONE) {
                            loadingSpinner.setVisibility(View.GONE);
                        }
                        // The baselines are captured on every load, so later zoom is measured
                        // against the size shown when the document opened.
                        normalZoom = mPDFView.getZoom();
                        originalWidth = mPDFView.getCanvasWidth();
                        originalHeight = mPDFView.getCanvasHeight();
                        loadView();
                    }
                });
                // Tools are attached even before a document exists, so taps and scale changes
                // reach changeListener.
                setupPdfTools();
            }
            // For a spread, the check is on the joined file, so it is rebuilt whenever that file
            // is missing.
            if (!pdfExists(page)) {
                downloadPage();
            } else {
                loadPagePdf();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Moves the generated overlay views so they follow the on-screen origin of pages 1 and 2.
     */
    protected void adjustPosition() {
        try {
            if (toolManager != null) {
                double[] screenPoint = this.mPDFView.convPagePtToScreenPt(0, 0, 1);
                int x = (int) screenPoint[0];
                int y = (int) (screenPoint[1] - this.mPDFView.getCanvasHeight());

                if (leftView != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) leftView.getLayoutParams();
                    params.leftMargin = x;
                    params.topMargin = y;
                    leftView.setLayoutParams(params);
                }

                screenPoint = this.mPDFView.convPagePtToScreenPt(0, 0, 2);
                x = (int) screenPoint[0];
                y = (int) (screenPoint[1] - this.mPDFView.getCanvasHeight());

                if (rightView != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rightView.getLayoutParams();
                    params.leftMargin = x;
                    params.topMargin = y;
                    rightView.setLayoutParams(params);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void downloadPage() {
        try {
            progressListener = new V3_Listeners.ProgressListener() {
                @Override
                public void updateProgress(Integer progress) {

                }

                @Override
                public void finished() {
                    downloadSinglePage();
                }

                @Override
                public void interupted() {

                }
            };
            // Each call starts a fresh stack, so URLs left over from an earlier call are
            // discarded.
            downloads = new Stack<String>();

            String[] urls = pdfUrl.split(",");
            Collections.addAll(downloads, urls);

            // Starts the chain; each completion, failure or skip calls downloadSinglePage again
            // until the stack is empty.
            downloadSinglePage();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void downloadSinglePage() {
        try {
            // If the fragment is detached, the chain stops here and no load follows.
            if (isAdded()) {
                if (downloads.size() > 0) {
                    activeDownloadUrl = downloads.pop();

                    // Each page is stored as folderPath + MD5(url); for a single page this is the
                    // same path that getDoublePagePdf gives, so it is opened directly.
                    final String md5Name = StaticUtils.makeMd5(activeDownloadUrl);

                    File existingFile = new File(folderPath + md5Name);
                    // Files already on disk are skipped without a request.
                    if (existingFile.exists()) {
                        downloadSinglePage();
                    } else {
                        // When offline, the URL is dropped and the chain goes on; the final load
                        // uses whatever files exist.
                        if (application.isNetworkAvailable()) {
                            String fileName = folderPath + md5Name;
                            // Returned to the listener as extraContent: index 0 is the target path
                            // and index 1 is the URL.
                            Object[] packet = {fileName, activeDownloadUrl};

                            application.mNewsdayDownloadManager.download(activeDownloadUrl, "Downloading Page", StaticUtils.makeMd5(activeDownloadUrl), new ManagedDownloadListener() {
                                @Override
                                public void progressUpdate(int progress, Object[] extraContent) {
                                }

                                @Override
                                public void downloadFailed(Object[] extraContent) {
                                    // A failed URL is not retried; the chain moves on to the next
                                    // one.
                                    downloadSinglePage();
                                }

                                @Override
                                public void downloadComplete(String responseFileName, Object[] extraContent) {
                                    try {
                                        File oldFile = new File(responseFileName);
                                        if (oldFile != null && oldFile.exists()) {
                                            File newFile = new File((String) extraContent[0]);
                                            // mkdirs creates the whole path, including a directory
                                            // with the file's own name; deleting that empty
                                            // directory right away leaves only the parent folders
                                            // for the copy.
                                            newFile.mkdirs();
                                            if (newFile.exists())
                                                newFile.delete();

                                            StaticUtils.copy(oldFile, newFile);

                                            if (application != null && application.mNewsdayDownloadManager != null) {
                                                String targetUrl = (String) extraContent[1];
                                                // Once the file is copied out, the manager is told
                                                // it may release its own copy of this URL.
                                                application.mNewsdayDownloadManager.fileNoLongerNeeded(targetUrl);
                                            }
                                        }

                                        if(isAdded()) {
                                            downloadSinglePage();
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }, packet);

                        } else {
                            downloadSinglePage();
                        }
                    }
                } else {
                    // Stack empty: a spread must first be assembled from its two files, while a
                    // single page is opened as downloaded.
                    if (isDoublePaged) {
                        completeDps();
                    } else {
                        loadPagePdf();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void completeDps() {
        try {
            String[] urls = pdfUrl.split(",");

            // The first URL's file must exist before anything is built.
            String fileName = folderPath + StaticUtils.makeMd5(urls[0]);

            if (pdfExists(fileName)) {
                if (urls.length > 1) {
                    String fileName2 = folderPath + StaticUtils.makeMd5(urls[1]);

                    if (pdfExists(fileName2)) {
                        // The second URL's file goes first and the first URL's file second, and
                        // the result is written to page. If the second file is missing, nothing is
                        // built and loadPagePdf finds no file.
                        PDFUtils.makeDoublePage(fileName2, fileName, page);
                    }
                } else {
                    // With a single URL, an empty first argument is passed alongside the only
                    // file.
                    PDFUtils.makeDoublePage("", fileName, page);
                }
                loadPagePdf();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected String getDoublePagePdf() {
        String output = "";

        try {
            String[] urls = pdfUrl.split(",");

            // For "a,b" this gives folderPath + MD5(a) + "_" + MD5(b); for "a" it gives folderPath
            // + MD5(a).
            if (urls.length > 1) {
                output = folderPath + StaticUtils.makeMd5(urls[0]) + "_"
                        + StaticUtils.makeMd5(urls[1]);
            } else {
                output = folderPath + StaticUtils.makeMd5(urls[0]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return output;
    }

    protected void loadPagePdf() {
        try {
            if (isAdded() && mPDFView != null) {
                if (loadingSpinner != null) {
                    // The spinner stays up until onDocumentLoaded hides it, including when opening
                    // fails.
                    if (loadingSpinner.getVisibility() != View.VISIBLE) {
                        loadingSpinner.setVisibility(View.VISIBLE);
                    }
                    loadingSpinner.bringToFront();
                }

                if (pdfExists(page)) {
                    try {
                        // setDoc on a successful open fires the listener registered in
                        // setupReader.
                        PDFDoc doc = new PDFDoc(page);
                        mPDFView.setDoc(doc);
                    } catch (IllegalMonitorStateException | PDFNetException ex) {
                        // The unreadable file is removed, so the next setupReader finds it missing
                        // and downloads it again.
                        deleteBadFile();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void deleteBadFile() {
        try {
            File badFile = new File(page);
            if (badFile.exists())
                badFile.delete();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void loadView() {
        try {
            // A build flag decides whether templates are used at all; with it off, only the tools
            // are set up.
            boolean loadInfinity = getResources().getBoolean(R.bool.buildFlag_reader_loadInfinity);

            if (loadInfinity) {
                if (viewId != null && !viewId.equals("0") && !viewId.equals("null") && !viewId.equals("null,null")) {
                    String[] viewIds = viewId.split(",");

                    // Splitting a string made only of commas gives an empty array, which is the
                    // case this check excludes.
                    if (viewIds.length > 0) {
                        TemplateDownloader templateDownloader = new TemplateDownloader();
                        templateDownloader.appId = getString(R.string.config_appId);
                        templateDownloader.platformId = application.getTemplateApplicationPlatform();
                        templateDownloader.accountId = application.getAccountId();
                        templateDownloader.packageName = application.getPackageName();
                        templateDownloader.context = getActivity();

                        // Once a document is open, the template is sized from page 1's dimensions;
                        // before that, from the view, with the width halved for a spread (1081 / 2
                        // = 540).
                        if (mPDFView != null && mPDFView.getDoc() != null) {
                            int ph = (int) mPDFView.getDoc().getPage(1).getPageHeight();
                            int pw = (int) mPDFView.getDoc().getPage(1).getPageWidth();
                            templateDownloader.width = Integer.toString(pw);
                            templateDownloader.screenWidth = templateDownloader.width;
                            templateDownloader.height = Integer.toString(ph);
                            templateDownloader.screenHeight = templateDownloader.height;
                        } else {
                            if (isDoublePaged) {
                                templateDownloader.width = Integer.toString(getView().getWidth() / 2);
                            } else {
                                templateDownloader.width = Integer.toString(getView().getWidth());
                            }
                            templateDownloader.screenWidth = templateDownloader.width;
                            templateDownloader.height = Integer.toString(getView().getHeight());
                            templateDownloader.screenHeight = templateDownloader.height;
                        }

                        // This callback runs after the templates download; by then the fields it
                        // reads may have changed, so viewId is split again.
                        templateDownloader.templatesListener = new com.sollario.infinity.components.Listeners.TemplatesListener() {
                            @Override
                            public void templatesLoaded(
                                    HashMap<String, Template> templateMap) {
                                if (templateMap.size() > 0) {
                                    String[] viewIds = viewId.split(",");

                                    // The first id picks the left template; the right one is used
                                    // only for a spread that lists a second id.
                                    leftTemplate = templateMap.get(viewIds[0]);
                                    if (isDoublePaged && viewIds.length > 1) {
                                        rightTemplate = templateMap.get(viewIds[1]);
                                    }
                                    // Each ViewMaker is created before loadTemplate, because its
                                    // ready listener places the views it generates.
                                    if (leftTemplate != null) {
                                        setupLeftViewMaker();
                                        loadTemplate(leftViewMaker, true);
                                    }
                                    if (rightTemplate != null) {
                                        setupRightViewMaker();
                                        loadTemplate(rightViewMaker, false);
                                    }
                                } else {
                                    // No templates came back, so only the PDF tools are ensured.
                                    addClickHandler();
                                }
                            }

                            @Override
                            public void errored() {

                            }
                        };
                        // The ids are passed as a list of Objects, one per comma-separated id.
                        ArrayList<Object> ids = new ArrayList<Object>();
                        Collections.addAll(ids, viewIds);
                        ids.trimToSize();

                        templateDownloader.downloadTemplates(ids);
                    }
                } else {
                    addClickHandler();
                }
            } else {
                addClickHandler();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void addClickHandler() {
        // Tools are created only once; later calls do nothing.
        if (toolManager == null) {
            setupPdfTools();
        }
    }

    protected void setReaderOrientation() {
        try {
            // Spreads and single pages use different view and presentation modes for each
            // orientation. In landscape, position 0 gets its own presentation mode and every later
            // position shares another.
            if (isDoublePaged) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    this.mPDFView.setPageViewMode(1);
                    this.mPDFView.setPagePresentationMode(1);
                } else {
                    this.mPDFView.setPageViewMode(0);

                    if (horizontalPosition == 0) {
                        this.mPDFView.setPagePresentationMode(5);
                    } else {
                        this.mPDFView.setPagePresentationMode(3);
                    }
                }
            } else {
                this.mPDFView.setPagePresentationMode(1);

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    this.mPDFView.setPageViewMode(2);
                } else {
                    this.mPDFView.setPageViewMode(1);
                }
            }

            // The Atex download is a build option and starts from the first page of a spread.
            boolean loadAtex = getResources().getBoolean(R.bool.buildFlag_reader_loadAtex);

            if (loadAtex) {
                doneAtexLeft = false;
                // Any pending run is removed before posting again, so a document load followed by
                // a rotation within 350 ms results in a single download.
                mHandler.removeCallbacks(atexLoaderRunnable);
                mHandler.postDelayed(atexLoaderRunnable, 350);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected boolean pdfExists(String fileName) {
        boolean exists = false;

        try {
            // new File(null) throws NullPointerException, which is caught here, so a null name
            // reports false.
            File existingPdf = new File(fileName);
            exists = existingPdf.exists();
        } catch (Exception ex) {

        }

        return exists;
    }

    @Override
    public void onPause() {
        if (this.mPDFView != null) {
            // The PDF view is paused before the fragment's own pause and resumed after its resume.
            this.mPDFView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.mPDFView != null) {
            this.mPDFView.resume();
        }

        if (this.leftViewMaker != null) {
            // The ViewMakers get their resume hook after the PDF view is running again.
            this.leftViewMaker.processOnResume();
        }

        if (this.rightViewMaker != null) {
            this.rightViewMaker.processOnResume();
        }
    }


    @Override
    public void onDestroy() {
        // closeDoc first cancels the Atex loader, so it stops before the document it draws on is
        // closed.
        closeDoc();

        // The in-flight page download is cancelled so that its callbacks do not keep the chain
        // going.
        if (!TextUtils.isEmpty(activeDownloadUrl)) {
            application.mNewsdayDownloadManager.cancelDownload(activeDownloadUrl);
        }

        // Overlays are released only when a tool manager exists, because views are generated only
        // after tools are set up.
        if (this.toolManager != null) {
            if (leftView != null) {
                this.leftView = null;
            }
            if (this.leftViewMaker != null) {
                this.leftViewMaker.destroy();
                this.leftViewMaker = null;
            }
            if (rightView != null) {
                this.rightView = null;
            }
            if (rightViewMaker != null) {
                rightViewMaker.destroy();
                rightViewMaker = null;
            }
        }

        if (mPDFView != null) {
            if (atexLoader != null) {
                // Clearing these back-references and setting mPDFView to null makes late
                // callbacks, which all check mPDFView, stop.
                atexLoader.context = null;
            }
            mPDFView.setToolManager(null);
            if (toolManager != null) {
                toolManager.readerFragment = null;
                toolManager = null;
            }
            mPDFView.closeTool();
            int childCount = mPDFView.getChildCount();
            if (childCount > 0) {
                mPDFView.removeAllViews();
            }
            // The view is detached from the root and its children are cleared before destroy, then
            // the field is nulled.
            rootView.removeView(mPDFView);
            mPDFView.destroy();
            mPDFView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (this.mPDFView != null) {
            // Only the PDF view's caches are purged; the overlays are kept.
            this.mPDFView.purgeMemory();
        }
    }

    protected void closeDoc() {
        if (this.mPDFView != null) {
            if (atexLoader != null) {
                atexLoader.cancel();
            }
            this.mPDFView.closeDoc();
        }
    }

    public void loadTemplate(final ViewMaker viewMaker, final boolean isLeft) {
        try {
            if (isAdded() && mPDFView != null) {
                // The stored orientation is refreshed here because loopLayout reads the field
                // rather than the configuration.
                orientation = getActivity().getResources().getConfiguration().orientation;
                viewMaker.orientation = orientation;

                // Unlike scaleChange and updateLayout, this zoom uses the full canvas width
                // without halving for a spread.
                double zoom = mPDFView.getCanvasWidth() / originalWidth;

                viewMaker.zoom = zoom;
                viewMaker.setScreenDensity((float) this.normalZoom);
                viewMaker.isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;

                // Picks the template that matches the side; the side's template must already be
                // set, which loadView checks before calling.
                if (isLeft) {
                    viewMaker.template = leftTemplate;
                    viewMaker.viewConfigurations = leftTemplate.viewConfigurations;
                } else {
                    viewMaker.template = rightTemplate;
                    viewMaker.viewConfigurations = rightTemplate.viewConfigurations;
                }

                viewMaker.loadTemplateVerticalFrag(new Listeners.GetPageLinksListener() {
                    @Override
                    public void gotLinkObjects(ArrayList<PS_Link> links) {
                        // Every returned link is put on page horizontalPosition + 1 and treated as
                        // a rectangle.
                        for (PS_Link link : links) {
                            link.page = horizontalPosition + 1;
                            link.isRect = true;
                        }

                        // The view may have been destroyed before this callback arrives.
                        if (mPDFView != null) {
                            // The loader draws the links onto the chosen side, the view is
                            // redrawn, and the loader is then destroyed because it is single-use.
                            Infinity_LinkLoader linkLoader = new Infinity_LinkLoader(getActivity(), links, mPDFView);
                            linkLoader.processPage(isLeft);
                            mPDFView.update();
                            linkLoader.destroy();
                            System.gc();
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void setupPdfTools() {
        try {
            if (this.mPDFView != null && isAdded()) {
                // The cast requires the host to be an InfinityReaderActivity; any other host
                // throws, the exception is caught, and no tools are attached.
                ReaderView target = ((InfinityReaderActivity) getActivity()).getReaderView();
                if (target != null && target.readerFragment != null) {
                    // When the host's reader fragment exists it is passed along, so the URI
                    // handler can read its tracking parameters and section titles.
                    toolManager = new InfinityToolManager(mPDFView, target.readerFragment);
                } else {
                    toolManager = new InfinityToolManager(mPDFView);
                }

                toolManager.changeListener = changeListener;

                // A build flag decides whether links are handled here; without it, the tool
                // manager gets no URI handler from this fragment.
                if (getResources().getBoolean(R.bool.buildFlag_reader_handleUriInternally)) {
                    toolManager.uriClickHandler = new Listeners.UriClickHandler() {
                        @Override
                        public void handleUri(String uri) {
                            try {
                                Intent intent;
                                String[] splitId;

                                // JSON URIs carry a "tracking" value. "mo_102" splits to ["mo",
                                // "102"] and opens a popover at id 102, while "ll_..." opens the
                                // "target" field as an external link.
                                if (uri.startsWith("{")) {
                                    JSONObject rootObject = new JSONObject(uri);
                                    if (rootObject != null) {
                                        // optString returns "" when the key is missing; that
                                        // splits to one element, and nothing happens.
                                        splitId = rootObject.optString("tracking").split("_");
                                        if (splitId.length > 1) {
                                            if (splitId[0].equals("mo")) {
                                                intent = new Intent(getActivity(), FragmentHolderActivity.class);
                                                intent.putExtra("loadThisFragment", ReaderPopoverFragment.class.getName());
                                                intent.putExtra("startingId", splitId[1]);
                                                intent.putExtra("editionGuid", VerticalFragment.this.editionGuid);
                                                intent.putExtra("allowRotation", true);
                                                if (toolManager != null && toolManager.readerFragment != null) {
                                                    if (application.enableOmnitureTracking && application.mOmnitureHandler != null) {
                                                        HashMap<String, Object> extraData = toolManager.readerFragment.getOmnitureParams();
                                                        if (extraData != null) {
                                                            intent.putExtra("omnitureParams", extraData);
                                                        }
                                                    }
                                                    if (toolManager.readerFragment.sectionTitles != null) {
                                                        intent.putStringArrayListExtra("editionSections", toolManager.readerFragment.sectionTitles);
                                                    }
                                                }
                                                // Gives the popover the same cache folder as
                                                // folderPath.
                                                intent.putExtra("cachePath", application.getFilesDir().toString() + "/pdfs/" + VerticalFragment.this.publicationGuid + "/" + VerticalFragment.this.editionGuid + "/");
                                                // The popover is started with request code 785 so
                                                // that its result returns to onActivityResult.
                                                startActivityForResult(intent, 785);
                                            } else if (splitId[0].equals("ll")) {
                                                String target = rootObject.optString("target");
                                                application.trackExternalLink(getActivity(), target);
                                                if (!target.startsWith("http://") && !target.startsWith("https://")) {
                                                    target = "http://" + target;
                                                }
                                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                                                startActivity(intent);
                                            }
                                        }
                                    }
                                } else {
                                    // Plain URIs get the same scheme rule and are opened with
                                    // ACTION_VIEW.
                                    if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
                                        uri = "http://" + uri;
                                    }
                                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                    startActivity(intent);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    };
                }
                // Attaching the tools connects changeListener and the URI handler to the view.
                this.mPDFView.setToolManager(toolManager);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Modes are applied again for the new orientation, and the Atex download is scheduled once
        // more from the first page.
        setReaderOrientation();

        if (leftViewMaker != null) {
            // Each ViewMaker is told its new orientation before it rotates its views.
            leftViewMaker.isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
            leftViewMaker.eventMinion.doRotation();
        }
        if (rightViewMaker != null) {
            rightViewMaker.isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
            rightViewMaker.eventMinion.doRotation();
        }
    }

    protected void setupLeftViewMaker() {
        try {
            // The ViewMaker builds its views over rootView; the ready listener places them when
            // they are generated.
            leftViewMaker = new ViewMaker(this, rootView);
            leftViewMaker.readyListener = new com.sollario.infinity.components.Listeners.ReadyListener() {
                @Override
                public void viewsGenerated(View generatedView) {
                    try {
                        // Tools must exist before the overlay is shown, because adjustPosition
                        // does nothing without a tool manager.
                        if (toolManager == null) {
                            setupPdfTools();
                        }
                        // Stored first so that adjustPosition can position it, then sized by
                        // updateLayout.
                        leftView = generatedView;
                        generatedView.setVisibility(View.VISIBLE);
                        generatedView.bringToFront();
                        adjustPosition();
                        updateLayout(generatedView, leftViewMaker);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void setupRightViewMaker() {
        try {
            // Same as the left side, except that it fills rightView, which adjustPosition pins to
            // page 2.
            rightViewMaker = new ViewMaker(this, rootView);
            rightViewMaker.readyListener = new com.sollario.infinity.components.Listeners.ReadyListener() {
                @Override
                public void viewsGenerated(View generatedView) {
                    try {
                        if (toolManager == null) {
                            setupPdfTools();
                        }
                        rightView = generatedView;
                        generatedView.setVisibility(View.VISIBLE);
                        generatedView.bringToFront();
                        adjustPosition();
                        updateLayout(generatedView, rightViewMaker);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void updateLayout(View generatedView, ViewMaker viewMaker) {
        try {
            try {
                // Per-page width: halved for a spread, matching scaleChange.
                int canvasWidth = (int) (mPDFView.getCanvasWidth() / (isDoublePaged ? 2 : 1));
                double zoom = canvasWidth / originalWidth;
                if (toolManager != null) {
                    toolManager.calculatedZoom = zoom;
                }
                // The template's root configuration gives the design size that the whole overlay
                // is fitted from.
                ViewConfiguration rootConfiguration = viewMaker.viewConfigurations.get(viewMaker.template.rootIdentifier);

                // Fall back to the other orientation when the template lacks one
                LayoutConfiguration rootLayout;
                if (viewMaker.isPortrait) {
                    rootLayout = rootConfiguration.portraitConfiguration;
                } else {
                    rootLayout = rootConfiguration.landscapeConfiguration;
                }
                if (rootLayout == null) {
                    if (viewMaker.isPortrait) {
                        rootLayout = rootConfiguration.landscapeConfiguration;
                    } else {
                        rootLayout = rootConfiguration.portraitConfiguration;
                    }
                }
                // Fits the design into the page. A root of 800x1000 on a 600-wide, 700-high canvas
                // gives a height of 750, above 700, so the result is 700x560 and the adjustment is
                // max(560/800, 700/1000) = 0.7.
                double aspectRatio = rootLayout.position.width / (double) rootLayout.position.height;
                double oldWidth = rootLayout.position.width;
                double oldHeight = rootLayout.position.height;
                int newWidth = canvasWidth;
                int newHeight = (int) (newWidth / aspectRatio);
                if (newHeight > mPDFView.getCanvasHeight()) {
                    newHeight = (int) mPDFView.getCanvasHeight();
                    newWidth = (int) (newHeight * aspectRatio);
                }
                double screenAdjustmentX = newWidth / oldWidth;
                double screenAdjustmentY = newHeight / oldHeight;
                double maxScreenAdjustment = Math.max(screenAdjustmentX, screenAdjustmentY);
                // A zoom below 1 is raised to 1, so zooming out never shrinks overlays below their
                // fitted size.
                loopLayout(generatedView, mPDFView, zoom < 1 ? 1 : zoom, viewMaker, maxScreenAdjustment);
            } catch (IllegalStateException ex) {

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Walks the tree depth first, placing children before their parent. Each view's tag must be a
     * String naming its configuration, looked up first in viewConfigurations and then in
     * uniqueConfigurations. Positions are scaled by zoom * screenAdjustment: x = 100 with zoom 1.5
     * and adjustment 0.8 gives 120. Views without a configuration are not moved but are still
     * shown. A view not yet in a parent (the overlay's root) is added to parent.
     */
    protected void loopLayout(View view, ViewGroup parent, double zoom, ViewMaker viewMaker, double screenAdjustment) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            if (childCount > 0) {
                // Each child laid out is brought to the front (to the end), so the first child
                // is always the next one.
                for (int i = 0; i < childCount; i++) {
                    loopLayout(viewGroup.getChildAt(0), viewGroup, zoom, viewMaker, screenAdjustment);
                }
            }
        }
        // A tag that is not a String throws here; the exception reaches updateLayout's outer catch
        // and layout stops.
        String viewName = (String) view.getTag();
        ViewConfiguration viewConfiguration = viewMaker.viewConfigurations.get(viewName);
        if (viewConfiguration == null) {
            viewConfiguration = viewMaker.uniqueConfigurations.get(viewName);
        }

        if (viewConfiguration != null) {
            LayoutConfiguration layoutConfig;
            // Uses the orientation stored by loadTemplate, with the same fallback to the other
            // orientation as updateLayout.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                layoutConfig = viewConfiguration.portraitConfiguration;
            } else {
                layoutConfig = viewConfiguration.landscapeConfiguration;
            }
            if (layoutConfig == null) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    layoutConfig = viewConfiguration.landscapeConfiguration;
                } else {
                    layoutConfig = viewConfiguration.portraitConfiguration;
                }
            }
            double adjustment = zoom * screenAdjustment;

            // Casting truncates; for example, 33 * 1.5 = 49.5 becomes 49.
            int x = (int) (layoutConfig.position.x * adjustment);
            int y = (int) (layoutConfig.position.y * adjustment);
            int w = (int) (layoutConfig.position.width * adjustment);
            int h = (int) (layoutConfig.position.height * adjustment);

            // Kept in the layout params, so each layout pass puts the view there. The overlay's
            // root keeps the page's place that adjustPosition gives it.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            // Children get their margins from the template; the root keeps the position set by
            // adjustPosition.
            if (parent != mPDFView) {
                params.leftMargin = x;
                params.topMargin = y;
            }
            params.width = w;
            params.height = h;
            view.setLayoutParams(params);
        }
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
        view.bringToFront();

        if (view.getParent() == null) {
            parent.addView(view);
        }
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 777 is forwarded to both ViewMakers with the original request code.
        if (resultCode == 777) {
            if (this.leftViewMaker != null) {
                this.leftViewMaker.onActivityResult(requestCode, resultCode, data);
            }
            if (this.rightViewMaker != null) {
                this.rightViewMaker.onActivityResult(requestCode, resultCode, data);
            }
        }
        // A value from a popover's page is handled as a link with that URI: a page number is
        // jumped to, anything else goes to the URI handler, a bare tracking value such as "mo_102"
        // as a link carrying it.
        String uri = data != null ? data.getStringExtra(CustomWebViewFragment.RESULT_URI) : null;
        if (resultCode == 785 && uri != null && toolManager != null) {
            // Only digits count as a page number, for example "12"; "12a" goes to the URI handler.
            if (uri.matches("\\d+") && toolManager.readerFragment != null) {
                toolManager.readerFragment.findAndJumpToPage(uri);
            } else if (toolManager.uriClickHandler != null) {
                toolManager.uriClickHandler.handleUri(uri.matches("(mo|ll)_\\w+") ? "{\"tracking\":\"" + uri + "\"}" : uri);
            }
        }
    }

    protected void downloadAtex() {
        try {
            if (isAdded()) {
                // The URL template's {EGUID}, {PNUM} and {CACHE_BUSTER} placeholders are filled
                // in; {PNUM} depends on doneAtexLeft through getPageNumber.
                mAtexUrl = getString(R.string.urls_atex);
                mAtexUrl = mAtexUrl.replace("{EGUID}", editionGuid);
                String pageNumber = getPageNumber();
                mAtexUrl = mAtexUrl.replace("{PNUM}", pageNumber);

                if (application.isNetworkAvailable()) {
                    // The current time makes each online URL unique, and it is saved per edition
                    // and page so that the same URL can be rebuilt offline.
                    String cacheBuster = Long.toString(System.currentTimeMillis());
                    mAtexUrl = mAtexUrl.replace("{CACHE_BUSTER}", cacheBuster);

                    application.saveCacheBuster(editionGuid, pageNumber, cacheBuster);

                    mAtexListener = new RequestQueueSingleton.DownloadListener() {
                        @Override
                        public void onSuccess(String url, boolean fromCache, Cache.Entry cacheEntry) {
                            // The response is reported as good or bad to the queue before it is
                            // parsed.
                            RequestQueueSingleton.getInstance().fileWasGood(url, cacheEntry);

                            if (isAdded() && mPDFView != null && mPDFView.getDoc() != null) {
                                // Parsing is skipped if the fragment has detached or the document
                                // has closed since the request started.
                                parseAtex(cacheEntry);
                            }
                        }

                        @Override
                        public void onFailure(String url, DownloadErrorHolder.DownloadError errorCode) {
                            RequestQueueSingleton.getInstance().fileWasBad(url);

                            try {
                                if (isAdded() && mPDFView != null && mPDFView.getDoc() != null) {
                                    // A failure on the first page of a multi-page document still
                                    // moves on to the second page, once.
                                    if (!doneAtexLeft && mPDFView.getDoc().getPageCount() > 1) {
                                        doneAtexLeft = true;
                                        downloadAtex();
                                    }
                                }
                            } catch (PDFNetException e) {
                                e.printStackTrace();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onAddedToDownloadQueue() {

                        }
                    };

                    RequestQueueSingleton.getInstance().download(getActivity(), mAtexUrl, true, mAtexListener);
                } else {
                    // Offline, the URL is rebuilt with the saved cache buster and looked up in the
                    // permanent cache; failing that, a file is tried.
                    String cacheBuster = application.getCacheBuster(editionGuid, pageNumber);
                    mAtexUrl = mAtexUrl.replace("{CACHE_BUSTER}", cacheBuster);

                    Cache.Entry cacheEntry = RequestQueueSingleton.getInstance().getPermCacheEntry(mAtexUrl);

                    if (cacheEntry != null) {
                        parseAtex(cacheEntry);
                    } else {
                        tryLoadAtexFromCache(cacheBuster);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void tryLoadAtexFromCache(String cacheBuster) {
        try {
            // The fallback file is folderPath + MD5 of the full URL.
            String md5 = StaticUtils.makeMd5(mAtexUrl);

            File md5File = new File(folderPath + md5);

            if (md5File.exists()) {
                String fileContent = StaticUtils.loadFileAsString(getActivity(), md5File.getAbsolutePath());
                if (!TextUtils.isEmpty(fileContent)) {
                    parseAtex(fileContent);
                }
            } else {
                // The second try strips "&cacheBuster=<value>" and passes null, so there are at
                // most two attempts.
                if (cacheBuster != null) {
                    mAtexUrl = mAtexUrl.replace("&cacheBuster=" + cacheBuster, "");
                    tryLoadAtexFromCache(null);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void parseAtex(Cache.Entry cacheEntry) {
        try {
            // The body is decoded with the charset taken from the response headers.
            String result = new String(cacheEntry.data,
                    HttpHeaderParser.parseCharset(cacheEntry.responseHeaders));
            parseAtex(result);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void parseAtex(String result) {
        try {
            if (isAdded() && mPDFView != null && mPDFView.getDoc() != null) {
                // The loader is built once and holds the document that was open then; later runs
                // reuse it.
                if (atexLoader == null) {
                    atexLoader = new InfinityNewsdayReader_AtexLoader();
                    atexLoader.context = getActivity();
                    atexLoader.handler = new Handler();
                    atexLoader.viewCtrl = mPDFView;
                    atexLoader.doc = mPDFView.getDoc();
                    atexLoader.renderingFinishedListener = new Listeners.RenderingFinishedListener() {
                        @Override
                        public void renderingFinished() {
                            try {
                                if (isAdded() && mPDFView != null && mPDFView.getDoc() != null) {
                                    // After the first page's hotspots are drawn, a multi-page
                                    // document triggers one more download for the second page.
                                    if (!doneAtexLeft && mPDFView.getDoc().getPageCount() > 1) {
                                        doneAtexLeft = true;
                                        downloadAtex();
                                    }
                                }
                            } catch (PDFNetException e) {
                                e.printStackTrace();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    };
                }
                // pnum follows doneAtexLeft: 1 for the first page, 2 after the flag is set.
                atexLoader.pnum = doneAtexLeft == false ? 1 : 2;

                // The page id given to the parser is horizontalPosition + 1 for both halves of a
                // spread.
                int pageNumber = horizontalPosition + 1;

                String pid = Integer.toString(pageNumber);
                PS_AtexHandler atexHandler = new PS_AtexHandler(editionGuid, "", pid, application.getName());
                List<PS_AtexHandler.AtexObject> atexObjects = atexHandler.parse(result);
                atexLoader.load(atexObjects);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected String getPageNumber() {
        String output = null;
        try {
            // Only a landscape spread maps to two printed pages. Position 0 is always "1";
            // position 3 gives "6" for the first request and "7" once doneAtexLeft is true. In all
            // other cases the result is position + 1.
            if (isDoublePaged && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (horizontalPosition == 0) {
                    output = "1";
                } else {
                    if (doneAtexLeft == false) {
                        output = Integer.toString(horizontalPosition * 2);
                    } else {
                        output = Integer.toString((horizontalPosition * 2) + 1);
                    }
                }
            } else {
                output = Integer.toString(horizontalPosition + 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Returns null if reading the configuration throws.
        return output;
    }
}
