/*
 * Sets this file's JVM class name and defines ROW_LIMIT as 30.
 */
@file:JvmName("NavKt")

package com.cyvitro.arvix.ui

const val ROW_LIMIT = 30
