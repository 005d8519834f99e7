/*
 * Holds the default for GarrovioConfig.recipeAllowed, which is off.
 */
@file:JvmName("GarrovioConfigKt")

package ai.garrovio.tools.config

const val DefaultRecipeAllowed: Boolean = false
