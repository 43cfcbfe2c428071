/*
 * Forwards every broadcast intent it receives to the shared AudioPlayerManager, which decides how
 * the audio player reacts.
 */
package com.melvarex.cerveaupsycho;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvarex.helpers.AudioPlayerManager;

public class AudioActionReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive( Context context, Intent intent )
	{
		AudioPlayerManager.getInstance( context ).handleAudioPlayerIntent( intent );
	}
}
