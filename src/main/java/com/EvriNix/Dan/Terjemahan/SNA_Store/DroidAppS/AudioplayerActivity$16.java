package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

final class AudioplayerActivity$16 implements LyricsLoader.Callback
 {
    final AudioplayerActivity audioplayer;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity player, AudioItem audioItem) {
      audioplayer = player;
      item = audioItem;
    }



    @Override
    public final void onLyricsLoaded(Lyrics lyrics) {
      audioplayer.setLyrics(item, lyrics);
    }

    @Override
    public final void onLyricsError(String message, int code) {
      // lyricsError is kept only for codes -3 and -1. Other error codes are ignored.
      if(code == -3 || code == -1)
        audioplayer.lyricsError = message;
    }
}
