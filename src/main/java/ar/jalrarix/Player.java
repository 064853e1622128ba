/*
 * AsyncTask whose background step does no work and returns null.
 */
package ar.jalrarix;

import android.os.AsyncTask;

public class Player extends AsyncTask<String, Void, Boolean> {

    @Override
    protected Boolean doInBackground(String... params) {
        return null;
    }
}
