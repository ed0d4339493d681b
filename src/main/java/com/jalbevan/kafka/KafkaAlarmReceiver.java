/*
 * Receives the alarm broadcast named by KafkaDownloaderService.getAlarmReceiverClassName and
 * passes its intent to DownloaderClientMarshaller, which restarts KafkaDownloaderService only when
 * a download is still needed. If the own package cannot be found, the exception is only printed.
 */
package com.jalbevan.kafka;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class KafkaAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context,
					intent, KafkaDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
