package com.melvilia.dupahit;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups. An activity keeps the running one in a field and cancels it
 * with cancel(true); a cancelled task makes no callback.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
