/*
 * Composes VelleNixTheme once in a bare Composition and reads MaterialTheme's primary color from
 * inside it. It checks Purple80, Purple40 and the system primary colors for the four dark and
 * dynamic combinations.
 */
package com.vellenix.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * An applier that ignores every node change, which is enough here because only composition
     * locals are read and nothing is laid out.
     */
    private object NoApplier : AbstractApplier<Unit>(Unit) {
        override fun insertTopDown(index: Int, instance: Unit) {}
        override fun insertBottomUp(index: Int, instance: Unit) {}
        override fun remove(index: Int, count: Int) {}
        override fun move(from: Int, to: Int, count: Int) {}
        override fun onClear() {}
    }

    private fun primary(dark: Boolean, dynamic: Boolean): Color {
        var primary = Color.Unspecified
        // With Dispatchers.Unconfined, setContent composes at once, so primary is set before
        // dispose() and the return.
        val composition = Composition(NoApplier, Recomposer(Dispatchers.Unconfined))
        composition.setContent {
            // The application context is provided so the dynamic cases draw on the same resources
            // as their expected system colors.
            CompositionLocalProvider(LocalContext provides context) {
                VelleNixTheme(darkTheme = dark, dynamicColor = dynamic) { primary = MaterialTheme.colorScheme.primary }
            }
        }
        composition.dispose()
        return primary
    }

    @Test
    fun picksFixedOrDynamicPrimary() {
        assertEquals(Purple80, primary(dark = true, dynamic = false))
        assertEquals(Purple40, primary(dark = false, dynamic = false))
        assertEquals(Color(context.getColor(android.R.color.system_primary_dark)), primary(dark = true, dynamic = true))
        assertEquals(Color(context.getColor(android.R.color.system_primary_light)), primary(dark = false, dynamic = true))
    }
}
