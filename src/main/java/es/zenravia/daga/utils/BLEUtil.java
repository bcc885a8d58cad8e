/*
 * Walks a raw Bluetooth LE advertising payload as a chain of length-type-data structures. It
 * collects 16-bit and 128-bit service UUIDs and the local name (type 0x09) into a
 * BLEAdvertisedData, and skips every other structure type.
 */
package es.zenravia.daga.utils;

import es.zenravia.daga.model.BLEAdvertisedData;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BLEUtil {
    private static final String TAG = BLEUtil.class.getSimpleName();
	

    public static BLEAdvertisedData parseAdertisedData(byte[] advertisedData) {
        List<UUID> uuids = new ArrayList<UUID>();
        String name = null;
        // Null input yields an empty UUID list and a null name instead of an exception.
        if (advertisedData == null) {
            return new BLEAdvertisedData(uuids, name);
        }

        ByteBuffer buffer = ByteBuffer.wrap(advertisedData).order(ByteOrder.LITTLE_ENDIAN);
        // A structure needs at least a length byte, a type byte and one data byte, and a zero
        // length marks padding, which ends parsing.
        while (buffer.remaining() > 2) {
            int length = buffer.get() & 0xFF;
            if (length == 0) break;
            // The length counts the type byte plus the data, so a structure that would run past
            // the end of the buffer stops parsing.
            if (length - 1 > buffer.remaining() - 1) break;

            byte type = buffer.get();
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDS
                	// Reads little-endian shorts into the Bluetooth base UUID: bytes 03 03 0F 18
                	// give 0000180f-0000-1000-8000-00805f9b34fb, and length falls from 3 to 1,
                	// which ends the loop.
                	while (length >= 2 && buffer.remaining() >= 2) {
                		uuids.add(UUID.fromString(String.format(
                				"%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
                		length -= 2;
                	}
                	break;
                	
                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    // Loop through the advertised 128-bit UUID's.
                    while (length >= 16 && buffer.remaining() >= 16) {
	                    	// Because the buffer is little-endian, the low half of the UUID comes
	                    	// first.
	                    	long lsb = buffer.getLong();
	                    	long msb = buffer.getLong();
	                    	
	                    	// Construct a UUID and add it to the list.
	                        uuids.add(new UUID(msb, lsb));
	                    	length -= 16;
	                    }
	                    break;
                case 0x09:
					// A later name structure replaces an earlier one.
					byte[] nameBytes = new byte[length - 1];
                	buffer.get(nameBytes);
                	try{
						name = new String(nameBytes, "utf-8");
					}catch (UnsupportedEncodingException e){
						e.printStackTrace();
					}
                    break;

                default: // Skip remaining data
                	((Buffer) buffer).position(buffer.position() + length - 1);
                	break;
            }
        }

        return new BLEAdvertisedData(uuids, name);
    }

}
