/*
 * Sends UTF-8 text as UDP datagrams to the Wi-Fi subnet's broadcast address. Once started as a
 * thread, it passes each datagram received on the same port, with the sender's IP, to a
 * BroadcastListener. One socket, bound in the constructor, is shared by send and run. end closes
 * it, which also ends the receive loop. The listener is called on this thread, not on the main
 * thread.
 */
package com.weldebex.app.vibrometronome.ClientServer;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Broadcasts text messages on the Wi-Fi network and hands each one received to a listener.
 */
public class UDPHelper extends Thread {
    public static final int PORT = 9967;
    private final Context context;
    private final BroadcastListener listener;
    private final DatagramSocket socket;

    public interface BroadcastListener {
        void onReceive(String message, String ip);
    }

    public UDPHelper(Context context, BroadcastListener listener) throws IOException {
        this.context = context.getApplicationContext();
        this.listener = listener;
        // Several metronomes may listen on one machine: each binds the same port.
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.setBroadcast(true);
        socket.bind(new InetSocketAddress(PORT));
    }

    public void send(String message) throws IOException {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, getBroadcastAddress(), PORT));
    }

    private InetAddress getBroadcastAddress() throws IOException {
        DhcpInfo dhcp = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) (broadcast >> (k * 8));
        return InetAddress.getByAddress(quads);
    }

    @Override
    public void run() {
        // Datagrams longer than 4096 bytes are cut to the buffer; getLength gives the number of
        // bytes actually kept.
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                // receive blocks until a datagram arrives. Closing the socket in end makes it
                // throw, and run then returns without calling the listener.
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            listener.onReceive(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), packet.getAddress().getHostAddress());
        }
    }

    public void end() {
        socket.close();
    }
}
