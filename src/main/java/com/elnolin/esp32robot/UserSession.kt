/*
 * Holds session fields; isSuperAdmin is true only for role "superadmin".
 */
package com.elnolin.esp32robot

data class UserSession(
    val session: String,
    val name: String,
    val display: String,
    val role: String,
    val perms: Int
) {
    val isSuperAdmin get() = role == "superadmin"
}
