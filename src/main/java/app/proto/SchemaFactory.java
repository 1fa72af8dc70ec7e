/*
 * Builds a Schema for a message class from MessageInfo supplied by a composite of two factories:
 * the generated-message factory and a descriptor-based factory loaded by reflection, or a
 * fallback. createSchema picks lite or full helper schemas by whether the class extends
 * GeneratedMessageLite. Proto3 messages go to NewSchema with only unknown-field and extension
 * schemas; the rest go to MessageSchema with list, map, map-entry and optional extension schemas.
 */
package app.proto;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;

final class SchemaFactory implements SchemaFactoryInterface {
    /**
     * One fallback instance is shared by every SchemaFactory.
     */
    private static final MessageInfoFactory FALLBACK_MESSAGE_INFO_FACTORY = new FallbackMessageInfoFactory();
    private final MessageInfoFactory messageInfoFactory;

    public final Schema createSchema(Class cls) {
        Class<GeneratedMessageLite> liteClass = GeneratedMessageLite.class;
        SchemaUtil.checkNotNull(cls);
        MessageInfo messageInfo = this.messageInfoFactory.messageInfoFor(cls);
        boolean isProto3 = messageInfo.isProto3();
        // Liteness comes from the class hierarchy, not from the MessageInfo.
        boolean isLite = liteClass.isAssignableFrom(cls);
        if (isProto3) {
            UnknownFieldSchema unknownFieldSchema;
            ExtensionSchema extensionSchema;
            if (isLite) {
                unknownFieldSchema = SchemaUtil.liteUnknownFieldSchema();
                extensionSchema = ExtensionSchemas.liteSchema();
            } else {
                unknownFieldSchema = SchemaUtil.fullUnknownFieldSchema();
                extensionSchema = ExtensionSchemas.fullSchema();
            }
            return NewSchema.create(unknownFieldSchema, extensionSchema, messageInfo.getDefaultInstance());
        }
        ExtensionSchema extensionSchema = null;
        ListFieldSchema listFieldSchema = null;
        MapFieldSchema mapFieldSchema = null;
        MapEntrySchema mapEntrySchema = null;
        UnknownFieldSchema unknownFieldSchema;
        boolean usesExtensions;
        if (isLite) {
            // Only a flags value of exactly 1 turns on extension support; any other value leaves
            // extensionSchema null.
            if (messageInfo.getFlags() == 1) {
                usesExtensions = true;
            } else {
                usesExtensions = false;
            }
            listFieldSchema = ListFieldSchemas.liteSchema();
            mapFieldSchema = MapFieldSchema.lite();
            // Lite messages keep the lite unknown-field schema whether or not they use extensions.
            unknownFieldSchema = SchemaUtil.liteUnknownFieldSchema();
            if (usesExtensions) {
                extensionSchema = ExtensionSchemas.liteSchema();
            }
            mapEntrySchema = MapEntrySchemas.liteSchema();
        } else {
            if (messageInfo.getFlags() == 1) {
                usesExtensions = true;
            } else {
                usesExtensions = false;
            }
            listFieldSchema = ListFieldSchemas.fullSchema();
            mapFieldSchema = MapFieldSchema.full();
            if (usesExtensions) {
                unknownFieldSchema = SchemaUtil.fullUnknownFieldSchema();
                extensionSchema = ExtensionSchemas.fullSchema();
            } else {
                // Full messages without extensions get the no-unknown-field schema.
                unknownFieldSchema = SchemaUtil.noUnknownFieldSchema();
            }
            mapEntrySchema = MapEntrySchemas.fullSchema();
        }
        // List, map and map-entry schemas always follow liteness, while extensionSchema stays null
        // unless extensions were enabled above.
        return MessageSchema.create(messageInfo, listFieldSchema, mapFieldSchema, unknownFieldSchema, extensionSchema, mapEntrySchema);
    }

    public SchemaFactory() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        MessageInfoFactory[] factories = new MessageInfoFactory[2];
        factories[0] = GeneratedMessageInfoFactory.getInstance();
        MessageInfoFactory descriptorFactory;
        // The descriptor-based factory is optional; use the fallback when it cannot be loaded.
        try {
            // getInstance is called as a static method with a null target, and any exception from
            // the lookup or the call falls through to the catch.
            descriptorFactory = (MessageInfoFactory) Class.forName("com.google.protobuf.DescriptorMessageInfoFactory").getDeclaredMethod("getInstance").invoke((Object) null);
        } catch (Exception unused) {
            descriptorFactory = FALLBACK_MESSAGE_INFO_FACTORY;
        }
        factories[1] = descriptorFactory;
        CompositeMessageInfoFactory compositeFactory = new CompositeMessageInfoFactory(factories);
        Charset charset = Internal.UTF_8;
        // The composite is the only factory createSchema consults.
        this.messageInfoFactory = compositeFactory;
    }
}
