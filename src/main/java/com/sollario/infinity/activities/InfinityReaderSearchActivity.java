/*
 * Sends a typed or passed query to the search feed through PS_HttpRetrieverV25, lists one row per
 * hit and returns the tapped hit to the caller. showHits fills hits and the adapter's rows
 * together, so a row's position indexes the JSON hit behind it. The single extra row shown for an
 * empty answer sits past the end of hits.
 */
package com.sollario.infinity.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Search in an edition (extras "eGuid" and "query"). The server answers urls_readerSearch with a
 * JSON array of {"editionGuid", "editionName", "page" (1-based), "text"}. Tapping a hit in the
 * searched edition answers result 780 with its page's zero-based index "position" (page - 1); a
 * hit in another edition answers 781 with "position" and "EDITIONGUID".
 */
public class InfinityReaderSearchActivity extends BasicActivity
{
    protected String editionGuid;
    protected EditText queryField;
    protected ProgressBar loadingSpinner;
    protected ArrayList<JSONObject> hits = new ArrayList<>();
    protected ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (application == null)
            return;

        editionGuid = getIntent().getStringExtra("eGuid");

        queryField = (EditText) findViewById(R.id.readerSearch_query);
        loadingSpinner = (ProgressBar) findViewById(R.id.readerSearch_loadingSpinner);
        ListView results = (ListView) findViewById(R.id.readerSearch_results);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        results.setAdapter(adapter);
        results.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The "no results" line is not a hit.
                if (position >= hits.size())
                    return;

                JSONObject hit = hits.get(position);
                // A hit without "editionGuid" counts as one in the searched edition.
                String hitEdition = hit.optString("editionGuid", editionGuid);

                Intent data = new Intent();
                // Example: page 12 gives position 11, and a hit without "page" gives 0.
                data.putExtra("position", hit.optInt("page", 1) - 1);
                if (hitEdition.equals(editionGuid))
                {
                    setResult(780, data);
                }
                else
                {
                    data.putExtra("EDITIONGUID", hitEdition);
                    setResult(781, data);
                }
                finish();
            }
        });

        queryField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // IME_NULL covers the enter key of a hardware keyboard, which sends no search
                // action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL)
                {
                    // The query is trimmed but not checked, so an empty one is still sent.
                    search(v.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });

        String query = getIntent().getStringExtra("query");
        // A passed query is shown and searched at once, untrimmed; without one the screen waits
        // for input.
        if (query != null && query.length() > 0)
        {
            queryField.setText(query);
            search(query);
        }
    }

    protected void search(String query)
    {
        // URLEncoder.encode with a charset name throws a checked exception, hence the catch. Any
        // failure here is only printed, and no request is made.
        try
        {
            // The query is form-encoded, so "sea level" is sent as "sea+level".
            String url = getString(R.string.dns_root) + getString(R.string.urls_readerSearch)
                    .replace("{EGUID}", editionGuid).replace("{QUERY}", URLEncoder.encode(query, "UTF-8"));

            loadingSpinner.setVisibility(View.VISIBLE);
            // saveToFile is false, so answers are never written to disk and there is nothing to
            // promote with fileParsedCorrectly.
            new PS_HttpRetrieverV25(this, url, "feeds", false, new PS_HttpRetrieverV25.HttpRetrieverListenerV25()
            {
                @Override
                public void finished(String result, boolean fromCache)
                {
                    showHits(result);
                }

                @Override
                public void failed(DownloaderException ex)
                {
                    // A failed request is shown as an empty answer, which ends in the no-results
                    // row.
                    showHits("[]");
                }

                @Override
                public void cancelled()
                {
                }
            }).execute();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void showHits(String result)
    {
        loadingSpinner.setVisibility(View.GONE);
        // Both lists are cleared together so that their indexes stay aligned.
        hits.clear();
        adapter.clear();
        try
        {
            JSONArray array = new JSONArray(result);
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject hit = array.getJSONObject(i);
                hits.add(hit);
                // Rows from other editions are prefixed with the edition's name. Example:
                // {"editionName":"Weekend","page":4,"text":"..."} gives "Weekend ", then the
                // readerSearch_page string for 4, two spaces and the text.
                String edition = hit.optString("editionGuid", editionGuid).equals(editionGuid) ? "" : hit.optString("editionName") + " ";
                adapter.add(edition + getString(R.string.readerSearch_page, hit.optInt("page", 1)) + "  " + hit.optString("text"));
            }
        }
        catch (Exception ex)
        {
            // A malformed element stops the loop, and the hits read before it stay listed.
            ex.printStackTrace();
        }

        // An empty or unreadable answer leaves hits empty and shows only the
        // readerSearch_noResults row.
        if (hits.isEmpty())
            adapter.add(getString(R.string.readerSearch_noResults));
    }

    @Override
    protected int getLayout()
    {
        return R.layout.activity_reader_search;
    }
}
