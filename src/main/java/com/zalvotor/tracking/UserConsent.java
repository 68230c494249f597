package com.zalvotor.tracking;

/** Enum that represents the user consent. */
public enum UserConsent {
  /** The user consent is not known yet. */
  Unknown,
  /** The user consent was denied. */
  Denied,
  /** The user consent was granted. */
  Granted,
  /** The user consent is not required. */
  NotRequired
}
