/*
 * Stand-in for Firebase's Kotlin entry point (analytics service, which can't be reached here).
 */
package com.google.firebase.ktx

object Firebase
