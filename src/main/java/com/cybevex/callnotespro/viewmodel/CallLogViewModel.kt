/*
 * Exposes call log entries as a paged flow. loadCallLogs builds a Pager over CallLogPagingSource
 * in pages of 20 and caches it in viewModelScope, so callLogList must be read only after
 * loadCallLogs has run.
 */
package com.cybevex.callnotespro.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import contacts.CallLogPagingSource
import model.CallLogEntry
import kotlinx.coroutines.flow.Flow
import logcat.logcat

class CallLogViewModel(val app: Application) : AndroidViewModel(app) {

    fun loadCallLogs() {
        logcat { "init" }
        // Each call replaces the flow with a new Pager. cachedIn shares loaded pages among
        // collectors until viewModelScope is cancelled.
        callLogList =
                Pager(
                        config = PagingConfig(
                                pageSize = 20
                         ),
                        pagingSourceFactory = {
                            CallLogPagingSource(
                                    app
                            )
                        }
                ).flow.cachedIn(viewModelScope)
    }

    /**
     * Reading this before loadCallLogs throws UninitializedPropertyAccessException.
     */
    lateinit var callLogList: Flow<PagingData<CallLogEntry>>
}
