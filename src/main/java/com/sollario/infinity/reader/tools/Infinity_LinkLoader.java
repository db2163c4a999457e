/*
 * Converts each PS_Link into a rectangle on page 1 or 2 of the view's document and appends a
 * borderless, non-highlighting URI link there, while holding the view's document lock. Link
 * positions are measured from the top left, either in points (isRect) or in percent of the page,
 * and are flipped onto the PDF's bottom-up y axis. destroy drops the links and the view, after
 * which processPage would fail on the null view.
 */
package com.sollario.infinity.reader.tools;

import android.content.Context;

import com.sollario.readersdkv3.xml.links.PS_Link;

import java.util.ArrayList;

import pdftron.PDF.Action;
import pdftron.PDF.Annot;
import pdftron.PDF.Annots.Link;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Page;
import pdftron.PDF.Rect;

/**
 * Adds a page's template links to the document shown in a PDF view, as invisible link
 * annotations whose URI is the link's url.
 */
public class Infinity_LinkLoader
{
    protected ArrayList<PS_Link> links;
    protected PDFViewCtrl viewCtrl;

    /**
     * context is not kept.
     */
    public Infinity_LinkLoader(Context context, ArrayList<PS_Link> links, PDFViewCtrl viewCtrl)
    {
        this.links = links;
        this.viewCtrl = viewCtrl;
    }

    /**
     * The left page is page 1 of the shown document, the right page page 2. The caller updates
     * the view afterwards.
     */
    public void processPage(boolean isLeft)
    {
        PDFDoc doc = viewCtrl.getDoc();
        // With no document or no links nothing is added.
        if (doc == null || links == null)
        {
            return;
        }
        try
        {
            // The lock is held while annotations are added; the finally block releases it on every
            // path, including the return for a missing page.
            viewCtrl.docLock(true);
            Page page = doc.getPage(isLeft ? 1 : 2);
            if (page == null)
            {
                return;
            }
            double pageWidth = page.getPageWidth();
            double pageHeight = page.getPageHeight();
            for (PS_Link psLink : links)
            {
                // Percent links scale by a hundredth of the page size; rect links use their
                // numbers as points.
                double xScale = psLink.isRect ? 1 : pageWidth / 100;
                double yScale = psLink.isRect ? 1 : pageHeight / 100;
                double x1 = psLink.x * xScale;
                // Example with a 600 by 800 page and a percent link at x 10, y 5, width 50, height
                // 10: scales 6 and 8, x1 60, y2 800 - 40 = 760, giving the rectangle 60,680 to
                // 360,760.
                double y2 = pageHeight - psLink.y * yScale;
                Rect rect = new Rect(x1, y2 - psLink.height * yScale, x1 + psLink.width * xScale, y2);

                Link link = Link.create(doc, rect, Action.createURI(doc, psLink.url));
                link.setHighlightingMode(0);
                Annot.BorderStyle borderStyle = link.getBorderStyle();
                borderStyle.setWidth(0);
                link.setBorderStyle(borderStyle);
                // Links are appended on every call, so processing the same page twice adds each
                // link twice.
                page.annotPushBack(link);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            viewCtrl.docUnlock();
        }
    }

    public void destroy()
    {
        links = null;
        viewCtrl = null;
    }
}
