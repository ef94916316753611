package com.pelralor.acc;

/** Watches a playlist for Audio453991; the screen only holds and clears a reference to one. */
public interface PlaylistWatcher {
}
