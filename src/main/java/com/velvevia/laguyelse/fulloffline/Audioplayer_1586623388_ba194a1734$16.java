package com.velvevia.laguyelse.fulloffline;

/**
 * Sends composite image results for one audio item back to the player.
 */
final class Audioplayer_1586623388_ba194a1734$16 implements CompositeImageLoader.Listener {

	final Audioplayer_1586623388_ba194a1734 outer;
	
	final AudioItem audioItem;
	
    Audioplayer_1586623388_ba194a1734$16(
    		Audioplayer_1586623388_ba194a1734 audioplayer,
    		AudioItem audioItem)
    {
    	this.outer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onImageLoaded(CompositeImage compositeimage)
    {
        outer.onCompositeImageLoaded(audioItem, compositeimage);
    }

    @Override
    public final void onMessage(String s, int i)
    {
        // Only the messages for codes -3 and -1 are kept
        if(i == -3 || i == -1)
        {
            // Other codes are ignored. A later -3 or -1 message overwrites an earlier one.
            outer.imageErrorMessage = s;
            return;
        }
    }
}
