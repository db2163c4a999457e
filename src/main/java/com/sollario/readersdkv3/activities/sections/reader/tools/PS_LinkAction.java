/*
 * Holds the PDF view and the last tapped link, and gives subclasses helpers: pulling video ids out
 * of YouTube and Vimeo URLs, and checking whether a package is installed. onSingleTapConfirmed
 * stores the link before calling the hook, so getmLink already returns it inside
 * onPostSingleTapConfirmed.
 */
package com.sollario.readersdkv3.activities.sections.reader.tools;

import android.content.pm.PackageManager;
import android.net.Uri;

import pdftron.PDF.Annots.Link;
import pdftron.PDF.PDFViewCtrl;

/**
 * The tool for a tap on a link annotation. Subclasses act on the tapped link in
 * onPostSingleTapConfirmed.
 */
public class PS_LinkAction
{
    protected PDFViewCtrl mPDFView;
    /** The tool to use after this one; 1 is panning. */
    protected int mNextToolMode;
    protected Link mLink;

    public PS_LinkAction(PDFViewCtrl ctrl)
    {
        mPDFView = ctrl;
    }

    /** Takes the tapped link and handles it. */
    public void onSingleTapConfirmed(Link link)
    {
        mLink = link;
        onPostSingleTapConfirmed();
    }

    public void onPostSingleTapConfirmed()
    {
        mNextToolMode = 1;
    }

    public Link getmLink()
    {
        return mLink;
    }

    /** The video id of a YouTube link: its v parameter, or the last path part (youtu.be/ID, /embed/ID). */
    public String getYoutubeId(String url)
    {
        Uri uri = Uri.parse(url.contains("://") ? url : "http://" + url);
        String id = uri.getQueryParameter("v");
        if (id == null)
        {
            // A URL with neither form gives its last path part as it is, e.g. "watch" for a /watch
            // URL with no v.
            id = uri.getLastPathSegment();
        }
        return id;
    }

    /** The video id of a Vimeo link: its last path part. */
    public String getVimeoId(String url)
    {
        return Uri.parse(url.contains("://") ? url : "http://" + url).getLastPathSegment();
    }

    public boolean isAppInstalled(String packageName)
    {
        try
        {
            // Flags 0 because only existence matters; a missing package throws
            // NameNotFoundException, which maps to false.
            mPDFView.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }
}
