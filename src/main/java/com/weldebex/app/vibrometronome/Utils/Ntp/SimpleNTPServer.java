package com.weldebex.app.vibrometronome.Utils.Ntp;

/**
 * The NTP server that a server-mode metronome runs for its clients: commons-net's example server.
 */
public class SimpleNTPServer extends org.apache.commons.net.examples.ntp.SimpleNTPServer {
    public SimpleNTPServer(int port) {
        super(port);
    }
}
