/*
 * Starts Servicio and binds to it, then talks to it only through Messenger messages. Once the
 * binder arrives it sends CONECTAR with its own Messenger as replyTo, so the service can answer,
 * and every reply is appended to the TextView. Before the activity goes away it sends DESCONECTAR
 * and then unbinds. Enviar silently drops any message sent while no binder is held.
 */
package ar.jalrarix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.TextView;

//---------------------------------------------------------------------------------------
// Arranque: inicia el Servicio, se conecta y muestra lo que este envia
//---------------------------------------------------------------------------------------
public class Principal extends Activity implements Handler.Callback {
	private TextView texto;
	/**
	 * Wraps a main-thread Handler whose callback is this activity; it goes in replyTo of every
	 * outgoing message, so the service's answers land in handleMessage.
	 */
	private Messenger actividad;					// HANDLER ACTIVIDAD
	private Messenger servicio;						// HANDLER SERVICIO

	private ServiceConnection conexion = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			servicio = new Messenger(binder);
			// CONECTAR can only go out here, after servicio is set, because Enviar does nothing
			// while servicio is null.
			Enviar(Servicio.CONECTAR, null);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			servicio = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		texto = new TextView(this);
		setContentView(texto);

		actividad = new Messenger(new Handler(this));

		// Permiso de ubicacion para el GPS
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 0);

		// Started as well as bound, so the service keeps its started state after the unbindService
		// in onDestroy.
		startService(new Intent(this, Servicio.class));
		bindService(new Intent(this, Servicio.class), conexion, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Sent before unbinding, so the service still receives it over the binding.
		Enviar(Servicio.DESCONECTAR, null);
		unbindService(conexion);

		super.onDestroy();
	}

	// Envia un mensaje al Servicio
	public void Enviar(int nTipo, String strMsg) {
		Message m = Message.obtain(null, nTipo, strMsg);
		m.replyTo = actividad;

		try {
			// Messages sent before the connection exists or after a disconnect are dropped, and a
			// RemoteException is ignored, so callers never see a failure.
			if (servicio != null)
				servicio.send(m);
		} catch (RemoteException e) { }
	}

	// Muestra cada mensaje del Servicio
	@Override
	public boolean handleMessage(Message Msg) {
		// Each line is the kind number and the text, for example a CONECTAR reply carrying
		// "Conectado" shows as "0: Conectado", which ArranqueTest looks for.
		texto.append(Msg.what + ": " + Msg.obj + "\n");
		return true;
	}
}
