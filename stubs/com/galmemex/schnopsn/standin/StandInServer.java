// Stand-in for the game's server (the real server is not available): a small in-memory server on
// loopback that speaks the client's WebSocket frames and HTTP paths, so the project's code can run.
package com.galmemex.schnopsn.standin;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

/**
 * Starts the stand-in server. Ports: args [wsPort [httpPort]] or the system properties
 * standin.wsPort / standin.httpPort (defaults 8787 / 8788, 0 = any free port); bind address
 * standin.host (default 127.0.0.1, loopback only). In-process: start(host, wsPort, httpPort) ... stop().
 */
public class StandInServer {

    private final SocketEndpoint socket;
    private final HttpServer http;

    private StandInServer(SocketEndpoint socket, HttpServer http) {
        this.socket = socket;
        this.http = http;
    }

    public static void main(String[] args) throws Exception {
        int wsPort = Integer.getInteger("standin.wsPort", 8787);
        int httpPort = Integer.getInteger("standin.httpPort", 8788);
        if (args.length > 0) {
            wsPort = Integer.parseInt(args[0]);
        }
        if (args.length > 1) {
            httpPort = Integer.parseInt(args[1]);
        }
        StandInServer server = start(System.getProperty("standin.host", "127.0.0.1"), wsPort, httpPort);
        log("stand-in server: -Dschnopsn.websocketUrl=ws://127.0.0.1:" + server.wsPort()
                + "/ws -Dschnopsn.mpServer=http://127.0.0.1:" + server.httpPort());
    }

    /** Starts both endpoints and returns once they listen; a port of 0 picks a free one. */
    public static StandInServer start(String host, int wsPort, int httpPort) throws Exception {
        State state = new State();
        Handlers handlers = new Handlers(state);
        SocketEndpoint socket = new SocketEndpoint(new InetSocketAddress(host, wsPort), handlers);
        socket.setReuseAddr(true);
        socket.start();
        socket.awaitStart();
        HttpServer http = HttpEndpoint.start(new InetSocketAddress(host, httpPort), state, handlers);
        handlers.economy.httpBase = "http://" + host + ":" + http.getAddress().getPort();
        return new StandInServer(socket, http);
    }

    public int wsPort() {
        return socket.getPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        socket.stop(1000);
    }

    static void log(String text) {
        System.out.println(System.currentTimeMillis() % 100000000 + " " + text);
    }
}
