/*
 * Turns an object into bytes and back with Java's object streams. Failures go to MSLogger.error
 * and return null instead of throwing, so callers must treat null as no value.
 */
package com.zensadex.beaconstac.utils;

import com.zensadex.beaconstac.scanner.utils.MSLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization of the event dictionaries that MSAnalytics stores as blobs.
 */
public class SerializableInterface {

    /**
     * @return the object's bytes, or null when it cannot be serialized
     */
    public static byte[] serialize(Object object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            // Closing flushes the stream's buffer into bytes; calling toByteArray before it could
            // miss the tail of the object.
            out.close();
        } catch (IOException e) {
            MSLogger.error(e.getMessage());
            return null;
        }
        return bytes.toByteArray();
    }

    /**
     * @return the object read back, or null for an empty blob or one that cannot be read
     */
    public static Object deserialize(byte[] data) {
        // An empty array is rejected here because the object stream needs a header just to open.
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            Object object = in.readObject();
            in.close();
            return object;
        } catch (IOException | ClassNotFoundException e) {
            MSLogger.error(e.getMessage());
            return null;
        }
    }
}
