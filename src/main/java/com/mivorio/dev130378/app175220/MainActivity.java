package com.mivorio.dev130378.app175220;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: lists every screen the manifest declares, by its label, and the email action,
 * and opens the one tapped.
 */
public class MainActivity extends ListActivity {

	/** The class of each entry; null for the email action, the last entry. */
	private final List<String> entryClasses = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final List<CharSequence> labels = new ArrayList<CharSequence>();
		final PackageManager packageManager = getPackageManager();
		try {
			for (ActivityInfo screen : packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
				// Leaves this screen out of its own list.
				if (!screen.name.equals(getClass().getName())) {
					entryClasses.add(screen.name);
					labels.add(screen.loadLabel(packageManager));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is looked up here, so a failure is treated as a broken state,
			// not handled.
			throw new IllegalStateException(e);
		}
		// entryClasses and labels grow in step, so one list position indexes both; null marks the
		// email action, always last.
		entryClasses.add(null);
		labels.add(getString(R.string.Email3564_title));
		setListAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, labels));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		final String screen = entryClasses.get(position);
		if (screen == null) {
			new Email3564().runIntent(this);
		} else {
			startActivity(new Intent().setClassName(this, screen));
		}
	}
}
