/*
 * No fields: an instance is only a signal, told apart from others by its class.
 */
package com.melvarex.events;

public class OverviewLoadedEvent {
}
