// Stand-in for an obfuscated class of the Firebase App Distribution library: its call before a
// notification channel is created has no effect here.
package com.google.firebase.appdistribution.impl;

public final class b2_2 {
	private b2_2() {
	}

	public static void a() {
	}
}
