/*
 * Resolves a domain by sending one DNS query over UDP to a fixed server and turning the parsed
 * reply into NileDnsData entries. lookup picks a random query id, builds the packet with
 * NileUDPDnsMessage, exchanges it through udpCommunicate and passes the reply to the parser with
 * the same id. The network description is read before and after the exchange, so answers that
 * arrive after a network change are discarded. Failures, including a receive timeout, are caught
 * inside lookup and yield an empty list.
 */
package com.teltatra.nile.dns;

import android.content.Context;
import android.text.TextUtils;

import com.teltatra.core.utils.LogUtils;
import com.teltatra.nile.utils.NileNetworkUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class NileUDPDnsResolver implements NileDnsResolver {

    private static final Random random = new SecureRandom();
    final InetAddress serverAddress;
    final int timeout;

    final int type;

    public NileUDPDnsResolver(final InetAddress serverAddress, final int type) {
        this(serverAddress, DNS_TIMEOUT, type);
    }

    public NileUDPDnsResolver(final InetAddress serverAddress, final int timeout,
            final int type) {
        this.serverAddress = serverAddress;
        this.timeout = timeout;
        this.type = type;
    }

    @Override
    public List<NileDnsData> lookup(final Context context, final String domain) {
        List<NileDnsData> addresses = new ArrayList<>();
        try {
            // The id is passed again to parseResponse to match the reply. Masking keeps it in
            // 0..65535, so a nextInt() of -1 becomes 65535.
            int sessionID;
            synchronized (random) {
                // query id spans the full 16-bit header field
                sessionID = random.nextInt() & 0xffff;
            }
            final String networkDescription =
                    NileNetworkUtils.getCurrentNetInfo(context);
            byte[] message = NileUDPDnsMessage.buildQuery(domain, sessionID);
            byte[] result = udpCommunicate(message);
            if (result == null) {
                throw new UnknownHostException(
                        domain + " : cant get answer");
            }
            NileDnsData[] dnsDatas =
                    NileUDPDnsMessage.parseResponse(result, sessionID, domain);
            final String now = NileNetworkUtils.getCurrentNetInfo(context);
            // When the network changed during the query, null is returned. This differs from the
            // empty list returned on failure, so callers can tell the two cases apart.
            if (!TextUtils.equals(networkDescription, now)) {
                return null;
            }
            if (null != dnsDatas) {
                for (NileDnsData dnsData : dnsDatas) {
                    // Only entries whose ip passes the validity check are kept. Each kept entry is
                    // stamped with this resolver's name, a resolved InetAddress and the network
                    // seen when the query started.
                    if (dnsData != null && NileNetworkUtils.isValidateIP(dnsData.ip)) {
                        dnsData.from = getName();
                        dnsData.inetAddress = InetAddress.getByName(dnsData.ip);
                        dnsData.networkInfo = networkDescription;
                        addresses.add(dnsData);
                    }
                }
            }
        } catch (Throwable e) {
            LogUtils.printStackTrace(e);
        }
        return addresses;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public String getName() {
        return "UDPResolver_" + this.serverAddress.getHostAddress();
    }


    @Override
    public boolean canCache() {
        return true;
    }

    private byte[] udpCommunicate(byte[] message) throws IOException {
        DatagramSocket datagramSocket = null;
        try {
            datagramSocket = new DatagramSocket();
            // The destination port comes from the system property nile.dns.udp.port and defaults
            // to 53.
            DatagramPacket requestPacket = new DatagramPacket(message, message.length,
                    serverAddress, Integer.getInteger("nile.dns.udp.port", 53));
            datagramSocket.setSoTimeout(timeout);
            datagramSocket.send(requestPacket);
            // A reply longer than 1500 bytes is truncated to fit. getData returns this whole
            // buffer, including the bytes past the received length.
            byte[] receivedData = new byte[1500];
            DatagramPacket receivedPacket = new DatagramPacket(receivedData, receivedData.length);
            datagramSocket.receive(receivedPacket);
            return receivedPacket.getData();
        } finally {
            if (datagramSocket != null) {
                datagramSocket.close();
            }
        }
    }
}
