/*
 * Shows a list of screen titles and starts the screen at the tapped position. TITLES supplies the
 * text and SCREENS the activity class, both read at the same index.
 */
package com.soltevo.moha_lasquale;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the audio screens under the app's title and opens the one chosen.
 */
public class MainActivity extends AppCompatActivity {
	/**
	 * Must stay in the same order and length as TITLES; if TITLES is longer, a tap on a title past
	 * the end of SCREENS has no class to open.
	 */
	private static final Class<?>[] SCREENS = {
			Audio565690.class,
			Audio565692.class,
			Audio565694.class,
			Audio565695.class,
			Audio565699.class,
			Audio565703.class,
			Audio565704.class,
			Audio565706.class,
			Audio565707.class,
			Audio565708.class,
			Audio565710.class,
			Audio565711.class,
			Audio565712.class,
			Audio565713.class,
	};
	private static final int[] TITLES = {
			R.string.Audio565690_activity_title,
			R.string.Audio565692_activity_title,
			R.string.Audio565694_activity_title,
			R.string.Audio565695_activity_title,
			R.string.Audio565699_activity_title,
			R.string.Audio565703_activity_title,
			R.string.Audio565704_activity_title,
			R.string.Audio565706_activity_title,
			R.string.Audio565707_activity_title,
			R.string.Audio565708_activity_title,
			R.string.Audio565710_activity_title,
			R.string.Audio565711_activity_title,
			R.string.Audio565712_activity_title,
			R.string.Audio565713_activity_title,
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The resource ids are resolved to strings once, in order, for the adapter.
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list position selects the activity class directly, since titles and classes
				// share indices.
				startActivity(new Intent(MainActivity.this, SCREENS[position]));
			}
		});
		setContentView(list);
	}
}
