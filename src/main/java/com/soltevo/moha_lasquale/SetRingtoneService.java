/*
 * Intents are handled one at a time on the IntentService worker thread. onHandleIntent reads the
 * prefixed extras, store creates the MediaStore entry and copies the track's bytes into it, and
 * only then is that entry made the default for the type. Any IOException or RuntimeException along
 * the way is printed and leaves the result at ERROR, so each intent produces exactly one local
 * broadcast.
 */
package com.soltevo.moha_lasquale;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound (RINGTONE_TYPE 1, 2 or 4, as
 * RingtoneManager numbers them): copies it to the shared ringtones, notifications or alarms
 * folder, adds it to the MediaStore and makes it the default. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Prefix shared by the extra keys and the result actions, e.g. P + "RINGTONE_TYPE"; senders
	 * and receivers must build the same strings.
	 */
	private static final String P = "com.soltevo.moha_lasquale.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
		String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
		// Without the extra the track becomes the ringtone (type 1).
		int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// The result only becomes RINGTONE_SET after the default is set, so a failure in store or
		// in the setting itself broadcasts ERROR.
		String result = P + "ERROR";
		try {
			if (item == null) {
				throw new IOException("No track to set");
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, folder, type));
			result = P + "RINGTONE_SET";
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	/**
	 * Copies the track into the shared folder for its type and returns its MediaStore entry.
	 */
	private Uri store(AudioItem item, String folder, int type) throws IOException {
		// Type 2 goes to the notifications folder, 4 to alarms, and any other value, 1 included,
		// to ringtones.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// The stored file keeps the track's own file name, e.g. "sounds/bell.mp3" becomes
		// "bell.mp3".
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// Exactly one of these three flags is true for types 1, 2 and 4; another type leaves all
		// three false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri uri;
		OutputStream out;
		// From Q on, the entry is inserted first with a relative path and the bytes are written
		// through the content resolver; before Q the file is written directly at its public path
		// and DATA points the entry to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			out = uri != null ? getContentResolver().openOutputStream(uri) : null;
		} else {
			File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
			file.getParentFile().mkdirs();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			out = new FileOutputStream(file);
		}
		// Only the Q branch can leave out null, when the insert returned no entry.
		if (out == null) {
			throw new IOException("The media store did not take " + name);
		}
		// in stays null until the source opens, so the finally block can close out even if opening
		// throws: an asset under the folder, a remote URL, or else a local file path.
		InputStream in = null;
		try {
			in = item.isAsset() ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
					: item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
			// Copies in 8 KB chunks until read returns -1 at the end of the source.
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
			if (in != null) {
				in.close();
			}
		}
		return uri;
	}
}
