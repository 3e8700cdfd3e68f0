/*
 * Holds one command request, with its command text, numeric status and token, which FireBaseSender
 * writes to the database with setValue.
 */
package com.melbevel.utils;

public class FireBaseClass {
    private String comando, TimeStamp, token;
    private int status;

    /**
     * Only the three values with getters are set here; TimeStamp stays null.
     */
    FireBaseClass(String comando, int status, String token) {
        this.comando = comando;
        this.status = status;
        this.token = token;
    }

    public String getToken() { return token; }
    public String getComando() { return comando; }
    public int getStatus() { return status; }
}
