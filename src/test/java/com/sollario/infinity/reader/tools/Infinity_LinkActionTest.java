/*
 * Checks what InfinityToolManager does when a link on a V3_PDFViewCtrl page is tapped: a bare page
 * number jumps through the reader fragment, web and mail URIs start activities, and go-to actions
 * move the view to their page. show wires the tool manager to an anonymous ReaderFragment that
 * records jumps in jumpedTo and forwards startActivity to the activity, where Robolectric records
 * the intents. PDFs come from the stub edition or are built with PDFBox, each with one link over
 * the top-left 200 x 100 units, which tapLinkOf taps at its centre.
 */
package com.sollario.infinity.reader.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.reader.fragments.ReaderFragment;
import com.sollario.readersdkv3.activities.sections.reader.V3_PDFViewCtrl;

import org.apache.pdfbox.pdmodel.PDDestinationNameTreeNode;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

import pdftron.PDF.PDFDoc;

@RunWith(RobolectricTestRunner.class)
public class Infinity_LinkActionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set by the fake reader's findAndJumpToPage; null until a page-number link is tapped.
	 */
	private String jumpedTo;
	/**
	 * Replaced on every show call, so a test that shows two pages reads intents from the latest
	 * activity.
	 */
	private FragmentActivity activity;
	private V3_PDFViewCtrl view;

	@Test
	public void pageNumberLinkJumpsToThatPage() throws Exception {
		show("stubs/content/editions/pub1-2024-05-02/pages/2.pdf");
		tapLinkOf(1);
		// The stub page 2 has a link whose URI is just 4, which is handed on as a page number, not
		// opened.
		assertEquals("4", jumpedTo);
	}

	@Test
	public void webLinkOpensTheAddress() throws Exception {
		show("stubs/content/editions/pub1-2024-05-02/pages/1.pdf");
		tapLinkOf(1);
		// Robolectric keeps the activities started on this activity, and getNextStartedActivity
		// takes the earliest one not yet taken.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://www.example.com/story", opened.getDataString());
	}

	@Test
	public void mailLinkMailsItsAddressAndAWebLinkWithAnAtSignOpensIt() throws Exception {
		showUriLink("mailto:news@example.com");
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mailto scheme is dropped; the bare address goes into EXTRA_EMAIL of an ACTION_SEND
		// intent.
		assertArrayEquals(new String[] {"news@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// An http URI containing @ still opens as a web page, so the mail case is not chosen by
		// the @ alone.
		showUriLink("http://www.example.com/@news");
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.example.com/@news", web.getDataString());
	}

	/** Shows a page whose link has the URI, and taps it. */
	private void showUriLink(String uri) throws Exception {
		// tmp.newFile creates an empty file that doc.save then overwrites; one 400 x 600 page is
		// enough for one link.
		File pdf = tmp.newFile();
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage(new PDRectangle(400, 600)));
			PDActionURI action = new PDActionURI();
			action.setURI(uri);
			addLink(doc.getPage(0), action);
			doc.save(pdf);
		}
		show(pdf.getPath());
		tapLinkOf(1);
	}

	@Test
	public void goToLinksShowTheirPageWhetherExplicitOrNamed() throws Exception {
		File pdf = tmp.newFile("goto.pdf");
		try (PDDocument doc = new PDDocument()) {
			for (int i = 0; i < 3; i++)
				doc.addPage(new PDPage(new PDRectangle(400, 600)));
			// Page 1 links to page 2 by an explicit fit destination; page 2 links to page 3
			// through the name chapter2, registered in the catalog's Dests name tree so it can be
			// resolved.
			PDPageDestination page2 = new PDPageFitDestination();
			page2.setPage(doc.getPage(1));
			PDPageDestination page3 = new PDPageFitDestination();
			page3.setPage(doc.getPage(2));
			PDDestinationNameTreeNode dests = new PDDestinationNameTreeNode();
			dests.setNames(Collections.singletonMap("chapter2", page3));
			PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
			names.setDests(dests);
			doc.getDocumentCatalog().setNames(names);
			addGoTo(doc.getPage(0), page2);
			addGoTo(doc.getPage(1), new PDNamedDestination("chapter2"));
			doc.save(pdf);
		}
		show(pdf.getPath());
		tapLinkOf(1);
		// After the jump the target page's left edge is at screen x 0, which is how the test tells
		// that page 2, and later page 3, is shown.
		assertEquals(0, view.convPagePtToScreenPt(0, 0, 2)[0], 0);
		tapLinkOf(2);
		assertEquals(0, view.convPagePtToScreenPt(0, 0, 3)[0], 0);
	}

	/** A link at the top left 200 x 100 units of the page to the destination. */
	private static void addGoTo(PDPage page, PDDestination destination) {
		PDActionGoTo goTo = new PDActionGoTo();
		goTo.setDestination(destination);
		addLink(page, goTo);
	}

	/** A link at the top left 200 x 100 units of the page with the action. */
	private static void addLink(PDPage page, PDAction action) {
		PDAnnotationLink link = new PDAnnotationLink();
		// PDRectangle takes lower-left x and y, then width and height: 0, 500, 200, 100 covers x
		// 0..200 and y 500..600, the top of a page 600 high. setAnnotations replaces any
		// annotations the page had.
		link.setRectangle(new PDRectangle(0, 500, 200, 100));
		link.setAction(action);
		page.setAnnotations(Collections.<PDAnnotation>singletonList(link));
	}

	/** Shows the PDF in a reader page view. */
	private void show(String pdf) throws Exception {
		activity = Robolectric.setupActivity(FragmentActivity.class);
		view = new V3_PDFViewCtrl(activity);
		activity.setContentView(view);
		view.setDoc(new PDFDoc(pdf));
		// Idling lets the view lay out the document before page points are converted to screen
		// points.
		shadowOf(Looper.getMainLooper()).idle();

		ReaderFragment reader = new ReaderFragment() {
			@Override
			public void findAndJumpToPage(String pageNum) {
				jumpedTo = pageNum;
			}

			@Override
			public void startActivity(Intent intent) {
				activity.startActivity(intent);
			}
		};
		// The fake fragment gets the running application, which the cast requires to be an
		// InfinityApplication.
		reader.application = (InfinityApplication) activity.getApplication();
		view.setToolManager(new InfinityToolManager(view, reader));
	}

	/** Taps the link of the page (top-left 200 x 100 units). */
	private void tapLinkOf(int pageNumber) {
		// 100, 550 is the centre of the link rectangle, converted for the given page so the tap
		// lands wherever that page is on screen.
		double[] at = view.convPagePtToScreenPt(100, 550, pageNumber);
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (float) at[0], (float) at[1], 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, (float) at[0], (float) at[1], 0));
	}
}
