/*
 * Shows the page numbers passed in the "pagesBundle" extra as a grid and returns the tapped cell's
 * index to the caller, finishing at once. A missing bundle or list gives an empty grid rather than
 * a crash.
 */
package com.sollario.infinity.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.sollario.infinity.R;

import java.util.ArrayList;

/**
 * Grid of an edition's pages (extra "pagesBundle" with "eGuid" and "pages", the page numbers in
 * reading order), one cell per page labelled with its number. Tapping one answers result 780
 * with its zero-based "position" in that order.
 */
public class InfinityPagesActivity extends BasicActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Nothing is set up when the base class has left application unset.
        if (application == null)
            return;

        Bundle pagesBundle = getIntent().getBundleExtra("pagesBundle");
        ArrayList<String> pages = pagesBundle != null ? pagesBundle.getStringArrayList("pages") : null;
        if (pages == null)
            pages = new ArrayList<>();

        GridView grid = (GridView) findViewById(R.id.pages_grid);
        // Each label is the string as passed, and cells follow the list order, so a cell's
        // position is its index in "pages".
        grid.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, pages));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent data = new Intent();
                data.putExtra("position", position);
                // InfinityReaderSearchActivity uses the same code 780, with the same "position"
                // extra, for a hit in the current edition.
                setResult(780, data);
                finish();
            }
        });
    }

    @Override
    protected int getLayout()
    {
        return R.layout.activity_pages;
    }
}
