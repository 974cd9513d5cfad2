package com.soltevo.moha_lasquale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.soltevo.moha_lasquale.stubs.ShoutcastServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** Screen 565704, driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio565704Test {
    private final Device device = new Device();

    private Audio565704 open() {
        Audio565704 screen = Robolectric.buildActivity(Audio565704.class).setup().get();
        device.run(500);
        return screen;
    }

    private static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks the context menu item with the given title. */
    private static void contextMenu(Activity screen, int position, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no menu item " + screen.getString(title));
    }

    /** The user's answer on the system's "modify system settings" page. */
    private void writeSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) device.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), device.app.getPackageName(), mode);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherListsTheScreensAndOpensThisOne() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(launcher.getString(R.string.Audio565704_activity_title), list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        assertEquals(Audio565704.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsItsPlaylistExpandedByTheManager() {
        Audio565704 screen = open();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Tone C", ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(2)).title);
        assertEquals(PlaylistStatus.SAVED, Audio565704_PlaylistManager.getStatus(screen));

        shadowOf(screen).clickMenuItem(R.id.refresh);
        device.run(500);
        assertEquals(PlaylistStatus.SAVED, Audio565704_PlaylistManager.getStatus(screen));
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() {
        Audio565704 screen = open();
        row(screen, 0).performClick();
        device.run(300);
        assertEquals("Tone A", text(screen, R.id.track_title));
        assertEquals("0:01", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        device.run(100);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(device.audioService().isPaused());

        screen.findViewById(R.id.next).performClick();
        device.run(100);
        assertEquals("Tone B", text(screen, R.id.track_title));

        shadowOf(screen).clickMenuItem(R.id.stop);
        device.run(100);
        assertTrue(device.audioService().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatPersistAcrossScreens() {
        Audio565704 screen = open();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, device.audioService().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.audioService().getRepeatMode());

        Audio565704 again = open();
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsTheTrack() {
        Audio565704 screen = open();
        contextMenu(screen, 4, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Live stream " + screen.getString(R.string.live_stream_url), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneGoesThroughThePermissionSteps() {
        Audio565704 screen = open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(screen, 1, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run(50);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        device.run(300);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE);
        assertTrue(ringtone != null);
    }

    @Test
    public void trackInfoOfAnAssetTrack() {
        Audio565704 screen = open();
        contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        device.run(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone A", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A one-second tone at 440 Hz.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void trackInfoOfTheLiveStreamAsksItsServer() throws Exception {
        Audio565704 screen = open();
        HttpServer server = ShoutcastServer.start(new InetSocketAddress("127.0.0.1", streamPort(screen)), null);
        try {
            contextMenu(screen, 4, R.string.audio_context_menu_track_info);
            device.run(1000);
        } finally {
            server.stop(0);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Live stream\n\nSilence", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        String stream = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(stream, stream.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(stream, stream.contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void aStreamThatAnsweredHtmlIsNotAskedAgain() throws Exception {
        Audio565704 screen = open();
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", streamPort(screen)), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            byte[] page = "<html><body>Not a status page</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            for (int i = 0; i < 2; i++) {
                contextMenu(screen, 4, R.string.audio_context_menu_track_info);
                device.run(1000);
                assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
                assertTrue(ShadowDialog.getLatestDialog().isShowing());
                ShadowDialog.getLatestDialog().dismiss();
            }
        } finally {
            server.stop(0);
        }
        assertEquals(1, asked.get());
    }

    private static int streamPort(Activity screen) {
        return Uri.parse(screen.getString(R.string.live_stream_url)).getPort();
    }
}
