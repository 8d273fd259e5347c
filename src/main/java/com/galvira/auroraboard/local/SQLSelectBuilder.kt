/*
 * Builds a SELECT statement from appended fragments and gathers the matching bind arguments. The
 * sql and values getters rebuild their results from the same lists on each read, so they should be
 * read together once every clause has been appended. values follows the order in which
 * placeholders appear in sql: columns, FROM, WHERE, GROUP BY, ORDER BY, then LIMIT and OFFSET.
 */
package com.galvira.auroraboard.local

class SQLSelectBuilder {
    private val columnClauses = ArrayList<SQLClause>()
    private val fromClauses = ArrayList<SQLClause>()
    private val whereClauses = ArrayList<SQLClause>()
    private val orderByClauses = ArrayList<SQLClause>()
    private val groupByClauses = ArrayList<SQLClause>()
    var limit: Int? = null
    var offset: Int? = null

    fun appendColumn(clause: SQLClause) {
        columnClauses.add(clause)
    }

    fun appendFrom(clause: SQLClause) {
        fromClauses.add(clause)
    }

    fun appendWhere(clause: SQLClause) {
        whereClauses.add(clause)
    }

    fun appendOrderBy(clause: SQLClause) {
        orderByClauses.add(clause)
    }

    fun appendGroupBy(clause: SQLClause) {
        groupByClauses.add(clause)
    }

    fun setLimit(limit: Int) {
        this.limit = limit
    }

    fun setOffset(offset: Int) {
        this.offset = offset
    }

    val sql: String get() {
        var sql = " SELECT\n"
        // With no columns appended, the statement selects *.
        sql += if (columnClauses.size > 0) {
            columnClauses.map { it.sql }.joinToString(",\n")
        } else {
            " * "
        }
        sql += "\n"
        sql += " FROM "
        sql += fromClauses.map { it.sql }.joinToString("\n")
        sql += "\n"
        if (whereClauses.size > 0) {
            sql += " WHERE "
            // WHERE fragments are joined by AND; "a = ?" and "b = ?" give " WHERE a = ?\nAND b =
            // ?".
            sql += whereClauses.map { it.sql }.joinToString("\nAND ")
            sql += "\n"
        }
        if (groupByClauses.size > 0) {
            sql += " GROUP BY "
            sql += groupByClauses.map { it.sql }.joinToString(" ,\n")
            sql += "\n"
        }
        if (orderByClauses.size > 0) {
            sql += " ORDER BY "
            sql += orderByClauses.map { it.sql }.joinToString(" ,\n")
            sql += "\n"
        }
        // LIMIT and OFFSET are bound as parameters; with limit 20 and offset 40 the text ends "
        // LIMIT ?  OFFSET ? " and values ends with "20", "40".
        if (limit != null) {
            sql += " LIMIT ? "
            // An offset without a limit is left out of both sql and values.
            if (offset != null) {
                sql += " OFFSET ? "
            }
        }
        return sql
    }

    val values: List<String> get() {
        val values = ArrayList<String>()
        // GROUP BY comes before ORDER BY here to match the text above; reordering either list
        // would bind values to the wrong placeholders.
        for (clauses in listOf(
            columnClauses,
            fromClauses,
            whereClauses,
            groupByClauses,
            orderByClauses
        )) {
            for (clause in clauses) {
                values.addAll(clause.values)
            }
        }
        if (limit != null) {
            values.add(limit.toString())
            if (offset != null) {
                values.add(offset.toString())
            }
        }
        return values
    }

}
