/*
 * Reads an XML config from a content URI on a background thread, parses it and applies it through
 * ConfigValidator in the given mode, returning a LoaderResult. A parse error or any other
 * exception becomes a single localized error and a failed result. Otherwise the result carries the
 * validator's outcome and the parser's warnings translated into messages.
 */
package ru.bellevio.android.iptv.common.loader;

import android.content.Context;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import lib.iptv.core.config.ConfigParseException;
import lib.iptv.core.config.ParsedConfig;
import lib.iptv.core.config.XmlConfigParser;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.backup.ConfigValidator;

public class ConfigLoader extends AsyncTaskLoader<LoaderResult> {

	private final Uri uri;
	private final int mode;

	public ConfigLoader(Context context, Uri uri, int mode) {
		super(context);
		this.uri = uri;
		this.mode = mode;
	}

	/**
	 * Maps the known codes to string resources. Any other code gives null, so an unlisted warning
	 * becomes a null entry.
	 */
	private String getErrorMessage(String error) {
		switch (error) {
		case "ERROR_NEWER_CONFIG_VERSION":
			return getContext().getResources().getString(R.string.error_newer_version_of_bellevio_required);

		case "ERROR_WRONG_ROOT_TAG":
		case "ERROR_UNKNOWN_VERSION":
		case "OTHER_XML_FORMAT_EXCEPTION":
			return getContext().getResources().getString(R.string.error_invalid_config_format);
		}

		return null;
	}

	@Override
	public LoaderResult loadInBackground() {
		XmlConfigParser parser = new XmlConfigParser();

		boolean successful = false;
		ParsedConfig parsedConfig = new ParsedConfig();
		List<String> errors = new ArrayList<>(1);

		InputStream in = null;
		try {
			Context context = getContext();
			in = context.getContentResolver().openInputStream(uri);

			parsedConfig = parser.parse(in);
			// -1: the playlist history is unlimited, as elsewhere.
			ConfigValidator validator = new ConfigValidator(context, -1);

			successful = validator.apply(parsedConfig, mode);

		} catch (ConfigParseException e) {
			// The message may be null for an unlisted code, but the list is still non-empty, so a
			// failure is returned.
			errors.add(getErrorMessage(e.getError()));

		} catch (Exception e) {
			// Any other exception, including failing to open the stream or validation throwing, is
			// reported as an invalid config format.
			errors.add(getErrorMessage("OTHER_XML_FORMAT_EXCEPTION"));

		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		if (!errors.isEmpty())
			return new LoaderResult(false, errors);

		// replace warning codes with their descriptions
		List<String> warnings = parsedConfig.getWarnings();
		if (warnings != null) {
			for (int i = 0; i < warnings.size(); i++) {
				// Replaces the codes in place in the parser's own list.
				warnings.set(i, getErrorMessage(warnings.get(i)));
			}

		}

		return new LoaderResult(successful, warnings);
	}
}
