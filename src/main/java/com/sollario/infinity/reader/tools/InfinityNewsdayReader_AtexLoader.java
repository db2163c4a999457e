/*
 * Loads Atex overlay objects for a PDF page and draws them onto the document as annotations. load
 * files a list under the current pnum, and processList, on its own thread, queues every object and
 * starts downloads for image-bearing types. Once every object in a page's list is marked ready,
 * renderPage moves that page's queue into the shared objectRenderQueue. tryRenderObject drains
 * that queue one object per document lock, reposting itself through handler every 200 ms while the
 * lock is held elsewhere. renderObject places a link plus a stamp or square for each object, then
 * records it in adServeList; cancel sets isFinished, which makes processList, tryRenderObject and
 * renderObject skip their work.
 */
package com.sollario.infinity.reader.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.reader.Listeners;
import com.sollario.readersdkv3.download.PS_AtexBitmapRetriever;
import com.sollario.readersdkv3.xml.atex.PS_AtexHandler.AtexObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import pdftron.Common.Matrix2D;
import pdftron.Common.PDFNetException;
import pdftron.PDF.Action;
import pdftron.PDF.Annot;
import pdftron.PDF.Annots.Link;
import pdftron.PDF.Annots.RubberStamp;
import pdftron.PDF.Annots.Square;
import pdftron.PDF.ColorPt;
import pdftron.PDF.Element;
import pdftron.PDF.ElementBuilder;
import pdftron.PDF.ElementWriter;
import pdftron.PDF.GState;
import pdftron.PDF.Image;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Page;
import pdftron.PDF.Rect;
import pdftron.SDF.Obj;

public class InfinityNewsdayReader_AtexLoader
{
	/**
	 * Runs the 200 ms retries of tryRenderObject when the document lock is busy, so it must be set
	 * before any page renders.
	 */
	public Handler handler;
	
	/**
	 * Refreshed with update() once the render queue drains; cancel clears it, so the refresh is
	 * skipped afterwards.
	 */
	public PDFViewCtrl viewCtrl;
	
	/**
	 * Page number under which the next call to load files its list; each processList run keeps the
	 * value it saw when it started.
	 */
	public int pnum;
	
	public Context context;

    /**
     * Document that annotations are written into; while it is null, processList and renderObject
     * do nothing.
     */
    public PDFDoc doc;

	/**
	 * Lists as handed to load, keyed by page; the readiness scan walks this list, so one object
	 * that never becomes ready holds back its whole page.
	 */
	protected SparseArray<List<AtexObject>> objectMap;
	/**
	 * Per-page queues filled in list order by processList and emptied by renderPage.
	 */
	protected SparseArray<LinkedList<AtexObject>> objectQueues;
    /**
     * Objects already drawn, per page; filled from background threads, so every access
     * synchronizes on the array itself.
     */
    protected SparseArray<ArrayList<AtexObject>> adServeList;
	
	/**
	 * Set true for a page as soon as its list starts processing.
	 */
	protected SparseBooleanArray renderFlags;
	
	/**
	 * True from the first object drawn until the queue is found empty, so viewCtrl.update runs
	 * once per drain rather than once per object.
	 */
	protected boolean renderInProgress;

	protected boolean isFinished = false;
	
	/**
	 * Decoded bitmaps keyed by local file path, so a file shown by several objects is read and
	 * decoded only once.
	 */
	protected HashMap<String, Bitmap> atexBitmaps;
	
	/**
	 * Shared across pages and consumed first in, first out; renderPage appends to it, and
	 * tryRenderObject removes from it.
	 */
	protected LinkedList<AtexObject> objectRenderQueue;
	
	protected Stack<Integer> renderQueue;

    /**
     * Called each time tryRenderObject finds the queue empty or the loader cancelled, so it can
     * fire once per drained page and again after cancel.
     */
    public Listeners.RenderingFinishedListener renderingFinishedListener;
	
	/**
	 * Hex fill and border colour for LINK squares; for example, "#0066CC" is handed to getColor as
	 * is, while black, the default, is replaced by "000000".
	 */
	public String customColour = "#000000";
	/**
	 * Opacity for LINK squares, parsed as a double; empty means 0.3.
	 */
	public String customTransparency = "";
	
