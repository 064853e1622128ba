/*
 * Drives Servicio's position pass and the EnviosWeb queue through the Anfitrion host, checking
 * what the dispatch server receives and what Servicio reports back. Covers server replies, a
 * missing network, a server that never answers, and push messages. Every test builds its own host
 * with a fresh phone number, so requests can be matched by celular. Several tests sleep to a
 * second boundary, because queue rows are keyed by a FechaHora with one-second resolution.
 */
package ar.jalrarix;

import static ar.jalrarix.Servicio.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The position pass, the queue, its sending and the replies, push messages. */
@RunWith(RobolectricTestRunner.class)
public class EnvioTest {
    @Test
    public void pasadaConLaUbicacionDelGps() throws Exception {
        Anfitrion h = new Anfitrion().conectado();
        h.fijo(-34.6, -58.38, 36, 5);
        h.pasar(2);
        // Two simulated seconds are enough for Servicio to report the GPS reading as an ESTADO
        // message.
        assertEquals("S@S@36@5-7", h.ultimo(ESTADO));
        // The log size is taken here so pedidos sees only the requests of the next pass.
        int desde = despacho.ServidorDespacho.recibidos().size();
        h.enviar(PUSH_OBTENER_DATOS, null);
        // pasada changes from pass to pass, so it is matched with \d+; vel=36.0 shows the speed
        // survives the km/h to m/s round trip.
        assertTrue(Anfitrion.pedidos(desde, "").toString().matches(".*posicion.php\\?celular=" + h.celular
                + "&empresa=7&clave=1234&pasada=\\d+&lat=-34.6&lon=-58.38&vel=36.0&satelites=7&exactitud=5.0&estado=LIBRE.*"));
        assertNull(h.ultimo(PUSH_MENSAJE_TEXTO));   // no reboot reminder yet
        // After a pass the Reboot preference holds a 12-character timestamp.
        assertTrue(h.app.getSharedPreferences("Preferencias", 0).getString("Reboot", "").length() == 12);
    }

    @Test
    public void recordatorioDeReinicioVencido() throws Exception {
        Anfitrion h = new Anfitrion().conectado();
        // A Reboot value already in the past makes the next pass send the reminder.
        h.app.getSharedPreferences("Preferencias", 0).edit().putString("Reboot", "202601010000").commit();
        h.enviar(PUSH_OBTENER_DATOS, null);
        assertEquals("Debe Reinciar el equipo", h.ultimo(PUSH_MENSAJE_TEXTO));
    }

    @Test
    public void sinGpsPideConfigurarlo() throws Exception {
        Anfitrion h = new Anfitrion().conectado();
        shadowOf((LocationManager) h.app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // After 58 s with GPS off, the state carries N and speed -1, and no CONFIGURACION_GPS has
        // come yet; 6 s more bring an empty one.
        h.pasar(58);
        assertTrue(h.ultimo(ESTADO).startsWith("S@N@-1@"));
        assertNull(h.ultimo(CONFIGURACION_GPS));
        h.pasar(6);
        assertEquals("", h.ultimo(CONFIGURACION_GPS));
    }

    @Test
    public void colaViajesPrimeroYPosicionesEnPaquete() throws Exception {
        Anfitrion h = new Anfitrion().conectado();
        EnviosWeb db = new EnviosWeb(h.app);
        // Twelve positions plus one trip; with the position of this pass the count becomes 12 + 1
        // + 1 = 14.
        for (int i = 10; i < 22; i++)
            db.InsertarPosicion(new EnviosWebMod("202601010000" + i, "posicion.php?celular=" + h.celular + "&fechahora=202601010000" + i, "10"));
        db.InsertarViaje(new EnviosWebMod("20260101000000", "parada_agregar.php?celular=" + h.celular + "&fechahora=20260101000000", "10"));
        int desde = despacho.ServidorDespacho.recibidos().size();
        h.enviar(PUSH_OBTENER_DATOS, null);   // + a position of now
        List<String> pedidos = Anfitrion.pedidos(desde, "");
        // Only the trip goes in this pass; it is sent first and alone, carrying the 14 pending
        // rows.
        assertEquals(1, pedidos.size());
        assertTrue(pedidos.get(0).contains("parada_agregar.php?celular=" + h.celular + "&fechahora=20260101000000&pendientes=14"));
        assertTrue(h.textos(MENSAJE).contains("Pend: 14"));
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);   // both passes in one second: FechaHora is the key
        // Queued on the main looper without running it, so the following enviar's correr handles
        // both messages.
        new android.os.Messenger(h.servicio.onBind(null)).send(android.os.Message.obtain(null, PUSH_OBTENER_DATOS));
        h.enviar(PUSH_OBTENER_DATOS, null);   // a second pass while the packet is in flight sends none
        pedidos = Anfitrion.pedidos(desde, "");
        assertEquals(2, pedidos.size());
        // The positions then go together as one POST to packet.php, with the queued URLs in the
        // cadena field.
        assertTrue(pedidos.get(1).startsWith("POST http://juan.flota.example/java/15//packet.php cadena=posicion.php"));
        assertEquals("[]", h.cola().toString());   // each one in the packet, deleted by the reply
    }

