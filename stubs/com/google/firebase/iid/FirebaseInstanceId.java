// Stand-in for the push service's install identity, written for this project: the token of this
// install is made once, at random, and kept.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId
{
    private static final FirebaseInstanceId instancia = new FirebaseInstanceId();
    /**
     * Made locally; the real token comes from the service.
     */
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance()
    {
        return instancia;
    }

    public String getToken()
    {
        return token;
    }
}
