/*
 * Looks up Android resource IDs by name at runtime, so callers need no compile-time R references.
 * init stores a Context once, and every typed getter then passes its name and a fixed type string
 * to handleResource. handleResource asks Resources.getIdentifier for that name in the context's
 * own package. Until init has received a non-null context, every lookup yields 0 and getString
 * yields an empty string.
 */
package com.lorvanor.sdk.utils

import android.content.Context

class ResourceIDUtils {
    companion object {
        /**
         * Shared by every lookup. It stays null until init gets a non-null context, and each later
         * non-null call replaces it.
         */
        private var sContext: Context? = null

        @JvmStatic
        fun init(context: Context?) {
            // A null argument leaves any earlier context in place instead of clearing it.
            context?.let { sContext = it }
        }

        @JvmStatic
        fun getResourcesID(name: String): Int {
            return handleResource(name, "id")
        }

        @JvmStatic
        fun getResourcesStringID(name: String): Int {
            return handleResource(name, "string")
        }

        @JvmStatic
        fun getResourcesColorID(name: String): Int {
            return handleResource(name, "color")
        }

        @JvmStatic
        fun getString(name: String): String {
            // Falls back to an empty string only when no context is stored. An unmatched name
            // still reaches Context.getString, with ID 0.
            return sContext?.getString(getResourcesStringID(name)) ?: ""
        }

        @JvmStatic
        fun getColor(name: String): Int {
            // Uses the theme-less Resources.getColor overload and returns 0 when no context is
            // stored.
            return sContext?.resources?.getColor(getResourcesColorID(name)) ?: 0
        }

        @JvmStatic
        fun getResourcesDrawableID(name: String): Int {
            return handleResource(name, "drawable")
        }

        @JvmStatic
        fun getResourcesLayoutID(name: String): Int {
            return handleResource(name, "layout")
        }

        @JvmStatic
        fun getResourcesStyleID(name: String): Int {
            return handleResource(name, "style")
        }

        @JvmStatic
        fun getResourcesXmlID(name: String): Int {
            return handleResource(name, "xml")
        }

        @JvmStatic
        fun getResourcesStyleableID(name: String): Int {
            return handleResource(name, "styleable")
        }

        @JvmStatic
        fun getResourcesMipmapID(name: String): Int {
            return handleResource(name, "mipmap")
        }

        @JvmStatic
        fun getResourcesInterpolatorID(name: String): Int {
            return handleResource(name, "interpolator")
        }

        @JvmStatic
        fun getResourcesIntegerID(name: String): Int {
            return handleResource(name, "integer")
        }

        @JvmStatic
        fun getResourcesDimenID(name: String): Int {
            return handleResource(name, "dimen")
        }

        @JvmStatic
        fun getResourcesBoolID(name: String): Int {
            return handleResource(name, "bool")
        }

        @JvmStatic
        fun getResourcesAttrID(name: String): Int {
            return handleResource(name, "attr")
        }

        @JvmStatic
        fun getResourcesArrayID(name: String): Int {
            return handleResource(name, "array")
        }

        @JvmStatic
        fun getResourcesAnimID(name: String): Int {
            return handleResource(name, "anim")
        }

        @JvmStatic
        fun getResourcesRawID(name: String): Int {
            return handleResource(name, "raw")
        }

        /**
         * Every typed getter funnels through here. For example, getResourcesLayoutID("main")
         * becomes getIdentifier("main", "layout", packageName). getIdentifier returns 0 when
         * nothing matches, so callers should treat 0 as "not found".
         */
        private fun handleResource(name: String, type: String): Int {
            return sContext?.let {
                it.resources.getIdentifier(name, type, it.packageName)
            } ?: 0
        }
    }
}
