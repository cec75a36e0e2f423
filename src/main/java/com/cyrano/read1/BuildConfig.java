package com.cyrano.read1;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
