/*
 * Drives the app's trip flow end to end against the local dispatch server: an offer queued with
 * the operator is fetched, accepted, read, metered, optionally paused or turned into a return, and
 * closed with a payment step that frees the mobile. The helper viaje builds an accepted trip and
 * recorrer feeds GPS fixes, so most tests start from the same occupied trip and then check what
 * the app shows, the state in Servicio and which requests were queued or recorded.
 * Servicio.estado_movil and the server's record are static and outlive each test, so request
 * checks count only from an index taken inside the test.
 */
package ar.jalrarix;

import static ar.jalrarix.Servicio.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A trip: offer, data, taximeter, waiting, return, end, automatic trip. */
@RunWith(RobolectricTestRunner.class)
public class ViajeTest {
    // km@precio km@fijo@precio km regreso@fijo regreso; row 0 holds the minimums
    static final String KMS = "0@0@100@0@150#1@50@0@60@0#10@40@0@45@0";

    /** An offer queued at the operator, seen by a position pass and accepted. */
    static Anfitrion viaje(String nro, String precio, String datos) throws Exception {
        Anfitrion h = new Anfitrion().conectado();
        // The detail follows the offer layout nro|precio|espera|fraccion|kms|NO|datos, with espera
        // 10 and fraccion 5. The server keeps it under nro, so accepting that number later returns
        // 2:OCUPADO with the same detail. A precio of 0 leaves the fare to KMS, while 300 fixes
        // it, as precioFijoYCuentaCorriente shows.
        h.operador("1:VIAJE:" + nro + "|" + precio + "|10|5|" + KMS + "|NO|" + datos);
        h.enviar(PUSH_OBTENER_DATOS, null);
        assertTrue(h.ultimo(CONSULTA_VIAJE).startsWith(nro + "|" + precio));
        h.enviar(CONSULTA_VIAJE, nro + "@SI");
        return h;
    }

    /** Moves north at that speed, a pass at each point. */
    static void recorrer(Anfitrion h, double kmh, double... latitudes) throws Exception {
        for (double lat : latitudes) {
            // Longitude stays fixed, so each 0.01° of latitude adds about 1.11 km. A fourth
            // argument of 5 counts toward the fare, unlike 50 in taximetroSumaDistanciaYPrecio.
            h.fijo(lat, -58.38, kmh, 5);
            h.pasar(2);
        }
    }

    @Test
    public void ofertaAceptadaYRechazada() throws Exception {
        Anfitrion h = viaje("71", "0", "Salta 100");
        // The acceptance sent inside viaje is the latest recorded request, hence size() - 1.
        int desde = despacho.ServidorDespacho.recibidos().size() - 1;
        assertTrue(Anfitrion.pedidos(desde, "viaje_respuesta.php").get(0).contains("&nroviaje=71&respuesta=ACEPTADO"));
        Thread.sleep(1000);
        // 72 was never offered, and a NO answer gets 5:RECHAZADO from the server either way.
        h.enviar(CONSULTA_VIAJE, "72@NO");
        assertTrue(Anfitrion.pedidos(desde, "viaje_respuesta.php").get(1).contains("&nroviaje=72&respuesta=RECHAZADO"));
    }

    @Test
    public void datosDelViajeLeidoYEnPuerta() throws Exception {
        Anfitrion h = viaje("73", "0", "Salta 100");
        assertEquals("Salta 100 \n--", h.ultimo(DATOS_VIAJE));
        assertEquals(ESTADO_OCUPADO_LEYENDO_DATOS, Servicio.estado_movil);
        h.enviar(DATOS_VIAJE_LEIDO, null);
        Thread.sleep(1000);
        h.enviar(DATOS_VIAJE_EN_PUERTA, null);
        String cola = h.cola().toString();
        assertTrue(cola.contains("viaje_marcar_leido.php?celular=" + h.celular));
        assertTrue(cola.contains("viaje_marcar_en_puerta.php?celular=" + h.celular));
    }

    @Test
    public void taximetroSumaDistanciaYPrecio() throws Exception {
        Anfitrion h = viaje("74", "0", "Salta 100");
        h.enviar(TARIFADOR_COMENZAR_VIAJE, null);
        assertEquals(ESTADO_OCUPADO, Servicio.estado_movil);
        assertTrue(h.cola().toString().contains("viaje_comenzar.php?celular=" + h.celular + "&empresa=7&clave=1234&nroviaje=74"));
        recorrer(h, 40, -34.6);
        assertEquals("0.0@100.0@0.0@0.0@SI", h.ultimo(TARIFADOR));   // the minimum
        recorrer(h, 40, -34.58);   // 2.22 km, 2.26 with the GPS correction
        // 2 whole km at row 1's rate of 50 gives 100, which is no more than the minimum, so the
        // price holds.
        assertEquals("2.2@100.0@0.0@0.0@SI", h.ultimo(TARIFADOR));
        recorrer(h, 40, -34.55);
        // From -34.6 to -34.55 is 0.05°, about 5.56 km, shown as 5.6. The expected 250 matches 5
        // whole km at 50.
        assertEquals("5.6@250.0@0.0@0.0@SI", h.ultimo(TARIFADOR));
        h.fijo(-34.50, -58.38, 40, 50);   // too imprecise to count
        h.pasar(2);
        assertEquals("5.6@250.0@0.0@0.0@SI", h.ultimo(TARIFADOR));
    }

