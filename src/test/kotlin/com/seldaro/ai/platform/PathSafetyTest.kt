/*
 * Checks the path helpers: segment normalisation that folds "." and "..", and the
 * indexed-directory check that admits a path only when it lies under a configured root.
 */
package com.seldaro.ai.platform

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PathSafetyTest {

    @Test
    fun normalisationCollapsesDotsAndReportsEscapes() {
        // An absolute input keeps its leading slash, and b is removed by the .. that follows it.
        assertEquals("/a/c", normalizePathSegments("/a/./b/../c"))
        // A relative path whose .. climbs above its start gives null rather than a clamped path.
        assertNull(normalizePathSegments("a/../../b"))
        // Backslashes count as separators too, and the result uses forward slashes.
        assertEquals("a/c", normalizePath("a\\b\\..\\c"))
    }

    @Test
    fun indexedDirsAllowOnlyPathsInsideARoot() {
        val roots = listOf("/work/repo/")
        // An identity resolver, so no path is treated as a link.
        val same: (String) -> String = { it }
        assertEquals(
            IndexedDirsVerdict.Allowed("/work/repo/src/A.kt"),
            validateIndexedDirsPath("/work/repo/src/./A.kt", roots, same),
        )
        // Once normalised, this path lands at /work/etc/passwd, outside the root.
        assertTrue(validateIndexedDirsPath("/work/repo/../etc/passwd", roots, same) is IndexedDirsVerdict.Refused)
        // A sibling directory whose name merely starts with the root's name is refused.
        assertTrue(validateIndexedDirsPath("/work/repository/A.kt", roots, same) is IndexedDirsVerdict.Refused)
        // A symlink inside the root that resolves elsewhere is refused.
        val verdict = validateIndexedDirsPath("/work/repo/link", roots) { if (it.endsWith("link")) "/etc" else it }
        // The resolver maps the link to /etc, so the check applies to the resolved target and not
        // only to the written path.
        assertTrue(verdict is IndexedDirsVerdict.Refused)
    }
}
