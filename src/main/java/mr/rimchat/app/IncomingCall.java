package mr.rimchat.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.getcapacitor.CapConfig;

import java.util.Map;

/**
 * The call that a data push describes: who calls, in which conversation, audio or video. It travels
 * through intents' extras to the ringing service, the incoming-call screen and the action activity.
 */
final class IncomingCall {

    private static final String CALL_ID = "callId";
    private static final String CONVERSATION_ID = "conversationId";
    private static final String CALLER_NAME = "callerName";
    private static final String CALLER_AVATAR = "callerAvatar";
    private static final String KIND = "kind";

    final String callId;
    final String conversationId;
    @Nullable final String callerName;
    /** Image URL of the caller, for {@link Avatars}. */
    @Nullable final String callerAvatar;
    /** "video" or "audio". */
    final String kind;

    private IncomingCall(String callId, String conversationId, @Nullable String callerName,
                         @Nullable String callerAvatar, @Nullable String kind) {
        this.callId = callId;
        this.conversationId = conversationId;
        this.callerName = callerName;
        this.callerAvatar = callerAvatar;
        this.kind = "video".equals(kind) ? "video" : "audio";
    }

    /** The call in a push's data, or null when it lacks the call id or the conversation id. */
    @Nullable
    static IncomingCall fromData(Map<String, String> data) {
        return create(data.get(CALL_ID), data.get(CONVERSATION_ID), data.get(CALLER_NAME),
            data.get(CALLER_AVATAR), data.get(KIND));
    }

    /** The call that {@link #putInto} stored in the intent, or null when it holds none. */
    @Nullable
    static IncomingCall fromIntent(@Nullable Intent intent) {
        if (intent == null) return null;
        return create(intent.getStringExtra(CALL_ID), intent.getStringExtra(CONVERSATION_ID),
            intent.getStringExtra(CALLER_NAME), intent.getStringExtra(CALLER_AVATAR),
            intent.getStringExtra(KIND));
    }

    @Nullable
    private static IncomingCall create(String callId, String conversationId, String callerName,
                                       String callerAvatar, String kind) {
        if (callId == null || callId.isEmpty() || conversationId == null || conversationId.isEmpty()) {
            return null;
        }
        return new IncomingCall(callId, conversationId, callerName, callerAvatar, kind);
    }

    void putInto(Intent intent) {
        intent.putExtra(CALL_ID, callId)
            .putExtra(CONVERSATION_ID, conversationId)
            .putExtra(CALLER_NAME, callerName)
            .putExtra(CALLER_AVATAR, callerAvatar)
            .putExtra(KIND, kind);
    }

    boolean isVideo() {
        return "video".equals(kind);
    }

    /** The caller's name, or the "unknown caller" text when the push has none. */
    String displayName(Context context) {
        return callerName == null || callerName.trim().isEmpty()
            ? context.getString(R.string.call_unknown_caller) : callerName.trim();
    }

    /** The first letter of the name shown, for the picture when there is no avatar. */
    String initial(Context context) {
        String name = displayName(context);
        return new String(Character.toChars(name.codePointAt(0))).toUpperCase();
    }

    /** The address the bridge loads: the config's server.url, else its own scheme://hostname. */
    static String site(Context context) {
        CapConfig config = CapConfig.loadDefault(context);
        String url = config.getServerUrl();
        if (url != null && !url.isEmpty()) return url;
        return config.getAndroidScheme() + "://" + config.getHostname();
    }

    String acceptUrl(Context context) {
        return pageUrl(context, CallActions.ACCEPT);
    }

    String declineUrl(Context context) {
        return pageUrl(context, CallActions.DECLINE);
    }

    /** The site's call page for this conversation, call and choice. */
    private String pageUrl(Context context, String choice) {
        return Uri.parse(site(context)).buildUpon()
            .appendPath("call")
            .appendQueryParameter(CONVERSATION_ID, conversationId)
            .appendQueryParameter(CALL_ID, callId)
            .appendQueryParameter("action", choice)
            .build()
            .toString();
    }
}
