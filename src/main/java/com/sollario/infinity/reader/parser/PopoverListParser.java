/*
 * Builds one PopoverStub per element in feed order; url is required, so a single element without
 * one makes the whole result null.
 */
package com.sollario.infinity.reader.parser;

import com.sollario.infinity.reader.objectified.PopoverStub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Parses an edition's popover list: a JSON array of {"url", "parentPageNumber"}.
 */
public class PopoverListParser
{
    /** Null when the text is not such a list. */
    public static ArrayList<PopoverStub> parsePopoverList(String json)
    {
        try
        {
            JSONArray array = new JSONArray(json);
            ArrayList<PopoverStub> stubs = new ArrayList<PopoverStub>();
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject item = array.getJSONObject(i);
                PopoverStub stub = new PopoverStub();
                stub.url = item.getString("url");
                // optInt gives 0 for a missing or non-numeric parentPageNumber.
                stub.parentPageNumber = item.optInt("parentPageNumber");
                stubs.add(stub);
            }
            return stubs;
        }
        catch (Exception ex)
        {
            return null;
        }
    }
}
