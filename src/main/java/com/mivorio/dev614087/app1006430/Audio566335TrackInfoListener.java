/*
 * Each instance is tied to the AudioItem given at construction, so a status result is shown for
 * the item that was requested.
 */
package com.mivorio.dev614087.app1006430;

/**
 * Passes metadata results for one AudioItem back to Audio566335. Only error types -1 and -3 keep
 * the URL of the failed request.
 */
final class Audio566335TrackInfoListener
	implements UrlMetadataTask.DownloadListener2
{
	final AudioItem item;
	final Audio566335 audio;
	
	Audio566335TrackInfoListener(Audio566335 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info)
	{
		// The info, null included, goes on unchanged with this listener's item.
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onHtmlResult(String url, int errorCode)
	{
		if (errorCode == UrlMetadataTask.ERROR_BAD_PAGE || errorCode == UrlMetadataTask.ERROR_NO_PAGE)
		{
			// Keep the URL of the failed request
			audio.lastFailedStreamUrl = url;
		}
	}
	
}
