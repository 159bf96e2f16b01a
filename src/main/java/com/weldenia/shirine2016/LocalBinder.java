package com.weldenia.shirine2016;

import android.app.Service;
import android.os.Binder;

/**
 * Binder handed out by AudioService and AudioCacheService; a client in this process reads the
 * service object from it.
 */
public class LocalBinder extends Binder {
	private final Service service;

	public LocalBinder(final Service service) {
		this.service = service;
	}

	public Service getService() {
		return this.service;
	}
}
