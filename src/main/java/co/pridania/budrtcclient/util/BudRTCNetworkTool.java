/*
 * Checks that outbound UDP works by sending a STUN binding request to a server. It builds one
 * 20-byte request with a fresh random transaction id and sends it up to three times over one
 * socket, reading answers after each send. isBindingSuccess parses the header of each datagram, so
 * stray or foreign packets are skipped rather than accepted. Any IOException, including one from
 * an unresolvable host, yields false, and the socket is closed on every path.
 */
package co.pridania.budrtcclient.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Network checks made before a connect.
 */
public class BudRTCNetworkTool {

    private static final int STUN_BINDING_REQUEST = 0x0001;
    private static final int STUN_BINDING_SUCCESS = 0x0101;
    private static final int STUN_MAGIC_COOKIE = 0x2112A442;
    private static final int STUN_HEADER_LENGTH = 20;
    private static final int ATTEMPTS = 3;
    private static final int ATTEMPT_TIMEOUT_MS = 500;

    /**
     * Sends a STUN binding request (RFC 5389) over UDP to the server and returns true when a
     * binding success answer with the same transaction id comes back.
     */
    public static boolean canDoOutboundUdp(final String host, final int port) {
        byte[] request = new byte[STUN_HEADER_LENGTH];
        request[0] = (byte) (STUN_BINDING_REQUEST >> 8);
        request[1] = (byte) STUN_BINDING_REQUEST;
        // message length 0: no attributes
        request[4] = (byte) (STUN_MAGIC_COOKIE >> 24);
        request[5] = (byte) (STUN_MAGIC_COOKIE >> 16);
        request[6] = (byte) (STUN_MAGIC_COOKIE >> 8);
        request[7] = (byte) STUN_MAGIC_COOKIE;
        byte[] transactionId = new byte[12];
        // The random id ties answers to this request; isBindingSuccess compares it byte for byte.
        new SecureRandom().nextBytes(transactionId);
        System.arraycopy(transactionId, 0, request, 8, transactionId.length);

        DatagramSocket socket = null;
        try {
            InetAddress address = InetAddress.getByName(host);
            socket = new DatagramSocket();
            // Each receive blocks for at most 500 ms; a timeout ends the current attempt and leads
            // to the next send.
            socket.setSoTimeout(ATTEMPT_TIMEOUT_MS);
            byte[] buffer = new byte[1024];
            for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
                socket.send(new DatagramPacket(request, request.length, address, port));
                // The deadline bounds an attempt even when non-matching packets keep arriving and
                // restarting each receive's timeout. After three attempts without a match the
                // method returns false.
                long deadline = System.currentTimeMillis() + ATTEMPT_TIMEOUT_MS;
                while (System.currentTimeMillis() < deadline) {
                    DatagramPacket response = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(response);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    if (isBindingSuccess(response, transactionId)) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return false;
    }

    private static boolean isBindingSuccess(final DatagramPacket packet, final byte[] transactionId) {
        byte[] data = packet.getData();
        int offset = packet.getOffset();
        // A packet shorter than the 20-byte header is rejected before any header byte is read.
        if (packet.getLength() < STUN_HEADER_LENGTH) {
            return false;
        }
        // Type and cookie are read big-endian, with each byte masked by 0xff so that sign
        // extension cannot corrupt the value.
        int type = ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
        int cookie = ((data[offset + 4] & 0xff) << 24) | ((data[offset + 5] & 0xff) << 16)
                | ((data[offset + 6] & 0xff) << 8) | (data[offset + 7] & 0xff);
        return type == STUN_BINDING_SUCCESS && cookie == STUN_MAGIC_COOKIE
                && Arrays.equals(Arrays.copyOfRange(data, offset + 8, offset + STUN_HEADER_LENGTH), transactionId);
    }
}
