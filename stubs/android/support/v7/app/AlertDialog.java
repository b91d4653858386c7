// Stand-in for appcompat's AlertDialog (no served release): a framework android.app.AlertDialog
// with a builder of the calls the app makes.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Extends the framework's AlertDialog, whereas appcompat's AlertDialog extends AppCompatDialog and
 * takes appcompat's theme.
 */
public class AlertDialog extends android.app.AlertDialog {

	protected AlertDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private final Context context;
		private CharSequence title;
		private CharSequence message;
		private View view;
		private int positiveText;
		private DialogInterface.OnClickListener positiveListener;
		private int negativeText;
		private DialogInterface.OnClickListener negativeListener;
		private DialogInterface.OnCancelListener cancelListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int titleId) {
			return setTitle(context.getText(titleId));
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			positiveText = textId;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			negativeText = textId;
			negativeListener = listener;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			cancelListener = listener;
			return this;
		}

		public AlertDialog create() {
			AlertDialog dialog = new AlertDialog(context);
			if (title != null) dialog.setTitle(title);
			if (message != null) dialog.setMessage(message);
			if (view != null) dialog.setView(view);
			if (positiveText != 0) dialog.setButton(BUTTON_POSITIVE, context.getText(positiveText), positiveListener);
			if (negativeText != 0) dialog.setButton(BUTTON_NEGATIVE, context.getText(negativeText), negativeListener);
			dialog.setOnCancelListener(cancelListener);
			return dialog;
		}

		public AlertDialog show() {
			AlertDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
}
