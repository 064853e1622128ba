/*
 * Turns each incoming Firebase message into a broadcast carrying a title and text, so app
 * components listening for the TAG action can show it.
 */
package ar.jalrarix;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class mensajesPush extends FirebaseMessagingService
{


    public static final String TAG="ar.jalrarix.MFS";


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {


        // Defaults kept for data-only messages with no notification part.
        String Titulo="Sin Titulo";
        String Texto="Sin Texto";

        Log.d(TAG,"From: "+remoteMessage.getFrom());

        if (remoteMessage.getData().size()>0)
        {
            Log.d(TAG,"Message data payload: "+remoteMessage.getData());
        }
        if (remoteMessage.getNotification()!=null)
        {
            Log.d(TAG,"Message Notification Body: "+remoteMessage.getNotification().getBody());

            // Concatenating with an empty string turns a null title or body into the text "null".
            Titulo=""+remoteMessage.getNotification().getTitle();
            Texto=""+remoteMessage.getNotification().getBody();
        }


        Intent bcIntent=new Intent();

        bcIntent.setAction(TAG);
        // Limiting to this package keeps the broadcast inside the app.
        bcIntent.setPackage(getPackageName());

        bcIntent.putExtra("retorno", "novedad");
        bcIntent.putExtra("titulo", Titulo);
        bcIntent.putExtra("texto", Texto);

        sendBroadcast(bcIntent);

    }

}
