/*
 * Holds one PDFBox helper that joins the pages of two PDF files into one spread file.
 */
package com.sollario.infinity.reader.tools;

import android.text.TextUtils;

import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * PDF file helpers of the reader.
 */
public class PDFUtils
{
    /**
     * Writes outPath as the document of firstPagePath followed by the one of otherPagePath; an
     * empty otherPagePath gives the first document alone. Both inputs are read into memory first,
     * so outPath may be one of them.
     */
    public static void makeDoublePage(String otherPagePath, String firstPagePath, String outPath) throws IOException
    {
        // Reading the bytes first means no input file is still being read when outPath is written
        // over it.
        PDDocument spread = PDDocument.load(Files.readAllBytes(new File(firstPagePath).toPath()));
        PDDocument other = null;
        try
        {
            // TextUtils.isEmpty treats null as empty too.
            if (!TextUtils.isEmpty(otherPagePath))
            {
                other = PDDocument.load(Files.readAllBytes(new File(otherPagePath).toPath()));
                // The other document's pages are appended after those of firstPagePath, so the
                // argument order decides the page order.
                new PDFMergerUtility().appendDocument(spread, other);
            }
            spread.save(outPath);
        }
        finally
        {
            // Both documents are closed even when loading the second or saving fails.
            spread.close();
            if (other != null)
            {
                other.close();
            }
        }
    }
}
