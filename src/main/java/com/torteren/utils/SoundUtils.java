/*
 * Plays audio files from the app's assets through one shared static MediaPlayer, so each new play
 * resets and replaces whatever is playing. One overload plays at a fixed level and can chain a
 * second asset when the first one finishes. The other takes a volume level and plays a single
 * asset. stop halts the shared player.
 */
package com.torteren.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class SoundUtils {
	
	/**
	 * Shared by all calls and not released in this class; every play starts with reset so the
	 * player can be reused.
	 */
	private static MediaPlayer mp = new MediaPlayer();
    
    private static final int MAX_VOLUME = 100;
    
    public static void playSound(final Context context, final String songPath, final String nextSongPath) {
		try {
			mp.reset();
			// The volume is 1 - log(100 - level) / log(100); the fixed level of 50 gives 1 -
			// 0.849, about 0.15.
			float log1=(float)(Math.log(MAX_VOLUME-50)/Math.log(MAX_VOLUME));
			mp.setVolume(1 - log1, 1 - log1);
			
			AssetFileDescriptor descriptor = context.getAssets().openFd(songPath);
			mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			descriptor.close();
			
			// prepare blocks the calling thread until the asset is ready to play.
			mp.prepare();
			mp.start();
			
			// The chained call passes an empty next path, so its own listener plays nothing more,
			// and at most one follow-up plays.
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					if(!nextSongPath.equals("")) {
						playSound(context, nextSongPath, "");
					}
				}
			});

		} catch (IOException e) {
			Log.e("playSound", e.getMessage());
	    } catch (Exception e) {
			Log.e("playSound", e.getMessage());
	    }			
	}
	
	public static void playSound(Context context, String songPath, int level) {
		try {
			mp.reset();
			// reset keeps listeners, so a follow-up left by the other overload is dropped here.
			mp.setOnCompletionListener(null);
			// Higher levels play louder: level 0 gives volume 0, and level 90 gives 1 - log(10) /
			// log(100) = 0.5.
			float log1=(float)(Math.log(MAX_VOLUME-level)/Math.log(MAX_VOLUME));
			mp.setVolume(1 - log1, 1 - log1);
			
			AssetFileDescriptor descriptor = context.getAssets().openFd(songPath);
			mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			descriptor.close();
			
			mp.prepare();
			mp.start();

		} catch (IOException e) {
			Log.e("playSound", e.getMessage());
	    } catch (Exception e) {
			Log.e("playSound", e.getMessage());
	    }		
	}
	
	public static void stop() {
		try
		{
			// A later playSound resets the player before reuse; any error from stopping is only
			// logged.
			mp.stop();
		} catch (Exception e) {
			Log.e("stop playSound", e.getMessage());
	    }	
	}
}
