package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable
 {
    final AudioplayerActivity audioplayer;

    AudioplayerActivity$19(AudioplayerActivity player) {
      audioplayer = player;
    }



    @Override
    public final void run() {
      // Only the dialog and a toast are handled here. The current track fields are left as they
      // were.
      audioplayer.removeDialog(3);
      Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
