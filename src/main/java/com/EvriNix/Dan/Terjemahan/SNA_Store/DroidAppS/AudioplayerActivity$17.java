package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

final class AudioplayerActivity$17 implements TrackInfoCallback
 {
    final AudioplayerActivity audioplayer;
    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity player, AudioItem audioItem) {
      audioplayer = player;
      item = audioItem;
    }



    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
      // Dialog 3 is removed first, before the track fields are reset and filled in.
      audioplayer.removeDialog(3);
      audioplayer.resetCurrentTrackInfo();
      audioplayer.trackTitle = item.title;
      // A null info still counts as loaded, with artist, album and genre left empty.
      if(info != null) {
        audioplayer.trackArtist = info.artist;
        audioplayer.trackAlbum = info.album;
        audioplayer.trackGenre = info.genre;
      } else {
        audioplayer.trackArtist = "";
        audioplayer.trackAlbum = "";
        audioplayer.trackGenre = "";
      }
      audioplayer.trackComment = "";
      audioplayer.trackPath = item.path;
      audioplayer.showTrackInNotification();
      // The flag is set before refreshTrackViews, so the views see the completed track state.
      audioplayer.trackInfoLoaded = true;
      audioplayer.refreshTrackViews();
      audioplayer.showDialog(2);
    }
}
