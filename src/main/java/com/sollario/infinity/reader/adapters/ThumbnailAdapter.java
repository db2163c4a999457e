/*
 * Builds the rows of one thumbnail column for a ListView. Each row is a fixed-size white image
 * above a page label, and the selected row can be tinted. The image comes from a file under
 * rootDir when one exists, and otherwise from the Volley ImageLoader.
 */
package com.sollario.infinity.reader.adapters;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.infinity.utils.StaticUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The thumbnails of one column, top to bottom. A thumbnail is read from rootDir + md5(url) when
 * the page images have been downloaded there, otherwise fetched from its URL.
 */
public class ThumbnailAdapter extends BaseAdapter
{
    public ArrayList<ReaderPage> pages;
    /**
     * Must have an entry for every page, since getView reads labels[position].
     */
    public String[] labels;
    /** Highlighted row, when highlightColour is set. */
    public int selectedItem;
    /** Null when this column is not in the current group. */
    public String highlightColour;
    public ImageLoader imageLoader;
    /**
     * Joined to the file name with no separator, so it has to end with one.
     */
    public String rootDir;

    @Override
    public int getCount()
    {
        return pages == null ? 0 : pages.size();
    }

    @Override
    public Object getItem(int position)
    {
        return pages.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // convertView is not reused: a new row is built on every call.
        float density = parent.getResources().getDisplayMetrics().density;

        LinearLayout layout = new LinearLayout(parent.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) (4 * density);
        layout.setPadding(padding, padding, padding, padding);

        ImageView imageView = new ImageView(parent.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(Color.WHITE);
        // The image is 72 by 96 dp; at density 2 that is 144 by 192 pixels.
        layout.addView(imageView, new LinearLayout.LayoutParams((int) (72 * density), (int) (96 * density)));

        TextView label = new TextView(parent.getContext());
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.WHITE);
        label.setText(labels[position]);
        layout.addView(label);

        if (highlightColour != null && position == selectedItem)
        {
            // A colour string that Color.parseColor rejects leaves the row untinted instead of
            // failing.
            try
            {
                layout.setBackgroundColor(Color.parseColor(highlightColour));
            }
            catch (IllegalArgumentException ia)
            {
            }
        }

        String url = pages.get(position).thumbnailUrl;
        // An empty or null URL leaves the image white.
        if (StaticUtils.isNotEmptyOrNull(url))
        {
            File local = new File(rootDir + StaticUtils.makeMd5(url));
            // A local file is decoded on the calling thread. Without a file and without an
            // imageLoader the image stays white.
            if (local.exists())
                imageView.setImageBitmap(BitmapFactory.decodeFile(local.getPath()));
            else if (imageLoader != null)
                imageLoader.get(url, ImageLoader.getImageListener(imageView, 0, 0));
        }

        return layout;
    }
}
