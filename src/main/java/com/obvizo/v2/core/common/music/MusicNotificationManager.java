/*
 * Keeps a foreground media notification in step with a MusicService media session and turns taps
 * on its buttons back into transport commands. The constructor gets a controller for the session
 * token and builds one broadcast PendingIntent for each of pause, play, stop, previous and next.
 * startNotification reads the controller's current metadata and playback state and builds the
 * notification. It then registers the controller callback and this receiver for the button
 * actions, and puts the service in the foreground. The callback rebuilds the notification on each
 * state or metadata change and tears it down on stopped or none. mStarted records whether the
 * callback and receiver are registered, and stopNotification uses it to undo that registration
 * only once.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.obvizo.parking4you.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * Keeps track of a notification and updates it automatically for a given
 * MediaSession. Maintaining a visible notification (usually) guarantees that
 * the music service won't be killed during playback.
 */
public class MusicNotificationManager extends BroadcastReceiver {

    /**
     * The same id is used for startForeground, notify and cancel, so every update replaces one
     * single notification.
     */
    private static final int NOTIFICATION_ID = 5;

    private final MusicService mMusicService;

    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;
    private MediaMetadataCompat mMetadata;
    private PlaybackStateCompat mPlaybackState;

    private MediaControllerCompat.TransportControls mTransportControls;

    private NotificationManagerCompat mNotificationManager;

    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;
    private final PendingIntent mStopIntent;

    private final int mNotificationColor;

    private boolean mStarted = false;

    private String mSectionId;
    private String mPlaylistId;
    private boolean mIsLiveStream;

