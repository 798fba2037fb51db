/*
 * Runs the loop that answers profile requests sent over loopback UDP from another profile on the
 * device. It binds a port chosen by this server's profile and decrypts each datagram with the
 * server's keys, which come from the package name. When the request names the same package, it
 * replies with an encrypted snapshot of this app's state. The loop ends when ZiapServer.stop()
 * clears listening and closes the socket, which makes receive throw.
 */
package com.prinevia.ziap.profile;

import android.support.v4.net.TrafficStatsCompat;
import android.text.TextUtils;

import com.prinevia.JsonException;
import com.prinevia.JsonObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

class ListenTask implements Runnable {
    final ZiapServer server;

    ListenTask(ZiapServer server) {
        this.server = server;
    }

    @Override
    public void run() {
        this.server.log("\tlistenHandler:run()");
        this.server.getSocketKeys();
        try {
            int port;
            // A work-profile server binds 12222, the port a personal-profile ProfileRequestTask
            // sends to; a personal one binds 12223, so each side reaches the other.
            if (this.server.isWork()) {
                port = 12222;
            } else {
                port = 12223;
            }
            this.server.log("Listening on: " + port);
            this.server.socket = new DatagramSocket(port);
            TrafficStatsCompat.tagDatagramSocket(this.server.socket);
            byte[] inBuf = new byte[4096];
            DatagramPacket inPkt = new DatagramPacket(inBuf, inBuf.length);
            while (this.server.listening) {
                this.server.socket.receive(inPkt);
                String message = new String(inPkt.getData(), 0, inPkt.getLength());
                if (TextUtils.isEmpty(message)) {
                    this.server.log("\tRead empty string.");
                } else {
                    try {
                        message = this.server.decrypt(message, this.server.getSocketKeys());
                        JsonObject jsonObject = new JsonObject(message);
                        this.server.log("read:" + message);
                        // Requests for any other package get no reply, so the requester's receive
                        // times out.
                        if (TextUtils.equals(jsonObject.getString("package"), this.server.packageName)) {
                            ZiapProfile work = new ZiapProfile(this.server.context);
                            this.server.log("\tWriting response.");
                            // The reply reuses the received packet, which still holds the sender's
                            // address and port, so it returns to the requester.
                            inPkt.setData(this.server.encrypt(work.toMessage().toString(), this.server.getSocketKeys()).getBytes());
                            this.server.socket.send(inPkt);
                        }
                    } catch (JsonException e) {
                        this.server.log("\tException in read(): " + e);
                    }
                }
            }
        } catch (Exception e2) {
            this.server.log("\tException in listen(): " + e2);
        }
        this.server.log("\tNot listening...");
    }
}
