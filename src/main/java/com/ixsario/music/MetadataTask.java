package com.ixsario.music;

import android.os.AsyncTask;

/**
 * A background lookup of what the track info dialog shows. The activity keeps the running one
 * under this type so that it can cancel it whatever kind of track it is for; a cancelled task
 * reports nothing, as AsyncTask then skips onPostExecute.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
