/*
 * Parses wg-quick text and accepts it only with at most MAX_BYTES UTF-8 bytes, exactly one peer
 * that has an endpoint and a route with mask 0, and at least one address and one DNS server. Every
 * rejection throws, which callers turn into ERROR. The interface is rebuilt with the key pair,
 * addresses, DNS servers, search domains and MTU, and limited to the given package. Other
 * interface settings are dropped, and the peer is kept as parsed.
 */
package de.eldanex.auroratv;

import com.wireguard.config.Config;
import com.wireguard.config.Interface;
import com.wireguard.config.Peer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

final class WireGuardProfile {
    static final int MAX_BYTES = 8192;
    static final String ERROR = AppText.text("vpn.invalid_wireguard_configuration_privatekey_address_dns_and_exactly_one");

        static Config parse(String text, String packageName) throws Exception {
        // The size is counted in encoded bytes, so multi-byte characters count more than one. Null
        // text is rejected.
        if (text == null || text.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) throw new IllegalArgumentException();
            Config parsed = Config.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
            if (parsed.getPeers().size() != 1 || parsed.getInterface().getAddresses().isEmpty()
                    || parsed.getInterface().getDnsServers().isEmpty()) {
                throw new IllegalArgumentException();
            }
            Peer parsedPeer = parsed.getPeers().get(0);
            if (!parsedPeer.getEndpoint().isPresent()) throw new IllegalArgumentException();
            // Require a full-tunnel route (a /0 allowed IP).
            if (parsedPeer.getAllowedIps().stream().noneMatch(network -> network.getMask() == 0)) {
                throw new IllegalArgumentException();
            }
            Interface original = parsed.getInterface();
            Interface.Builder interfaceBuilder = new Interface.Builder()
                .setKeyPair(original.getKeyPair())
                .addAddresses(original.getAddresses())
                .addDnsServers(original.getDnsServers())
                .addDnsSearchDomains(original.getDnsSearchDomains())
                .includeApplication(packageName);
            // MTU is copied only when the input sets it. Otherwise the library default applies.
            if (original.getMtu().isPresent()) interfaceBuilder.setMtu(original.getMtu().get());
            return new Config.Builder().setInterface(interfaceBuilder.build()).addPeer(parsedPeer).build();
    }
}
