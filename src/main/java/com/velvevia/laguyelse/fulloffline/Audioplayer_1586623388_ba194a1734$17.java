package com.velvevia.laguyelse.fulloffline;

/**
 * When the track info lookup for one item finishes, fills the player's track fields and shows
 * dialog 2.
 */
final class Audioplayer_1586623388_ba194a1734$17 implements
		TrackInfoListener {

	final Audioplayer_1586623388_ba194a1734 outer;
	
	final AudioItem audioItem;
	
    Audioplayer_1586623388_ba194a1734$17(
    		Audioplayer_1586623388_ba194a1734 audioplayer,
    		AudioItem audioItem)
    {
    	this.outer = audioplayer;
        this.audioItem = audioItem;
    }
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackTitle = audioItem.title;
        
        // A null result still shows the dialog, with empty artist, album and year and the title
        // and URL taken from the item.
        if(trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackComment = "";
        outer.trackUrl = audioItem.url;
        
        outer.updateTrackInfo();
        
        // All fields are set before prepareTrackInfoDialog and showDialog run, so the dialog sees
        // them.
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
		
	}

}
