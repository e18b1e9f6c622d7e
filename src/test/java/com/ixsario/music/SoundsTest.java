/*
 * Drives the activity's context menu to set tracks as the alarm, ringtone or notification sound,
 * then checks the result through RingtoneManager's defaults and the MediaStore rows behind them.
 * Every test starts offline, with external storage mounted and the storage permission granted.
 * choose() selects a menu group and row and then settles the Host, so any service the choice
 * starts has finished before the assertions run. The permission tests answer the app by hand:
 * write-settings through the app-ops mode plus a result from the settings screen, and storage
 * through a result shaped like the system grant screen's.
 */
package com.ixsario.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.Button;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SoundsTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Host host;
    private Audio588098 activity;

    @Before
    public void startOffline() throws Exception {
        host = new Host();
        // A null active network means the app sees no connection.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Granted up front so a choice goes straight to copying; the storage test denies it again.
        shadowOf(host.app).grantPermissions(STORAGE);
        activity = host.start();
    }

    @Test
    public void eachChoiceCopiesTheTrackIntoItsFolderAndMakesItTheDefault() throws Exception {
        // Group 3 is the alarm and row 0 is the asset track, whose bytes equal assets/chime.wav.
        choose(3, 0);
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "is_alarm", asset("chime.wav"));
        // Group 1 is the ringtone; row 1 is the file track, compared with the bytes of the local
        // copy under stubs/www/media.
        choose(1, 1);
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "is_ringtone",
                Files.readAllBytes(new File("stubs/www/media/track1.wav").toPath()));

        // a downloaded track is copied from its cache file, not fetched again
        AudioCacheMap cache = new AudioCacheMap(null);
        // Points row 1's URI at a pinned cache file and registers that map under the cache name
        // the app reads.
        String uri = "http://localhost:8089/media/track1.wav";
        cache.setPath(uri, cache.generateFileName(uri));
        cache.setPinned(uri, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        new File(cache.getCacheDirectory()).mkdirs();
        // Three bytes unlike the real track, so a match proves the copy came from the cache file.
        Files.write(new File(cache.getFilePath(uri)).toPath(), new byte[] {1, 2, 3});
        choose(2, 1);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "is_notification", new byte[] {1, 2, 3});
    }

    @Test
    public void withoutWriteSettingsTheGrantScreenIsAskedAndOnlyAGrantRetries() throws Exception {
        // Sets the write-settings app op to errored, so the choice should first ask to open the
        // settings grant screen.
        setCanWrite(false);
        choose(3, 0);
        ShadowActivity.IntentForResult opened = confirmAndGetScreen();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, opened.intent.getAction());
        // The screen is opened for this app's own package.
        assertEquals(Uri.parse("package:com.ixsario.music"), opened.intent.getData());
        assertEquals(50, opened.requestCode);
        shadowOf(activity).receiveResult(opened.intent, 0, null);   // still refused: dropped
        setCanWrite(true);
        shadowOf(activity).receiveResult(opened.intent, 0, null);   // nothing pending any more
        host.settle();
        // Neither result set the alarm, because the choice had already been dropped.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

        setCanWrite(false);
        choose(3, 0);
        opened = confirmAndGetScreen();
        setCanWrite(true);
        // The result code is 0 even here, so the choice is carried out because the permission is
        // held when the result arrives, not because of the result code.
        shadowOf(activity).receiveResult(opened.intent, 0, null);
        host.settle();
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "is_alarm", asset("chime.wav"));
    }

    @Test
    public void withoutStorageThePermissionIsRequestedThenTheChoiceCarriedOut() throws Exception {
        shadowOf(host.app).denyPermissions(STORAGE);
        choose(2, 0);
        // The request code equals the menu group: 2 for notification here and 1 for ringtone
        // below.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        grantStorage();
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "is_notification", asset("chime.wav"));

        // with the rationale, the dialog comes first and its positive button asks
        shadowOf(host.app).denyPermissions(STORAGE);
        // With the rationale flag set, the app shows an explanation dialog and asks only after OK
        // is clicked.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(1, 0);
        clickOk();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        grantStorage();
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "is_ringtone", asset("chime.wav"));
    }

    @Test
    public void refusalsToastAndSetNothing() throws Exception {
        // Group 2 row 2 asks for the live stream as notification sound, which is refused.
        choose(2, 2);
        assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());
        // A phone type of none makes the ringtone choice refused.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, 0);
        assertEquals("Unable to set a ringtone on a device without a phone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(3, 0);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        // None of the three refusals may have set a default.
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        }
    }

    @Test
    public void aTrackThatCannotBeReadAnswersErrorAndChangesNoDefault() throws Exception {
        // Listens for both the success and the error action, so a wrong success answer is still
        // counted and fails the action check.
        List<Intent> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.ixsario.music.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.ixsario.music.SetRingtoneService.ERROR");
        // Lets the filter also match answers that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { answers.add(intent); }
        }, filter);
        // Two unreadable sources: an asset that does not exist and a URI to a missing file.
        for (AudioItem item : new AudioItem[] {
                new AudioItem("missing.wav", "", "", AudioItem.Type.ASSET),
                new AudioItem("http://localhost:8089/media/missing.wav", "", "", AudioItem.Type.FILE)}) {
            // Starts the service directly, without the menu and its permission checks.
            host.app.startService(new Intent(host.app, SetRingtoneService.class)
                    .putExtra("com.ixsario.music.SetRingtoneService.AUDIO_ITEM", item)
                    .putExtra("com.ixsario.music.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
            host.settle();
        }
        // Exactly one answer per item, and each must be an error.
        assertEquals(2, answers.size());
        for (Intent answer : answers) {
            assertEquals("com.ixsario.music.SetRingtoneService.ERROR", answer.getAction());
            assertNotNull(answer.getStringExtra("com.ixsario.music.extra.ERROR_MESSAGE"));
        }
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    private void choose(int group, int row) throws InterruptedException {
        // The item id carries the playlist row and the group id carries the sound type (1
        // ringtone, 2 notification, 3 alarm).
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.settle();
    }

    /** Grants the requested permission the way the system's grant screen answers. */
    private void grantStorage() throws InterruptedException {
        shadowOf(host.app).grantPermissions(STORAGE);
        // The permission request shows up as a started activity for result; it is answered with
        // the names and results extras the grant screen returns, so the activity's permission
        // callback sees the grant.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(screen, android.app.Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED}));
        host.settle();
    }

    private static void clickOk() {
        // button1 is the dialog's positive button.
        ShadowDialog.getLatestDialog().<Button>findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();   // the dialog hands the click over through the looper
    }

    private ShadowActivity.IntentForResult confirmAndGetScreen() {
        clickOk();
        // Returns null if the OK click opened no screen.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void setCanWrite(boolean allowed) {
        // The mode is set for this process's uid and this package, which are the values the app's
        // own check uses.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The default of this type is a MediaStore entry of that kind, in the public folder, holding these bytes. */
    private void assertDefault(int type, String directory, String kind, byte[] bytes) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // Asks for the relative path and the column named by kind, the flag for that sound type.
        try (Cursor row = host.app.getContentResolver().query(uri, new String[] {"relative_path", kind}, null, null, null);
                InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            row.moveToFirst();
            // Wrapping the path in File drops a trailing slash, so for example "Alarms/" compares
            // equal to "Alarms".
            assertEquals(directory, new File(row.getString(0)).getPath());
            // A flag of 1 marks the row as that kind of sound.
            assertEquals(1, row.getInt(1));
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = host.app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }
}
