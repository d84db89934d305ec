// Stand-in for the Xiaomi push SDK's MiPushMessage: a pushed message as the receiver gets it.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
    private String content;
    /** True when the message was shown as a notification (so it reaches the app as a click). */
    private boolean notified;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isNotified() {
        return notified;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    @Override
    public String toString() {
        return "MiPushMessage{content=" + content + ", notified=" + notified + "}";
    }
}
