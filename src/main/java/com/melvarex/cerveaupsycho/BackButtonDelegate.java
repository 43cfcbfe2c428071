/*
 * Lets a component report whether it consumed a back-button press.
 */
package com.melvarex.cerveaupsycho;

public interface BackButtonDelegate
{
	boolean onBackButtonPressedEventHandled();

}
