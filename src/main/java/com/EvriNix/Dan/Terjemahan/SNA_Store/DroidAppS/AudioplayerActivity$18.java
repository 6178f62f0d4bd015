package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

final class AudioplayerActivity$18 implements Runnable
 {
    final AudioplayerActivity audioplayer;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity player, AudioItem audioItem) {
      audioplayer = player;
      item = audioItem;
    }



    @Override
    public final void run() {
      // Without track info, only the title and path come from the item, and the other fields are
      // blanked.
      audioplayer.removeDialog(3);
      audioplayer.resetCurrentTrackInfo();
      audioplayer.trackTitle = item.title;
      audioplayer.trackArtist = "";
      audioplayer.trackAlbum = "";
      audioplayer.trackGenre = "";
      audioplayer.trackComment = "";
      audioplayer.trackPath = item.path;
      audioplayer.showTrackInNotification();
      audioplayer.trackInfoLoaded = true;
      audioplayer.refreshTrackViews();
      audioplayer.showDialog(2);
    }
}
