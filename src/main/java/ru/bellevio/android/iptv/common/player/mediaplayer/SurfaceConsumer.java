/*
 * Hands each accepted SurfaceView to the engine's setSurface, adapting that method to the Consumer
 * interface used by code that provides surfaces.
 */
package ru.bellevio.android.iptv.common.player.mediaplayer;

import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;

public final class SurfaceConsumer implements Consumer<SurfaceView>
{
	@NonNull
	public final MediaPlayerEngine presenter;

	public SurfaceConsumer(@NonNull MediaPlayerEngine presenter)
	{
		this.presenter = presenter;
	}

	@Override
	public final void accept(SurfaceView surface)
	{
		presenter.setSurface(surface);
	}
}