	/**
	 * Creates every collection empty; handler, context, viewCtrl and doc are left for the caller
	 * to assign before load.
	 */
	public InfinityNewsdayReader_AtexLoader()
{
    renderInProgress = false;
    objectQueues = new SparseArray<LinkedList<AtexObject>>();
    adServeList = new SparseArray<ArrayList<AtexObject>>();
    objectMap = new SparseArray<List<AtexObject>>();
    renderFlags = new SparseBooleanArray();

    atexBitmaps = new HashMap<String, Bitmap>();

    objectRenderQueue = new LinkedList<AtexObject>();
    renderQueue = new Stack<Integer>();
}
	
	/**
	 * Replaces any list already stored for pnum. The page number is taken when this is called, so
	 * pnum may be changed for the next page while this page's objects are still downloading.
	 */
	public void load(List<AtexObject> atexObjects)
	{
		this.objectMap.put(pnum, atexObjects);
		processList();
	}
	
	/**
	 * Runs on a new thread, so it returns before any object is queued or downloaded.
	 */
	protected void processList()
	{
		final int pnum = this.pnum;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Checked once when the thread starts; a cancel after this point is caught by the
				// checks in tryRenderObject and renderObject.
				if(!isFinished && doc != null)
				{
					if(objectMap.get(pnum) != null)
					{
						try
						{
							renderFlags.put(pnum, true);
							
							final List<AtexObject> objects = objectMap.get(pnum);
							
							// A fresh queue replaces any queue left from an earlier load of the
							// same page.
							objectQueues.put(pnum, new LinkedList<AtexObject>());
							
							LinkedList<AtexObject> objectQueue = objectQueues.get(pnum);
							
							String resourceUrl;
							
							for(final AtexObject object : objects)
							{
								// Objects are queued in list order before their readiness is
								// known, so renderPage moves them in that order whichever download
								// finishes last.
								objectQueue.add(object);
								
								// These four types name a remote resource; IMAGE is downloaded
								// too, but renderObject draws a bitmap only for OVIDEO, OGALLERY
								// and OLINK.
								if(object.type.equals("OVIDEO") || object.type.equals("OGALLERY") || object.type.equals("OLINK") || object.type.equals("IMAGE"))
								{
									// If object.file has fewer than two characters, getFileName
									// throws, the catch below ends this loop, and later objects
									// are never queued.
									resourceUrl = getFileName(object);
									
									(new PS_AtexBitmapRetriever(context, resourceUrl, object.fileExt, new PS_AtexBitmapRetriever.AtexBitmapRetrieverListener()
									{
										@Override
										public void finished(final String fileName)
										{
                                            // renderObject finds the page through object.pnum, not
                                            // the loader's field, so each object carries the page
                                            // it was loaded for.
                                            object.pnum = pnum;
                                            object.bitmapFile = fileName;
											
											object.readyToRender = true;									
											
											// Whichever object is the last to become ready,
											// whether from a download callback or the plain branch
											// below, triggers renderPage for the page.
											boolean allDownloaded = true;
											
											for(AtexObject atexObject : objects)
											{
												if(!atexObject.readyToRender)
												{
													allDownloaded = false;
													break;
												}
												
											}
											
											if(allDownloaded)
											{
												renderPage(pnum);
											}
										}

										// Nothing here marks the object ready, so a cancelled
										// download leaves the readiness scan failing for the rest
										// of this list.
										@Override
										public void cancelled() { }
									})).execute();
								}
								else
								{
									// Objects with no resource are ready at once and go through
									// the same readiness scan.
									object.pnum = pnum;
									object.readyToRender = true;									
									
									boolean allDownloaded = true;
									
									for(AtexObject atexObject : objects)
									{
										if(!atexObject.readyToRender)
										{
											allDownloaded = false;
											break;
										}
										
									}
									
									if(allDownloaded)
									{
										renderPage(pnum);
									}
								}
							}
						}
						catch(Exception e)
						{
							// Only this thread's loop stops here; downloads already started still
							// call back.
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}
	
	/**
	 * Synchronized on the loader together with tryRenderObject, so one page's objects are appended
	 * as a block and never interleave with another page's drain.
	 */
	protected synchronized void renderPage(int pnum)
	{
		LinkedList<AtexObject> objectQueue = objectQueues.get(pnum);
		
		while(objectQueue.size() > 0)
		{
			objectRenderQueue.add(objectQueue.removeFirst());
		}
		
		tryRenderObject();
	}

	

    /**
     * Draws queued objects one at a time, calling itself again after each, until the queue is
     * empty or the loader is cancelled.
     */
    protected synchronized void tryRenderObject()
	{
        if(objectRenderQueue.size() > 0 && !isFinished)
        {
            renderInProgress = true;
            // Kept here, as cancel may clear the field on another thread while an object renders.
            final PDFDoc doc = this.doc;

            try {
                if (doc != null) {
                    // tryLock does not block; when another user holds the document, the retry
                    // below returns at once and releases this monitor until the handler runs it
                    // again.
                    if (doc.tryLock())
                    {
                        renderObject(objectRenderQueue.removeFirst());

                        // renderObject catches all of its own exceptions, so this unlock is
                        // reached after every object before the next call.
                        doc.unlock();
                        tryRenderObject();
                    }
                    else
                        {
                        //wait
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
							{
                                // Runs on the handler's thread and competes for the same monitor
                                // as the download callbacks.
                                tryRenderObject();
                            }

                        }, 200);
                    }
                }
            }
            catch (PDFNetException e) {
                e.printStackTrace();
            }
        }
        else
        {
            if(renderInProgress)
            {
                if(viewCtrl != null)
                {
                    // Redraws the view so that the annotations just added appear.
                    viewCtrl.update();
                }

                renderInProgress=false;
            }

            if(renderingFinishedListener != null)
            {
                renderingFinishedListener.renderingFinished();
            }
        }
    }
	
	/**
	 * Adds one object's annotations to page object.pnum and then, on a new thread, records the
	 * object as served.
	 */
	protected void renderObject(final AtexObject object)
	{
		if(!isFinished && doc != null)
		{
			Rect annotSize;
			try
			{
				Page page = doc.getPage(object.pnum);

				if(page != null)
				{
					double pageWidth = page.getPageWidth();
					double pageHeight = page.getPageHeight();
					
					// positions are percentages of the page, with the y axis flipped for PDF coordinates
					double x1 = pageWidth/100*object.xpos;
					// For example, a 600 by 800 page with xpos 10, ypos 20, width 50 and height 25
					// gives x1 60 and y1 8 times 55, which is 440, so the rect runs from (60,440)
					// to (360,640).
					double y1 = pageHeight/100*(100-(object.ypos+object.height));
					
					double width = pageWidth/100*object.width;
					double height = pageHeight/100*object.height;
					
					double x2 = x1+width;
					double y2 = y1+height;
					
					annotSize = new Rect(x1, y1, x2, y2);
					
					// Infinity_LinkAction passes a tapped URI to AtexObject.fromString, so this
					// string is what a tap on the area hands back for Atex handling.
					Action linkAction = Action.createURI(doc, object.toString());

					Link link = Link.create(doc, annotSize, linkAction);
					link.setHighlightingMode(0);
					
					// These three types get their downloaded bitmap as a stamp; because the stamp
					// is pushed before the link, the link lies on top and still takes taps.
					if(object.type.equals("OVIDEO") || object.type.equals("OGALLERY") || object.type.equals("OLINK"))
					{
						Bitmap thisBitmap = null;
						
						thisBitmap = atexBitmaps.get(object.bitmapFile);
						
						if(thisBitmap == null)
						{
							File file = new File(object.bitmapFile);
							
							FileInputStream fis;
							
							fis = new FileInputStream(file);
						
							BitmapFactory.Options bfOptions = new BitmapFactory.Options();
							bfOptions.inDither = true;
							bfOptions.inPurgeable = true;
							bfOptions.inInputShareable = true;
							
							thisBitmap = BitmapFactory.decodeStream(fis, null, bfOptions);
							fis.close();
								
							// Only exact white pixels are cleared, so an OLINK image's white
							// background shows the page through it.
							if(object.type.equalsIgnoreCase("OLINK"))
							{
								thisBitmap = eraseBG(thisBitmap, Color.WHITE);
							}
							
							// Cached after erasing, so a cache hit for an OLINK file is already
							// transparent.
							atexBitmaps.put(object.bitmapFile, thisBitmap);
						}

						// CreateImageAppearance turns the image into a form object that becomes
						// the stamp's appearance.
						Image img = Image.create(doc, thisBitmap);
						
						RubberStamp stamp = RubberStamp.create(doc, annotSize);

						stamp.setAppearance(CreateImageAppearance(doc, img));
						
						page.annotPushBack(stamp);
					}
					else if(object.type.equals("LINK"))
					{
						// LINK objects get a tinted translucent box over the area instead of an
						// image.
						Square square = Square.create(doc, annotSize);

						ColorPt color, borderColor;
						
						// Both branches go through getColor, which can still return red when red
						// links are switched on.
						if(Color.parseColor(customColour) != Color.BLACK)
						{
							color = getColor(customColour);
							borderColor= getColor(customColour);
						}
						else
						{
							color = getColor("000000");
							borderColor = getColor("000000");
						}
						
						square.setColor(borderColor,3);
						square.setInteriorColor(color, 3);
						// A non-numeric customTransparency throws here; the catch below then skips
						// both the square and the link for this object.
						square.setOpacity((!customTransparency.equalsIgnoreCase("")) ? Double.parseDouble(customTransparency) : .3);
						
						page.annotPushBack(square);
					}
							
					Annot.BorderStyle borderStyle = link.getBorderStyle();
					// A zero border width leaves the link invisible, so only the stamp or square
					// shows.
					borderStyle.setWidth(0);
					link.setBorderStyle(borderStyle);

					page.annotPushBack(link);
							
					(new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							// Several objects can be served at once from their own threads, so the
							// page list is created and appended under this lock.
							synchronized(adServeList)
							{
								ArrayList<AtexObject> pageList = adServeList.get(object.pnum);

								if(pageList == null)
								{
									pageList = new ArrayList<AtexObject>();
									adServeList.put(object.pnum, pageList);
								}

								pageList.add(object);
							}
							
							onAtexObjectServed(context, object);
						}
					})).start();
				}
			}
			catch (FileNotFoundException e1)
			{
				e1.printStackTrace();
			}
			catch (InterruptedException e1)
			{
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds a form object that draws img once and returns it, or null when doc is null or PDFNet
	 * fails.
	 */
	protected static Obj CreateImageAppearance(PDFDoc doc, Image img) 
	{
		if(doc != null)
		{
			try 
			{
				ElementBuilder eb = new ElementBuilder();
				ElementWriter ew = new ElementWriter();
				
				ew.begin(doc);

				// With an identity matrix the image fills the unit square, and that box, written
				// below as BBox, lets the annotation stretch it to the annotation rect.
				Element element = eb.createImage(img, new Matrix2D());
				Rect rect = element.getBBox();

				GState gstate = element.getGState();
				// The image itself is drawn at full opacity; any transparency comes from the
				// bitmap's alpha, as produced by eraseBG.
				gstate.setFillOpacity(1);

				ew.writeElement(element);
				Obj appearance = ew.end();
				
				// The appearance object is already returned by end, so the builder and writer are
				// released before it is filled in.
				ew.destroy();
				eb.destroy();
				
				appearance.putRect("BBox", rect.getX1(), rect.getY1(), rect.getX2(), rect.getY2());
				appearance.putName("Subtype", "Form");
								
				return appearance;
			} 
			catch (PDFNetException e) 
			{
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Returns an altered copy and leaves src unchanged; only pixels exactly equal to borderColor
	 * become transparent, so with Color.WHITE a near-white 0xFFFEFEFE stays opaque.
	 */
	protected static Bitmap eraseBG(Bitmap src, int borderColor) 
	{
	    // original dimensions
	    int width = src.getWidth();
	    int height = src.getHeight();
	
	    // An ARGB_8888 mutable copy can hold alpha and accept setPixels even when src has neither.
	    Bitmap bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
	    bitmap.setHasAlpha(true);
	
	    // aux variable to set single pixel
	    int pixel;
	
	    // create a pixel array
	    int[] allpixels = new int[ width * height ];
	
	    // get pixels from source image
	    src.getPixels(allpixels, 0, width, 0, 0, width, height);
	
	    // iterate through pixel array
	    for( int i = 0; i < allpixels.length; i++ ) {
	        // get current pixel
	        pixel = allpixels[i];
	
	        // set pixel to transparent if it matches the given colour
	        if(pixel == borderColor) {
	            // Zero is fully transparent black.
	            allpixels[i] = 0x00000000;
	        }
	    }
	
	    // output bitmap
	    bitmap.setPixels(allpixels, 0, width, 0, 0, width, height);
	
	    return bitmap;
	}
	
	/**
	 * Splits on the first two characters of file, so source "s", file "ab12" and fileExt "jpg"
	 * give "s/a/b/ab12.jpg"; file needs at least two characters or charAt throws.
	 */
	protected static String getFileName(AtexObject object) 
	{	
		String resourceUrl = object.source+"/"+object.file.charAt(0)+"/"+object.file.charAt(1)+"/"+object.file+"."+object.fileExt;
		
		return resourceUrl;
	}
	
	/**
	 * Stops new processing and drawing; objects still queued stay in objectRenderQueue, and the
	 * next tryRenderObject goes straight to its finishing branch.
	 */
	public void cancel() 
	{
		isFinished = true;
		
		viewCtrl = null;
		
		doc = null;
	}

	/**
	 * Returns dark red (0.7, 0, 0) when the use_red_links string is "yes" or the app settings hold
	 * any non-null useRedLinks; otherwise parses the hex value; returns null on any exception,
	 * including a non-InfinityApplication context.
	 */
	protected ColorPt getColor(String color)
	{
		try
		{
			if(context != null)
			{
				if(context.getString(R.string.use_red_links).equalsIgnoreCase("yes"))
					return new ColorPt(.7, 0, 0);
				else
				{
					if(context.getApplicationContext() != null)
					{
						if(((InfinityApplication) context.getApplicationContext()) != null)
						{
							if(((InfinityApplication) context.getApplicationContext()).getAppSettingsManager() != null)
							{
								if(((InfinityApplication) context.getApplicationContext()).getAppSettingsManager().getAppSettings() != null)
								{
									if(((InfinityApplication) context.getApplicationContext()).getAppSettingsManager().getAppSettings().useRedLinks != null)
									{
										return new ColorPt(.7, 0, 0);
									}
								}
							}
						}
					}
				}
			}

			if(color != null)
			{
				// Padding happens before the '#' is added, so short values must come without it;
				// for example, "FF" becomes "#0000FF", while "#FFF" becomes "#00#FFF", which
				// parseColor rejects, giving null.
				while(color.length() < 6)
					color = "0"+color;

				color = (color.startsWith("#") ? "" : "#")+color;

				int clr = Color.parseColor(color);

				double r = Color.red(clr);
				double g = Color.green(clr);
				double b = Color.blue(clr);

				// Channels of 0 to 255 are scaled to the 0 to 1 range that ColorPt takes; for
				// example, 255 becomes 1.0.
				return new ColorPt((r/255), (g/255), (b/255));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}	
	
	/**
	 * Runs on renderObject's serving thread after the object is recorded; for adverts, replace
	 * removes every occurrence of the first matching prefix, so "App - Sports" becomes "Sports".
	 */
	public static void onAtexObjectServed(Context context, final AtexObject object)
	{
		if(object.isAdvert)
		{
			if(object.pubName.contains("App - "))
			{
				object.pubName = object.pubName.replace("App - ", "");
			}
			else if(object.pubName.contains("app - "))
			{
				object.pubName = object.pubName.replace("app - ", "");
			}
			
			
		}
	}
}
