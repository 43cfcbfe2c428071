package com.melvarex.events;

/**
 * Posted when the user's rights grow (a purchase, a subscription, a sign-in or a restore), so that
 * the screens show the new state.
 */
public class UnlockContentEvent {
}
