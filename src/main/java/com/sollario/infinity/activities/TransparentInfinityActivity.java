package com.sollario.infinity.activities;

/**
 * A template screen over the one below it: its theme (TransparentTheme in the manifest) has a
 * see-through window, so only the template's own views show.
 */
public class TransparentInfinityActivity extends InfinityActivity
{
}
