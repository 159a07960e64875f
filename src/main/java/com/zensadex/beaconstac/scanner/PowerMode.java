/*
 * Declares an enum of three constants whose ordinals run from 0 (HIGH) to 2 (LOW).
 */
package com.zensadex.beaconstac.scanner;

public enum PowerMode {
  HIGH,
  BALANCED,
  LOW,
}
