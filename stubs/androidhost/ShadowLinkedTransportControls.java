package androidhost;

import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.Consumer;

/**
 * Stand-in (see ShadowLinkedMediaSession): each transport call reaches the callback of the
 * controller's session.
 */
@Implements(MediaController.TransportControls.class)
public class ShadowLinkedTransportControls {

    @RealObject
    private MediaController.TransportControls realControls;

    private void dispatch(Consumer<MediaSession.Callback> call) {
        MediaController controller = ReflectionHelpers.getField(realControls, "this$0");
        ((ShadowLinkedMediaController) Shadow.extract(controller)).session().dispatch(call);
    }

    @Implementation
    protected void playFromMediaId(String mediaId, Bundle extras) {
        // An empty or null mediaId is dispatched here, unlike Android, which throws
        // IllegalArgumentException.
        dispatch(callback -> callback.onPlayFromMediaId(mediaId, extras));
    }

    @Implementation
    protected void pause() {
        dispatch(MediaSession.Callback::onPause);
    }

    @Implementation
    protected void stop() {
        dispatch(MediaSession.Callback::onStop);
    }

    @Implementation
    protected void skipToNext() {
        dispatch(MediaSession.Callback::onSkipToNext);
    }

    @Implementation
    protected void skipToPrevious() {
        dispatch(MediaSession.Callback::onSkipToPrevious);
    }

    @Implementation
    protected void sendCustomAction(String action, Bundle args) {
        // An empty or null action is dispatched here, unlike Android, which throws
        // IllegalArgumentException.
        dispatch(callback -> callback.onCustomAction(action, args));
    }
}
