/*
 * An in-app message that can be passed between processes as a Parcelable or saved to a data
 * stream. Both formats write id, text, format, type, confirmed and sync in the same order. The
 * text slot carries the payload JSON when one exists, and reading parses it back, taking msg as
 * the display text. HTML messages keep their content in a per-message folder under the service
 * directory.
 */
package com.obnomex.p4p.inappmsg;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class InappMessage implements Parcelable {

    private int messageId;
    private String messageText;
    private String format;
    private String type;
    private boolean confirmed;
    private File indexFile;
    private boolean sync;
    private JSONObject payload;

    public String getIndexUrl() {
        if (indexFile == null)
            indexFile = new File(InappMsgService.getInstance().getDirectory().getAbsolutePath() + "/" + messageId + "/index.html");
        if (indexFile.exists())
            return "file://" + indexFile.getAbsolutePath();
        // While index.html is missing, an HTML message starts an InappMsgContentDownloadTask for
        // itself and returns null, so callers have to ask again later.
        if (type.equals("HTML")) {
            new InappMsgContentDownloadTask(this).start();
        }
        return null;
    }

    InappMessage(int messageId, String messageText, String format, String type, JSONObject payload) {
        this.messageId = messageId;
        this.messageText = messageText;
        this.format = format;
        this.type = type;
        this.confirmed = false;
        this.sync = false;

        this.payload = payload;

    }

    InappMessage(Parcel in) {
        messageId = in.readInt();
        messageText = in.readString();
        try {
            // If the text is JSON such as {"msg":"Hi","resend":true}, payload keeps the object and
            // messageText becomes Hi; plain text fails to parse and stays as it is, with payload
            // null. JSON without msg still sets payload but leaves the raw JSON as the text.
            payload = new JSONObject(messageText);
            messageText = payload.getString("msg");
        } catch (Throwable e) {
        }
        format = in.readString();
        type = in.readString();
        confirmed = (in.readByte() == 1);
        sync = (in.readByte() == 1);
    }

    InappMessage(DataInput input) throws IOException {
        messageId = input.readInt();
        messageText = input.readUTF();
        try {
            // Same decoding as the Parcel constructor, so both formats round-trip alike.
            payload = new JSONObject(messageText);
            messageText = payload.getString("msg");
        } catch (Throwable e) {
        }

        format = input.readUTF();
        type = input.readUTF();
        confirmed = input.readBoolean();
        sync = input.readBoolean();
    }

    public File getDirectory() {
        return new File(
                InappMsgService.getInstance().getDirectory().getAbsolutePath()
                        + "/" + messageId + "/");
    }

    public Integer getId() {
        return messageId;
    }

    public String getMessageText() {
        return messageText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getResendAfterHours() {
        if (payload == null) return -1;
        // -1 means no resend delay was given, because there is no payload or it lacks the key.
        return payload.optInt("resendAfterHours", -1);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        InappMessage other = (InappMessage) obj;
        // Identity is the id alone, matching hashCode, so two copies with different text or
        // confirmed state are equal.
        return messageId == other.messageId;
    }

    public String getPayloadString(String key, String defVal) {
        if (payload == null) return null;
        return payload.optString(key, null);
    }

    public String getType() {
        return type;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    @Override
    public int hashCode() {
        return 31 + messageId;
    }

    public boolean isSync() {
        return sync;
    }

    public boolean isResend() {
        return payload != null && payload.optBoolean("resend", false);
    }

    /**
     * Writes the object to a byte stream.
     */
    void writeTo(DataOutput outputStream) throws IOException {
        outputStream.writeInt(messageId);
        // writeUTF throws when the encoded string exceeds 65535 bytes, which caps the payload size
        // in this format.
        outputStream.writeUTF(payload != null ? payload.toString() : messageText);
        outputStream.writeUTF(format);
        outputStream.writeUTF(type);
        outputStream.writeBoolean(confirmed);
        outputStream.writeBoolean(sync);
    }

    void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public void setResend(boolean resend) {
        try {
            // Without a payload the exception is caught and the call has no effect.
            payload.put("resend", resend);
        } catch (Throwable e) {
        }
    }

    void setSync(boolean sync) {
        this.sync = sync;
    }

    void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "InappMessage [mId=" + messageId + ", mMessgeText=" + messageText + ", mFormat=" + format + ", mType=" + type + ", mConfirmed=" + confirmed + ", mSync=" + sync + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(messageId);
        // Must mirror the Parcel constructor's reads field by field, since a changed order breaks
        // unparceling.
        dest.writeString(payload != null ? payload.toString() : messageText);
        dest.writeString(format);
        dest.writeString(type);
        dest.writeByte((byte) (confirmed ? 1 : 0));
        dest.writeByte((byte) (sync ? 1 : 0));
    }

    public static final Creator<InappMessage> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new InappMessage(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new InappMessage[size];
        }
    };
}
