/*
 * Groups the reader's callback interfaces, through which adapters, fragments and background tasks
 * report back to their owner.
 */
package com.sollario.infinity.reader;

import com.sollario.infinity.reader.objectified.Popover;
import com.sollario.readersdkv3.xml.links.PS_Link;

import java.util.ArrayList;

/**
 * Callback interfaces of the e-edition reader.
 */
public class Listeners
{
    /**
     * Receives a tapped link or a value handed over by page JavaScript.
     */
    public interface UriClickHandler
    {
        void handleUri(String uri);
    }

    public interface PDFChangeListener
    {
        void scaleChange();

        void moved();

        /** A single tap that no link consumed. */
        void tapped();
    }

    public interface PopoverLoadedListener
    {
        void loaded(Popover popover, int position);
    }

    public interface ThumbClickListener
    {
        /**
         * ThumbnailGroupAdapter passes the tapped row within its column and the group's index; the
         * column itself is not passed.
         */
        void pageClicked(int page, int pageGroup);
    }

    public interface TutorialClickListener
    {
        void toggleVisibility(boolean open);
    }

    public interface RenderingFinishedListener
    {
        void renderingFinished();
    }

    public interface GetPageLinksListener
    {
        void gotLinkObjects(ArrayList<PS_Link> links);
    }

    /**
     * Result of parsing an edition's page list: packet[0] the page groups, packet[1] a Boolean for
     * right-to-left, packet[2] the sections string or null.
     */
    public interface EditionParserListener
    {
        /**
         * EditionParser calls this on the UI thread.
         */
        void editionParsed(Object[] packet);

        /**
         * Called instead of editionParsed when the page list could not be parsed, so there is no
         * packet.
         */
        void failed();
    }
}
