/*
 * Empty event class: subscribers react to its type, as there are no fields to read.
 */
package com.melvarex.events;

public class DataLoadedEvent {
}
