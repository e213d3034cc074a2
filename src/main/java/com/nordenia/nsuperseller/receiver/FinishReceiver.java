/*
 * Closes the activity that registered this receiver whenever it gets a broadcast.
 */
package com.nordenia.nsuperseller.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FinishReceiver extends BroadcastReceiver{


	
	/**
	 * The context must be an Activity, so this receiver has to be registered from one.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		((Activity)context).finish();
	}

}
