package f.x.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import f.x.R;

public abstract class BaseActivity extends Activity {

	public abstract void initGame();

	public void confirm(DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener, String title, String message,
			String positiveText, String negativeText) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(positiveText, positiveListener)
				.setNegativeButton(negativeText, negativeListener).setCancelable(false).show();
	}

	/** Ends the game: closes the dialog and finishes this activity. */
	public class endGameOnClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			finish();
		}
	}

	/** Called on the copy thread once the last entry is done: hides the spinner. */
	public void finishCopyProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View loading = findViewById(R.id.loading);
				loading.clearAnimation();
				loading.setVisibility(View.GONE);
			}
		});
	}
}
