/*
 * Forwards each refreshed Firebase instance token to Servicio_Alarma.EnviarAServicio, tagged with
 * Servicio.TOKEN.
 */
package ar.jalrarix;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class mensajesPushID extends FirebaseInstanceIdService
{
    private static final String TAG="ar.jalrarix.MFIDS";

    @Override
    public void onTokenRefresh()
    {
        // Fetches the new token that triggered this callback.
        String refreshedToken= FirebaseInstanceId.getInstance().getToken();

        Log.d(TAG,"Refreshed token: "+refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token)
    {
        Servicio_Alarma.EnviarAServicio(this, Servicio.TOKEN, token);
    }

}
