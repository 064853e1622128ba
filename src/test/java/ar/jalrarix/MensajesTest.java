/*
 * Sends Servicio each kind of client message through the host and checks the effect: replies
 * collected in mensajes, stored preferences, toasts, queue rows, the scheduled alarm and the
 * usar_sonidos field. Every test starts from a fresh host; conectado also stores a configuration,
 * while tests that need none call conectar or send directly.
 */
package ar.jalrarix;

import static ar.jalrarix.Servicio.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import com.google.firebase.iid.FirebaseInstanceId;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The messages a client sends Servicio and the alarm. */
@RunWith(RobolectricTestRunner.class)
public class MensajesTest {
    @Test
    public void conectarYDesconectar() throws Exception {
        Anfitrion h = new Anfitrion().conectado();
        assertEquals("Conectado", h.ultimo(CONECTAR));
        h.enviar(DESCONECTAR, null);
        int n = h.mensajes.size();
        // Four simulated seconds pass with no new reply, so after DESCONECTAR the service no
        // longer answers this client.
        h.pasar(4);
        assertEquals(n, h.mensajes.size());
    }

    @Test
    public void configuracionGuardadaYPedidaMientrasFalte() throws Exception {
        Anfitrion h = new Anfitrion();
        h.conectar();
        h.enviar(CONFIGURACION, "");   // a harmless mistake: nothing is stored
        h.mensajes.clear();
        h.pasar(2);
        // While no configuration is stored, a pass asks the client for one with an empty
        // CONFIGURACION.
        assertEquals("", h.ultimo(CONFIGURACION));
        h.enviar(CONFIGURACION, h.celular + "@1234@7@juan");
        h.mensajes.clear();
        h.pasar(2);
        // Once a configuration is stored the request stops, and the preferences keep the celular
        // and the server.
        assertNull(h.ultimo(CONFIGURACION));
        assertEquals(h.celular, h.app.getSharedPreferences("Preferencias", 0).getString("Celular", ""));
        assertEquals("juan", h.app.getSharedPreferences("Preferencias", 0).getString("Servidor", ""));
    }

    @Test
    public void mensajeComoToast() throws Exception {
        // No client needs to be connected for MENSAJE to become a toast.
        new Anfitrion().enviar(MENSAJE, "Hola chofer");
        assertEquals("Hola chofer", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paradaYFueraDeServicio() throws Exception {
        Anfitrion h = new Anfitrion().conectado();
        h.enviar(PUSH_PARADA, null);
        Thread.sleep(1000);   // one queued request a second: FechaHora is the key
        h.enviar(PUSH_FUERA_SERVICIO, null);
        String cola = h.cola().toString();
        assertTrue(cola.contains("parada_agregar.php?celular=" + h.celular));
        assertTrue(cola.contains("fuera_servicio.php?celular=" + h.celular));
    }

    @Test
    public void obtenerDatosHaceUnaPasadaYa() throws Exception {
        Anfitrion h = new Anfitrion().conectado();
        int desde = despacho.ServidorDespacho.recibidos().size();
        h.enviar(PUSH_OBTENER_DATOS, null);
        // Exactly one position request, sent at once rather than waiting for the alarm.
        assertEquals(1, Anfitrion.pedidos(desde, "posicion.php?celular=" + h.celular).size());
    }

    @Test
    public void laAlarmaHaceUnaPasadaYLaClaveLaCancela() throws Exception {
        Anfitrion h = new Anfitrion().conectado();
        // The alarm starts Servicio_Alarma, which binds and sends TIMER_PUSH; the pass that
        // follows queues a position.
        h.alarma();
        assertTrue(h.cola().toString().contains("posicion.php?celular=" + h.celular));
        h.enviar(PUEDE_CERRAR_APP, "999");   // a wrong clave
        // A wrong clave answers NO and leaves the alarm scheduled.
        assertEquals("NO", h.ultimo(PUEDE_CERRAR_APP));
        AlarmManager am = (AlarmManager) h.app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(am).peekNextScheduledAlarm());
        h.enviar(PUEDE_CERRAR_APP, "1234");
        // The configured clave 1234 answers SI and cancels the alarm.
        assertEquals("SI", h.ultimo(PUEDE_CERRAR_APP));
        assertNull(shadowOf(am).peekNextScheduledAlarm());
    }

    @Test
    public void modoAvionSinRoot() throws Exception {
        Anfitrion h = new Anfitrion().conectado();
        h.enviar(MODO_AVION, null);
        // Without root the airplane-mode attempt fails and MODO_AVION_ERROR comes back empty.
        assertEquals("", h.ultimo(MODO_AVION_ERROR));
    }

    @Test
    public void sonidos() throws Exception {
        Anfitrion h = new Anfitrion();
        // Works without connecting: NO clears usar_sonidos and SI sets it.
        h.enviar(MSG_SONIDOS, "NO");
        assertFalse(h.servicio.usar_sonidos);
        h.enviar(MSG_SONIDOS, "SI");
        assertTrue(h.servicio.usar_sonidos);
    }

    @Test
    public void elTokenRenovadoLlegaAlServidor() throws Exception {
        Anfitrion h = new Anfitrion().conectado();
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);   // token and passes in one second: FechaHora is the key
        // Starting mensajesPushID queues an update carrying the current Firebase token.
        h.app.startService(new Intent(h.app, mensajesPushID.class));
        h.correr();
        String token = "&token=" + FirebaseInstanceId.getInstance().getToken();
        assertTrue(h.cola().toString().contains(token));
        int desde = despacho.ServidorDespacho.recibidos().size();
        for (int i = 0; i < 3; i++)   // each pass sends one; a newer position may go first
            h.enviar(PUSH_OBTENER_DATOS, null);
        // The queued token update reaches moviles_actualizar_android.php within the three passes.
        assertTrue(Anfitrion.pedidos(desde, "moviles_actualizar_android.php").toString().contains(token));
    }
}
