/*
 * Resets the player's position when playback finishes, so a later start() replays the clip without
 * loading it again.
 */
package com.talronor.zxing.client.android;

import android.media.MediaPlayer;

/**
 * Rewinds the beep player once the beep has played, so the next decode beeps from the start.
 */
final class BeepCompletionListener implements MediaPlayer.OnCompletionListener
{
  BeepCompletionListener(Object unused)
  {
  }

  @Override
  public void onCompletion(MediaPlayer mediaPlayer)
  {
    mediaPlayer.seekTo(0);
  }
}
