/*
 * Runs OfflineUniversalToolsSec.main on the shared offline rows plus a device named big whose day
 * 20180927 holds 100000 rows.
 */
package com.oblavex.feature

import com.mob.feature.OfflineUniversalToolsTest._
import com.mob.feature.TestHive._
import org.junit.Assert._
import org.junit.Test

class OfflineUniversalToolsSecTest {

  @Test def mainDropsPkDaysOf100000Rows(): Unit = {
    val big = Seq("big", """{"brand":"kfc"}""", "11:00:00", "12:30:00", "1", "20180927")
    // That day drops out of every count for big, leaving only its single 20180928 row, while the
    // other devices keep their usual rows.
    val rows = sourceRows ++ Seq.fill(100000)(big) :+ big.updated(1, """{"brand":"mcd"}""").updated(5, "20180928")
    offlineTables("test.offline_sec_src", "test.offline_sec_label", rows)
    OfflineUniversalToolsSec.main(args(1, "test.offline_sec_src", "test.offline_sec_label"))
    val bigRows = expected(("big", "brand", "mcd=1"), ("big", "time", "午餐=1"), ("big", "days", "days=1"))
    assertEquals(expectedRows ++ bigRows, written("test.offline_sec_label", "20180928"))
  }
}
