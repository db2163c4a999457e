package com.sollario.infinity.activities;

/**
 * A template screen shown as a lightbox on tablets: its theme (LightBoxTheme in the manifest)
 * dims the screen below, and with the "lightBox" extra the template's root is centred on it.
 */
public class LightBoxActivity extends InfinityActivity
{
}
