package com.sollario.infinity.reader.fragments;

import com.sollario.infinity.reader.objectified.ReaderPage;

import java.util.ArrayList;

/**
 * A double-page spread: its columns side by side, row by row. Each row is one VerticalFragment
 * given both pages' PDFs ("left,right"), which it merges into one spread.
 */
public class DPSFragment extends HorizontalFragment
{
    @Override
    protected int getRowCount()
    {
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
        for (ArrayList<ReaderPage> column : columns)
        {
            if (row < column.size())
            {
                ReaderPage page = column.get(row);
                pdfUrl += (pdfUrl.length() > 0 ? "," : "") + page.pdfUrl;
                pid += (pid.length() > 0 ? "_" : "") + page.pid;
            }
        }

        VerticalFragment fragment = newPage(row);
        fragment.pdfUrl = pdfUrl;
        fragment.pid = pid;
        return fragment;
    }
}
