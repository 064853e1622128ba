/*
 * Turns each start of this service into one TIMER_PUSH message for Servicio, then stops at once.
 * The static helper binds through the application context, sends a single message with no replyTo,
 * and unbinds inside the same callback.
 */
package ar.jalrarix;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

//---------------------------------------------------------------------------------------
// Despertado por la alarma cada 2 segundos: le pasa TIMER_PUSH al Servicio
//---------------------------------------------------------------------------------------
public class Servicio_Alarma extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		EnviarAServicio(this, Servicio.TIMER_PUSH, null);
		// stopSelf(startId) stops only if no newer start has arrived, and START_NOT_STICKY keeps
		// the system from restarting the service without an intent.
		stopSelf(startId);

		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// Envia un mensaje al Servicio por su Messenger
	public static void EnviarAServicio(Context contexto, final int nTipo, final String strMsg) {
		// The application context is used so the binding does not depend on the lifetime of the
		// caller passed in.
		final Context app = contexto.getApplicationContext();

		app.bindService(new Intent(app, Servicio.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				try {
					new Messenger(binder).send(Message.obtain(null, nTipo, strMsg));
				} catch (RemoteException e) { }

				// Unbinds right after sending, whether or not send threw, so each call holds the
				// binding for one message only.
				app.unbindService(this);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) { }
		}, Context.BIND_AUTO_CREATE);
	}
}
