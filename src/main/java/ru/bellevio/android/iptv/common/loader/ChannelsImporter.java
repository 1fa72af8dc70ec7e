/*
 * Imports parsed playlist channels into the IPTV provider's database through a temporary import
 * playlist, then swaps them in for the target playlist's old channels. connect must run first: it
 * acquires the provider client, takes the writable database and creates the temporary playlist
 * whose id every new channel row gets. insertChannels may run several times, each batch in its own
 * transaction, creating categories by title and linking them to the channel rows. finishImport
 * then deletes the playlist's old channels, moves the new ones over, removes the temporary
 * playlist, syncs the playlist's TVG URL rows and stamps the update time while a database
 * transaction is open. deleteAndRelease discards the temporary playlist and releases the client,
 * while release only releases it.
 */
package ru.bellevio.android.iptv.common.loader;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lib.core.data.tvg.query.QueryBuilder;
import lib.iptv.core.catchup.CatchupInfo;
import lib.iptv.core.importer.ChannelItem;
import lib.iptv.core.importer.ImportEvents;
import lib.iptv.core.importer.ImportSource;
import lib.iptv.core.text.Constants;
import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.provider.IptvProvider;
import ru.bellevio.android.iptv.common.provider.ProviderUris;
import ru.bellevio.android.iptv.common.util.CollatorUtil;

class ChannelsImporter implements ImportEvents.ImportCallback {
	
	private final Context context;
	private final Playlist playlist;
	private ContentProviderClient client;
	private SQLiteDatabase db;
	/**
	 * Set by connect. New channel rows stay under this id until deleteOldChannels re-points them
	 * to the real playlist.
	 */
	private long playlistId; //playlist id for new channels
	private final Uri channelsUri = ProviderUris.getInstance().getChannelsUri();
	/**
	 * Running total across all insertChannels calls. Zero makes getProgressInfo report an empty
	 * result.
	 */
	private int channelCount;
	
	public ChannelsImporter(Context context, Playlist playlist) {
		this.context = context;
		this.playlist = playlist;
	}
	
