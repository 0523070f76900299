/*
 * Holds the parsed settings, which scopt fills by copying a new instance for each option. The var
 * fields also allow later mutation.
 */
package com.oblavex.feature

case class Params(
                   var partition: String = "",
                   var fileNum: Int = 200,
                   var fields: String = "",
                   var lbStype: Int = -1,
                   var windowTIme: Int = 0,
                   var sourceTable: String = "",
                   var targetTable: String = "",
                   var pk: String = "")
