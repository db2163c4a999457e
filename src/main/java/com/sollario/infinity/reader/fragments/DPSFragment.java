/*
 * Replaces the row count and row construction of HorizontalFragment so that each row of the
 * vertical pager combines the same row of every column. The shared settings of a row still come
 * from newPage.
 */
package com.sollario.infinity.reader.fragments;

import com.sollario.infinity.reader.objectified.ReaderPage;

import java.util.ArrayList;

/**
 * A double-page spread: its columns side by side, row by row. Each row is one VerticalFragment
 * given both pages' PDFs ("left,right"), which it merges into one spread, and both pages'
 * templates ("left,right"; a page without one gives "null").
 */
public class DPSFragment extends HorizontalFragment
{
    @Override
    protected int getRowCount()
    {
        // The tallest column sets the count; a shorter column simply adds nothing to rows past its
        // end, so columns of 3 and 2 pages give 3 rows.
        int rows = 0;
        for (ArrayList<ReaderPage> column : columns)
            rows = Math.max(rows, column.size());
        return rows;
    }

    @Override
    protected VerticalFragment makePage(int row)
    {
        String pdfUrl = "";
        String pid = "";
        String viewId = "";
        for (ArrayList<ReaderPage> column : columns)
        {
            if (row < column.size())
            {
                ReaderPage page = column.get(row);
                // Values are joined in column order, pdfUrl and viewId with a comma and pid with
                // an underscore: pids 4 and 5 give "4_5".
                pdfUrl += (pdfUrl.length() > 0 ? "," : "") + page.pdfUrl;
                pid += (pid.length() > 0 ? "_" : "") + page.pid;
                viewId += (viewId.length() > 0 ? "," : "") + page.viewId;
            }
        }

        VerticalFragment fragment = newPage(row);
        fragment.pdfUrl = pdfUrl;
        fragment.pid = pid;
        fragment.viewId = viewId;
        return fragment;
    }
}
