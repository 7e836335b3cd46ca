// Stand-in for an obfuscated class of Google Play services: creates a notification channel.
package com.google.android.gms.common;

import android.app.NotificationChannel;

public final class e_2 {
	private e_2() {
	}

	public static NotificationChannel a(String id, CharSequence name, int importance) {
		return new NotificationChannel(id, name, importance);
	}
}
