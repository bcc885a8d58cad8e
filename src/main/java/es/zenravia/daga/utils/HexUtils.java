package es.zenravia.daga.utils;

public class HexUtils {

    /**
     * Bytes as upper-case hex pairs separated by spaces, e.g. {0x5A, 0x01} gives "5A 01".
     */
    public static String getStringToPrint(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }
}
