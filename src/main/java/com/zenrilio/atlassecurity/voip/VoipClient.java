/*
 * Places one outgoing SIP call over a single UDP socket and reports its progress to a
 * VoipStatusListener. startCall sets the call's identifiers on the caller's thread, then starts a
 * reader thread that connects, sends the INVITE and loops in readReplies until finish sets
 * finished. hangUp sends BYE or CANCEL from a short-lived thread of its own, so to and connected
 * are shared across threads. close should follow hangUp: it gives the reader up to two seconds to
 * see the server's answer, then closes the socket.
 */
package com.zenrilio.atlassecurity.voip;

import android.util.Log;

import com.zenrilio.atlassecurity.ZenriLioApplication;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;

/**
 * A SIP user agent over UDP that places one call at the server of the voip_server setting and
 * tells its listener each status. Network work runs off the main thread, as Android requires. The
 * call's audio is not part of it.
 */
public class VoipClient {
    /**
     * Connected to the server inside the reader thread; every request and reply goes through it.
     */
    private final DatagramSocket socket;
    private VoipStatusListener listener;
    private Thread reader;
    /**
     * A fresh random UUID per startCall, sent as Call-ID and reported to the listener as the
     * call's uuid.
     */
    private String callId;
    private String uri;
    /**
     * Built only after the socket connects, so it can hold the local address and port the server
     * will answer to.
     */
    private String from;
    /**
     * Kept so that the ACK of a failure and a CANCEL reuse the INVITE's branch, which is how the
     * server matches them to that INVITE.
     */
    private String inviteBranch;
    // The To header, with the server's tag once it has answered.
    private volatile String to;
    /**
     * Written by the reader thread and read by hangUp on the caller's thread, hence volatile.
     */
    private volatile boolean connected;
    /**
     * Set by finish; readReplies checks it before each receive, so the loop ends after the packet
     * that finished the call.
     */
    private volatile boolean finished;

    public VoipClient() throws SocketException {
        socket = new DatagramSocket();
    }

    public void setListener(VoipStatusListener listener) {
        this.listener = listener;
    }

    /** Sends an INVITE for sip:{handle}@{voip_server}; returns its Call-ID, the call's uuid. */
    public String startCall(String handle, String name) {
        String server = ZenriLioApplication.getVoipServer();
        int colon = server.lastIndexOf(':');
        callId = UUID.randomUUID().toString();
        uri = "sip:" + handle + "@" + server;
        to = "<" + uri + ">";
        inviteBranch = newBranch();
        reader = new Thread(() -> {
            try {
                socket.connect(new InetSocketAddress(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1))));
                // The same random-token generator supplies the From tag.
                from = "\"" + name + "\" <sip:" + localAddress() + ">;tag=" + newBranch();
                request("INVITE", 1, inviteBranch, to);
                readReplies();
            } catch (IOException e) {
                // Closing the socket ends the call's thread here too.
                if (!socket.isClosed()) finish("failed");
            }
        });
        reader.start();
        return callId;
    }

    /** Sends BYE once the call is connected, CANCEL before. */
    public void hangUp() {
        // Read now, not in the new thread, so a 200 OK arriving meanwhile cannot change whether
        // BYE or CANCEL is sent.
        boolean bye = connected;
        new Thread(() -> {
            try {
                // BYE is a new request in the dialog: CSeq 2 and the To header holding the
                // server's tag.
                if (bye) request("BYE", 2, newBranch(), to);
                else request("CANCEL", 1, inviteBranch, "<" + uri + ">");
            } catch (IOException e) {
                Log.e("Voip", "hang up", e);
            }
        }).start();
    }

    /** Waits a little for the server's answer to a hang up, then closes the socket. */
    public void close() {
        try {
            // The reader exits once a final answer to the BYE sets finished; after two seconds the
            // socket is closed anyway.
            if (reader != null) reader.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // A receive blocked in the reader then throws, and the catch in startCall sees the socket
        // closed and reports nothing more.
        socket.close();
    }

    private void readReplies() throws IOException {
        // 65535 bytes holds any UDP datagram; the buffer is reused, and a new packet each turn
        // resets the length that receive may fill.
        byte[] buffer = new byte[65535];
        while (!finished) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            String[] lines = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\r\n");
            String cseq = header(lines, "CSeq");
            // A BYE from the server is answered with a 200 OK that copies its Via, From, To,
            // Call-ID and CSeq headers, then the call ends.
            if (lines[0].startsWith("BYE ")) {
                StringBuilder ok = new StringBuilder("SIP/2.0 200 OK\r\n");
                for (String line : lines) {
                    if (line.matches("(?i)(Via|From|To|Call-ID|CSeq):.*")) ok.append(line).append("\r\n");
                }
                send(ok.append("Content-Length: 0\r\n\r\n").toString());
                finish("ended");
            } else if (lines[0].startsWith("SIP/2.0 ") && cseq != null) {
                // The status code sits after the eight characters of "SIP/2.0 ", e.g. "SIP/2.0 180
                // Ringing" yields 180. Provisional 100 replies fall through with no status.
                int code = Integer.parseInt(lines[0].substring(8, 11));
                if (cseq.endsWith("BYE")) {
                    if (code >= 200) finish("ended");
                } else if (cseq.endsWith("INVITE")) {
                    if (code == 180 || code == 183) {
                        status("ringing");
                    } else if (code >= 200) {
                        // The final answer's To header carries the server's tag, which the ACK and
                        // a later BYE must repeat.
                        to = header(lines, "To");
                        // A 2xx is acknowledged in a new transaction, a failure in the INVITE's own.
                        request("ACK", 1, code < 300 ? newBranch() : inviteBranch, to);
                        if (code >= 300) {
                            finish("failed");
                        } else if (!connected) {
                            connected = true;
                            status("connected");
                        }
                    }
                }
            }
        }
    }

    private void request(String method, int cseq, String branch, String to) throws IOException {
        String local = localAddress();
        send(method + " " + uri + " SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP " + local + ";branch=" + branch + "\r\n"
                + "Max-Forwards: 70\r\n"
                + "From: " + from + "\r\n"
                + "To: " + to + "\r\n"
                + "Call-ID: " + callId + "\r\n"
                + "CSeq: " + cseq + " " + method + "\r\n"
                + "Contact: <sip:" + local + ">\r\n"
                + "Content-Length: 0\r\n\r\n");
    }

    private void send(String message) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(bytes, bytes.length));
    }

    private String localAddress() {
        return socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
    }

    private static String header(String[] lines, String name) {
        for (String line : lines) {
            // Case-insensitive match of "Name:" at the line's start; the value after the colon is
            // returned trimmed, or null if no line has it.
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1))
                return line.substring(name.length() + 1).trim();
        }
        return null;
    }

    private static String newBranch() {
        // Branch ids start with the prefix SIP requires, then a dash-free random UUID.
        return "z9hG4bK" + UUID.randomUUID().toString().replace("-", "");
    }

    private void finish(String status) {
        // Set before notifying, so readReplies stops after this packet.
        finished = true;
        status(status);
    }

    private void status(String status) {
        // Every status carries only the call's uuid.
        HashMap<String, Object> data = new HashMap<>();
        data.put("uuid", callId);
        if (listener != null) listener.onStatusChanged(status, data);
    }
}
