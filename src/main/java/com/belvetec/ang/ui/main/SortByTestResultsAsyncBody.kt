/*
 * Sorts servers by test results, clears the group cache and rebuilds the tabs with a forced
 * refresh. Cancellation propagates, while other failures are logged and shown as a failure toast.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.R
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

internal suspend fun MainViewModel.sortByTestResultsAsyncBody() {
    try {
        sortByTestResultsInternal()
        cacheMutex.withLock { groupDataCache.clear() }
        setupGroupTab(forceRefresh = true)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        LogUtil.e("com.example.vpnclient", "Sort by test results failed", e)
        toastError(R.string.toast_failure)
    }
}
