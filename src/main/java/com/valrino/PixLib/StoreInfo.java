/*
 * Builds ACTION_VIEW intents for market: URIs, one for the game's details page and one for a
 * publisher search, then either checks that an installed app can handle them or starts them. The
 * can methods let callers hide links that would lead nowhere, and open still catches
 * ActivityNotFoundException.
 */
package com.valrino.PixLib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valrino.PathPixLib.PPApplication;

/** Links to the app store: the game's page (rate, buy) and the maker's catalogue (browse). */
public class StoreInfo {
    private final String storeId;
    private final String browseId;

    private StoreInfo(String storeId, String browseId) {
        this.storeId = storeId;
        this.browseId = browseId;
    }

    public static StoreInfo create(String storeName, String storeId, String browseId) {
        return new StoreInfo(storeId, browseId);
    }

    private Intent detailsIntent() {
        // Rating and buying both open this details page for storeId.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + storeId));
    }

    private Intent browseIntent() {
        // pub: limits the search to the publisher given by browseId.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + browseId));
    }

    private static boolean resolves(Intent intent) {
        Context context = PPApplication.getInstance();
        // Without the application instance the answer is false, so a link is offered only after
        // its intent resolved.
        return context != null && intent.resolveActivity(context.getPackageManager()) != null;
    }

    private static void open(Activity owner, Intent intent) {
        try {
            owner.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No store app: the link does nothing.
        }
    }

    public boolean canBrowse() {
        return resolves(browseIntent());
    }

    public void browse(Activity owner) {
        open(owner, browseIntent());
    }

    public boolean canRate() {
        return resolves(detailsIntent());
    }

    public void rate(Activity owner, Object extra) {
        open(owner, detailsIntent());
    }

    public boolean canBuy() {
        return resolves(detailsIntent());
    }

    /** Opens the store page of the full game; nothing is granted here. */
    public void buy(Activity owner, Object extra) {
        open(owner, detailsIntent());
    }
}
