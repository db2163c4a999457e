/*
 * Turns the edition page list JSON into the nested lists the reader pages through, on a background
 * thread. doInBackground indexes the pages by number, then builds columns from the groups array
 * while noting where each section starts, then packs the columns into groups; any parse error
 * yields null. onPostExecute hands the packet, or the failure, to the listener.
 */
package com.sollario.infinity.reader.concurrent;

import android.os.AsyncTask;

import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.objectified.ReaderPage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parses an edition's page list (urls_editionPages) off the UI thread:
 * {"rightToLeft":false,"pages":[{"number":1,"section":"News","pdf":"url","thumbnail":"url",
 * "template":"viewId"}],"groups":[[1],[2,3],[4]]}; a page's optional "template" is the view id of
 * the template shown over it. Each entry of "groups" is one column, listing the page numbers
 * stacked in it from top to bottom. The listener gets, on the UI thread, packet[0] the groups
 * (groups of columns of pages; one column per group, or with isDoublePaged [0],[1,2],[3,4],...),
 * packet[1] the right-to-left flag and packet[2] the sections as "name:firstColumnIndex|..." or
 * null.
 */
public class EditionParser extends AsyncTask<String, Void, Object[]>
{
    /**
     * Must be set before execute, since it decides whether columns are paired.
     */
    public boolean isDoublePaged;
    public Listeners.EditionParserListener listener;

    @Override
    protected Object[] doInBackground(String... params)
    {
        try
        {
            // params[0] is the page list JSON text itself.
            JSONObject root = new JSONObject(params[0]);

            // Keyed by page number; a repeated number keeps the last entry.
            HashMap<Integer, ReaderPage> pages = new HashMap<>();
            HashMap<Integer, String> pageSections = new HashMap<>();
            JSONArray pageArray = root.getJSONArray("pages");
            for (int i = 0; i < pageArray.length(); i++)
            {
                JSONObject object = pageArray.getJSONObject(i);
                int number = object.getInt("number");

                ReaderPage page = new ReaderPage();
                page.pageNum = Integer.toString(number);
                page.pid = page.pageNum;
                page.pdfUrl = object.optString("pdf");
                page.thumbnailUrl = object.optString("thumbnail");
                // viewId stays null when there is no template, while pdf, thumbnail and section
                // fall back to empty strings.
                page.viewId = object.optString("template", null);
                pages.put(number, page);
                pageSections.put(number, object.optString("section"));
            }

            ArrayList<ArrayList<ReaderPage>> columns = new ArrayList<>();
            StringBuilder sections = new StringBuilder();
            String lastSection = "";
            JSONArray groupArray = root.getJSONArray("groups");
            for (int i = 0; i < groupArray.length(); i++)
            {
                JSONArray numbers = groupArray.getJSONArray(i);
                ArrayList<ReaderPage> column = new ArrayList<>();
                for (int j = 0; j < numbers.length(); j++)
                {
                    // Numbers without a page entry are skipped, and a column left empty is
                    // dropped, so column indices count only non-empty columns.
                    ReaderPage page = pages.get(numbers.getInt(j));
                    if (page != null)
                        column.add(page);
                }

                if (column.size() > 0)
                {
                    // A section starts at the column whose top page names a new section.
                    String section = pageSections.get(Integer.parseInt(column.get(0).pageNum));
                    // Pages with no section never start one, and a column that continues the last
                    // section adds nothing. For example, top sections News, News, Sport, News give
                    // News:0|Sport:2|News:3.
                    if (!section.equals("") && !section.equals(lastSection))
                    {
                        if (sections.length() > 0)
                            sections.append("|");
                        sections.append(section).append(":").append(columns.size());
                        lastSection = section;
                    }

                    columns.add(column);
                }
            }

            ArrayList<ArrayList<ArrayList<ReaderPage>>> groups = new ArrayList<>();
            ArrayList<ArrayList<ReaderPage>> group = new ArrayList<>();
            int length = columns.size();
            for (int i = 0; i < length; i++)
            {
                // With five columns in double-paged mode, groups close at i = 0, 2 and 4, giving
                // [c0], [c1, c2], [c3, c4]. With four columns, the last-column check closes [c3]
                // alone.
                group.add(columns.get(i));

                // Spreads: the first column stands alone, later ones are paired, the last closes.
                if (!isDoublePaged || i % 2 == 0 || i == length - 1)
                {
                    groups.add(group);
                    group = new ArrayList<>();
                }
            }

            // A missing rightToLeft reads as false, and having no sections at all gives null
            // rather than an empty string.
            return new Object[]{groups, root.optBoolean("rightToLeft"), sections.length() > 0 ? sections.toString() : null};
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // null tells onPostExecute to call failed.
        return null;
    }

    @Override
    protected void onPostExecute(Object[] packet)
    {
        // Runs on the UI thread; without a listener the result is dropped.
        if (listener == null)
            return;

        if (packet != null)
            listener.editionParsed(packet);
        else
            listener.failed();
    }
}
