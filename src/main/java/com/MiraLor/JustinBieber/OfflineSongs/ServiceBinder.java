package com.MiraLor.JustinBieber.OfflineSongs;

import android.os.Binder;

/**
 * Hands the service to a client bound in the same process.
 */
final class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
