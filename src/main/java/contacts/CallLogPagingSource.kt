/*
 * Pages the device call log into CallLogEntry lists for the Android Paging library. Keys are page
 * numbers of 20 entries: load turns a key into a row offset, asks queryCallLog for loadSize rows
 * from there, and derives the neighbouring keys, while getRefreshKey maps a scroll position back
 * to such a key. queryCallLog checks the READ_CALL_LOG permission, queries the call log newest
 * first with limit and offset as URI parameters, and copies each row into an entry. Missing
 * permission or a failing read yields an empty or partial list, not an error.
 */
package contacts

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.provider.CallLog
import androidx.core.content.ContextCompat
import androidx.paging.PagingSource
import androidx.paging.PagingState
import logcat.LogPriority
import logcat.logcat
import model.CallLogEntry

class CallLogPagingSource(private val application: Application) : PagingSource<Int, CallLogEntry>() {

    override fun getRefreshKey(state: PagingState<Int, CallLogEntry>): Int? {
        // Keys count 20-entry pages: the page that holds the anchored item
        return state.anchorPosition?.let { it / 20 }
    }

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, CallLogEntry> {
        logcat(LogPriority.DEBUG) { "loadRange()" }

        try {
            // Start refresh at page 0 if undefined.
            val pageNumber = params.key ?: 0

            logcat(LogPriority.DEBUG) { "load() pageNumber: $pageNumber" }

            // minimum key is 0
            val prevKey = if (pageNumber > 0) pageNumber - 1 else null

            logcat(LogPriority.DEBUG) { "load() prevKey: $prevKey" }

            // Keys count 20-entry pages, so the offset is the key times 20 whatever the load size;
            // e.g. key 3 skips 60 rows.
            val response = queryCallLog(params.loadSize, 20 * pageNumber)

            logcat(LogPriority.DEBUG) { "load() response size: : ${response.size}" }

            // advance by the number of 20-entry pages that were just loaded
            val nextKey = if (response.isEmpty()) null else pageNumber + (params.loadSize / 20)

            logcat(LogPriority.DEBUG) { "load() nextKey: $nextKey" }

            // Example: key 0 with loadSize 60 reads rows 0 to 59 and returns prevKey null and
            // nextKey 3, so the next load starts at offset 60. Appending stops only when a load
            // returns no rows, so a short last page is followed by one more, empty load.
            return LoadResult.Page(response, prevKey, nextKey)
        } catch (e: Exception) {
            // An exception escaping the query becomes an error result instead of propagating out
            // of load.
            return LoadResult.Error(e)
        }
    }

    @SuppressLint("InlinedApi")
    private fun queryCallLog(limit: Int, offset: Int): List<CallLogEntry> {
        logcat(LogPriority.DEBUG) { "getContacts(), limit: $limit; offset: $offset" }

        val entries = ArrayList<CallLogEntry>()

        // Without the permission no query runs; load gets the empty list and sets nextKey to null.
        if (ContextCompat.checkSelfPermission(
                application,
                Manifest.permission.READ_CALL_LOG
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // A failure here ends the read; rows already added stay in entries and are returned.
            try {

                // Before API 23 the projection leaves out the cached photo and lookup URI columns,
                // and the reads of those columns below are skipped on the same levels.
                val columns = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    arrayOf(
                        CallLog.Calls.DURATION,
                        CallLog.Calls.TYPE,
                        CallLog.Calls.DATE,
                        CallLog.Calls.CACHED_NAME,
                        CallLog.Calls.NUMBER,
                        CallLog.Calls._ID
                    )
                } else {
                    arrayOf(
                        CallLog.Calls.DURATION,
                        CallLog.Calls.TYPE,
                        CallLog.Calls.DATE,
                        CallLog.Calls.CACHED_PHOTO_URI,
                        CallLog.Calls.CACHED_NAME,
                        CallLog.Calls.CACHED_LOOKUP_URI,
                        CallLog.Calls.NUMBER,
                        CallLog.Calls._ID
                    )
                }

                val uri = CallLog.Calls.CONTENT_URI.buildUpon()
                    .appendQueryParameter("limit", limit.toString())
                    .appendQueryParameter("offset", offset.toString())
                    .build()

                // Offset 0 is the newest call. A null cursor skips the block and leaves the list
                // empty; use closes the cursor afterwards.
                application.contentResolver.query(uri, columns, null, null, CallLog.Calls.DATE + " DESC")
                    ?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            do {
                                val id = cursor.getInt(cursor.getColumnIndex(CallLog.Calls._ID))
                                val number: String =
                                    cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER))
                                val type: String =
                                    cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE))
                                val date: String =
                                    cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE))
                                val duration: String =
                                    cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION))

                                // A call with no cached contact name gets an empty string instead
                                // of null.
                                val contactName =
                                    cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME))
                                        ?: ""

                                val photoUri = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) "" else {
                                    cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_PHOTO_URI)) ?: ""
                                }

                                val lookupUri = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) "" else {
                                    cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_LOOKUP_URI))
                                        ?: ""
                                }

                                // TYPE and DATE arrive as strings and are parsed here; a value
                                // that does not parse throws and ends the loop through the catch
                                // below.
                                entries.add(
                                    CallLogEntry(
                                        id,
                                        number,
                                        duration,
                                        type.toInt(),
                                        date.toLong(),
                                        contactName,
                                        photoUri,
                                        lookupUri
                                    )
                                )
                            } while (cursor.moveToNext())
                        }
                    }

            } catch (ex: Exception) {
                // The exception is printed and not rethrown, so load still builds a Page from
                // whatever was read.
                ex.printStackTrace()
            }
        }

        return entries
    }
}
