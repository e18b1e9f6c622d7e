package com.ixsario.music;

import android.os.AsyncTask;

/** SKELETON ([info] issue fills it). */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
