/*
 * Robolectric tests of setting a bundled sound as ringtone, notification or alarm sound from a
 * row's context menu. menu() builds the menu as a long press does. pick() selects an entry by
 * group (1 ringtone, 2 notification, 3 alarm, in menu order) on a row whose index is also the item
 * id; rows 0 to 2 are giggle.wav, chuckle.wav and roar.wav. Before copying the sound, the app may
 * ask for write-settings access and then for storage permission, each after a dialog. The tests
 * answer through Robolectric shadows, then check the media store inserts and the default sound
 * uris.
 */
package com.garvevik.laughing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Setting a sound as ringtone, notification or alarm sound from a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Host host = new Host();
    private final Application app = host.app;
    private Audio71101 activity;

    @Before
    public void mountStorage() {
        // Mounted before each test; setAsSoundChecksEachGiveTheirToast removes it to check the
        // refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's media store is a scoped-storage one that refuses a file path; this app
        // targets SDK 28 and has legacy storage, where the path is given. Without a provider the
        // resolver keeps each insert and answers with a new row's uri.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
    }

    @After
    public void finish() {
        host.finish();
    }

    @Test
    public void menuOffersRingtoneOnlyWithTelephony() {
        activity = host.start();
        assertEquals(List.of("Set as ringtone", "Set as notification sound", "Set as alarm sound"), titles(menu(1)));
        // A phone type of none drops the ringtone entry; menu() builds a fresh menu on each call,
        // so the change shows at once.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(List.of("Set as notification sound", "Set as alarm sound"), titles(menu(1)));
    }

    @Test
    public void alarmPickAsksWriteSettingsThenStorageThenSetsTheSound() throws Exception {
        // Settings access is refused first, so the alarm pick must start by asking for it.
        setCanWrite(false);
        activity = host.start();
        pick(3, 2);
        clickOk("The app needs to change system settings to set the sound.");
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // 50 is the request code the settings screen is started with; the storage request below
        // uses 3, the alarm group.
        assertEquals(50, settings.requestCode);

        setCanWrite(true);
        // The settings screen returns OK with access now granted, which must lead straight to the
        // storage request.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(STORAGE);
        // The shadow only records permission requests, so the grant is handed back by calling
        // onRequestPermissionsResult directly.
        activity.onRequestPermissionsResult(3, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        // Row 2 is roar.wav, copied under the public Alarms folder.
        assertSoundSet(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, "Alarms", "roar.wav");
    }

    @Test
    public void notificationAndRingtonePicksSetTheirSounds() throws Exception {
        // Storage is granted from the start and settings access is left as Robolectric has it, so
        // the test expects no dialog before the copy.
        shadowOf(app).grantPermissions(STORAGE);
        activity = host.start();
        pick(2, 0);
        host.settle();
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
            "Notifications", "giggle.wav");
        // A second insert: assertSoundSet reads the latest one and expects its row number to be 2.
        pick(1, 1);
        host.settle();
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE,
            "Ringtones", "chuckle.wav");
    }

    @Test
    public void refusedPermissionSetsNothing() {
        // Storage refused after the rationale dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // With a rationale to show, the notification pick first opens the storage dialog, and its
        // OK asks with request code 2, the notification group.
        activity = host.start();
        pick(2, 0);
        clickOk("The app needs to save the sound to your storage.");
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).denyPermissions(STORAGE);
        activity.onRequestPermissionsResult(2, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        host.settle();

        // Write settings refused: no storage request follows.
        setCanWrite(false);
        // Storage is granted this time, so only the refused settings access can stop the alarm
        // pick on row 1.
        shadowOf(app).grantPermissions(STORAGE);
        pick(3, 1);
        clickOk("The app needs to change system settings to set the sound.");
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // Returning CANCELED while access is still refused must end the flow without a storage
        // request or an insert.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        host.settle();

        // Neither refusal may leave a default sound or a media store row behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void setAsSoundChecksEachGiveTheirToast() {
        shadowOf(app).grantPermissions(STORAGE);
        activity = host.start();
        // Each check answers with its own toast; storage is checked here while it is removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(3, 0);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // There are only three sounds, so row 3 cannot be looked up.
        activity.onContextItemSelected(item(2, 3));
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());

        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // A ringtone request on a device without telephony is refused when sent directly, although
        // the menu would not offer it.
        activity.onContextItemSelected(item(1, 0));
        assertEquals("This device has no telephony, so it has no ringtone", ShadowToast.getTextOfLatestToast());

        host.settle();
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void liveStreamIsRefused() throws Exception {
        // A playlist file with one live stream, saved before start so that row 0 is the stream.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio71101/playlist_0", "");
        builder.addTracks(new String[] {"http://127.0.0.1:1/live"}, new String[] {"Live"}, new String[] {""},
            new String[] {"LIVE_STREAM"});
        new Playlist.PlaylistFile(builder.build()).save(app, "Audio71101_playlist.json");
        shadowOf(app).grantPermissions(STORAGE);
        activity = host.start();
        pick(2, 0);
        // A live stream is refused with a toast, and no insert follows.
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        host.settle();
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }

    /** The context menu of the given row, as a long press builds it. */
    private List<MenuItem> menu(int row) {
        // The rows are the children of the recycler's first child.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        // Filled by createContextMenu the way a long press fills the system menu, then copied to a
        // list in order.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rows.getChildAt(row).createContextMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); ++i) {
            items.add(menu.getItem(i));
        }
        return items;
    }

    private static List<String> titles(List<MenuItem> items) {
        List<String> titles = new ArrayList<>();
        for (MenuItem item : items) {
            titles.add(item.getTitle().toString());
        }
        return titles;
    }

    /** Picks the menu entry of the given group on the given row. */
    private void pick(int group, int row) {
        for (MenuItem item : menu(row)) {
            if (item.getGroupId() == group) {
                // Each entry's item id is the row it was built for; this is checked before the
                // entry is selected.
                assertEquals(row, item.getItemId());
                activity.onContextItemSelected(item);
                return;
            }
        }
        // Reached when the row's menu lacks the group, as the ringtone group does without
        // telephony.
        throw new AssertionError("no group " + group + " in the menu of row " + row);
    }

    /**
     * A bare item with any group and id, so a test can send a choice the real menu would not
     * offer.
     */
    private static MenuItem item(int group, int id) {
        RoboMenuItem item = new RoboMenuItem(id);
        item.setGroupId(group);
        return item;
    }

    private static void clickOk(String message) {
        // The message is checked before OK is pressed, so each test proves which dialog it
        // answered; idling then runs what the click posted.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setCanWrite(boolean allowed) {
        // Write-settings access is set as the app op for this uid and package, with MODE_ERRORED
        // as the refusal; the tests rely on the app reading it to decide whether to ask.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The default of the type is the sound last put in the media store, a copy of the asset. */
    private void assertSoundSet(int type, String flag, String folder, String asset) throws Exception {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // The last insert is the one the latest pick made.
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        ContentValues values = insert.getContentValues();
        assertEquals(Boolean.TRUE, values.getAsBoolean(flag));
        String path = values.getAsString(MediaStore.MediaColumns.DATA);
        // The copy's path is the public folder plus the asset name, for example the external
        // Alarms folder followed by "/roar.wav".
        assertEquals(Environment.getExternalStoragePublicDirectory(folder) + "/" + asset, path);

        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // The resolver answers an insert with the table's uri and the new row's number.
        assertEquals(insert.getUri() + "/" + inserts.size(), uri.toString());
        try (InputStream in = app.getAssets().open(asset)) {
            // The copied file must hold exactly the asset's bytes.
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(Paths.get(path)));
        }
    }
}
