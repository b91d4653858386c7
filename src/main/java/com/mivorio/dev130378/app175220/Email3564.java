/*
 * Reads the recipient, subject and body from string resources, hands them to
 * IntentUtils.sendEmail, and then reports the event and the feature use to Analytics.
 */
package com.mivorio.dev130378.app175220;

import android.content.Context;
import android.content.res.Resources;

public class Email3564 {
	public void runIntent(Context context) {
		// Resources come from the application context, but the caller's context is still what
		// sends the email.
		Resources resources = context.getApplicationContext().getResources();
	    String to = resources.getString(R.string.Email3564_address);
	    String subject = resources.getString(R.string.Email3564_subject);
	    String body = resources.getString(R.string.Email3564_text);
	    
	    IntentUtils.sendEmail(context, to, subject, body);

	    // Track email activity
	    Analytics.trackEvent("Email", to, subject);
	    Analytics.trackFeatureUsed("Email");
	}
}
