/*
 * Parses a configuration document with the DOM parser, checks the root tag and version, then
 * copies each section's entries into a new ParsedConfig in document order. Rejected files come out
 * as ConfigParseException codes, while malformed XML or a non-numeric number field throws the
 * underlying exception instead. Lookups go only one level down: a section must be a direct child
 * of the root, and each value a direct child of its entry element.
 */
package lib.iptv.core.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads the IptvConfig document that backup.ConfigWriter writes (version 2 and older).
 */
public class XmlConfigParser {
    /**
     * Highest version this parser reads; a file with a higher version is refused rather than
     * partly read.
     */
    private static final int VERSION = 2;

    public ParsedConfig parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // Refuses any DOCTYPE; if the parser does not support that feature, entity references
            // are left unexpanded instead.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            factory.setExpandEntityReferences(false);
        }
        Document document = factory.newDocumentBuilder().parse(in);
        Element root = document.getDocumentElement();
        if (!"IptvConfig".equals(root.getTagName())) {
            throw new ConfigParseException("ERROR_WRONG_ROOT_TAG");
        }
        int version;
        try {
            // A missing version attribute gives an empty string, which fails parsing and is
            // reported the same as a non-numeric version.
            version = Integer.parseInt(root.getAttribute("version"));
        } catch (NumberFormatException e) {
            throw new ConfigParseException("ERROR_UNKNOWN_VERSION");
        }
        if (version > VERSION) {
            throw new ConfigParseException("ERROR_NEWER_CONFIG_VERSION");
        }
        // Versions 0 and below are also unknown, so only 1 and 2 get through.
        if (version < 1) {
            throw new ConfigParseException("ERROR_UNKNOWN_VERSION");
        }

        ParsedConfig config = new ParsedConfig();
        for (Element source : children(root, "EpgSources", "EpgSource")) {
            ParsedConfig.PlaylistRef ref = new ParsedConfig.PlaylistRef();
            ref.content = text(source, "Url");
            // Only the exact string "true" enables a source; a missing attribute gives "" and so
            // false.
            ref.active = "true".equals(source.getAttribute("active"));
            config.playlistRefs.add(ref);
        }
        for (Element playlist : children(root, "Playlists", "Playlist")) {
            ParsedConfig.PlaylistEntry entry = new ParsedConfig.PlaylistEntry();
            entry.name = text(playlist, "Name");
            entry.url = text(playlist, "Url");
            entry.accessTime = number(playlist, "AccessTime", 0);
            // -1 marks an absent CatchupType and survives the cast to int unchanged.
            entry.catchupType = (int) number(playlist, "CatchupType", -1);
            entry.catchupTemplate = text(playlist, "CatchupTemplate");
            entry.catchupDays = (int) number(playlist, "CatchupDays", 0);
            config.playlists.add(entry);
        }
        for (Element preference : children(root, "Preferences", "Preference")) {
            ParsedConfig.ChannelEntry entry = new ParsedConfig.ChannelEntry();
            entry.name = text(preference, "ChannelName");
            entry.url = text(preference, "ChannelUrl");
            entry.favorite = (int) number(preference, "Favorite", 0);
            entry.sortId = (int) number(preference, "SortId", 0);
            config.channels.add(entry);
        }
        // The active flag sits on the section element itself, so it is read separately from the
        // proxy entries.
        Element proxies = child(root, "UdpProxies");
        if (proxies != null) {
            config.proxyEnabled = "true".equals(proxies.getAttribute("active"));
        }
        for (Element proxy : children(root, "UdpProxies", "UdpProxy")) {
            ParsedConfig.ProxyEntry entry = new ParsedConfig.ProxyEntry();
            entry.name = text(proxy, "Name");
            entry.host = text(proxy, "Host");
            entry.port = (int) number(proxy, "Port", 0);
            entry.type = (int) number(proxy, "Type", 0);
            entry.active = "true".equals(proxy.getAttribute("active"));
            config.proxies.add(entry);
        }
        return config;
    }

    /**
     * Returns the first direct child element with this tag, or null. Text and comment nodes are
     * skipped, and deeper descendants are not searched.
     */
    private static Element child(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(((Element) node).getTagName())) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * Returns the direct children with the given tag inside the first section element. An absent
     * section yields an empty list rather than an error, and elements with other tags inside the
     * section are ignored.
     */
    private static List<Element> children(Element root, String section, String name) {
        List<Element> result = new ArrayList<>();
        Element parent = child(root, section);
        if (parent != null) {
            NodeList nodes = parent.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i) instanceof Element && name.equals(((Element) nodes.item(i)).getTagName())) {
                    result.add((Element) nodes.item(i));
                }
            }
        }
        return result;
    }

    /** An absent element gives null, an empty one "" (the writer writes nulls as empty elements). */
    private static String text(Element parent, String name) {
        Element element = child(parent, name);
        return element == null ? null : element.getTextContent();
    }

    /**
     * An absent or empty element gives the default; otherwise the trimmed text must parse as a
     * long, or NumberFormatException escapes from parse. Example: "<Port> 8080 </Port>" gives
     * 8080.
     */
    private static long number(Element parent, String name, long absent) {
        String value = text(parent, name);
        return value == null || value.isEmpty() ? absent : Long.parseLong(value.trim());
    }
}
