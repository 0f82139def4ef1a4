package com.mivatec.android

// Returns the cursor of the next page once the list is scrolled near its end and no load or error is pending.
fun nextVisiblePage(
    cursor: String?,
    itemCount: Int,
    lastVisible: Int,
    totalRows: Int,
    loading: Boolean,
    error: String?,
): String? = cursor.takeIf {
    // Triggers only within the last three rows. With 23 rows, a last visible index of 20 or more
    // qualifies.
    itemCount > 0 && totalRows > itemCount && lastVisible >= 0 && lastVisible >= totalRows - 3 && !loading && error == null
}
