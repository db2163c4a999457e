// Stand-in for the PDF SDK (not served): a plain ViewGroup that holds a document and draws nothing.
// It lays the shown page(s) out side by side at the zoom of the page view mode, fires the
// document load listener, reports the link under a tap to the tool manager, and places its child
// views at their layout params' margins and size.
package pdftron.PDF;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;

import java.io.IOException;
import java.util.List;

import pdftron.PDF.Annots.Link;
import pdftron.SDF.Obj;

public class PDFViewCtrl extends ViewGroup {

    public interface DocumentLoadListener {
        void onDocumentLoaded();
    }

    /** Receives each single tap, with the link annotation under it or null. */
    public interface ToolManager {
        void onSingleTapConfirmed(Link link);
    }

    protected PDFDoc mDoc;
    protected DocumentLoadListener mDocumentLoadListener;
    protected ToolManager mToolManager;
    /** 0 fit page, 1 fit width, 2 fit height. */
    protected int mPageViewMode = 0;
    /** 1 single page; 3 shows two pages side by side, 5 too but page 1 alone on the right (a cover). */
    protected int mPagePresentationMode = 1;
    protected int mCurrentPage = 1;
    protected float mDownX, mDownY;

    public PDFViewCtrl(Context context) {
        super(context);
    }

    public PDFViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDocumentLoadListener(DocumentLoadListener listener) {
        mDocumentLoadListener = listener;
    }

    public void setClientBackgroundColor(int r, int g, int b, boolean transparent) {
        setBackgroundColor(transparent ? Color.TRANSPARENT : Color.rgb(r, g, b));
    }

    /** Nothing is rendered, so there are no thumbnails to keep. */
    public void setupThumbnails(boolean useEmbedded, boolean generateAtRuntime, boolean useDiskCache,
                                int thumbMaxSideLength, long maxAbsoluteCacheSize, double maxPercentageCacheSize) {
    }

    /** Shown pages are laid out without spacing. */
    public void setPageSpacing(int horizontalColumnSpacing, int verticalColumnSpacing,
                               int horizontalPadding, int verticalPadding) {
    }

    /** The view has no zoom gestures, so its zoom always stays at the fit of the page view mode. */
    public void setZoomLimits(int referenceMode, double min, double max) {
    }

