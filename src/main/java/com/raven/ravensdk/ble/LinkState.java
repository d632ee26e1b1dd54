/*
 * Possible states of a link: connected, disconnected, error or unknown.
 */
package com.raven.ravensdk.ble;

enum LinkState {
  CONNECTED,
  DISCONNECTED,
  ERROR,
  UNKNOWN,
}