    @Test
    public void esperaAManoYPorVelocidad() throws Exception {
        Anfitrion h = viaje("75", "0", "Salta 100");
        h.enviar(TARIFADOR_COMENZAR_VIAJE, null);
        Thread.sleep(1000);
        h.enviar(TARIFADOR_ESPERA, null);
        recorrer(h, 18, -34.6, -34.55);   // fast enough to count, not to end the wait
        assertTrue(h.servicio.isEnEspera());
        // While the wait is on, distance stays 0.0 and the price stays at the minimum, even after
        // about 5.6 km of fixes.
        assertEquals("0.0@100.0@0.0@0.0@SI", h.ultimo(TARIFADOR));
        // A second TARIFADOR_ESPERA turns the wait off and queues viaje_fin_espera.php with
        // tiempoespera=0.
        h.enviar(TARIFADOR_ESPERA, null);
        assertFalse(h.servicio.isEnEspera());
        assertEquals(1, h.textos(TARIFADOR_FIN_ESPERA).size());
        assertTrue(h.cola().toString().contains("viaje_fin_espera.php?celular=" + h.celular + "&empresa=7&clave=1234&nroviaje=75&tiempoespera=0"));
        h.enviar(TARIFADOR_ESPERA, null);
        recorrer(h, 25, -34.55);          // over 20 km/h ends it
        assertFalse(h.servicio.isEnEspera());
        assertEquals(2, h.textos(TARIFADOR_FIN_ESPERA).size());
    }

    @Test
    public void regresoCobraPorSusColumnas() throws Exception {
        Anfitrion h = viaje("77", "0", "Salta 100");
        h.enviar(TARIFADOR_COMENZAR_VIAJE, null);
        Thread.sleep(1000);
        h.enviar(TARIFADOR_INICIO_REGRESO, null);
        assertTrue(h.cola().toString().contains("viaje_marcar_regreso.php?celular=" + h.celular + "&empresa=7&clave=1234&nroviaje=77"));
        recorrer(h, 40, -34.6, -34.55);
        // This is the same 5.6 km as the metered trip, but 5 × 60 from the return column gives
        // 300, above the return minimum of 150.
        assertEquals("5.6@300.0@0.0@0.0@SI", h.ultimo(TARIFADOR));
    }

    @Test
    public void finDelViajeCobraYLibera() throws Exception {
        Anfitrion h = viaje("78", "0", "Salta 100");
        h.enviar(TARIFADOR_COMENZAR_VIAJE, null);
        recorrer(h, 40, -34.6, -34.55);
        Thread.sleep(1000);
        // The second and third @-fields come back as peajes=5 and otrosgastos=3 in the closing
        // request.
        h.enviar(TARIFADOR_FINALIZAR_VIAJE, "x@5@3");
        assertTrue(h.cola().toString().contains("&nroviaje=78&importe=250.0&kms=5.6&espera=0.0&tiempoespera=0.0&peajes=5&otrosgastos=3"));
        // A metered trip then asks for payment with its number, and answering with that number
        // frees the mobile.
        assertEquals("78", h.ultimo(MERCADO_PAGO));
        h.enviar(MERCADO_PAGO, "78");
        assertEquals(ESTADO_LIBRE, Servicio.estado_movil);
    }

    @Test
    public void precioFijoYCuentaCorriente() throws Exception {
        Anfitrion h = viaje("79", "300", "Salta 100 F.Pago: CtaCte");
        h.enviar(TARIFADOR_COMENZAR_VIAJE, null);
        recorrer(h, 40, -34.6, -34.55);
        // With a fixed price, the kilometres show as 0 and the fare stays 300 despite the 5.6 km
        // driven.
        assertEquals("0@300.0@0.0@0.0@SI", h.ultimo(TARIFADOR));
        Thread.sleep(1000);
        h.enviar(TARIFADOR_FINALIZAR_VIAJE, "x@0@0");
        assertTrue(h.cola().toString().contains("&nroviaje=79&importe=300.0"));
        // F.Pago: CtaCte in the trip data sends the close to CTACTE_FIRMA instead of MERCADO_PAGO.
        assertEquals("79", h.ultimo(CTACTE_FIRMA));
        h.enviar(CTACTE_FIRMA, "79");
        assertEquals(ESTADO_LIBRE, Servicio.estado_movil);
    }

    @Test
    public void viajeAutomaticoConListaDePrecios() throws Exception {
        Anfitrion h = new Anfitrion().conectado();
        h.enviar(PUSH_NUEVO_VIAJE, null);
        assertEquals("ERROR: Sin lista de precios", h.ultimo(MENSAJE));
        h.enviar(PUSH_LISTA_PRECIOS, null);
        h.enviar(PUSH_OBTENER_DATOS, null);
        assertEquals(despacho.ServidorDespacho.LISTA_PRECIOS,
                h.app.getSharedPreferences("Preferencias", 0).getString("ListaPrecios", ""));
        // This is taken without - 1, so only requests from here on count.
        int desde = despacho.ServidorDespacho.recibidos().size();
        h.enviar(PUSH_NUEVO_VIAJE, null);
        assertEquals("VIAJE AUTOMATICO \n--", h.ultimo(DATOS_VIAJE));
        h.enviar(PUSH_OBTENER_DATOS, null);
        assertEquals(1, Anfitrion.pedidos(desde, "viaje_nuevo_viaje.php").size());
        Thread.sleep(1000);
        h.enviar(TARIFADOR_COMENZAR_VIAJE, null);
        // The list's trip number -1 is used until the server assigns one.
        assertTrue(h.cola().toString().contains("&nroviaje=-1"));
        h.enviar(PUSH_OBTENER_DATOS, null);
        // nroViajeNuevo starts at 1000 and is pre-incremented, so the one viaje_nuevo_viaje.php
        // call gets 1001. The first viaje_comenzar.php the server records already carries it
        // instead of -1.
        assertTrue(Anfitrion.pedidos(desde, "viaje_comenzar.php").get(0).matches(".*&nroviaje=10\\d\\d&.*"));   // the new number
    }
}
