package com.caldavel.carbox2d;

public final class BuildConfig {
	public static final boolean DEBUG = true;	
}
