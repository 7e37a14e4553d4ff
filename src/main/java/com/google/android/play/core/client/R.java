package com.google.android.play.core.client;

/**
 * Manually managed R class.
 */
public final class R {
  private R() {}

  public static final class style {
    public static int Theme_PlayCore_Transparent = 2131755286;

    private style() {}
  }
}
