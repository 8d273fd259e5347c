/*
 * Five range choices, DAY through YEAR plus ALL, in declaration order.
 */
package com.galvira.auroraboard.viewmodel

enum class LogbookRange {
    DAY, WEEK, MONTH, YEAR, ALL
}