    public MusicNotificationManager(MusicService service) throws RemoteException {
        mMusicService = service;
        // Sets mController and mTransportControls, which startNotification and onReceive use
        // later.
        updateSessionToken();

        mNotificationColor = Color.DKGRAY;

        mNotificationManager = NotificationManagerCompat.from(service);

        String pkg = mMusicService.getPackageName();
        // All five intents share request code 100, but their actions differ, so each one stays a
        // separate PendingIntent. Setting the package limits the broadcasts to this app.
        int intentFlags = PendingIntent.FLAG_CANCEL_CURRENT;
        int requestCode = 100;
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, requestCode,
                new Intent("com.obvizo.parking4you.pause").setPackage(pkg), intentFlags);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, requestCode,
                new Intent("com.obvizo.parking4you.play").setPackage(pkg), intentFlags);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, requestCode,
                new Intent("com.obvizo.parking4you.stop").setPackage(pkg), intentFlags);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, requestCode,
                new Intent("com.obvizo.parking4you.prev").setPackage(pkg), intentFlags);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, requestCode,
                new Intent("com.obvizo.parking4you.next").setPackage(pkg), intentFlags);

        // Removes any notification this app left posted before.
        mNotificationManager.cancelAll();
    }

    /**
     * Posts the notification and starts tracking the session to keep it up to
     * date.
     */
    public void startNotification(String sectionId, String playlistId) {
        // Nothing happens if the section disables the notification player, or if it is already
        // started for the same playlist. Once started, playlistId is dereferenced, so it must not
        // be null.
        if (!Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId) && (!mStarted || !playlistId.equals(mPlaylistId))) {
            mMetadata = mController.getMetadata();
            mPlaybackState = mController.getPlaybackState();

            // createNotification also sets mSectionId, mPlaylistId and mIsLiveStream from the
            // metadata, and the filter below depends on mIsLiveStream. mStarted is still false at
            // this point on a first start.
            Notification notification = createNotification();
            if (notification != null) {
                // Drops what an earlier playlist registered.
                stopNotification();
                mController.registerCallback(mCb);
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.obvizo.parking4you.next");
                // Live streams listen for stop instead of pause, matching the intent that
                // addPlayPauseAction attaches for live content.
                filter.addAction(mIsLiveStream ? "com.obvizo.parking4you.stop" : "com.obvizo.parking4you.pause");
                filter.addAction("com.obvizo.parking4you.play");
                filter.addAction("com.obvizo.parking4you.prev");

                mMusicService.registerReceiver(this, filter);

                mMusicService.startForeground(NOTIFICATION_ID, notification);

                mStarted = true;
            }
        }
    }

	/**
     * Removes the notification and stops tracking the session.
     */
    public void stopNotification() {
        // Does nothing unless started, so repeated calls have no effect.
        if (mStarted) {
            mStarted = false;
            mController.unregisterCallback(mCb);
            mMusicService.stopForeground(true);
            try {
                // The cancel runs before unregisterReceiver, so it still happens even if the
                // unregister throws.
                mNotificationManager.cancel(NOTIFICATION_ID);
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
        }
    }

    /**
     * Changes only the flag and leaves the callback and receiver registrations untouched.
     */
    public void setStarted(boolean started) {
		this.mStarted = started;
	}

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        switch (action){
	        case "com.obvizo.parking4you.pause":
	            mTransportControls.pause();
	            break;
	        case "com.obvizo.parking4you.play":
	            // Play restarts the media id of the current metadata instead of resuming.
	            mTransportControls.playFromMediaId(mMetadata.getDescription().getMediaId(), null);
	            break;
	        case "com.obvizo.parking4you.stop":
	            // The section setting decides whether stop sends the custom "ACTION_RESET" action
	            // or a plain stop.
	            if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId)) {
	            	mTransportControls.sendCustomAction("ACTION_RESET", null);
	            } else {
	            	mTransportControls.stop();
	            }
	            break;
	        case "com.obvizo.parking4you.next":
	            mTransportControls.skipToNext();
	            break;
	        case "com.obvizo.parking4you.prev":
	            mTransportControls.skipToPrevious();
	            break;
        }
    }

    /**
	 * Update the state based on a change on the session token. Called either
	 * when we are running for the first time or when the media session owner
	 * has destroyed the session.
	 */
    private void updateSessionToken() throws RemoteException {
        // The controller is replaced only when the token goes from null to set or changes to a
        // different one. If started, the callback moves to the new controller.
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        if ((mSessionToken == null && freshToken != null) ||
                (mSessionToken != null && !mSessionToken.equals(freshToken))) {
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                if (mStarted) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

	private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The data is a deep link into the current section and item, or an empty string when
        // either id is missing.
        openUI.setData(Uri.parse(createInternalLink(description)));

        return PendingIntent.getActivity(mMusicService, 100, openUI,
        		PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private String createInternalLink(MediaDescriptionCompat description) {
    	String internalLink = "";

        String itemId = mMetadata.getString("__UNFORMATTED_ID__");

        if (!TextUtils.isEmpty(mSectionId) && !TextUtils.isEmpty(itemId)) {
        	// For section "s1" and item "42" this gives the custom scheme followed by
        	// "#!section=s1&item=42".
        	internalLink = String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", mSectionId, itemId);
        }

    	return internalLink;
    }

    /**
     * Creates the notification from mMetadata and mPlaybackState, or returns
     * null if either of them is missing.
     */
    private Notification createNotification() {
		Notification notification = null;
		if (mMetadata != null && mPlaybackState != null) {
			NotificationCompat.Builder notificationBuilder;

			// Section, playlist and live flag come from the metadata extras on every rebuild.
			// String.valueOf turns a null section id into "null".
			mSectionId = mMetadata.getString("__SECTION_ID__");
			mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
			mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE;

			// Basic notification setup (dynamic action)
			notificationBuilder = new NotificationCompat.Builder(mMusicService);
			int playPauseButtonPosition = 0;
			// Skip back
			if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
				notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp,
						mMusicService.getString(R.string.label_previous), mPreviousIntent);

				// If there is a "skip to previous" button, the play/pause
				// button will be the second item, so we have to increment it:
				playPauseButtonPosition = 1;
			}

			// Play or pause
			addPlayPauseAction(notificationBuilder);

			// Skip forward
			if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
				notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp,
						mMusicService.getString(R.string.label_next), mNextIntent);
			}

			// Media Style custom using action (dynamic action positions)
			MediaDescriptionCompat description = mMetadata.getDescription();

			String fetchedArtUrl = mMetadata.getString("__LARGE_THUMBNAIL__");

			Bitmap art;
			// A cached big image for the URL is used when there is one, the audiotrack icon when
			// the URL is not cached yet, and the app icon when there is no URL.
			if (fetchedArtUrl != null && !fetchedArtUrl.isEmpty()) {
				art = AlbumArtCache.getInstance().getBigImage(fetchedArtUrl);
				if (art == null) {
					art = BitmapFactory.decodeResource(mMusicService.getResources(),
							R.drawable.ic_audiotrack_white_24dp);
				}
			} else {
				art = BitmapFactory.decodeResource(mMusicService.getResources(),
						R.drawable.icon);
			}

			// The compact view shows only the play/pause action. The cancel button sends the
			// media-button stop key event built by createActionIntent.
			notificationBuilder.setStyle(new NotificationCompat.MediaStyle().setShowActionsInCompactView(
					playPauseButtonPosition)
					.setMediaSession(mSessionToken)
					.setShowCancelButton(true)
					.setCancelButtonIntent(createActionIntent()))
					.setColor(mNotificationColor)
					.setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
					.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
					.setContentIntent(createContentIntent(description))
					.setContentTitle(description.getTitle())
					.setContentText(description.getSubtitle())
					.setLargeIcon(art);

			// Only non-live content shows a chronometer.
			if (!mIsLiveStream) {
				notificationBuilder.setUsesChronometer(true);
			}

			setNotificationPlaybackState(notificationBuilder);

			// Launch post fetching art
			if (fetchedArtUrl != null) {
				// Runs for any non-null URL, including an empty one. If the fetch succeeds, the
				// notification is posted again with the fetched art.
				fetchBitmapFromURLAsync(fetchedArtUrl, notificationBuilder);
			}

			notification = notificationBuilder.build();
		}

		return notification;
    }

    private PendingIntent createActionIntent() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        // A key-down KEYCODE_MEDIA_STOP event wrapped in an ACTION_MEDIA_BUTTON broadcast to this
        // package.
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        return PendingIntent.getBroadcast(mMusicService, 0, intent, 0);
    }

    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        // While playing, the action pauses, or stops with a stop icon for live streams. In every
        // other state it plays.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);
            icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
		// Make sure that the notification can be dismissed by the user when
		// we are not playing:
		// If we have something in stock check if it is playing is not null and
		// if it is check that it is playing
		if (mPlaybackState != null && mStarted) {
			if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING && mPlaybackState.getPosition() >= 0) {
				// Back-dates the start time by the position: at a position of 30000 ms, when is 30
				// s ago, so the chronometer reads 0:30.
				builder.setWhen(System.currentTimeMillis() - mPlaybackState.getPosition())
						.setShowWhen(true);

				if (!mIsLiveStream) {
					builder.setUsesChronometer(true);
				}
			} else {
				builder.setWhen(0)
				       .setShowWhen(false)
				       .setUsesChronometer(false);
			}

			// The notification is ongoing only while playing, so the user can dismiss it in any
			// other state.
			builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
		} else {
			// Without a state or before the start, the service leaves the foreground but keeps the
			// notification posted.
			mMusicService.stopForeground(false);
		}
	}

    private void fetchBitmapFromURLAsync(final String bitmapUrl, final NotificationCompat.Builder builder) {
        AlbumArtCache.getInstance().fetch(bitmapUrl, new AlbumArtCache.FetchListener() {
            @Override
            public void onFetched(String artUrl, Bitmap bitmap, Bitmap icon) {
                // Applies the art only while shown and if the current track still uses this URL, so
                // a late fetch cannot put old art on a newer track.
                if (mStarted && mMetadata != null && mMetadata.getString("__LARGE_THUMBNAIL__") != null &&
                        mMetadata.getString("__LARGE_THUMBNAIL__").equals(artUrl)) {
                    // If the media is still the same, update the notification:
                    builder.setLargeIcon(bitmap);
                    // Reposts the same builder, so the actions and texts from the build that
                    // started the fetch are kept.
                    mNotificationManager.notify(NOTIFICATION_ID, builder.build());
                }
            }
        });
    }

    // Callback
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            mPlaybackState = state;
            // Stopped or no state ends tracking and removes the notification. Any other state
            // rebuilds the notification in place.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                    state.getState() == PlaybackStateCompat.STATE_NONE) {
                stopNotification();
                // This runs even when stopNotification returned early because nothing had been
                // started.
                mMusicService.stopForeground(false);
            } else {
                Notification notification = createNotification();
                if (notification != null) {
                    mNotificationManager.notify(NOTIFICATION_ID, notification);
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // A new track rebuilds the notification, which also refreshes the section, playlist
            // and live flag.
            mMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        /**
         * Refreshes the session token once the session has been destroyed.
         */
        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            try {
                // A RemoteException is swallowed, and the previous token and controller stay in
                // place.
                updateSessionToken();
            } catch (RemoteException e) {
                // ignored
            }
        }
    };
}
