/*
 * Configures the expansion-file downloader. The library base class does all the downloading, and
 * these three overrides only supply the alarm receiver class, the licensing public key and the
 * salt that it asks for.
 */
package com.jalbevan.kafka;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class KafkaDownloaderService extends DownloaderService {
	public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	public static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	@Override
	public String getAlarmReceiverClassName() {
		return KafkaAlarmReceiver.class.getName();
	}

	@Override
	public String getPublicKey() {
		return BASE64_PUBLIC_KEY;
	}

	@Override
	public byte[] getSALT() {
		return SALT;
	}
}
