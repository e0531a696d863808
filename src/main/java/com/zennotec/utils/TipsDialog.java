/*
 * Activity that shows the title and HTML content from its intent extras in an alert dialog.
 * Pressing OK, dismissing the dialog, pressing the back key or arriving with no extras all stop
 * CheckTipsService and finish the activity.
 */
package com.zennotec.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

public class TipsDialog extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
    	// Without extras there is nothing to show, so the activity closes at once.
    	if (bundle!=null){
			TextView view = new TextView(getApplicationContext());
			String title = bundle.getString("title");
			String content = bundle.getString("content");
			view.setText(Html.fromHtml(content));
			AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(view)
				.setPositiveButton("确定", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					closeTipsDialog();
				}
			}).show();
			// Any dismissal, not only the button, closes the activity and the service.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog) {
					closeTipsDialog();
				}			
			});
		} else {
			closeTipsDialog();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeTipsDialog();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Single exit path, so the service never keeps running after the tip is gone.
	 */
	private void closeTipsDialog() {
		stopService(new Intent(this, CheckTipsService.class));
		finish();		
	}
}
