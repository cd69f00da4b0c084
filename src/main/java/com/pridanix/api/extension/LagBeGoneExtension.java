package com.pridanix.api.extension;

import com.pridanix.api.PridaNixAPI;

public interface LagBeGoneExtension {
  /**
   * Receives the PridaNixAPI instance the extension sets itself up against.
   */
  void initialize(PridaNixAPI api);
}
