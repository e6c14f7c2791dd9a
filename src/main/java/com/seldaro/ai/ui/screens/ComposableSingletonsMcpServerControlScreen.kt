/*
 * Builds the fixed pieces of the MCP server control screen as composable lambda values: a
 * port-in-use warning, restart and stop button contents, a server info block, and the icon, title,
 * text and button labels for the restart and stop confirmation dialogs. None of them take
 * parameters or read state, so each lambda is created once when the object is first used and the
 * same instance can be passed on every recomposition. The receiver type decides where each one
 * fits.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.common.Constants
import com.seldaro.ai.mcp.McpProtocolVersion
import com.seldaro.ai.ui.components.KeyValueRow

// Top-level object to hold the composable lambdas
internal object McpServerControlScreenLambdas {
    /**
     * The icon sits 8 dp before the message. The icon uses the error tint and the text uses
     * onErrorContainer, the color meant for content on an error-container surface.
     */
    internal val portInUseWarning: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.Warning,
                contentDescription = "Port in use warning",
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.error,
            )
            Spacer(modifier = Modifier.width(8.dp))
            // The two string pieces join into one sentence, and the port number in it is literal
            // text.
            Text(
                "Port 19281 is in use. Stop the conflicting process or " + "change the port in Settings.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onErrorContainer,
            )
        }
    }

    /**
     * The content description is null because the label beside the icon already names the action.
     */
    internal val restartServerButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text("Restart Server")
    }

    /**
     * This uses the same layout as the restart content, but with the stop icon.
     */
    internal val stopServerButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.StopCircle, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text("Stop Server")
    }

    /**
     * The inner Column adds 20 dp padding and 8 dp spacing between rows inside whatever column the
     * caller provides.
     */
    internal val serverInfoContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The name is fixed text, while the version and the protocol wire value are read each
            // time the block composes.
            KeyValueRow("Name", "sample-server")
            KeyValueRow("Version", Constants.APP_VERSION)
            KeyValueRow("Protocol", McpProtocolVersion.DEFAULT.wire)
        }
    }

    /**
     * The RowScope receiver lets these text-only labels be passed straight into button content
     * slots.
     */
    internal val confirmRestartLabel: @Composable RowScope.() -> Unit = {
        Text("Restart")
    }

    internal val cancelRestartLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * This icon uses the primary tint, whereas the stop dialog icon uses the error tint.
     */
    internal val restartDialogIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Refresh,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    internal val restartDialogTitle: @Composable () -> Unit = {
        Text("Restart MCP server?")
    }

    /**
     * The body repeats the title question and adds that clients will reconnect.
     */
    internal val restartDialogText: @Composable () -> Unit = {
        Text("Restart MCP server? Connected clients will reconnect.")
    }

    internal val confirmStopLabel: @Composable RowScope.() -> Unit = {
        Text("Stop")
    }

    internal val cancelStopLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val stopDialogIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.StopCircle,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error,
        )
    }

    internal val stopDialogTitle: @Composable () -> Unit = {
        Text("Stop MCP server?")
    }

    /**
     * This differs from the restart text only in saying clients will disconnect.
     */
    internal val stopDialogText: @Composable () -> Unit = {
        Text("Stop MCP server? Connected clients will disconnect.")
    }
}
