/*
 * Tells whether the climb editor is creating a new climb or editing one.
 */
package com.galvira.auroraboard.viewmodel

enum class SetClimbMode {
    EDIT, CREATE
}
