package androidhost;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaSession;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for the part of Android's media-session service that Robolectric lacks: a session hands
 * its metadata, playback state and their changes to the controllers on its token
 * (ShadowLinkedMediaController), and their transport calls (ShadowLinkedTransportControls) reach
 * its callback. Only the calls that the app makes.
 */
@Implements(MediaSession.class)
public class ShadowLinkedMediaSession extends ShadowMediaSession {

    private static final Map<MediaSession.Token, ShadowLinkedMediaSession> SESSIONS = new IdentityHashMap<>();

    @RealObject
    private MediaSession realSession;
    private MediaSession.Callback callback;
    private Handler callbackHandler;
    MediaMetadata metadata;
    PlaybackState state;
    final Map<MediaController.Callback, Handler> controllerCallbacks = new LinkedHashMap<>();

    static ShadowLinkedMediaSession forToken(MediaSession.Token token) {
        return SESSIONS.get(token);
    }

    @Resetter
    public static void reset() {
        SESSIONS.clear();
        ShadowMediaSession.reset();
    }

    @Override
    @Implementation
    protected void __constructor__(Context context, String tag) {
        super.__constructor__(context, tag);
        SESSIONS.put(realSession.getSessionToken(), this);
    }

    @Implementation
    protected void setCallback(MediaSession.Callback callback, Handler handler) {
        this.callback = callback;
        callbackHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
        this.metadata = metadata;
        notifyControllers(cb -> cb.onMetadataChanged(metadata));
    }

    @Implementation
    protected void setPlaybackState(PlaybackState state) {
        this.state = state;
        notifyControllers(cb -> cb.onPlaybackStateChanged(state));
    }

    private void notifyControllers(Consumer<MediaController.Callback> change) {
        for (Map.Entry<MediaController.Callback, Handler> entry : new ArrayList<>(controllerCallbacks.entrySet())) {
            entry.getValue().post(() -> change.accept(entry.getKey()));
        }
    }

    /** Posts a transport call to the session's callback, as the service's binder thread would. */
    void dispatch(Consumer<MediaSession.Callback> call) {
        if (callback != null) {
            MediaSession.Callback target = callback;
            callbackHandler.post(() -> call.accept(target));
        }
    }
}
