package com.mivorio.dev130378.app175220;

import android.os.AsyncTask;

/**
 * A screen's pending cache task: background work on the screen's cache records.
 */
public abstract class CacheTask extends AsyncTask<Object, Void, Boolean> {
}