    @Test
    public void descargaSinRedYReset() throws Exception {
        Anfitrion h = new Anfitrion().conectado();
        // With no active network the pass keeps its position in the queue instead of sending it.
        shadowOf((ConnectivityManager) h.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        h.enviar(PUSH_OBTENER_DATOS, null);
        assertTrue(h.cola().toString().contains("posicion.php"));
        assertEquals("ERROR: SIN INTERNET - Habilitando 3G", h.ultimo(MENSAJE));
        for (int n = 0; n < 6; n++) {   // replies under five characters, empty ones too
            h.app.sendBroadcast(new Intent(Servicio_Descarga.CARGA_FINALIZADA).putExtra("retorno", n % 2 == 0 ? "ERR" : ""));
            // Each broadcast is delivered before the next one is sent.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // After these six short replies the next started service is a download whose strURL is
        // RESET.
        assertEquals("RESET", shadowOf(h.app).getNextStartedService().getStringExtra("strURL"));
    }

    @Test
    public void descargaDeUnServidorQueNoResponde() throws Exception {
        Anfitrion h = new Anfitrion().conectado();
        // Port 0 gets any free port.
        try (java.net.ServerSocket mudo = new java.net.ServerSocket(0)) {   // takes the connection, never answers
            Intent i = new Intent(h.app, Servicio_Descarga.class).putExtra("strURL", "posicion.php?fechahora=1")
                    .putExtra("strServidor", "http://127.0.0.1:" + mudo.getLocalPort() + "/")
                    .putExtra("strProceso", Servicio_Descarga.CARGA_FINALIZADA);
            Servicio_Descarga descarga = Robolectric.buildIntentService(Servicio_Descarga.class, i).create().get();
            // Runs on its own thread so a hung read can't block the test; join waits at most 30 s
            // and the thread must have ended by then.
            Thread hilo = new Thread(() -> descarga.onHandleIntent(i));   // its worker thread
            hilo.setDaemon(true);
            hilo.start();
            hilo.join(30000);
            assertFalse(hilo.isAlive());
        }
        // correr delivers the CARGA_FINALIZADA broadcast the download sent, so the timeout text
        // reaches the client.
        h.correr();
        assertEquals("ERROR: SIN INTERNET - java.net.SocketTimeoutException: Read timed out", h.ultimo(MENSAJE));
    }

    @Test
    public void descargaConUbicacion() throws Exception {
        Anfitrion h = new Anfitrion().conectado();
        h.fijo(-34.6, -58.38, 0, 5);
        int desde = despacho.ServidorDespacho.recibidos().size();
        h.enviar(PUSH_OBTENER_DATOS, null);
        List<String> pedidos = Anfitrion.pedidos(desde, "");
        // The geocoding lookup for the coordinates comes first, then the position request with its
        // outcome.
        assertEquals("GET https://maps.googleapis.com/maps/api/geocode/json?latlng=-34.6,-58.38", pedidos.get(0));
        assertTrue(pedidos.get(1).startsWith("GET http://juan.flota.example/java/15/posicion.php?celular=" + h.celular));
        // The place text is URL-encoded, with + in place of spaces.
        assertTrue(pedidos.get(1).endsWith("&pendientes=1&ubicacion=Lat+-34.6+Lon+-58.38"));
        assertEquals("[]", h.cola().toString());
        // After the reply the queue is empty and MENSAJE shows LIBRE.
        assertEquals("LIBRE", h.ultimo(MENSAJE));
    }

    @Test
    public void respuestasDelServidor() throws Exception {
        Anfitrion h = new Anfitrion().conectado();
        // Code 8 with TEXTO reaches the client as a push text carrying the detail.
        h.operador("8:TEXTO:Pase por la base");
        h.enviar(PUSH_OBTENER_DATOS, null);
        assertEquals("Pase por la base", h.ultimo(PUSH_MENSAJE_TEXTO));
        h.operador("10:ERROR:Clave");
        // A new second gives the next queued position its own FechaHora.
        Thread.sleep(1000);
        h.enviar(PUSH_OBTENER_DATOS, null);
        // A code 10 ERROR reply shows a toast beginning "ERROR OK:".
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR OK:"));
        // Split on ':' this text gives two parts, so it is passed to the client unchanged.
        h.app.sendBroadcast(new Intent(Servicio_Descarga.CARGA_FINALIZADA).putExtra("retorno", "ERROR: SIN INTERNET - 500"));
        h.correr();
        assertEquals("ERROR: SIN INTERNET - 500", h.ultimo(MENSAJE));   // fewer than four parts
    }

    @Test
    public void pushDeTextoOtroYAudio() throws Exception {
        Anfitrion h = new Anfitrion().conectado();
        // mensajesPush is started directly with title and body extras, as a push would arrive.
        h.app.startService(new Intent(h.app, mensajesPush.class).putExtra("title", "Mensaje Texto").putExtra("body", "Hola"));
        h.correr();
        assertEquals("Hola", h.ultimo(PUSH_MENSAJE_TEXTO));
        int desde = despacho.ServidorDespacho.recibidos().size();
        // A title that is neither text nor audio makes one immediate position request and an
        // "Aguarde...." message.
        h.app.startService(new Intent(h.app, mensajesPush.class).putExtra("title", "Otro"));
        h.correr();
        assertTrue(h.textos(MENSAJE).contains("Aguarde...."));
        assertEquals(1, Anfitrion.pedidos(desde, "posicion.php").size());
        h.app.startService(new Intent(h.app, mensajesPush.class).putExtra("title", "Mensaje Audio").putExtra("body", "7/aviso.mp3"));
        h.correr();
        h.pasar(1);   // entrante, then the audio
        // After the audio plays, a moviles_audio_baja.php confirmation is queued and sent one
        // second later.
        assertTrue(h.cola().toString().contains("moviles_audio_baja.php?celular=" + h.celular));
        h.pasar(1);
        assertEquals(1, Anfitrion.pedidos(desde, "audios/moviles_audio_baja.php?celular=" + h.celular).size());
        // Preparing this source throws IOException, so playback fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://gps.flota.example/audios/audios/7/roto.mp3"), new IOException());
        h.app.startService(new Intent(h.app, mensajesPush.class).putExtra("title", "Mensaje Audio").putExtra("body", "7/roto.mp3"));
        h.correr();
        h.pasar(1);
        assertEquals("NO SE PUEDE ENVIAR AUDIO", ShadowToast.getTextOfLatestToast());
        assertFalse(h.cola().toString().contains("roto.mp3"));   // an audio not played is not confirmed
        Set<String> paquetes = new HashSet<>();   // the app's broadcasts reach the app alone
        for (Intent b : shadowOf(h.app).getBroadcastIntents())
            if (b.getAction().startsWith("ar.jalrarix.")) paquetes.add(b.getPackage());
        assertEquals(Set.of(h.app.getPackageName()), paquetes);
    }
}
