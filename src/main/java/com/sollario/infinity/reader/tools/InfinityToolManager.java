/*
 * Receives single taps from the PDF view it was built with and splits them: a tapped link goes to
 * a new Infinity_LinkAction built from the view, readerFragment and uriClickHandler, and any other
 * tap to changeListener. The public fields are read at tap time, so setting them later takes
 * effect on the next tap.
 */
package com.sollario.infinity.reader.tools;

import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.fragments.ReaderFragment;

import pdftron.PDF.Annots.Link;
import pdftron.PDF.PDFViewCtrl;

/**
 * The reader page's tool manager: a tap on a link runs an Infinity_LinkAction, any other tap goes
 * to changeListener.tapped().
 */
public class InfinityToolManager implements PDFViewCtrl.ToolManager
{
    public Listeners.PDFChangeListener changeListener;
    public Listeners.UriClickHandler uriClickHandler;
    /** Zoom of the page overlays, kept by the page fragment. */
    public double calculatedZoom;
    public ReaderFragment readerFragment;

    protected PDFViewCtrl mPDFView;

    /**
     * With this constructor readerFragment stays null until assigned.
     */
    public InfinityToolManager(PDFViewCtrl ctrl)
    {
        mPDFView = ctrl;
    }

    public InfinityToolManager(PDFViewCtrl ctrl, ReaderFragment readerFragment)
    {
        this(ctrl);
        this.readerFragment = readerFragment;
    }

    @Override
    public void onSingleTapConfirmed(Link link)
    {
        if (link != null)
        {
            // A fresh action per tap picks up the current readerFragment and uriClickHandler.
            new Infinity_LinkAction(mPDFView, readerFragment, uriClickHandler).onSingleTapConfirmed(link);
        }
        else if (changeListener != null)
        {
            // A tap without a link and without a changeListener does nothing.
            changeListener.tapped();
        }
    }
}
