/*
 * Lets the web layer switch call audio between loudspeaker and earpiece with setSpeaker and read
 * the current route with getRoute. Both methods fetch the AudioManager on each call, reject when
 * there is no audio service, and resolve with the same object built by routeInfo.
 */
package mr.rimchat.app;

import android.content.Context;
import android.media.AudioManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Toggles the call's output between the loudspeaker and the earpiece at the Android platform
 * level.
 *
 * Routing is done with {@link AudioManager#setSpeakerphoneOn}. When the speaker is switched on,
 * the mode is also set to {@link AudioManager#MODE_IN_COMMUNICATION}.
 */
@CapacitorPlugin(name = "AudioRoute")
public class AudioRoutePlugin extends Plugin {

    @PluginMethod
    public void setSpeaker(PluginCall call) {
        // Comparing with Boolean.TRUE turns a null result into false, so a missing "on" switches
        // the speaker off.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        try {
            AudioManager am = audioManager();
            if (am == null) { call.reject("AudioRoute: no audio service"); return; }
            // Only switching on sets communication mode; switching off leaves the current mode as
            // it is.
            if (on) am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            am.setSpeakerphoneOn(on);
            // The reply is read back from the AudioManager rather than echoing "on".
            call.resolve(routeInfo(am));
        } catch (Exception e) {
            call.reject("AudioRoute: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void getRoute(PluginCall call) {
        try {
            AudioManager am = audioManager();
            if (am == null) { call.reject("AudioRoute: no audio service"); return; }
            call.resolve(routeInfo(am));
        } catch (Exception e) {
            call.reject("AudioRoute: " + e.getMessage(), e);
        }
    }

    private AudioManager audioManager() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * "route" is "Speaker" when the speakerphone flag is set and "Receiver" otherwise.
     */
    private JSObject routeInfo(AudioManager am) {
        boolean speaker = am.isSpeakerphoneOn();
        JSObject ret = new JSObject();
        ret.put("speaker", speaker);
        ret.put("route", speaker ? "Speaker" : "Receiver");
        return ret;
    }
}
