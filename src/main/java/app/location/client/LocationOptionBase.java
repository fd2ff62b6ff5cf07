/*
 * Abstract location component base whose constructor sets running to false and timeoutMs to 1000
 * before subclasses adjust them.
 */
package app.location.client;

import component.BaseLocationComponent;

public abstract class LocationOptionBase extends BaseLocationComponent {
  public long timeoutMs;

  public LocationOptionBase() {
    this.running = false;
    this.timeoutMs = 1000L;
  }
}
