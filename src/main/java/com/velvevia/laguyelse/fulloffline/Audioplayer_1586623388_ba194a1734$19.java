package com.velvevia.laguyelse.fulloffline;

import android.widget.Toast;

/**
 * Runs when track info cannot be obtained. It removes dialog 3 and shows a toast. A duration of 1
 * equals Toast.LENGTH_LONG.
 */
final class Audioplayer_1586623388_ba194a1734$19 implements Runnable
{

    final Audioplayer_1586623388_ba194a1734 outer;

    Audioplayer_1586623388_ba194a1734$19(
    		Audioplayer_1586623388_ba194a1734 audioplayer)
    {
    	this.outer = audioplayer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
