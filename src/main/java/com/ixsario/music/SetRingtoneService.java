package com.ixsario.music;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON ([sounds] issue fills it). */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
