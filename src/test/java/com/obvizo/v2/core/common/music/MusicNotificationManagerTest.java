package com.obvizo.v2.core.common.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.parking4you.R;
import com.obvizo.v2.data.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MusicNotificationManagerTest {

    private ServiceController<MusicService> mServiceController;
    private MusicService mService;
    private MediaControllerCompat mController;

    @Before
    public void setUp() throws Exception {
        Settings.load(new ByteArrayInputStream(("{\"gbsettings\":{\"sections\":{\"music\":{},"
                + "\"live\":{\"type\":\"LIVE\"},\"radio\":{\"type\":\"LIVE\",\"liveNoBufferWhenStopped\":true},"
                + "\"off\":{\"disableNotificationPlayer\":true}}}}").getBytes()));
        mServiceController = Robolectric.buildService(MusicService.class).create();
        mService = mServiceController.get();
        mController = new MediaControllerCompat(mService, mService.getSessionToken());
    }

    private static MediaMetadataCompat track(String id, String section) {
        String uri = "file:/music/" + id + ".mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(600000, 0));
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, "Title " + id)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "Artist " + id)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, uri)
                .putString("__SECTION_ID__", section)
                .putString("__PLAYLIST_ID__", "list-" + section)
                .putString("__UNFORMATTED_ID__", "item-" + id)
                .build();
    }

    private void play(String section) {
        ArrayList<MediaMetadataCompat> playlist = new ArrayList<>();
        playlist.add(track("a", section));
        playlist.add(track("b", section));
        Bundle extras = new Bundle();
        extras.putParcelableArrayList(MusicService.EXTRA_PLAYLIST, playlist);
        mController.getTransportControls().playFromMediaId("a", extras);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification shown() {
        NotificationManager manager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(5);
    }

    @Test
    public void playingPutsTheServiceInTheForegroundWithTheNotification() {
        play("music");
        Notification notification = shadowOf(mService).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Title a", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, mController.getPlaybackState().getState());
        assertNotNull(shown());
    }
}
