/*
 * Robolectric tests that create MusicService, drive it through a MediaControllerCompat on its
 * session token, and check the notification posted under id 5. They look at its title, texts,
 * large icon width, action labels and icons, content intent, the foreground state and the
 * receivers left registered. track() registers each fake file URI with ShadowMediaPlayer, so no
 * audio is read. After each command the main looper is idled, so the session callbacks and the
 * resulting notification updates have run before the assertions.
 */
package com.obvizo.v2.core.common.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.parking4you.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.fragments.SimpleSearchbarFragmentTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MusicNotificationManagerTest {

    private ServiceController<MusicService> mServiceController;
    private MusicService mService;
    private MediaControllerCompat mController;

    @Before
    public void setUp() throws Exception {
        // "music" is a plain section, "live" a LIVE one, "radio" a LIVE one with
        // liveNoBufferWhenStopped, and "off" disables the notification player.
        SimpleSearchbarFragmentTest.loadSettings("{\"sections\":{\"music\":{},\"live\":{\"type\":\"LIVE\"},"
                + "\"radio\":{\"type\":\"LIVE\",\"liveNoBufferWhenStopped\":true},\"off\":{\"disableNotificationPlayer\":true}}}");
        // The service is only created, neither started nor bound; onCreate builds the session and
        // the notification manager.
        mServiceController = Robolectric.buildService(MusicService.class).create();
        mService = mServiceController.get();
        mController = new MediaControllerCompat(mService, mService.getSessionToken());
    }

    private static MediaMetadataCompat track(String id, String section) {
        String uri = "file:/music/" + id + ".mp3";
        // The fake media lasts 600000 ms, i.e. ten minutes, and prepares with no delay.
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

    private void play(MediaMetadataCompat... tracks) {
        Bundle extras = new Bundle();
        extras.putParcelableArrayList(MusicService.EXTRA_PLAYLIST, new ArrayList<>(Arrays.asList(tracks)));
        // Plays the first track; the bundle replaces the service's playlist.
        mController.getTransportControls().playFromMediaId(tracks[0].getDescription().getMediaId(), extras);
        idle();
    }

    private void play(String section) {
        play(track("a", section), track("b", section));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification shown() {
        return shadowOf((NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5);
    }

    /** The notification's action labels, "(stop)" after the one with the stop icon. */
    private String actions() {
        StringBuilder labels = new StringBuilder();
        for (Notification.Action action : shown().actions) {
            // E.g. "Pause(stop) Next" when the pause slot carries the stop icon.
            labels.append(action.title).append(action.getIcon().getResId() == R.drawable.ic_stop_white_24dp ? "(stop) " : " ");
        }
        return labels.toString().trim();
    }

    private void tap(String label) throws Exception {
        for (Notification.Action action : shown().actions) {
            if (label.equals(action.title.toString())) {
                // Sends the pending intent of each action whose title matches; an unknown label
                // sends nothing.
                action.actionIntent.send();
            }
        }
        idle();
    }

    /** The media id and state of what plays. */
    private String playing() {
        // E.g. "a 3" while track a plays, STATE_PLAYING being 3.
        return mController.getMetadata().getDescription().getMediaId() + " " + mController.getPlaybackState().getState();
    }

    @Test
    public void playingPutsTheServiceInTheForegroundWithTheNotification() {
        play("music");
        Notification notification = shadowOf(mService).getLastForegroundNotification();
        assertEquals(shown(), notification);
        assertEquals("Title a", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Artist a", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(48, notification.getLargeIcon().getBitmap().getWidth());
        // Track a is the first of two, so there is no Previous, as setState's skip actions give.
        assertEquals("Pause Next", actions());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashscreenActivity.class.getName(), open.getComponent().getClassName());
        // The content intent is expected to open the splash screen on a deep link to the track's
        // section and item.
        assertEquals(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=music&item=item-a", open.getDataString());
    }

    @Test
    public void sectionSettingsGiveStopOrNoNotification() throws Exception {
        play("live");
        // In a LIVE section the pause action is expected to carry the stop icon.
        assertEquals("Pause(stop) Next", actions());
        play(track("m", "music"));
        // Playing a track of another section is expected to leave exactly one receiver registered,
        // not two.
        assertEquals(1, shadowOf(mService.getApplication()).getRegisteredReceivers().size());
        // setUp builds a fresh service and controller; the earlier service is not destroyed.
        setUp();
        play("off");
        // A section with the notification player disabled is expected to post nothing and not go
        // to the foreground.
        assertNull(shadowOf(mService).getLastForegroundNotification());
        assertNull(shown());
    }

    @Test
    public void notificationButtonsReachThePlayer() throws Exception {
        play("music");
        tap("Pause");
        assertEquals("a " + PlaybackStateCompat.STATE_PAUSED, playing());
        // Once paused, the same slot is expected to read Play.
        tap("Play");
        assertEquals("a " + PlaybackStateCompat.STATE_PLAYING, playing());
        tap("Next");
        assertEquals("b " + PlaybackStateCompat.STATE_PLAYING, playing());
        tap("Previous");
        assertEquals("a " + PlaybackStateCompat.STATE_PLAYING, playing());
    }

    @Test
    public void liveStopKeepsTheBufferUnlessTheSectionResets() throws Exception {
        // Each pass starts from a fresh service.
        for (String section : new String[] {"live", "radio"}) {
            setUp();
            play(section);
            // Advances five seconds, so a kept player sits at 5000 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // In LIVE sections tapping Pause is expected to stop rather than pause.
            tap("Pause");
            assertEquals("a " + PlaybackStateCompat.STATE_STOPPED, playing());
            // Null extras keep the playlist; replaying id "a" resumes a held player, while a
            // position of 0 means a new player was prepared.
            mController.getTransportControls().playFromMediaId("a", null);
            idle();
            assertEquals(section, section.equals("live") ? 5000 : 0, mController.getPlaybackState().getPosition());
        }
    }

    @Test
    public void stateAndTrackChangesRebuildTheNotification() {
        play("music");
        mController.getTransportControls().skipToNext();
        idle();
        assertEquals("Title b", shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Track b is the last of two, so Next is expected to disappear and Previous to appear.
        assertEquals("Previous Pause", actions());
        mController.getTransportControls().stop();
        idle();
        // Stopping is expected to leave the foreground and unregister every receiver.
        assertTrue(shadowOf(mService).isForegroundStopped());
        assertTrue(shadowOf(mService.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void fetchedArtReplacesThePlaceholder() throws Exception {
        String artUrl = new File("src/main/res/drawable/icon.png").toURI().toString();
        play(new MediaMetadataCompat.Builder(track("a", "music")).putString("__LARGE_THUMBNAIL__", artUrl).build());
        // Until the art arrives, the large icon is expected to be a 24-wide placeholder.
        assertEquals(24, shown().getLargeIcon().getBitmap().getWidth());
        // Waits up to 200 × 10 ms = 2 s of real time, idling the looper each round so results
        // posted back to the main thread are delivered.
        for (int wait = 0; wait < 200 && shown().getLargeIcon().getBitmap().getWidth() == 24; wait++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(48, shown().getLargeIcon().getBitmap().getWidth());
    }

    @Test
    public void destroyingTheServiceRemovesTheNotification() {
        play("music");
        // destroy runs onDestroy, which stops the notification before releasing the player and the
        // session.
        mServiceController.destroy();
        assertNull(shown());
        assertTrue(shadowOf(mService.getApplication()).getRegisteredReceivers().isEmpty());
    }
}
