/*
 * Lets a host receive the ascent once its creation has finished.
 */
package com.galvira.auroraboard.controller

import com.galvira.auroraboard.model.Ascent

public interface CreateAscentHost {
  public fun finished(ascent: Ascent)
}
