package com.pririvel.healthtree.utils;

import android.content.BroadcastReceiver;

/**
 * Receiver for the Config.ADDRESS_INTENT broadcast sent when a new address has been saved.
 * Subclasses (FragmentSaveAddress) implement onReceive to refresh what they show.
 */
public abstract class AddressReciever extends BroadcastReceiver {
}
