/*
 * Keeps two SQLite queues of pending web sends, posiciones and viajes, where each row holds a
 * FechaHora key, a URL and a numeric Prioridad carried by EnviosWebMod. Callers insert a row, read
 * the next pending row or all of them, and delete a row by FechaHora once it is handled. Both
 * tables share one schema and the same query shapes. Each public method opens the database through
 * the helper itself. A schema version change drops and recreates both tables, which loses any
 * queued rows.
 */
package ar.jalrarix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class EnviosWeb extends SQLiteOpenHelper
{
    private static final String NOMBRE_BASEDATOS = "mibasedatos.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which empties both queues.
     */
    private static final int VERSION_BASEDATOS = 7;
    /**
     * FechaHora is the primary key, so a second row with the same timestamp is refused. The INT
     * affinity on Prioridad lets SQLite store the string "10" as the number 10, so ordering by it
     * is numeric.
     */
    private static final String TABLA_POSICIONES = "CREATE TABLE posiciones(FechaHora TEXT PRIMARY KEY, URL TEXT, Prioridad INT)";
    private static final String TABLA_VIAJES = "CREATE TABLE viajes(FechaHora TEXT PRIMARY KEY, URL TEXT, Prioridad INT)";


    public EnviosWeb(Context context)
    {
        super(context, NOMBRE_BASEDATOS, null, VERSION_BASEDATOS);
    }


    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(TABLA_POSICIONES);
        db.execSQL(TABLA_VIAJES);

    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS posiciones");
        db.execSQL("DROP TABLE IF EXISTS viajes");
        onCreate(db);
    }


    /**
     * Empties only the positions queue by dropping and recreating it; viajes keeps its rows.
     */
    public void ResetDB()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        if (db != null)
        {
            db.execSQL("DROP TABLE IF EXISTS posiciones");
            db.execSQL(TABLA_POSICIONES);
        }
    }

    public void InsertarPosicion(EnviosWebMod losDatos)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        // Rows without a FechaHora are not stored, and nothing tells the caller about the skip.
        if (db != null && losDatos.getFechaHora() != null)
        {
            ContentValues valores = new ContentValues();
            valores.put("FechaHora", losDatos.getFechaHora());
            valores.put("URL", losDatos.getURL());
            valores.put("Prioridad", losDatos.getPrioridad());
            // SQLiteDatabase.insert reports a constraint failure through a -1 return rather than
            // an exception, so a repeated FechaHora leaves the existing row unchanged.
            db.insert("posiciones", null, valores);
            db.close();
        }
    }

    /**
     * Deletes the row whose FechaHora matches exactly. No match deletes nothing, and any exception
     * is swallowed, so callers never see an error.
     */
    public void BorrarPosicion (String strFechaHora)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("posiciones", "FechaHora=?", new String[]{strFechaHora});
            db.close();
        } catch (Exception e){}
    }

    public EnviosWebMod RecuperarRegistroPendPosiciones()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        EnviosWebMod elEnvio = new EnviosWebMod();

        // Picks the lowest Prioridad first and, among equal priorities, the greatest FechaHora, so
        // when all rows share a priority this yields the latest position. FechaHora is TEXT, so
        // its order is string order.
        Cursor c = db.rawQuery(" SELECT FechaHora, URL, Prioridad FROM posiciones ORDER BY Prioridad, fechahora DESC LIMIT 1", null);
        if (c != null )
        {
            if (c.moveToFirst())
            {
                // Prioridad comes back as a string. With no rows, the returned object keeps null
                // fields, which callers can detect through getFechaHora().
                elEnvio.setEnviosWebMod(c.getString(0), c.getString(1), c.getString(2));
            }
        }

        db.close();
        c.close();

        return elEnvio;
    }

    public List<EnviosWebMod> recuperarTodosPendPosiciones()
    {
        SQLiteDatabase db = this.getReadableDatabase();

        List<EnviosWebMod> lista = new ArrayList<EnviosWebMod>();
        EnviosWebMod envio;

        // Returns every queued position ascending by FechaHora text, unlike the single-row reader
        // above, which prefers the greatest.
        Cursor c = db.rawQuery(" SELECT FechaHora, URL, Prioridad FROM posiciones ORDER BY FechaHora", null);

        if (c.moveToFirst())
        {
            do
            {
                envio = new EnviosWebMod(c.getString(0), c.getString(1), c.getString(2));
                lista.add(envio);
            }
            while (c.moveToNext());
        }

        db.close();
        c.close();
        return lista;
    }

    public void InsertarViaje(EnviosWebMod losDatos)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        if (db != null && losDatos.getFechaHora() != null)
        {
            ContentValues valores = new ContentValues();
            valores.put("FechaHora", losDatos.getFechaHora());
            valores.put("URL", losDatos.getURL());
            valores.put("Prioridad", losDatos.getPrioridad());

            db.insert("viajes", null, valores);
            db.close();
        }
    }

    public void BorrarViaje (String strFechaHora)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("viajes", "FechaHora=?", new String[]{strFechaHora});
            db.close();
        } catch (Exception e){}
    }

    public EnviosWebMod RecuperarRegistroPendViajes()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        EnviosWebMod elEnvio = new EnviosWebMod();

        // Same shape as the positions reader but ascending, so the trip row with the lowest
        // priority and the smallest FechaHora string goes first.
        Cursor c = db.rawQuery(" SELECT FechaHora, URL, Prioridad FROM viajes ORDER BY Prioridad, fechahora ASC LIMIT 1", null);
        if (c != null )
        {
            if (c.moveToFirst())
            {
                elEnvio.setEnviosWebMod(c.getString(0), c.getString(1), c.getString(2));
            }
        }

        db.close();
        c.close();

        return elEnvio;
    }

    public List<EnviosWebMod> recuperarTodosPendViajes()
    {
        SQLiteDatabase db = this.getReadableDatabase();

        List<EnviosWebMod> lista = new ArrayList<EnviosWebMod>();
        EnviosWebMod envio;

        Cursor c = db.rawQuery(" SELECT FechaHora, URL, Prioridad FROM viajes ORDER BY FechaHora", null);

        if (c.moveToFirst())
        {
            do
            {
                envio = new EnviosWebMod(c.getString(0), c.getString(1), c.getString(2));
                lista.add(envio);
            }
            while (c.moveToNext());
        }

        db.close();
        c.close();
        return lista;
    }
}
