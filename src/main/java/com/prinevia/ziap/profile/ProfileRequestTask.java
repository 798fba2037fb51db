package com.prinevia.ziap.profile;

import android.os.AsyncTask;

import com.prinevia.JsonObject;
import com.prinevia.logging.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A simple task to perform one lookup request to the ziap service. The task needs to run in the
 * background since doing any IO on the 'main' thread of Android is, in general, discouraged as it
 * can block your app and cause ANR. Also, it is now enforced for network operations on Android.
 */
class ProfileRequestTask extends AsyncTask<Void, Void, Void> {

    private ZiapProfile result;
    private Exception error;
    private ZiapServer server;
    private ProfileCallback callback;

    ProfileRequestTask(ZiapServer server, ProfileCallback callback) {
        this.server = server;
        this.callback = callback;
    }

    private JsonObject buildRequest() {
        JsonObject request = new JsonObject();
        request.put("package", (Object) server.getPackageName());
        return request;
    }

    private void log(String str, Object... args) {
        Logger.logInfo("ZiapProfileTask :" + str, args);
    }

    @Override
    protected Void doInBackground(Void... params) {
        log("\tdoInBackground()");
        server.getSocketKeys();
        DatagramSocket socket = null;
        try {
            //custom dns resolution is not needed here since this request is destined to the
            //loopback address only
            InetAddress addr = InetAddress.getByName("127.0.0.1");

            //we sent out a single datagram packet to the service requesting info
            socket = new DatagramSocket();
            socket.setSoTimeout(750);

            JsonObject request = buildRequest();
            log("\tJSON request: " + request.toString());
            byte[] buffer = server.encrypt(request.toString(), server.getSocketKeys()).getBytes();
            socket.send(new DatagramPacket(buffer, buffer.length, addr, server.isPersonal() ? 12222 : 12223));

            //try to read response immediately
            byte[] outBuf = new byte[4096];
            DatagramPacket inPkt = new DatagramPacket(outBuf, outBuf.length);

            socket.receive(inPkt);

            String message = new String(inPkt.getData(), 0, inPkt.getLength());
            log("\tRead Response: " + message);

            message = server.decrypt(message, server.getSocketKeys());

            JsonObject jsonObject = new JsonObject(message);
            this.result = ZiapProfile.fromMessage(jsonObject);
        } catch (Exception exc) {
            log("\t\tIOException: " + exc);
            this.result = ZiapProfile.fromMessage(new JsonObject());
            this.error = exc;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        deliverResult(aVoid);
    }

    protected void deliverResult(Void data) {
        if (this.callback != null) {
            if (this.error != null) {
                this.callback.onError(this.error);
            } else {
                this.callback.onProfile(result);
            }
        }
    }

}
