package com.pelralor.acc;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return; bound clients reach the service
 * through its weak reference.
 */
public class AudioBinder<T> extends Binder
{
    public final WeakReference<T> service;

    public AudioBinder( T service )
    {
        this.service = new WeakReference<>( service );
    }
}
