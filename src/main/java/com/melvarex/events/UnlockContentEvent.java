package com.melvarex.events;

/**
 * The user's rights grew (a purchase, a subscription, a restore or a sign-in): locked contents
 * may open now.
 */
public class UnlockContentEvent {
}
