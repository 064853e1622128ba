/*
 * Tests the rules the jobs rest on without running Servicio: Servicio_Precios loaded with tier
 * strings and wait settings, Servicio_Descarga_Retornos parsing colon-separated replies, and
 * EnviosWeb filled directly. Each result is checked against numbers worked out from the inputs.
 */
package ar.jalrarix;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: prices, server replies, the queue. */
@RunWith(RobolectricTestRunner.class)
public class ReglasTest {
    @Test
    public void preciosPorKmFijosMinimosYRegreso() {
        Servicio_Precios p = new Servicio_Precios();
        // Rows are split on '#' and fields on '@': the first row holds the minimums, and the
        // others hold from-km, per-km, fixed, return per-km and return fixed.
        p.CargarDatosKms("0@0@100@0@150#1@50@20@60@30#10@40@10@45@5");
        assertEquals(100, p.CalcularPrecioKm(0.5), 0);       // below the first tier: the minimum
        assertEquals(270, p.CalcularPrecioKm(5.9), 0);       // 50 * 5 whole km + 20
        assertEquals(490, p.CalcularPrecioKm(12), 0);        // 40 * 12 + 10
        assertEquals(150, p.CalcularPrecioKmRegreso(1), 0);  // 60 + 30 is under the return minimum
        // The return fields of the 10 km row give 45 × 12 + 5 = 545.
        assertEquals(545, p.CalcularPrecioKmRegreso(12), 0);
        p.CargarDatosKms("0@0@100@0@150#1@50@20@60@30#5@45#10@40@10@45@5");   // a short row keeps the rows after it in place
        // Same results as before: the 5 km row with only two fields does not shift the 10 km row.
        assertEquals(490, p.CalcularPrecioKm(12), 0);
        assertEquals(545, p.CalcularPrecioKmRegreso(12), 0);
    }

    @Test
    public void esperaPorFraccionesYDisposicion() throws Exception {
        Servicio_Precios p = new Servicio_Precios();
        p.CargarDatosEspera("20", "5");
        p.IniciarEspera();
        Field inicio = Servicio_Precios.class.getDeclaredField("Fecha_Inicio_Espera");
        inicio.setAccessible(true);
        // Moves the wait start back 17 minutes through reflection: 17 / 5 gives 3 whole fractions,
        // times 20 is 60.
        inicio.set(p, new Date(System.currentTimeMillis() - 17 * 60000));
        assertEquals(60, p.CalcularPrecioEspera(), 0);       // 3 whole fractions
        p.FinalizarEspera();
        assertEquals(17, p.DevolverMinutosEspera(), 0);
        // With disposicion on, 4 fractions × 20 = 80 is under the 100 passed as third argument.
        p.SetearDisposicion("0", "0", "100");
        assertEquals(100, p.CalcularPrecioEspera(), 0);      // 4 fractions, raised to the minimum
        p.Disposicion_Set(false);
        p.CargarDatosEspera("20", "0");                      // no fraction: one a minute
        p.IniciarEspera();
        // With fraction 0, each minute is charged: 3 × 20 = 60.
        inicio.set(p, new Date(System.currentTimeMillis() - 3 * 60000));
        assertEquals(60, p.CalcularPrecioEspera(), 0);
    }

    @Test
    public void retornosDelServidor() {
        Servicio_Descarga_Retornos r = new Servicio_Descarga_Retornos();
        // The fields read in order as status, FechaHora, numeric code, respuesta and detalle.
        assertTrue(r.setValues("OK:20260101:8:TEXTO:Hola"));
        assertEquals("20260101", r.getFechaHora());
        assertEquals(8, r.getCodRespuestaFloat());
        assertEquals("Hola", r.getDetalle());
        // A failed parse returns false and keeps the earlier fields, so getRespuesta still gives
        // TEXTO.
        assertFalse(r.setValues("ERROR: SIN INTERNET"));
        assertEquals("TEXTO", r.getRespuesta());
        assertTrue(r.setValues("OK:1:X:Y"));
        // A code that is not a number, here X, becomes 10 with status ERROR.
        assertEquals(10, r.getCodRespuestaFloat());
        assertEquals("ERROR", r.getStatus());
    }

    @Test
    public void colaPorTablaBorradoYClaveRepetida() {
        EnviosWeb db = new EnviosWeb(RuntimeEnvironment.getApplication());
        // Keys go in out of order, 2, 3, 1, in both tables.
        for (String f : new String[]{"2", "3", "1"}) {
            db.InsertarPosicion(new EnviosWebMod(f, "p" + f, "10"));
            db.InsertarViaje(new EnviosWebMod(f, "v" + f, "10"));
        }
        // Reuses trip key 1; after BorrarViaje("1") no row with that key remains, as the next trip
        // read is v2.
        db.InsertarViaje(new EnviosWebMod("1", "otro", "10"));
        assertEquals("p3", db.RecuperarRegistroPendPosiciones().getURL());   // the newest position
        assertEquals("v1", db.RecuperarRegistroPendViajes().getURL());     // the oldest trip
        db.BorrarViaje("1");
        db.BorrarPosicion("3");
        assertEquals("v2", db.RecuperarRegistroPendViajes().getURL());
        // Deleting by key leaves two rows in each table.
        assertEquals(2, db.recuperarTodosPendPosiciones().size());
        assertEquals(2, db.recuperarTodosPendViajes().size());
    }
}
