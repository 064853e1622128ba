/*
 * Drives the app under Robolectric in place of the Android host. The constructor starts the
 * dispatch server, picks a fresh phone number, grants location permission, gives every media
 * source a duration, creates Servicio and registers its binder for any bindService to it. Client
 * messages go straight to that binder and the replies are collected in mensajes; after each action
 * correr drains the main looper and runs every service the code started until none is pending. The
 * other helpers move the clock, fire the next alarm, inject GPS readings, and read the dispatch
 * server's log and the EnviosWeb queue.
 */
package ar.jalrarix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The Android host's part, for the tests and the start: it runs Servicio and the services started,
 * fires the alarm, gives GPS fixes, plays media and moves the clock, with the dispatch stand-in up.
 */
public class Anfitrion {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Servicio servicio;
    public final List<Message> mensajes = new ArrayList<>();   // what Servicio sends the client
    /**
     * numero is static, so each host in the JVM gets its own number: the first is 1155550001, the
     * next 1155550002.
     */
    public final String celular;
    private static int numero = 0;

    public Anfitrion() throws Exception {
        despacho.ServidorDespacho.iniciar();
        celular = "115555" + String.format("%04d", ++numero);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Every data source reports a 300 ms duration and no preparation delay, so any audio URL
        // can be prepared without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(300, 0));
        servicio = Robolectric.buildService(Servicio.class).create().get();
        // Any bindService to Servicio from app code, such as Principal or
        // Servicio_Alarma.EnviarAServicio, receives this same instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, Servicio.class), servicio.onBind(null));
    }

    /** Connects as the client. */
    public void conectar() throws Exception {
        Message m = Message.obtain(null, Servicio.CONECTAR);
        // Message.obtain(r) copies each reply, because the looper recycles the original once it
        // has been handled.
        m.replyTo = new Messenger(new Handler(Looper.getMainLooper(), r -> mensajes.add(Message.obtain(r))));
        new Messenger(servicio.onBind(null)).send(m);
        correr();
    }

    /** Connects as the client, with a configuration "celular@clave@empresa@servidor" of its own. */
    public Anfitrion conectado() throws Exception {
        conectar();
        // The clave 1234 and empresa 7 set here come back in the position queries the tests match.
        enviar(Servicio.CONFIGURACION, celular + "@1234@7@juan");
        return this;
    }

    public void enviar(int que, String obj) throws Exception {
        new Messenger(servicio.onBind(null)).send(Message.obtain(null, que, obj));
        correr();
    }

    /** Queues at the stand-in's operator the next reply for this celular: COD:RESPUESTA[:DETALLE]. */
    public void operador(String respuesta) throws Exception {
        // Opening and closing the stream is enough to issue the GET; the body is not read.
        new URL("http://127.0.0.1:" + despacho.ServidorDespacho.iniciar() + "/operador?celular=" + celular
                + "&respuesta=" + URLEncoder.encode(respuesta, "UTF-8")).openStream().close();
    }

    /** The texts of the messages of that kind. */
    public List<String> textos(int que) {
        List<String> r = new ArrayList<>();
        // The empty-string prefix turns a null obj into the text "null" instead of failing.
        for (Message m : mensajes)
            if (m.what == que) r.add("" + m.obj);
        return r;
    }

    /** The text of the last message of that kind, or null. */
    public String ultimo(int que) {
        List<String> r = textos(que);
        return r.isEmpty() ? null : r.get(r.size() - 1);
    }

    /** Runs what is due on the main thread and each service started, as the host would. */
    @SuppressWarnings("unchecked")
    public void correr() throws Exception {
        for (Intent i = null; ; ) {
            // The looper idles first so posted work can start services; the loop ends only when
            // the looper is idle and no started service remains, so a service that starts another
            // is also run.
            shadowOf(Looper.getMainLooper()).idle();
            if ((i = shadowOf(app).getNextStartedService()) == null) return;
            Class<?> c = Class.forName(i.getComponent().getClassName());
            // Servicio is never rebuilt: its command goes to the instance made in the constructor,
            // whose binder the clients already hold.
            if (c == Servicio.class)
                servicio.onStartCommand(i, 0, 1);
            else if (c == Servicio_Descarga.class)
                Robolectric.buildIntentService(Servicio_Descarga.class, i).create().get().onHandleIntent(i);
            else
                Robolectric.buildService((Class<? extends Service>) c, i).create().startCommand(0, 1);
        }
    }

    public void pasar(int segundos) throws Exception {
        // idleFor moves the main looper's clock forward and runs the delayed messages that fall
        // due; correr then runs any services they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
        correr();
    }

    public void alarma() throws Exception {
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Only the earliest scheduled alarm is fired, once per call.
        am.fireAlarm(am.peekNextScheduledAlarm());
        correr();
    }

    /** A GPS fix: position, speed in km/h, accuracy in metres, 7 satellites. */
    public void fijo(double lat, double lon, double kmh, float exactitud) throws Exception {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // setSpeed takes metres per second, so 36 km/h becomes 10 m/s, which Servicio_GPS turns
        // back into 36.0.
        l.setSpeed((float) (kmh / 3.6));
        l.setAccuracy(exactitud);
        l.setTime(System.currentTimeMillis());
        Bundle extras = new Bundle();
        // Servicio_GPS.getSatelites reads this key.
        extras.putInt("satellites", 7);
        l.setExtras(extras);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        correr();
    }

    /** The requests the stand-in got to that page since the mark. */
    public static List<String> pedidos(int desde, String pagina) {
        List<String> r = new ArrayList<>();
        List<String> todos = despacho.ServidorDespacho.recibidos();
        // desde is the log size taken before an action, so only later requests are scanned; an
        // empty pagina matches every one, since each contains "/".
        for (String p : todos.subList(desde, todos.size()))
            if (p.contains("/" + pagina)) r.add(p);
        return r;
    }

    /** The URLs queued in EnviosWeb: trips, then positions. */
    public List<String> cola() {
        List<String> r = new ArrayList<>();
        EnviosWeb db = new EnviosWeb(app);
        // Trips are listed before positions, so a test can see which table a URL came from by its
        // place.
        for (EnviosWebMod e : db.recuperarTodosPendViajes()) r.add(e.getURL());
        for (EnviosWebMod e : db.recuperarTodosPendPosiciones()) r.add(e.getURL());
        return r;
    }
}
