/*
 * Checks that PDFUtils.makeDoublePage merges two one-page PDFs into a two-page spread that keeps
 * each page's link annotation. The call passes 2.pdf then 1.pdf, yet the spread has 1.pdf's page,
 * with the story link, first and 2.pdf's page, with link 4, second.
 */
package com.sollario.infinity.reader.tools;

import static org.junit.Assert.assertEquals;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import pdftron.PDF.PDFDoc;

public class PDFUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void spreadIsFirstPageThenOther() throws Exception {
		String spread = new File(tmp.getRoot(), "spread").getPath();
		// As VerticalFragment calls it: the second URL's file, the first URL's file, the output.
		PDFUtils.makeDoublePage("stubs/content/editions/pub1-2024-05-02/pages/2.pdf", "stubs/content/editions/pub1-2024-05-02/pages/1.pdf", spread);

		assertEquals(2, new PDFDoc(spread).getPageCount());
		try (PDDocument doc = PDDocument.load(new File(spread))) {
			assertEquals("http://www.example.com/story", uri(doc, 0));
			assertEquals("4", uri(doc, 1));
		}
	}

	private static String uri(PDDocument doc, int page) throws Exception {
		// Reads the first annotation of the page as a link with a URI action; the casts fail if a
		// page's link was lost or changed kind.
		PDAnnotationLink link = (PDAnnotationLink) doc.getPage(page).getAnnotations().get(0);
		return ((PDActionURI) link.getAction()).getURI();
	}
}
