/*
 * Outcome of a tool hit test: a code, which is 0, 1 or 2 for none, close and keepOpen, plus an
 * overridable onActivate hook.
 */
package com.telvitec.rube.tools;

import android.view.View;

public class ToolResult {
  public static final ToolResult
      none = new ToolResult(0), close = new ToolResult(1),
      keepOpen = new ToolResult(2);

  public final int code;

  public ToolResult(int code) {
    this.code = code;
  }

  public void onActivate(View inflatedView, Runnable callback) {}
}
