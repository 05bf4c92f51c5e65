/*
 * Static helpers; notNull returns the value, or the fallback when the value is null, so callers
 * get a non-null result whenever the fallback itself is non-null.
 */
package valbenia.plugin.utils

import org.jetbrains.annotations.NotNull

/**
 * Predefined routines
 */
public final class Predefined {

  //~ Constructors ...............................................................................................................................

  private Predefined() {
  }

  //~ Statics ....................................................................................................................................

  @NotNull
  public static <T>T notNull(T value, @NotNull T defaultValue) {
    return value != null ? value : defaultValue
  }
}
