/*
 * Shows a three-button prompt: each choice records an analytics event, stores the boolean
 * preference "show_ads" and closes the dialog, and the donate choice also opens a URL taken from
 * resources. onCreate gets the tracker, onStart starts it with the dialog's context, and onStop
 * sends queued events and then stops it. Each time the dialog is visible, the tracker is therefore
 * started once and stopped once.
 */
package org.belrarel.android.taskswitcher;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

public class SupportDevDialog extends Dialog
{
	private Tracker mTracker;

	public SupportDevDialog(Context context) 
	{
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Set here rather than in the constructor; onStart and onStop use it, and Dialog runs
		// onCreate before it first runs onStart.
		mTracker = Tracker.getInstance();

		this.setTitle(R.string.app_name);
		this.setContentView(R.layout.support_dev_dialog);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		
		Button btnShowAds = (Button)findViewById(R.id.btn_show_ads);
		btnShowAds.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTracker.trackEvent(SupportDevDialog.class.getSimpleName(), "supportDev", "ads", 1);
				// commit writes synchronously, so the choice is stored before the dialog closes.
				prefs.edit().putBoolean("show_ads", true).commit();
				SupportDevDialog.this.dismiss();
			}
		});
		
		Button btnDonate = (Button)findViewById(R.id.btn_donate);
		btnDonate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTracker.trackEvent(SupportDevDialog.class.getSimpleName(), "supportDev", "donate", 1);
				prefs.edit().putBoolean("show_ads", false).commit();
				// The dialog closes before the link is opened; the link is still launched through
				// the dialog's context.
				SupportDevDialog.this.dismiss();

				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(getContext().getResources().getString(R.string.paypal_donate_url)));
					// Needed because the context need not be an Activity, and starting an activity
					// from a non-Activity context without a new task throws.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getContext().startActivity(intent);
				}
				catch (Exception e)
				{
					// A failure here, such as no app able to open the link, is only logged; the
					// preference has already been saved.
					e.printStackTrace();
				}
			}
		});
		
		Button btnNone = (Button)findViewById(R.id.btn_none);
		btnNone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTracker.trackEvent(SupportDevDialog.class.getSimpleName(), "supportDev", "no", 1);
				prefs.edit().putBoolean("show_ads", false).commit();
				SupportDevDialog.this.dismiss();				
			}
		});
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		mTracker.start(getContext());
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		mTracker.dispatch();
		mTracker.stop();
	}
}
