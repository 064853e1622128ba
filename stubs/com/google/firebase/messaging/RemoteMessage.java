// Stand-in for a push message, written for this project: the extra "from" is the sender, "title" and
// "body" make the notification (none when both are missing), every other extra is data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage
{
    private final String from;
    private final Map<String, String> data = new HashMap<String, String>();
    private final Notification notification;

    public RemoteMessage(Bundle extras)
    {
        Bundle b = (extras == null) ? new Bundle() : extras;
        from = b.getString("from");
        // The real class reads the notification from gcm-prefixed keys and keeps reserved gcm.,
        // google. and from keys out of getData; here only these three keys are set apart.
        for (String key : b.keySet())
            if (!key.equals("from") && !key.equals("title") && !key.equals("body"))
                data.put(key, String.valueOf(b.get(key)));
        notification = (b.containsKey("title") || b.containsKey("body"))
                ? new Notification(b.getString("title"), b.getString("body")) : null;
    }

    public String getFrom()
    {
        return from;
    }

    public Map<String, String> getData()
    {
        return data;
    }

    public Notification getNotification()
    {
        return notification;
    }

    public static class Notification
    {
        private final String title;
        private final String body;

        Notification(String title, String body)
        {
            this.title = title;
            this.body = body;
        }

        public String getTitle()
        {
            return title;
        }

        public String getBody()
        {
            return body;
        }
    }
}
