package com.melvarex.views;

import com.melvarex.cerveaupsycho.BackButtonDelegate;

/**
 * The older screens' back-button contract, the same as the current BackButtonDelegate: true when the
 * press is consumed.
 */
public interface BackButtonCallback extends BackButtonDelegate {
}
