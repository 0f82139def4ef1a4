/*
 * Draws one lazy-list item for the library header, switching on searchExpanded between an inline
 * search field bound to searchDraft and a title row with search and account buttons. Below either
 * row it places a horizontally scrolling strip of type chips, drawn by the caller's typeItem
 * lambda, next to a filter button, then a divider. All state lives in MutableState holders owned
 * by the caller: this code writes searchDraft, searchExpanded, requestSearchFocus and showFilters,
 * and hands submit, clear and close to the callbacks. It never calls searchFocus.requestFocus
 * itself; it only attaches the requester to the field and raises requestSearchFocus.
 */
package com.mivatec.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The header row of the library screen (search box or title, filter button and the type list),
// shown as one lazy item.

// The search actions and the per-type chip come from the surrounding library screen.
@Composable
internal fun LazyItemScope.libraryHeaderItem(
    searchExpanded: MutableState<Boolean>,
    searchDraft: MutableState<String>,
    state: AppState,
    searchFocus: FocusRequester,
    onAccount: () -> Unit,
    requestSearchFocus: MutableState<Boolean>,
    typeListState: LazyListState,
    showFilters: MutableState<Boolean>,
    types: List<Pair<String, String>>,
    extraFilters: Int,
    onCloseSearch: () -> Unit,
    onSubmitSearch: () -> Unit,
    onClearSearch: () -> Unit,
    typeItem: @Composable LazyItemScope.(Pair<String, String>) -> Unit
) {
    // Reading searchExpanded.value here means any write to it recomposes this item and swaps the
    // whole top row.
    if (searchExpanded.value) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, top = 8.dp, end = 16.dp, bottom = 7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onCloseSearch) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp),
                shape = RoundedCornerShape(5.dp),
                color = Pale
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The search icon and the keyboard's Search action both call onSubmitSearch,
                    // so either way of submitting takes the same path.
                    IconButton(onClick = onSubmitSearch, modifier = Modifier.size(40.dp)) {
                        Icon(Icons.Filled.Search, contentDescription = null)
                    }
                    // The placeholder is composed before the field, so the field is drawn above it
                    // at the same start-centre spot and still receives taps.
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                        // Placeholder shown while the field is empty
                        if (searchDraft.value.isEmpty()) {
                            Text("\u641c\u7d22\u6536\u85cf", color = Muted, fontSize = 15.sp)
                        }
                        // Each edit is written straight into searchDraft, which also drives the
                        // placeholder and the clear button, so all three stay in step with what
                        // was typed.
                        BasicTextField(
                            value = searchDraft.value,
                            onValueChange = { searchDraft.value = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .focusRequester(searchFocus),
                            textStyle = TextStyle(color = Ink, fontSize = 15.sp),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = { onSubmitSearch() }),
                            singleLine = true,
                            cursorBrush = SolidColor(Accent)
                        )
                    }
                    // The clear button is shown only while the draft has text; once searchDraft
                    // becomes empty it goes away and the placeholder comes back.
                    if (searchDraft.value.isNotEmpty()) {
                        IconButton(onClick = onClearSearch, modifier = Modifier.size(40.dp)) {
                            Icon(Icons.Filled.Clear, contentDescription = null)
                        }
                    }
                }
            }
        }
    } else {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 18.dp, top = 8.dp, end = 8.dp, bottom = 7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The logo is decorative, so it has no content description.
            Image(
                painter = painterResource(R.drawable.ic_mivatec),
                contentDescription = null,
                modifier = Modifier.size(23.dp)
            )
            Spacer(Modifier.width(9.dp))
            // The title is one of two fixed strings, picked by whether lifecycle equals "trashed";
            // any other value, including "active", gets the second string.
            Text(
                if (state.lifecycle == "trashed") "\u6700\u8fd1\u5220\u9664" else "\u6536\u85cf",
                modifier = Modifier.weight(1f),
                color = Ink,
                fontSize = 23.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Both flags are set in one click: searchExpanded brings in the search row on the next
            // recomposition, and requestSearchFocus marks that the field, which only exists after
            // that swap, should get focus.
            IconButton(onClick = {
                searchExpanded.value = true
                requestSearchFocus.value = true
            }) {
                Icon(Icons.Filled.Search, contentDescription = null)
            }
            IconButton(onClick = onAccount) {
                Icon(Icons.Filled.AccountCircle, contentDescription = null)
            }
        }
    }
    // A new row for each lifecycle, so a focused chip leaves together with its row: a focused
    // lazy item removed on its own has its pin released twice by Compose, which throws.
    key(state.lifecycle) { Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // typeListState comes from the caller, so the key block above recreating this Row does not
        // recreate the scroll state; whatever the caller holds in it carries over.
        LazyRow(
            modifier = Modifier.weight(1f),
            state = typeListState,
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Type chips are only offered for the active library
            if (state.lifecycle == "active") {
                // For any lifecycle other than "active" the LazyRow is empty but still takes the
                // weighted width, which keeps the filter button pinned at the end.
                items(types) { type ->
                    typeItem(type)
                }
            }
        }
        // The button only sets showFilters; showing the filters themselves is left to whoever
        // reads that state.
        IconButton(onClick = { showFilters.value = true }) {
            // extraFilters drives both tint and description: with 3 the icon gets Accent and the
            // description includes the count 3, while with 0 or less it gets Muted and the shorter
            // description.
            Icon(
                painter = painterResource(R.drawable.ic_filter),
                contentDescription = if (extraFilters > 0) "\u7b5b\u9009\uff0c\u5df2\u542f\u7528 $extraFilters \u9879" else "\u7b5b\u9009",
                modifier = Modifier.size(20.dp),
                tint = if (extraFilters > 0) Accent else Muted
            )
        }
    } }
    // The divider is drawn in both header modes and closes off the item.
    HorizontalDivider(color = Rule)
}
