/*
 * Builds two-byte relay-panel commands. Byte 0 is a mask of the relays the command touches and
 * byte 1 holds their on/off bits, where bit n stands for relay number n.
 */
package com.norvidor.ble.fastcon.light.helper;

import java.util.List;

public class BLERelayPanelHelper {

    public static byte[] genRelayPanelCommand(int num, boolean isOpen) {
        byte[] value = new byte[2];
        // For num 2 the mask is 1 << 2 = 4. Only num 0 to 7 fits, because the byte cast drops
        // higher bits; for example, num 8 gives 256, which becomes 0.
        value[0] = (byte) (1 << num);
        // With num 2, opening gives {4, 4}, while closing gives {4, 0}: the relay is selected, but
        // its bit is off.
        value[1] = isOpen ? value[0] : 0;
        return value;
    }

    public static byte[] genRelayPanelCommand(List<RelayState> relayStateList) {
        byte[] value = new byte[2];
        if (relayStateList == null) {
            return value;
        }
        // Example: relay 0 on and relay 3 off give mask 0b1001 = 9 and data 1. A null or empty
        // list leaves {0, 0}, which selects no relay.
        int mask = 0;
        int data = 0;
        for (RelayState state : relayStateList) {
            mask |= 1 << state.num;
            if (state.state) {
                data |= 1 << state.num;
            }
        }
        value[0] = (byte) mask;
        value[1] = (byte) data;
        return value;
    }

    public static class RelayState {

        /**
         * Only num and state feed the command builders here; name is carried along unused by them.
         */
        public String name;
        public boolean state;
        public int num;

        public RelayState(String name, boolean state, int num) {
            this.name = name;
            this.state = state;
            this.num = num;
        }
    }

}
