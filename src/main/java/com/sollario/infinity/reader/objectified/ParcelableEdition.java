/*
 * writeToParcel writes the eight strings in a fixed order and the Parcel constructor, called by
 * CREATOR, reads them back in that same order. The two sequences must stay in step: a field added
 * to one at a different place shifts every later field on reading. Null fields survive the trip,
 * since writeString and readString carry null.
 */
package com.sollario.infinity.reader.objectified;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Copy of an edition's fields that can travel inside an Intent.
 */
public class ParcelableEdition implements Parcelable
{
    public String date;
    public String editionguid;
    public String lastmodified;
    public String name;
    public String pages;
    public String pubguid;
    public String pubName;
    public String url;

    /**
     * The no-argument constructor lets callers fill the public fields directly.
     */
    public ParcelableEdition()
    {
    }

    protected ParcelableEdition(Parcel in)
    {
        date = in.readString();
        editionguid = in.readString();
        lastmodified = in.readString();
        name = in.readString();
        pages = in.readString();
        pubguid = in.readString();
        pubName = in.readString();
        url = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(date);
        dest.writeString(editionguid);
        dest.writeString(lastmodified);
        dest.writeString(name);
        dest.writeString(pages);
        dest.writeString(pubguid);
        dest.writeString(pubName);
        dest.writeString(url);
    }

    @Override
    public int describeContents()
    {
        // Zero because no file descriptors are written.
        return 0;
    }

    /**
     * Parcel finds the rebuilding code through a public static field with exactly this name.
     */
    public static final Creator<ParcelableEdition> CREATOR = new Creator<ParcelableEdition>()
    {
        @Override
        public ParcelableEdition createFromParcel(Parcel in)
        {
            return new ParcelableEdition(in);
        }

        @Override
        public ParcelableEdition[] newArray(int size)
        {
            return new ParcelableEdition[size];
        }
    };
}
