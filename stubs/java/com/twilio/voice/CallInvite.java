// Stand-in for the Twilio Voice SDK (not served): an incoming call invite read from a push.
// Java, because callers use both getFrom() and .from.
package com.twilio.voice;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class CallInvite implements Parcelable {
    private final String callSid;
    private final String from;
    private final String to;

    CallInvite(String callSid, String from, String to) {
        this.callSid = callSid;
        this.from = from;
        this.to = to;
    }

    public String getCallSid() { return callSid; }

    public String getFrom() { return from; }

    public String getTo() { return to; }

    /** Answers: the listener hears onConnected with a call carrying this invite's sid. */
    public Call accept(Context context, AcceptOptions options, Call.Listener listener) {
        Call call = new Call(callSid, from, to, listener);
        // The call reaches CONNECTED on a later main-looper turn with no signalling or media,
        // while a Twilio accept connects only after both are set up, or reports onConnectFailure.
        call.answer();
        return call;
    }

    /** Declines; no call is made. */
    public void reject(Context context) {
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(callSid);
        dest.writeString(from);
        dest.writeString(to);
    }

    public static final Creator<CallInvite> CREATOR = new Creator<CallInvite>() {
        @Override
        public CallInvite createFromParcel(Parcel in) {
            return new CallInvite(in.readString(), in.readString(), in.readString());
        }

        @Override
        public CallInvite[] newArray(int size) { return new CallInvite[size]; }
    };
}
