package app.location.provider;

import app.gnss.CursorReason;

import androidx.lifecycle.q_2;

public interface SourceProvider extends q_2 {

  /**
   * Each implementation supplies the CursorReason it exposes to callers.
   */
  CursorReason getDelegate();
}
