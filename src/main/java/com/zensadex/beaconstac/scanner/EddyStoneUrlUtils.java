/*
 * A single static helper turns a frame's bytes into a URL string. It looks up the scheme byte in
 * URL_SCHEMES, then appends, byte by byte, either an expansion from URL_EXPANSIONS or the
 * character itself.
 */
package com.zensadex.beaconstac.scanner;

/**
 * Decodes the URL of an Eddystone-URL frame: byte 0 is the frame type (0x10), byte 1 the Tx power,
 * byte 2 the URL scheme prefix and the rest the encoded URL, in which the bytes 0x00 to 0x0D stand
 * for the Eddystone expansions and 0x21 to 0x7E for themselves.
 */
class EddyStoneUrlUtils {

    private static final String[] URL_SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    private static final String[] URL_EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/",
            ".biz/", ".gov/", ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    /**
     * @param serviceData the Eddystone-URL frame
     * @return the URL, or null for a frame too short to hold a scheme or with an unknown scheme
     */
    static String decodeUrl(byte[] serviceData) {
        if (serviceData == null || serviceData.length < 3) {
            return null;
        }
        int scheme = serviceData[2] & 0xFF;
        // The & 0xFF above makes scheme 0 to 255, so only the upper bound needs checking.
        if (scheme >= URL_SCHEMES.length) {
            return null;
        }
        StringBuilder url = new StringBuilder(URL_SCHEMES[scheme]);
        for (int i = 3; i < serviceData.length; i++) {
            int b = serviceData[i] & 0xFF;
            if (b < URL_EXPANSIONS.length) {
                url.append(URL_EXPANSIONS[b]);
            } else if (b > 0x20 && b < 0x7F) {
                url.append((char) b);
            }
            // Other bytes are reserved by the format and stand for nothing.
        }
        return url.toString();
    }
}
