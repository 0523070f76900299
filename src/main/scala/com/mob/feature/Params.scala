/*
 * Holds the job settings that parseParam fills in. Each field keeps its default until a parsed
 * option replaces it through copy.
 */
package com.mob.feature

case class Params(
                 var partition : String = "",
                 var fileNum : Int = 200,
                 var fields : String = "",
                 var lbStype : Int = -1,
                 var windowTIme : Int = 0 ,
                 var sourceTable : String = "",
                 var targetTable : String = "",
                 var pk : String = ""
                 )
