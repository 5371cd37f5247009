package com.galrolia.trackpad.clientfree;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
