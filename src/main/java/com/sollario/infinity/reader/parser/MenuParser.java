/*
 * Turns each array element into a CustomMenuItem or a subclass chosen by its action, matched
 * without regard to case, and returns them in feed order. Every key is read with optString, so a
 * missing key gives an empty string and never rejects an item. Only text that is not a JSON array,
 * or an element that is not an object, fails the whole parse.
 */
package com.sollario.infinity.reader.parser;

import com.sollario.infinity.reader.objectified.CustomLoadViewMenuItem;
import com.sollario.infinity.reader.objectified.CustomMenuItem;
import com.sollario.infinity.reader.objectified.CustomSectionJumpMenuItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the reader's custom menu feed (urls_customReaderMenu): a JSON array of
 * {"title", "action"} objects; "jumpToSection" items add "pageNumber", "loadView" items add
 * "viewId" and "presentationStyle".
 */
public class MenuParser
{
    /**
     * Returns null when the feed cannot be read.
     */
    public static ArrayList<CustomMenuItem> parseCustomMenu(String feed)
    {
        try
        {
            JSONArray array = new JSONArray(feed);
            ArrayList<CustomMenuItem> items = new ArrayList<>();

            for (int i = 0; i < array.length(); i++)
            {
                JSONObject object = array.getJSONObject(i);
                // A missing action becomes "" and falls through to a plain item.
                String action = object.optString("action");

                CustomMenuItem item;
                // "JumpToSection" and "jumptosection" both give a section item.
                if (action.equalsIgnoreCase("jumpToSection"))
                {
                    CustomSectionJumpMenuItem sectionItem = new CustomSectionJumpMenuItem();
                    sectionItem.pageNumber = object.optString("pageNumber");
                    item = sectionItem;
                }
                else if (action.equalsIgnoreCase("loadView"))
                {
                    CustomLoadViewMenuItem viewItem = new CustomLoadViewMenuItem();
                    viewItem.viewId = object.optString("viewId");
                    viewItem.presentationStyle = object.optString("presentationStyle");
                    item = viewItem;
                }
                else
                {
                    item = new CustomMenuItem();
                }

                item.title = object.optString("title");
                // action keeps the feed's own spelling and case, not the matched constant.
                item.action = action;
                items.add(item);
            }

            return items;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // A failure in any element discards the items already read, so the result is all or null.
        return null;
    }
}
