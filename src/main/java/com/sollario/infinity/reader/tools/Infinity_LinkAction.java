/*
 * Handles a confirmed tap on a PDF link in the reader. With the document locked, a GoTo action is
 * run by the view, and a URI action is reported to Google Analytics tracking configs and then
 * routed. Strings that AtexObject.fromString accepts go to uriClickHandler or
 * application.doAtexAction. Any other string becomes a dial, an email, a YouTube, Vimeo or web
 * view, or a numeric page jump. getUrl turns a bare domain into an http Uri.
 */
package com.sollario.infinity.reader.tools;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.components.objectified.infinity.TrackingConfig;
import com.sollario.infinity.components.objectified.infinity.TrackingEvent;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.fragments.ReaderFragment;
import com.sollario.readersdkv3.activities.sections.reader.tools.PS_LinkAction;
import com.sollario.readersdkv3.xml.atex.PS_AtexHandler;

import pdftron.PDF.Action;
import pdftron.PDF.PDFViewCtrl;
import pdftron.SDF.Obj;

public class Infinity_LinkAction extends PS_LinkAction
{
    /**
     * Supplies the application for tracking and Atex actions, and the page jump; every URI tap
     * reads readerFragment.application, so it must be set before URI links are tapped.
     */
    public ReaderFragment readerFragment;
    public Infinity_LinkAction(PDFViewCtrl ctrl)
    {
        super(ctrl);
    }

    /**
     * When set, it takes Atex URIs and plain web links in place of the built-in handling; tel,
     * email, YouTube, Vimeo and page-number links ignore it.
     */
    protected Listeners.UriClickHandler uriClickHandler;

    public Infinity_LinkAction(PDFViewCtrl ctrl, ReaderFragment readerFragment)
    {
        this(ctrl);
        this.readerFragment = readerFragment;
    }

    public Infinity_LinkAction(PDFViewCtrl ctrl, ReaderFragment readerFragment, Listeners.UriClickHandler uriClickHandler)
    {
        this(ctrl);
        this.readerFragment = readerFragment;
        this.uriClickHandler = uriClickHandler;
    }

    @Override
    public void onPostSingleTapConfirmed() 
    {	
    	mNextToolMode = 1;

    	if(getmLink() != null)
    	{
    		try
    		{
				// Locks the document for reading the link; docUnlock in finally releases it even
				// when handling throws.
				mPDFView.docLock(true);

	    		Action action = getmLink().getAction();
			
			if (action != null) 
			{
				int type = action.getType();
				
				if(type == Action.e_URI)
				{
					Obj obj = action.getSDFObj();
					// The target string sits under the URI key of the action dictionary.
					obj = obj.findObj("URI");
				
					if(obj != null)
					{
						String url = obj.getAsPDFText();

                        final InfinityApplication application = this.readerFragment.application;

                        // Only configs whose provider is "Google Analytics" and that have an
                        // openURL event receive the packet with the URL.
                        if(application.trackingConfigs != null)
                        {
                            if(application.trackingConfigs.size() > 0)
                            {
                                Bundle packet = new Bundle();

                                packet.putString("URL", url);

                                for(TrackingConfig trackingConfig : application.trackingConfigs)
                                {
                                    if(trackingConfig.events != null)
                                    {
                                        TrackingEvent trackingEvent = trackingConfig.events.get("openURL");

                                        if(trackingEvent != null)
                                        {
                                            if("Google Analytics".equalsIgnoreCase(trackingConfig.provider))
                                            {
                                                TrackingMinion.trackSpecialOnGA(trackingEvent, packet);
                                            }
                                        }
                                    }
                                }
                            }
                        }
						Intent intent = null;
						
                        // Links drawn by InfinityNewsdayReader_AtexLoader carry
                        // AtexObject.toString as their URI; any string fromString accepts is
                        // handled as an Atex action here.
                        PS_AtexHandler.AtexObject atexObj = PS_AtexHandler.AtexObject.fromString(url);
                        if(atexObj != null)
                        {
                            if(uriClickHandler == null)
                            {
                                application.doAtexAction(mPDFView.getContext(), atexObj);
                            }
                            else
                            {
                                uriClickHandler.handleUri(url);
                            }
                        }
                        else
                        {
                            Uri uri = null;

                            // Only dotted strings become a web Uri. The order below is tel, then
                            // email (mailto:, or an '@' with no '/'), then web, then a numeric
                            // page jump.
                            if(url.contains("."))
                            {
                                uri = getUrl(url);
                            }

                            if(url.startsWith("tel:"))
                            {
                                // ACTION_DIAL opens the dialer with the number filled in and does
                                // not place the call.
                                Intent tel = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                                mPDFView.getContext().startActivity(tel);
                            }
                            else if(url.startsWith("mailto:") || (url.contains("@") && !url.contains("/")))
                            {
                                intent = new Intent(Intent.ACTION_SEND);

                                String addr[] = { url.replaceFirst("^mailto:", "") };

                                intent.putExtra(Intent.EXTRA_EMAIL, addr);
                                intent.setType("text/html");
                            }
                            else if(uri != null)
							{
								//try and redirect user if they are linking to youtube
                                if(url.contains("youtube"))
								{
                                    String videoId = getYoutubeId(url);

                                    String packageName = "com.google.android.youtube";
                                    // With the YouTube app present, the video id opens in the app;
                                    // without it, the web Uri is opened instead.
                                    boolean isAppInstalled = isAppInstalled(packageName);

                                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
									
									if(isAppInstalled)
									{
									    viewIntent.setData(Uri.parse("vnd.youtube://" + videoId));
									}
									else 
									{
									    viewIntent.setData(uri);
									}
									
									mPDFView.getContext().startActivity(viewIntent);
								}
								else if(url.contains("vimeo"))
								{
									getVimeoId(url);
									
									Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
									
									mPDFView.getContext().startActivity(viewIntent);
								}
								else
                                {
                                    // Only links not matched by the checks above reach
                                    // uriClickHandler.
                                    if(uriClickHandler == null)
                                    {
                                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);

                                        mPDFView.getContext().startActivity(viewIntent);
                                    }
                                    else
                                    {
                                        uriClickHandler.handleUri(url);
                                    }
                                }
                            }
                            else
                            {
                            	try
                            	{
                            		// Throws for anything other than a whole number, which the
                            		// empty catch swallows; "12" jumps through findAndJumpToPage,
                            		// while "abc" does nothing.
                            		Integer.parseInt(url);
                            		
									if(readerFragment != null)
									{
	                                	readerFragment.findAndJumpToPage(url);
									}
                            	}
                            	catch(Exception exc)
                            	{
                            		
                            	}
                            }

                            // Only the email branch sets intent, so this starts the email screen.
                            if(intent != null)
                            {
                                readerFragment.startActivity(intent);
                            }
                        }
					}
				}
				else if(type == Action.e_GoTo)
				{
					// Internal destinations are carried out by the view itself.
					mPDFView.executeAction(action);
				}
				
				mPDFView.invalidate();
			}
    		}
    		catch(Exception exc)
    		{
    			exc.printStackTrace();
    		}
    		finally
    		{
    			mPDFView.docUnlock();
    		}
    	}
    }

    public static Uri getUrl(String url) 
	{
		if(!url.contains("http://") && !url.contains("https://") && !(url.contains("@") && !url.contains("/")) && url.contains("."))
		{
			url = "http://"+(!url.contains("www") ? "www." : "")+url;
		}
		
		Uri uri = null;
		
		try
		{
		    uri = Uri.parse(url);
		}
		catch(Exception e)
		{
			
		}
		
		return uri;
	}
}
