/*
 * Holds the auth server's endpoint paths as compile-time constants, all relative and built on
 * BASE_URL. The login function in this package chooses among the LOGIN_* entries.
 */
package com.lorvanor.sdk.auth

object URL {
    /**
     * Declared first: the constants below are built from it.
     */
    private const val BASE_URL = "/v1/auth"

    // Login
    const val LOGIN_LINE = "${BASE_URL}/login/line"
    const val LOGIN_FACEBOOK = "${BASE_URL}/login/facebook"
    const val LOGIN_GOOGLE = "${BASE_URL}/login/google"
    const val LOGIN_APPLE = "${BASE_URL}/login/apple"
    const val LOGIN_GUEST = "${BASE_URL}/login/guest"

    /**
     * Each BIND_* constant and its UNBIND_* partner hold the same path, so the string alone does
     * not tell binding from unbinding.
     */
    const val BIND_LINE = "${BASE_URL}/link/line"
    const val UNBIND_LINE = "${BASE_URL}/link/line"
    const val BIND_FACEBOOK = "${BASE_URL}/link/facebook"
    const val UNBIND_FACEBOOK = "${BASE_URL}/link/facebook"
    const val BIND_GOOGLE = "${BASE_URL}/link/google"
    const val UNBIND_GOOGLE = "${BASE_URL}/link/google"
    const val BIND_APPLE = "${BASE_URL}/link/apple"
    const val UNBIND_APPLE = "${BASE_URL}/link/apple"
    /**
     * These remaining paths sit directly under BASE_URL, outside the /login and /link groups.
     */
    const val TOKEN_REFRESH = "${BASE_URL}/token/refresh"
    const val USER = "${BASE_URL}/user"
    const val CHECK_BIND = "${BASE_URL}/linked"
    const val DAU = "${BASE_URL}/dau"
    const val LOGOUT = "${BASE_URL}/logout"
    const val CONFIG = "${BASE_URL}/config"
}
