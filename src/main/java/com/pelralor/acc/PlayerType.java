package com.pelralor.acc;

/** How the player gets its audio. */
public enum PlayerType { STREAM }
