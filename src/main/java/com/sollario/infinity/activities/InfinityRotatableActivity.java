/*
 * Overrides setRotationLock with an empty body, so the base class's lock is never applied;
 * everything else comes from InfinityActivity.
 */
package com.sollario.infinity.activities;

/**
 * A template screen that follows the device's rotation on every device, instead of the portrait
 * lock BasicActivity applies to devices that are not extra-large tablets.
 */
public class InfinityRotatableActivity extends InfinityActivity
{
    @Override
    protected void setRotationLock()
    {
    }
}
