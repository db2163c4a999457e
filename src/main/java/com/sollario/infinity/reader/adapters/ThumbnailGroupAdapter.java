/*
 * Builds the thumbnail strip, with one item per page group, each item made of ListViews filled by
 * ThumbnailAdapter. makeColumn numbers a column's pages by counting every page before it in
 * reading order, sets the highlight colour only for the selected group, and reports taps through
 * pageClickListener with the row and the group index.
 */
package com.sollario.infinity.reader.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.toolbox.ImageLoader;
import com.sollario.infinity.R;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.objectified.ReaderPage;

import java.util.ArrayList;

/**
 * Thumbnail strip: one item per page group. A group's item is a ListView of its column, or in
 * double-paged mode a pair of ListViews (thumbnails_listView_left/_right). A tap on a thumbnail
 * reports its row and group.
 */
public class ThumbnailGroupAdapter extends BaseAdapter
{
    public String highlightColour;
    public Listeners.ThumbClickListener pageClickListener;
    public boolean rightToLeftReader;
    public ImageLoader mLocalImageLoader;
    public String rootDir;
    /** True: label thumbnails with the pages' own numbers; false: count pages in reading order. */
    public boolean usePageNumsFromPageGroups;
    public ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups;
    public boolean isDoublePaged;
    public String[] sections;
    public int selectedGroup;

    @Override
    public int getCount()
    {
        return pageGroups == null ? 0 : pageGroups.size();
    }

    @Override
    public Object getItem(int position)
    {
        return pageGroups.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ArrayList<ArrayList<ReaderPage>> group = pageGroups.get(position);

        // Single-paged groups show only their first column.
        if (!isDoublePaged)
            return makeColumn(parent, position, 0);

        LinearLayout layout = new LinearLayout(parent.getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        View left = makeColumn(parent, position, 0);
        left.setId(R.id.thumbnails_listView_left);
        layout.addView(left);
        // A group with one column, such as the first group in double-paged layout, gets no right
        // list.
        if (group.size() > 1)
        {
            View right = makeColumn(parent, position, 1);
            right.setId(R.id.thumbnails_listView_right);
            layout.addView(right);
        }
        return layout;
    }

    protected ListView makeColumn(ViewGroup parent, final int position, int columnIndex)
    {
        ArrayList<ReaderPage> column = pageGroups.get(position).get(columnIndex);

        // Pages before this column in reading order; right-to-left groups run backwards.
        int number = 1;
        // Example with groups [[a]], [[b],[c]], [[d]] of one page each: group 1 column 1 counts a
        // and b left-to-right, or d and b right-to-left, giving 3 either way. Group 0 starts at 1
        // left-to-right but at 4 right-to-left.
        for (int i = 0; i < pageGroups.size(); i++)
        {
            for (int c = 0; c < pageGroups.get(i).size(); c++)
            {
                if ((rightToLeftReader ? i > position : i < position) || (i == position && c < columnIndex))
                    number += pageGroups.get(i).get(c).size();
            }
        }

        ThumbnailAdapter adapter = new ThumbnailAdapter();
        adapter.pages = column;
        adapter.labels = new String[column.size()];
        for (int i = 0; i < column.size(); i++)
            adapter.labels[i] = usePageNumsFromPageGroups ? column.get(i).pageNum : Integer.toString(number + i);
        // Only the selected group gets a colour. selectedItem is left at 0 here, so the top row of
        // each of its columns is the one tinted.
        adapter.highlightColour = position == selectedGroup ? highlightColour : null;
        adapter.imageLoader = mLocalImageLoader;
        adapter.rootDir = rootDir;

        ListView listView = new ListView(parent.getContext());
        // The width wraps the thumbnails and the height fills the item.
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setDivider(null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int row, long id)
            {
                // position is captured from makeColumn, so both lists of a pair report the same
                // group index.
                if (pageClickListener != null)
                    pageClickListener.pageClicked(row, position);
            }
        });
        return listView;
    }
}
