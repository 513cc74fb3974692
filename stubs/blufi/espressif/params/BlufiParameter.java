// Stand-in for the BluFi library's constants: GATT ids and the frame layout the BlufiClient stand-in and
// a gateway device speak (see BlufiClient).
package blufi.espressif.params;

import java.util.UUID;

public interface BlufiParameter {
    int OP_MODE_NULL = 0;
    int OP_MODE_STA = 1;

    UUID UUID_SERVICE = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    UUID UUID_WRITE_CHARACTERISTIC = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    UUID UUID_NOTIFICATION_CHARACTERISTIC = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    UUID UUID_NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Packet: [type][flags][seq][len][len bytes of payload]. */
    int PACKET_HEADER_LENGTH = 4;
    int FLAG_ENCRYPTED = 0x01;
    int FLAG_MORE_FRAGMENTS = 0x02;

    /** Both ways: an EC (secp256r1) public key, X.509 encoded. Not encrypted. */
    int TYPE_NEGOTIATE = 0x01;
    /** Phone to device: [opMode] then TLVs TAG_SSID, TAG_PASSWORD. Encrypted. */
    int TYPE_CONFIGURE = 0x02;
    /** Device to phone: [opMode][staConnected 0/1] then TLV TAG_SSID. Encrypted. */
    int TYPE_STATUS = 0x03;
    /** Device to phone: [error code]. Not encrypted. */
    int TYPE_ERROR = 0x04;

    /** TLV: [tag][len][value]. */
    int TAG_SSID = 0x01;
    int TAG_PASSWORD = 0x02;
}
