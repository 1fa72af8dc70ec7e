package app.proto;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;

final class SchemaFactory implements SchemaFactoryInterface {
    private static final MessageInfoFactory FALLBACK_MESSAGE_INFO_FACTORY = new FallbackMessageInfoFactory();
    private final MessageInfoFactory messageInfoFactory;

    public final Schema createSchema(Class cls) {
        Class<GeneratedMessageLite> liteClass = GeneratedMessageLite.class;
        SchemaUtil.checkNotNull(cls);
        MessageInfo messageInfoFor = this.messageInfoFactory.messageInfoFor(cls);
        boolean isProto3 = messageInfoFor.isProto3();
        boolean isAssignableFrom = liteClass.isAssignableFrom(cls);
        if (isProto3) {
            UnknownFieldSchema unknownFieldSchema;
            ExtensionSchema extensionSchema;
            if (isAssignableFrom) {
                unknownFieldSchema = SchemaUtil.liteUnknownFieldSchema();
                extensionSchema = ExtensionSchemas.liteSchema();
            } else {
                unknownFieldSchema = SchemaUtil.fullUnknownFieldSchema();
                extensionSchema = ExtensionSchemas.fullSchema();
            }
            return NewSchema.create(unknownFieldSchema, extensionSchema, messageInfoFor.getDefaultInstance());
        }
        ExtensionSchema extensionSchema2 = null;
        ListFieldSchema listFieldSchema = null;
        MapFieldSchema mapFieldSchema = null;
        MapEntrySchema mapEntrySchema = null;
        UnknownFieldSchema unknownFieldSchema2;
        boolean usesExtensions;
        if (isAssignableFrom) {
            if (messageInfoFor.getFlags() == 1) {
                usesExtensions = true;
            } else {
                usesExtensions = false;
            }
            listFieldSchema = ListFieldSchemas.liteSchema();
            mapFieldSchema = MapFieldSchema.lite();
            unknownFieldSchema2 = SchemaUtil.liteUnknownFieldSchema();
            if (usesExtensions) {
                extensionSchema2 = ExtensionSchemas.liteSchema();
            }
            mapEntrySchema = MapEntrySchemas.liteSchema();
        } else {
            if (messageInfoFor.getFlags() == 1) {
                usesExtensions = true;
            } else {
                usesExtensions = false;
            }
            listFieldSchema = ListFieldSchemas.fullSchema();
            mapFieldSchema = MapFieldSchema.full();
            if (usesExtensions) {
                unknownFieldSchema2 = SchemaUtil.fullUnknownFieldSchema();
                extensionSchema2 = ExtensionSchemas.fullSchema();
            } else {
                unknownFieldSchema2 = SchemaUtil.noUnknownFieldSchema();
            }
            mapEntrySchema = MapEntrySchemas.fullSchema();
        }
        return MessageSchema.create(messageInfoFor, listFieldSchema, mapFieldSchema, unknownFieldSchema2, extensionSchema2, mapEntrySchema);
    }

    public SchemaFactory() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        MessageInfoFactory[] factories = new MessageInfoFactory[2];
        factories[0] = GeneratedMessageInfoFactory.getInstance();
        MessageInfoFactory descriptorFactory;
        // The descriptor-based factory is optional; use the fallback when it cannot be loaded.
        try {
            descriptorFactory = (MessageInfoFactory) Class.forName("com.google.protobuf.DescriptorMessageInfoFactory").getDeclaredMethod("getInstance").invoke((Object) null);
        } catch (Exception unused) {
            descriptorFactory = FALLBACK_MESSAGE_INFO_FACTORY;
        }
        factories[1] = descriptorFactory;
        CompositeMessageInfoFactory compositeFactory = new CompositeMessageInfoFactory(factories);
        Charset charset = Internal.UTF_8;
        this.messageInfoFactory = compositeFactory;
    }
}
