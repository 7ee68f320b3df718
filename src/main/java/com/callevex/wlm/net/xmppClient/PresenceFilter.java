package com.callevex.wlm.net.xmppClient;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

/**
 * Filters for presence packets of a particular presence type. For example, the following
 * example creates a filter and a packet collector that will only accumulate
 * available Presence packets:
 *
 * <pre>
 * PacketFilter filter = new PresenceFilter(Presence.Type.available);
 * PacketCollector collector = connection.createPacketCollector(filter);
 * </pre>
 *
 */
public final class PresenceFilter implements PacketFilter {
    private Presence.Type mType;

	/**
     * The class type.
     */
    final Class<?> packetType = Presence.class;

    /**
     * Creates a new filter that will return presence packets of the given presence type.
     *
     * @param type the presence type of packets that will pass the filter.
     */
    public PresenceFilter(Presence.Type type) {
    	mType = type;
    }

    /**
     * Tests this filter on a packet. This filter will return any presence packet whose
     * type matches the type that this filter was constructed with.
     *
     * @param packet the packet to test.
     * @return true if the packet is a presence packet of the filter presence type.
     */
    public final boolean accept(Packet packet) {
    	// A packet that is not a Presence fails the instance test first, so the cast only ever
    	// sees presence packets.
    	return packetType.isInstance(packet) &&
    		mType == ((Presence)packet).getType();
    }

    /**
     * Names only the packet class, not the presence type being filtered.
     */
    public String toString() {
        return "PacketTypeFilter: " + packetType.getName();
    }
}
