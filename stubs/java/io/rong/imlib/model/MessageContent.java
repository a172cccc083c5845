// Stand-in for the IM library's message content base class. A message type encodes itself to
// bytes (encode), is decoded from them by its public constructor taking byte[], and travels under
// its object name, declared by the type as `public static final String OBJECT_NAME`. The IM host
// registers the types its modules list (getMessageContentList) by that name and decodes each
// received message with the type registered for the message's object name.
package io.rong.imlib.model;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public abstract class MessageContent {

    public MessageContent() {
    }

    public abstract byte[] encode();

    /**
     * The object name a message type travels under (its public static OBJECT_NAME), or null when
     * the type declares none.
     */
    public static String getObjectName(Class<? extends MessageContent> type) {
        try {
            Field field = type.getField("OBJECT_NAME");
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                return (String) field.get(null);
            }
        } catch (ReflectiveOperationException e) {
            // no object name
        }
        return null;
    }

    /**
     * A new message of the type, decoded from the bytes by its constructor taking byte[].
     */
    public static MessageContent decode(Class<? extends MessageContent> type, byte[] data) throws ReflectiveOperationException {
        Constructor<? extends MessageContent> constructor = type.getConstructor(byte[].class);
        return constructor.newInstance((Object) data);
    }
}