	/**
	 * Reads category names from the consecutive keys category0, category1, and so on, and stops at
	 * the first missing key, so a gap hides every later name. Each name is looked up by exact
	 * title, and a new category with parental_control 0 is inserted when none exists. For example,
	 * {category0:"News", category1:"Sport"} yields two ids in that order and strips both keys from
	 * cv.
	 */
	private List<Long> getOrCreateCategories(SQLiteDatabase db, ContentValues cv) {
		
		List<Long> categoryIds = new ArrayList<>();
		for (int i = 0; ; i++) {
			String categoryKey = "category" + i;
			String categoryName = cv.getAsString(categoryKey);
			if (categoryName == null)
				break;
			
			// The key is removed so that the later insert of cv into channels does not carry these
			// category keys.
			cv.remove(categoryKey);
			
			// Used only in the exception message below.
			Uri uri = ProviderUris.getInstance().getCategoriesUri();
			
			Cursor cursor = db.query(
					"categories",
					new String[] { "_id" },
					"title=?",
					new String[] { categoryName }, null, null, null);
			
			try {
				// If several categories share the title, the first row's id is taken.
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					categoryIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
				} else {
					ContentValues values = new ContentValues();
					values.put("title", categoryName);
					values.put("parental_control", 0);

					long id = db.insertOrThrow("categories", null, values);

					if (id <= 0L) {
						throw new SQLException("Failed to insert row into " + uri);
					}

					categoryIds.add(id);
				}
			} catch (Throwable e) {
				if (cursor != null) {
					try {
						cursor.close();
					} catch(Throwable t) {
						//ignore unexpected exceptions on cursor.close()
					}
				}
				throw e;
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return categoryIds;	
	}

	private void linkCategories(SQLiteDatabase db, List<Long> categoryIds, long channelId) {
		for (Long categoryId: categoryIds) {
			ContentValues values = new ContentValues();
			values.put("channel_id", channelId);
			values.put("category_id", categoryId);
			
			if (db.insertOrThrow("channel_categories", null, values) <= 0) {
				throw new SQLException("Failed to insert row into channel_categories values: " + values);
			}
		}		
	}

	/**
	 * The wanted list is the source's TVG URLs followed by the playlist's own. When both are empty
	 * and the playlist URL is an M3U-plus one, an xmltv.php URL is derived from it instead. Stored
	 * type 1 rows for this playlist are rewritten only when they differ. For example, source ["a"]
	 * and playlist ["b"] give ["a","b"]; stored ["b","a"] differs, so the rows are replaced.
	 */
	private void updateUrls(ImportSource source) {
		String[] urls = playlist.getTvgUrls();
		if (urls == null)
			urls = Constants.EMPTY_STRINGS;

		String[] sourceUrls = source.getTvgUrls();
		if (urls.length != 0) {
			if (sourceUrls.length == 0)
				sourceUrls = urls;
			else {
				String[] totalUrls = new String[sourceUrls.length + urls.length];
				System.arraycopy(sourceUrls, 0, totalUrls, 0, sourceUrls.length);
				System.arraycopy(urls, 0, totalUrls, sourceUrls.length, urls.length);
				sourceUrls = totalUrls;
			}
		}

		if (sourceUrls.length == 0) {
			String customSourceUrl = playlist.getUrl();
			if (CommonUtils.isM3uPlusUrl(customSourceUrl)) {
				// String.replace changes every occurrence of get.php, not just the first.
				customSourceUrl = customSourceUrl.replace("get.php", "xmltv.php");
				// A derived URL whose parsed form has no path is dropped, leaving the list empty.
				if (Uri.parse(customSourceUrl).getPath() == null)
					customSourceUrl = null;
			} else {
				customSourceUrl = null;
			}
			if (customSourceUrl != null)
				sourceUrls = new String[]{customSourceUrl};
		}

		long currentPlaylistId = playlist.getId();

		// Check URLs consistency.
		String[] currentUrls;

		QueryBuilder builder = new QueryBuilder();
		builder.addCondition("type=?", String.valueOf(1));
		builder.addCondition("playlist_id=?", String.valueOf(currentPlaylistId));

		Cursor cursor = context.getContentResolver().query(ProviderUris.getInstance().getUrlsUri(),
				new String[]{"url"}, builder.getSelection(), builder.getSelectionArgs(), null);
		try {
			if (cursor == null || cursor.getCount() == 0)
				currentUrls = Constants.EMPTY_STRINGS;
			else {
				List<String> result = new ArrayList<>(cursor.getCount());
				int urlIndex = cursor.getColumnIndex("url");
				while (cursor.moveToNext()) {
					result.add(cursor.getString(urlIndex));
				}

				currentUrls = result.toArray(new String[result.size()]);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}

		// Arrays.equals is order-sensitive. The stored URLs are read with no sort order, so the
		// same set in another order also triggers a rewrite.
		if (!Arrays.equals(currentUrls, sourceUrls)) {

			// Delete old URLs.
			ContentResolver resolver = context.getContentResolver();
			QueryBuilder deleteQuery = new QueryBuilder();
			// The raw type=1 matches the bound type=? used in the query above, so exactly the rows
			// that were compared get deleted.
			deleteQuery.addRawCondition(
					"type=1");
			deleteQuery.addCondition(
					"playlist_id=?",
					String.valueOf(currentPlaylistId));

			resolver.delete(ProviderUris.getInstance().getUrlsUri(),
					deleteQuery.getSelection(), deleteQuery.getSelectionArgs());

			// Insert new URLs.
			ContentValues[] values = new ContentValues[sourceUrls.length];

			for (int i = 0; i < sourceUrls.length; i++) {
				ContentValues cv = new ContentValues();

				cv.put("url", sourceUrls[i]);
				cv.put("type", 1);
				cv.put("enabled", true);
				cv.put("playlist_id", currentPlaylistId);
				values[i] = cv;
			}

			resolver.bulkInsert(ProviderUris.getInstance().getUrlsUri(), values);
		}
	}
	
	/**
	 * The order matters. Deleting the real playlist's channels must come before re-pointing the
	 * temporary playlist's rows, or the freshly moved channels would be deleted too.
	 */
	private void deleteOldChannels() {
		
		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.delete(channelsUri,
			"playlist_id=?",
			new String[] { String.valueOf(playlist.getId()) });
		//move the imported channels to this playlist
		ContentValues values = new ContentValues();
		values.put("playlist_id", playlist.getId());
		contentResolver.update(channelsUri, values, "playlist_id=?", new String[] {String.valueOf(playlistId)});
		//delete the temporary import playlist
		contentResolver.delete(ProviderUris.getInstance().getPlaylistUri(playlistId), null, null);
	}
		
	@Override
	public void finishImport(ImportSource source) {
		// Needs db from connect. A failure in any step skips setTransactionSuccessful and rolls
		// back what ran on db.
		db.beginTransaction();
		try {
			deleteOldChannels();
			updateUrls(source);
			
			//update time when playlist was imported
			long updateTime = System.currentTimeMillis();
			Uri uri = ProviderUris.getInstance().getPlaylistUri(playlist.getId());
			
			ContentValues contentValues = new ContentValues();
			contentValues.put("update_time", updateTime);
				
			context.getContentResolver().update(uri, contentValues, null, null);				
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
		// The notifications are sent only after endTransaction, so observers re-query once the
		// transaction has ended.
		context.getContentResolver().notifyChange(ProviderUris.getInstance().getCategoriesUri(), null);
		context.getContentResolver().notifyChange(channelsUri, null);
	}

	@Override
	public void connect() {
		IptvProvider provider;
		// The cast needs the provider to be local to this process; getLocalContentProvider returns
		// null otherwise.
		client = context.getContentResolver().acquireContentProviderClient(IptvProvider.getAuthority());
		provider = (IptvProvider) client.getLocalContentProvider();
		db = provider.getWritableDb();
		// Every channel row inserted later carries this id.
		playlistId = provider.insertImportPlaylist();
	}

	/**
	 * All ContentValues are built first, then the batch is inserted in one transaction. A failure
	 * rolls back the whole batch and propagates before channelCount is updated, so the count
	 * reflects only committed batches.
	 */
	@Override
	public void insertChannels(List<ChannelItem> channels) {
		final int size = channels.size();

		ContentValues[] cvArray = new ContentValues[size];

		for (int i = 0; i < size; i++) {

			ChannelItem item = channels.get(i);

			ContentValues cv = new ContentValues();

			cv.put("playlist_id", playlistId);
			cv.put("url", item.getUri());

			cv.put("number", item.getNumber());
			cv.put("name", item.getName());

			String[] categories = item.getCategories();
			for (int j = 0; j < categories.length; j++) {
				// These keys are consumed and removed by getOrCreateCategories before the row is
				// inserted.
				cv.put("category" + j, categories[j]);
			}

			cv.put("logo", item.getIcon());
			cv.put("tvg_id", item.getTvgId());
			cv.put("tvg_name", item.getTvgName());
			cv.put("tvg_shift", item.getTvgShift());
			// Stores a collation sort key of the name for ordering.
			cv.put("normalized_name", CollatorUtil.getSortKey(item.getName()));
			cv.put("http_user_agent", item.getUserAgent());

			CatchupInfo catchupInfo = item.getCatchup();
			// Without catchup info, the three catchup columns are left out of the row.
			if (catchupInfo != null) {
				cv.put("catchup_type", catchupInfo.getType().getCode());
				cv.put("catchup_template", catchupInfo.getTemplate());
				cv.put("catchup_days", catchupInfo.getDays());
			}

			cvArray[i] = cv;
		}

		final int count = channelCount;
		final Uri uri = channelsUri;

		db.beginTransaction();
		try {
			for (int i = 0; i < size; i++) {
				ContentValues cv = cvArray[i];

				// Get or create a category.
				List<Long> categoryIds = getOrCreateCategories(db, cv);

				// Insert the row.
				long channelId = db.insertOrThrow("channels", null, cv);
				if (channelId <= 0L) {
					throw new SQLException("Failed to insert row into " + uri);
				}

				// Link.
				linkCategories(db, categoryIds, channelId);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		// For example, batches of 3 and then 5 channels leave the count at 8.
		channelCount = count + size;
	}
	
	public int getChannelCount() {
		return channelCount;
	}

	public PlaylistEntry.LoadResult getProgressInfo() {
		// The second argument is true when no channel was inserted.
		return new PlaylistEntry.LoadResult(playlist.getId(), channelCount == 0, false);
	}

	/**
	 * Delete the temporary import playlist and release the provider client.
	 */
	public void deleteAndRelease() {
		// client is null when connect never ran, so there is nothing to delete or release.
		if (client == null)
			return;
		
		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.delete(ProviderUris.getInstance().getPlaylistUri(playlistId), null, null);
		
		client.release();
	}
	
	/**
	 * Has no null check, so connect must have run. The temporary playlist is kept.
	 */
	public void release() {
		client.release();
	}
}
