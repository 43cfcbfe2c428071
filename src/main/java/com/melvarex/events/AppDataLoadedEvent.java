/*
 * Carries no data: posting an instance is the whole message, and its class alone tells subscribers
 * which event it is.
 */
package com.melvarex.events;

public class AppDataLoadedEvent {
}
