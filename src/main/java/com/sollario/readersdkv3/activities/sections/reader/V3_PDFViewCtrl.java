/*
 * Subclasses PDFViewCtrl without adding behavior, offering both the code constructor and the
 * XML-inflation constructor that takes attributes.
 */
package com.sollario.readersdkv3.activities.sections.reader;

import android.content.Context;
import android.util.AttributeSet;

import pdftron.PDF.PDFViewCtrl;

/**
 * The reader's PDF view, inflated from the page layout.
 */
public class V3_PDFViewCtrl extends PDFViewCtrl
{
    public V3_PDFViewCtrl(Context context)
    {
        super(context);
    }

    public V3_PDFViewCtrl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
