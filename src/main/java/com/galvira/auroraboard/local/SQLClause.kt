/*
 * Pairs an SQL fragment with the bind values for its placeholders.
 */
package com.galvira.auroraboard.local

class SQLClause(val sql: String, val values: List<String> = listOf()) {}
