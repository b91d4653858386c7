/*
 * Registers a screen activity with the shadow package manager, then sets up the launcher and
 * checks its list. The list must hold every declared activity except the launcher, followed by an
 * email entry. Tapping the screen's entry must start that activity. Tapping the email entry must
 * start a SENDTO mailto intent that carries the address, subject and text from resources.
 */
package com.mivorio.dev130378.app175220;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void listsTheDeclaredScreensByLabelAndTheEmailActionAndOpensTheOneTapped() throws Exception {
		final ActivityInfo screen = new ActivityInfo();
		screen.packageName = context.getPackageName();
		screen.name = "com.mivorio.dev130378.app175220.Radio6350";
		screen.labelRes = R.string.Radio6350_activity_title;
		// Registered before the launcher is set up, so the launcher's list already shows it under
		// this label.
		shadowOf(context.getPackageManager()).addOrUpdateActivity(screen);

		final MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
		final ListAdapter entries = launcher.getListAdapter();
		// Every activity the manifest declares but the launcher, then the email action
		final int emailEntry = context.getPackageManager().getPackageInfo(context.getPackageName(),
				PackageManager.GET_ACTIVITIES).activities.length - 1;
		// Dropping the launcher and adding the email entry leaves activities.length entries, so
		// the email entry sits last, at index length - 1.
		assertEquals(emailEntry + 1, entries.getCount());
		// The search runs only over the entries before the email one. If the label is missing,
		// entry ends equal to emailEntry and the next assertion fails.
		int entry = 0;
		while (entry < emailEntry && !entries.getItem(entry).toString().equals(context.getString(R.string.Radio6350_activity_title))) entry++;
		assertTrue(entry < emailEntry);
		assertEquals(context.getString(R.string.Email3564_title), entries.getItem(emailEntry).toString());

		// The position is passed as the id as well. The started intent is read back from the
		// shadow, and nothing is actually launched.
		launcher.getListView().performItemClick(null, entry, entry);
		assertEquals(screen.name, shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

		launcher.getListView().performItemClick(null, emailEntry, emailEntry);
		final Intent email = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto", email.getData().getScheme());
		final String address = context.getString(R.string.Email3564_address);
		assertEquals(address, email.getData().getSchemeSpecificPart());
		assertArrayEquals(new String[] { address }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(context.getString(R.string.Email3564_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(context.getString(R.string.Email3564_text), email.getStringExtra(Intent.EXTRA_TEXT));
	}
}
