/*
 * Builds an XML document in memory with root IptvConfig carrying version 2. Each write method
 * reads a cursor and appends one section element under the root, and writeToUri then serialises
 * the whole tree to a content Uri. Sections appear in the order their write methods are called,
 * and calling one twice adds a second section. Each cursor is read with moveToNext from its
 * current position, so a cursor that has already been moved loses the rows before that point.
 */
package ru.bellevio.android.iptv.common.backup;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import lib.iptv.core.text.Constants;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConfigWriter {

    /**
     * The DOM tree that all write methods add to; it is serialised only by writeToUri.
     */
    private final Document document;
    private final Element root;

    public ConfigWriter() throws ParserConfigurationException {

        document = DocumentBuilderFactory
                .newInstance()
                .newDocumentBuilder()
                .newDocument();

        root = document.createElement("IptvConfig");

        document.appendChild(root);
        root.setAttribute("version", String.valueOf(2));
    }

    /**
     * Writes a null or empty value as an empty text node. Any other value goes through
     * String.valueOf, so 42L becomes "42" and true becomes "true".
     */
    private void appendTextElement(Element parent, @NonNull String name, Object value) {
        Element element = document.createElement(name);
        String textValue = value != null ? String.valueOf(value) : null;
        element.appendChild(
                document.createTextNode(Constants.isEmpty(textValue) ? "" : textValue));
        parent.appendChild(element);
    }

    @SuppressWarnings("ConstantConditions")
    public void writeEpgSources(@NonNull Cursor sourcesCursor) {

        int indexOfUrl = sourcesCursor.getColumnIndex("url");
        int indexOfSource = sourcesCursor.getColumnIndex("source");
        int indexOfSelected = sourcesCursor.getColumnIndex("enabled");
        int indexOfType = sourcesCursor.getColumnIndex("type");

        Element epgSources = document.createElement("EpgSources");
        root.appendChild(epgSources);

        while (sourcesCursor.moveToNext()) {
            int type = sourcesCursor.getInt(indexOfType);
            if (type == 2) {
                Element epgSource = document.createElement("EpgSource");
                epgSources.appendChild(epgSource);

                // The active attribute is written only for enabled == 1 and is omitted otherwise,
                // not written as false.
                if (sourcesCursor.getInt(indexOfSelected) == 1) {
                    epgSource.setAttribute("active", "true");
                }
                String sourceUrl = sourcesCursor.getString(indexOfSource);
                // The source column is preferred; url is used only when source is null.
                if (sourceUrl == null) {
                    sourceUrl = sourcesCursor.getString(indexOfUrl);
                }
                appendTextElement(epgSource, "Url", sourceUrl);
            }
        }
    }

    /**
     * Writes the recent playlists.
     * @param playlistsCursor cursor containing all recent playlists.
     */
    @SuppressWarnings({ "ConstantConditions" })
    public void writePlaylists(@NonNull Cursor playlistsCursor) {

        int nameIndex = playlistsCursor.getColumnIndex("name");
        int playlistUrlIndex = playlistsCursor.getColumnIndex("playlist_url");
        int accessTimeIndex = playlistsCursor.getColumnIndex("playlist_access_time");
        int catchupTypeIndex = playlistsCursor.getColumnIndex("catchup_type");
        int catchupTemplateIndex = playlistsCursor.getColumnIndex("catchup_template");
        int catchupDaysIndex = playlistsCursor.getColumnIndex("catchup_days");

        Element playlists = document.createElement("Playlists");
        root.appendChild(playlists);

        while (playlistsCursor.moveToNext()) {
            Element playlist = document.createElement("Playlist");
            playlists.appendChild(playlist);

            String name = playlistsCursor.getString(nameIndex);
            appendTextElement(playlist,"Name", name);

            String playlistUrl = playlistsCursor.getString(playlistUrlIndex);
            appendTextElement(playlist, "Url", playlistUrl);

            long accessTime = playlistsCursor.getLong(accessTimeIndex);
            appendTextElement(playlist, "AccessTime", accessTime);

            // Template and days are written only when a catchup type is stored. Otherwise
            // CatchupType is written as 0, with no template or days elements.
            if (!playlistsCursor.isNull(catchupTypeIndex)) {
                appendTextElement(playlist, "CatchupType", playlistsCursor.getInt(catchupTypeIndex));
                appendTextElement(playlist, "CatchupTemplate", playlistsCursor.getString(catchupTemplateIndex));
                appendTextElement(playlist, "CatchupDays", playlistsCursor.getLong(catchupDaysIndex));
            } else {
                appendTextElement(playlist, "CatchupType", 0);
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    public void writePreferences(@NonNull Cursor preferencesCursor) {
        int channelNameIndex = preferencesCursor.getColumnIndex("channel_name");
        int channelUrlIndex = preferencesCursor.getColumnIndex("channel_url");
        int favoriteIndex = preferencesCursor.getColumnIndex("favorite");
        int sortIdIndex = preferencesCursor.getColumnIndex("sort_id");

        Element preferences = document.createElement("Preferences");
        root.appendChild(preferences);

        while (preferencesCursor.moveToNext()) {
            Element preference = document.createElement("Preference");
            preferences.appendChild(preference);

            // At most one of ChannelName or ChannelUrl is written per row, with the name taking
            // precedence. The -1 checks let cursors that lack either column still export.
            if (channelNameIndex != -1 && !preferencesCursor.isNull(channelNameIndex)) {
                String channelName = preferencesCursor.getString(channelNameIndex);
                appendTextElement(preference, "ChannelName", channelName);
            } else if (channelUrlIndex != -1 && !preferencesCursor.isNull(channelUrlIndex)){
                String channelUrl = preferencesCursor.getString(channelUrlIndex);
                appendTextElement(preference, "ChannelUrl", channelUrl);
            }

            // Favorite is not guarded by a column-present check the way name, url and sort_id are,
            // so the cursor must contain it.
            if (!preferencesCursor.isNull(favoriteIndex)) {
                appendTextElement(preference, "Favorite", preferencesCursor.getInt(favoriteIndex));
            }

            if (sortIdIndex != -1 && !preferencesCursor.isNull(sortIdIndex)) {
                appendTextElement(preference, "SortId", preferencesCursor.getInt(sortIdIndex));
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    public void writeUdpProxies(@NonNull Cursor proxiesCursor, long currentProxyId, boolean parallel) {

        int idIndex = proxiesCursor.getColumnIndex("_id");
        int nameIndex = proxiesCursor.getColumnIndex("name");
        int ipAddressIndex = proxiesCursor.getColumnIndex("host");
        int portIndex = proxiesCursor.getColumnIndex("port");
        int typeIndex = proxiesCursor.getColumnIndex("type");

        Element udpProxies = document.createElement("UdpProxies");
        root.appendChild(udpProxies);

        if (parallel) {
            udpProxies.setAttribute("active", "true");
        }

        while (proxiesCursor.moveToNext()) {
            Element proxy = document.createElement("UdpProxy");
            udpProxies.appendChild(proxy);

            long proxyId = proxiesCursor.getLong(idIndex);
            if (currentProxyId == proxyId) {
                proxy.setAttribute("active", "true");
            }

            String name = proxiesCursor.getString(nameIndex);
            appendTextElement(proxy, "Name", name);

            String ipAddress = proxiesCursor.getString(ipAddressIndex);
            appendTextElement(proxy, "Host", ipAddress);

            int port = proxiesCursor.getInt(portIndex);
            appendTextElement(proxy, "Port", port);

            int type = proxiesCursor.getInt(typeIndex);
            appendTextElement(proxy, "Type", type);
        }
    }

    /**
     * Returns true only when the transform completed. Transformer and I/O failures are swallowed
     * and give false, and the stream is closed in every case.
     */
    public boolean writeToUri(ContentResolver resolver, Uri uri) {
        boolean result = false;
        FileOutputStream fileOutputStream = null;
        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();

            DOMSource domSource = new DOMSource(document);
            try {
                // Mode "wt" opens for writing and truncates, so a shorter export does not leave
                // old trailing bytes.
                ParcelFileDescriptor pfd =
                        resolver.openFileDescriptor(uri, "wt");

                fileOutputStream =
                        new ParcelFileDescriptor.AutoCloseOutputStream(pfd);

            } catch (FileNotFoundException e) {
                // When the resolver cannot open the Uri, its string form is tried as a file path.
                // If that also fails, the FileNotFoundException is caught below as an IOException
                // and the result is false.
                fileOutputStream = new FileOutputStream(uri.toString());
            }
            StreamResult streamResult = new StreamResult(fileOutputStream);

            transformer.transform(domSource, streamResult);
            result = true;
        } catch (TransformerException | IOException e) {
            //ignore
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
        return result;
    }
}
