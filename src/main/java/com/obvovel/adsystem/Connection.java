/*
 * Builds the HTTP calls to the back end and checks what comes back. BuildUrlConnection opens a
 * POST to the address at the given index, with the JSON body already sent, so a caller can walk
 * the index from 0 until null comes back. Validate gives back the body only when its hash matches
 * the received header value, and null otherwise.
 */
package com.obvovel.adsystem;

import android.support.annotation.CheckResult;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The back end's addresses, tried in order, and the check of its answers: the Content-Hash header
 * holds the lowercase hex MD5 of the UTF-8 body.
 */
@Keep
public class Connection {

    /**
     * In milliseconds: 10 s to connect and 30 s for each read.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    @NonNull
    private final String[] addresses;

    @Keep
    public Connection(@NonNull String... addresses) {
        // The varargs array is kept as given. With no addresses, index 0 already returns null.
        this.addresses = addresses;
    }

    /**
     * Null past the last address; else a connection that has posted the request to the address.
     */
    @CheckResult
    @Nullable
    HttpURLConnection BuildUrlConnection(@NonNull String request, int index) throws IOException {
        if (index >= addresses.length)
            return null;
        HttpURLConnection con = (HttpURLConnection) new URL(addresses[index]).openConnection();
        con.setConnectTimeout(CONNECT_TIMEOUT);
        con.setReadTimeout(READ_TIMEOUT);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // Getting the output stream connects. An IOException from connecting or writing goes to
        // the caller, and no connection is returned.
        OutputStream out = con.getOutputStream();
        out.write(request.getBytes(StandardCharsets.UTF_8));
        out.close();
        return con;
    }

    @CheckResult
    @Nullable
    String Validate(@NonNull Pair<String, String> received) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(received.first.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b));
            return hex.toString().equals(received.second) ? received.first : null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
