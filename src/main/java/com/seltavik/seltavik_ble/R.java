package com.seltavik.seltavik_ble;

public final class R {
  private R() {}
}
