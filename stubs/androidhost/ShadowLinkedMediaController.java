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
import org.robolectric.shadows.ShadowMediaController;

/**
 * Stand-in (see ShadowLinkedMediaSession): a controller reads and follows the session of its token.
 */
@Implements(MediaController.class)
public class ShadowLinkedMediaController extends ShadowMediaController {

    private MediaSession.Token token;

    @Override
    @Implementation
    protected void __constructor__(Context context, MediaSession.Token token) {
        super.__constructor__(context, token);
        this.token = token;
    }

    ShadowLinkedMediaSession session() {
        return ShadowLinkedMediaSession.forToken(token);
    }

    @Override
    @Implementation
    protected MediaMetadata getMetadata() {
        return session().metadata;
    }

    @Override
    @Implementation
    protected PlaybackState getPlaybackState() {
        return session().state;
    }

    @Override
    @Implementation
    protected void registerCallback(MediaController.Callback callback, Handler handler) {
        // A null callback is stored here, unlike Android's MediaController, which throws
        // IllegalArgumentException for a null callback.
        session().controllerCallbacks.putIfAbsent(callback, handler != null ? handler : new Handler(Looper.myLooper()));
    }

    @Override
    @Implementation
    protected void unregisterCallback(MediaController.Callback callback) {
        session().controllerCallbacks.remove(callback);
    }
}