    /** Holds the document and fires the load listener from the main thread's queue. */
    public void setDoc(PDFDoc doc) {
        mDoc = doc;
        mCurrentPage = 1;
        requestLayout();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mDoc != null && mDocumentLoadListener != null) {
                    mDocumentLoadListener.onDocumentLoaded();
                }
            }
        });
    }

    public PDFDoc getDoc() {
        return mDoc;
    }

    public void closeDoc() {
        if (mDoc != null) {
            mDoc.close();
            mDoc = null;
        }
    }

    public void setPageViewMode(int mode) {
        mPageViewMode = mode;
        invalidate();
    }

    public void setPagePresentationMode(int mode) {
        mPagePresentationMode = mode;
        invalidate();
    }

    public double getZoom() {
        double width = shownWidth();
        double height = shownHeight();
        if (getWidth() <= 0 || getHeight() <= 0 || width <= 0 || height <= 0) {
            return 1;
        }
        double fitWidth = getWidth() / width;
        double fitHeight = getHeight() / height;
        if (mPageViewMode == 1) {
            return fitWidth;
        }
        if (mPageViewMode == 2) {
            return fitHeight;
        }
        return Math.min(fitWidth, fitHeight);
    }

    public double getCanvasWidth() {
        return shownWidth() * getZoom();
    }

    public double getCanvasHeight() {
        return shownHeight() * getZoom();
    }

    /** Screen position of a point of a page; PDF y runs up from the page's bottom edge. */
    public double[] convPagePtToScreenPt(double x, double y, int pageNumber) {
        double zoom = getZoom();
        // Scroll position and page rotation are left out in this stub, while the SDK maps through
        // the control's current scroll and rotation.
        return new double[]{pageLeft(pageNumber) * zoom + x * zoom, (pageSize(pageNumber).getHeight() - y) * zoom};
    }

    public void setToolManager(ToolManager toolManager) {
        mToolManager = toolManager;
    }

    /** There is no running tool to close. */
    public void closeTool() {
    }

    public void update() {
        // Only invalidates, since this stub renders nothing, while the SDK re-renders the pages.
        invalidate();
    }

    public void docLock(boolean cancelThreads) {
        if (mDoc != null) {
            // cancelThreads is ignored, as this stub runs no rendering threads to cancel.
            mDoc.mLock.lock();
        }
    }

    public void docUnlock() {
        if (mDoc != null && mDoc.mLock.isHeldByCurrentThread()) {
            mDoc.mLock.unlock();
        }
    }

    /**
     * A GoTo action shows its destination page first, an explicit one or one named in the
     * document's names; other actions do nothing.
     */
    public void executeAction(Action action) {
        if (mDoc == null || action.getType() != Action.e_GoTo) {
            return;
        }
        COSBase destination = ((COSDictionary) action.getSDFObj().getCOSObject()).getDictionaryObject(COSName.D);
        if (destination instanceof COSName || destination instanceof COSString) {
            try {
                PDPageDestination named = mDoc.mDoc.getDocumentCatalog()
                        .findNamedDestinationPage((PDNamedDestination) PDDestination.create(destination));
                destination = named == null ? null : named.getCOSObject();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (destination instanceof COSArray && ((COSArray) destination).size() > 0) {
            COSBase target = ((COSArray) destination).getObject(0);
            int index = target instanceof COSDictionary
                    ? mDoc.mDoc.getPages().indexOf(new PDPage((COSDictionary) target))
                    : ((COSArray) destination).getInt(0);
            if (index >= 0 && index < mDoc.mDoc.getNumberOfPages()) {
                mCurrentPage = index + 1;
                requestLayout();
                invalidate();
            }
        }
    }

    /** Nothing is rendered, so pausing and resuming have nothing to stop or start. */
    public void pause() {
    }

    public void resume() {
    }

    /**
     * Empty, as this stub keeps no render cache to free.
     */
    public void purgeMemory() {
    }

    public void destroy() {
        closeDoc();
        mToolManager = null;
    }

    /** Child views (the page overlays) are measured as their layout params ask. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    /** Each child view is placed at its left and top margins, at its measured size. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarginLayoutParams params = child.getLayoutParams() instanceof MarginLayoutParams
                    ? (MarginLayoutParams) child.getLayoutParams() : new MarginLayoutParams(0, 0);
            child.layout(params.leftMargin, params.topMargin,
                    params.leftMargin + child.getMeasuredWidth(), params.topMargin + child.getMeasuredHeight());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps are handled in this stub, with no scrolling or zooming by gesture as in the
        // SDK.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(event.getX() - mDownX) <= slop && Math.abs(event.getY() - mDownY) <= slop) {
                performClick();
                if (mToolManager != null) {
                    mToolManager.onSingleTapConfirmed(linkAt(event.getX(), event.getY()));
                }
            }
        }
        return true;
    }

    /** The topmost link annotation under a screen point, or null. */
    protected Link linkAt(float x, float y) {
        if (mDoc == null) {
            return null;
        }
        double zoom = getZoom();
        try {
            for (int p = 1; p <= mDoc.mDoc.getNumberOfPages(); p++) {
                double pageX = x / zoom - pageLeft(p);
                double pageY = pageSize(p).getHeight() - y / zoom;
                List<PDAnnotation> annotations = mDoc.mDoc.getPage(p - 1).getAnnotations();
                for (int i = annotations.size() - 1; i >= 0; i--) {
                    PDAnnotation annotation = annotations.get(i);
                    PDRectangle rect = annotation.getRectangle();
                    if (annotation instanceof PDAnnotationLink && rect != null
                            && rect.contains((float) pageX, (float) pageY)) {
                        return new Link(new Obj(annotation.getCOSObject()));
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected PDRectangle pageSize(int pageNumber) {
        return mDoc.mDoc.getPage(pageNumber - 1).getCropBox();
    }

    /** Left edge of a page in PDF units, from the left edge of the shown pages. */
    protected double pageLeft(int pageNumber) {
        double left = isCover() ? pageSize(1).getWidth() : 0;
        for (int p = mCurrentPage; p < pageNumber; p++) {
            left += pageSize(p).getWidth();
        }
        for (int p = pageNumber; p < mCurrentPage; p++) {
            left -= pageSize(p).getWidth();
        }
        return left;
    }

    protected boolean isFacing() {
        return mPagePresentationMode == 3 || mPagePresentationMode == 5;
    }

    protected boolean isCover() {
        return mPagePresentationMode == 5 && mCurrentPage == 1;
    }

    /** Facing pages take two places side by side; a place without a page is as wide as the page shown. */
    protected double shownWidth() {
        if (mDoc == null) {
            return 0;
        }
        double width = pageSize(mCurrentPage).getWidth();
        if (isFacing()) {
            width += isCover() || mCurrentPage == mDoc.mDoc.getNumberOfPages() ? width : pageSize(mCurrentPage + 1).getWidth();
        }
        return width;
    }

    protected double shownHeight() {
        if (mDoc == null) {
            return 0;
        }
        double height = pageSize(mCurrentPage).getHeight();
        if (isFacing() && !isCover() && mCurrentPage < mDoc.mDoc.getNumberOfPages()) {
            height = Math.max(height, pageSize(mCurrentPage + 1).getHeight());
        }
        return height;
    }
}
