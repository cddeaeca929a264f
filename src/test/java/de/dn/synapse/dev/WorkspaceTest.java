/*
 * Checks that className joins hyphen- or underscore-separated parts capitalized, prefixes App
 * before a leading digit, and yields App when nothing is left.
 */
package de.dn.synapse.dev;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WorkspaceTest {

    @Test
    void classNamesAreValidIdentifiers() {
        assertEquals("MeinSpiel", Workspace.className("mein-spiel"));
        assertEquals("Notiz", Workspace.className("notiz"));
        assertEquals("App3dWelt", Workspace.className("3d_welt"));
        assertEquals("App", Workspace.className("--"));
    }
}
