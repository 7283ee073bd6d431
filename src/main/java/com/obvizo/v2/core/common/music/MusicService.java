/*
 * A service that owns a media session and turns its callbacks into calls on a single MediaPlayer:
 * play from media id with an optional playlist, pause, stop, skip and a reset custom action.
 * play(index) reuses the current player when it already holds the requested media id. Otherwise it
 * releases that player and prepares a new one synchronously from the track's media URI. Every
 * state change goes through setState, which also offers skip actions that depend on the position
 * in the playlist. onBind returns null, so clients reach the service through getSessionToken,
 * which needs onCreate to have run.
 */
package com.obvizo.v2.core.common.music;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.v2.core.common.utils.GBLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a playlist of tracks with Android's MediaPlayer, driven through its media session; the
 * MusicNotificationManager shows what plays.
 */
public class MusicService extends Service {

    private static final String TAG = MusicService.class.getSimpleName();

    /** Extra of playFromMediaId: an ArrayList of MediaMetadataCompat that becomes the playlist. */
    public static final String EXTRA_PLAYLIST = "playlist";
    /** Custom action: stops and drops the player's buffer, so the next play starts afresh. */
    public static final String ACTION_RESET = "ACTION_RESET";

    private MediaSessionCompat mSession;
    private MusicNotificationManager mNotificationManager;
    private List<MediaMetadataCompat> mPlaylist = new ArrayList<>();
    /**
     * Index into mPlaylist of the track last asked to play; -1 until a track has been played.
     */
    private int mCurrent = -1;
    /** Null while no media is held; else it holds the media of mPlayerMediaId. */
    private MediaPlayer mPlayer;
    /**
     * Media id that mPlayer was prepared for; play compares it to decide whether the player can be
     * reused.
     */
    private String mPlayerMediaId;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, TAG);
        mSession.setCallback(new SessionCallback());
        try {
            mNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            // A failure to build the notification manager makes service creation fail.
            throw new IllegalStateException(e);
        }
    }

    public MediaSessionCompat.Token getSessionToken() {
        return mSession.getSessionToken();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Stops the notification before the player and the session are released.
        mNotificationManager.stopNotification();
        releasePlayer();
        mSession.release();
        super.onDestroy();
    }

    private void play(int index) {
        MediaMetadataCompat track = mPlaylist.get(index);
        String mediaId = track.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        mCurrent = index;
        // With the same id and a live player, preparation is skipped, so a paused or stopped
        // player resumes from its position. After a reset or a failed prepare the player is null
        // and gets prepared again from the start.
        if (mPlayer == null || !mediaId.equals(mPlayerMediaId)) {
            releasePlayer();
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(track.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
                // prepare blocks until the data source is ready.
                mPlayer.prepare();
            } catch (IOException e) {
                GBLog.d(TAG, "Cannot play " + mediaId + ": " + e);
                // The player is dropped, so the next play of any id prepares afresh; mCurrent
                // already points at the failed track, so the skip actions follow it.
                releasePlayer();
                setState(PlaybackStateCompat.STATE_ERROR);
                return;
            }
            mPlayerMediaId = mediaId;
            // Metadata is set only when new media is prepared, so resuming the same media leaves
            // it as it was.
            mSession.setMetadata(track);
        }
        mPlayer.start();
        setState(PlaybackStateCompat.STATE_PLAYING);
        // Section and playlist ids come from the custom keys "__SECTION_ID__" and
        // "__PLAYLIST_ID__" of the track's metadata.
        mNotificationManager.startNotification(track.getString("__SECTION_ID__"), track.getString("__PLAYLIST_ID__"));
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void setState(int state) {
        long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP;
        // With two tracks, index 0 offers only next and index 1 only previous. With -1 and an
        // empty playlist, neither is offered, because -1 < -1 is false.
        if (mCurrent > 0) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        if (mCurrent < mPlaylist.size() - 1) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        // The position is 0 when no player is held; the speed is 1.
        mSession.setPlaybackState(new PlaybackStateCompat.Builder().setActions(actions)
                .setState(state, mPlayer == null ? 0 : mPlayer.getCurrentPosition(), 1f).build());
    }

    private class SessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // A playlist is replaced only when the extras carry one; null extras keep the previous
            // playlist. The class loader is set so the parcelled metadata can be read back.
            if (extras != null && extras.containsKey(EXTRA_PLAYLIST)) {
                extras.setClassLoader(getClassLoader());
                mPlaylist = extras.getParcelableArrayList(EXTRA_PLAYLIST);
            }
            // An id missing from the playlist plays nothing and leaves the state as it was.
            for (int i = 0; i < mPlaylist.size(); i++) {
                if (mPlaylist.get(i).getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID).equals(mediaId)) {
                    play(i);
                    return;
                }
            }
        }

        @Override
        public void onPause() {
            // Pausing with no player does nothing and publishes no state.
            if (mPlayer != null) {
                mPlayer.pause();
                setState(PlaybackStateCompat.STATE_PAUSED);
            }
        }

        /** Keeps the player's buffer: playing the same media again resumes it. */
        @Override
        public void onStop() {
            if (mPlayer != null) {
                mPlayer.pause();
            }
            // STOPPED is published even when no player is held.
            setState(PlaybackStateCompat.STATE_STOPPED);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            if (ACTION_RESET.equals(action)) {
                // Dropping the player makes the next play prepare from the start.
                releasePlayer();
                setState(PlaybackStateCompat.STATE_STOPPED);
            }
        }

        @Override
        public void onSkipToNext() {
            // Guards both the unplayed state (-1) and the last track.
            if (mCurrent >= 0 && mCurrent < mPlaylist.size() - 1) {
                play(mCurrent + 1);
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (mCurrent > 0) {
                play(mCurrent - 1);
            }
        }
    }
}
