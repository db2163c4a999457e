/*
 * parsePopover keeps the whole HTML as the body and takes details from meta tags matched by META,
 * a later tag of the same name overwriting an earlier one. parseAssetsList reads a separate JSON
 * array of strings. Both return null instead of throwing when the text is of the wrong kind.
 */
package com.sollario.infinity.reader.parser;

import com.sollario.infinity.reader.objectified.Popover;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses popover files. A popover is an HTML page carrying its details in meta tags
 * (headline, author, shareLink, parentPage); the whole page is its body.
 */
public class PopoverParser
{
    /**
     * name must come before content and both values must be in double quotes; tags written
     * otherwise are not matched. Group 1 is the name, group 2 the content.
     */
    protected static final Pattern META = Pattern.compile(
            "<meta\\s+name=\"([^\"]*)\"\\s+content=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    /** Null when the text is not an HTML page. */
    public static Popover parsePopover(String html)
    {
        // A case-insensitive substring test for "<html", not a full parse.
        if (html == null || !html.toLowerCase().contains("<html"))
        {
            return null;
        }
        Popover popover = new Popover();
        popover.body = html;
        Matcher matcher = META.matcher(html);
        while (matcher.find())
        {
            String value = matcher.group(2);
            // Names are compared case-sensitively even though the pattern ignores case, so a tag
            // named "Headline" is skipped, as is any unknown name.
            switch (matcher.group(1))
            {
                case "headline":
                    popover.headline = value;
                    break;
                case "author":
                    popover.author = value;
                    break;
                case "shareLink":
                    popover.shareLink = value;
                    break;
                case "parentPage":
                    try
                    {
                        // A non-numeric parentPage leaves it at 0 while the remaining tags are
                        // still read.
                        popover.parentPage = Integer.parseInt(value);
                    }
                    catch (NumberFormatException ex)
                    {
                        ex.printStackTrace();
                    }
                    break;
            }
        }
        return popover;
    }

    /** The asset list is a JSON array of URLs; null when the text is not one. */
    public static ArrayList<String> parseAssetsList(String json)
    {
        try
        {
            JSONArray array = new JSONArray(json);
            ArrayList<String> urls = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++)
            {
                urls.add(array.getString(i));
            }
            return urls;
        }
        catch (Exception ex)
        {
            // Any failure gives null, never a partial list.
            return null;
        }
    }
}
