/*
 * Lifecycle observer that exposes a CursorReason delegate through getDelegate.
 */
package app.location.provider;

import app.gnss.CursorReason;

import androidx.lifecycle.LifecycleObserver;

public interface SourceProvider extends LifecycleObserver {

  CursorReason getDelegate();
}
