/*
 * Names the nine groups that SidebarItem constants are tagged with, each paired with its heading
 * text.
 */
package com.seldaro.ai.ui.navigation

enum class SidebarSection(val label: String) {
    CODE("Code"),
    INTELLIGENCE("Intelligence"),
    AGENTS("Agents"),
    MODELS("Models"),
    CONNECT("Connect"),
    COMMERCE("Store"),
    OBSERVABILITY("Observability"),
    // Platform admin zone.
    ADMIN("Platform Admin"),
    SYSTEM("System"),
}
