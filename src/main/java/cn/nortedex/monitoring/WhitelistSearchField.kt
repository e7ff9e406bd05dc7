/*
 * Returns a lazy-list item lambda holding a full-width, single-line search box bound both ways to
 * the shared query state.
 */
package cn.nortedex.monitoring

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Each edit writes straight into query, so anything reading query.value recomposes with the new
 * text; the leading search icon has no content description.
 */
internal fun WhitelistSearchField(
    query: MutableState<String>
): @Composable LazyItemScope.() -> Unit = {
    OutlinedTextField(
        value = query.value,
        onValueChange = { query.value = it },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text("Search") },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) }
    )
}
