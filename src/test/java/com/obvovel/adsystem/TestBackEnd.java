package com.obvovel.adsystem;

import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A back end on 127.0.0.1 for the tests: records each request body and answers with the next of
 * its statuses (the last one repeats), its body and the body's Content-Hash, unless hash is
 * changed.
 */
class TestBackEnd {

    final HttpServer server;
    final String address;
    final List<String> received = new CopyOnWriteArrayList<>();
    volatile int[] statuses = {200};
    volatile String body;
    volatile String hash;

    TestBackEnd(String body) throws Exception {
        SetBody(body);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (hash != null)
                exchange.getResponseHeaders().set("Content-Hash", hash);
            byte[] bytes = this.body.getBytes(StandardCharsets.UTF_8);
            // received already includes this request, so its size picks the status. With {504,
            // 504, 200} the first two requests get 504, the third gets 200, and every later one
            // keeps 200.
            exchange.sendResponseHeaders(statuses[Math.min(received.size(), statuses.length) - 1], bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    void SetBody(String body) throws Exception {
        this.body = body;
        // The hash is the MD5 of the UTF-8 body written as 32 lowercase hex digits, zero-padded on
        // the left. Calling SetBody also replaces any hash a test changed.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(body.getBytes(StandardCharsets.UTF_8));
        hash = String.format("%032x", new BigInteger(1, md5));
    }
}
