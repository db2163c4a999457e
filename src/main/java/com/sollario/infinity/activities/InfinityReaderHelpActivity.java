/*
 * Shows the reader's help layout and closes it when its root view is tapped.
 */
package com.sollario.infinity.activities;

import android.os.Bundle;
import android.view.View;

import com.sollario.infinity.R;

/**
 * The reader's first-run tutorial: one screen of hints; a tap anywhere closes it.
 */
public class InfinityReaderHelpActivity extends BasicActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        View root = findViewById(R.id.readerHelp_root);
        // Without a readerHelp_root view in the layout, no tap listener is set and no tap closes
        // the screen.
        if (root != null)
        {
            root.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finish();
                }
            });
        }
    }

    @Override
    protected int getLayout()
    {
        return R.layout.activity_reader_help;
    }
}
