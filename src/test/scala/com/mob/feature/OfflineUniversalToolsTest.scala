/*
 * Runs OfflineUniversalTools end to end on Hive tables made by TestHive. offlineTables creates a
 * source and a label table, args builds the command line for a lbStype and that pair, and each
 * test runs main and reads back the day partition 20180928. The Sec package's test reuses the rows
 * and helpers of the companion object.
 */
package com.mob.feature

import com.mob.feature.TestHive._
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.junit.Assert._
import org.junit.Test

object OfflineUniversalToolsTest {

  /**
   * Each entry is label:alias with an optional splitor, so cate is split on ","; total is written
   * under the alias days.
   */
  val fields = "[brand:brand,cate:cate:,,time:time,total:days]"

  // lbStype 1 rows over the window ending 20180928: a repeated row, a missing label, a day outside
  val sourceRows = Seq(
    Seq("d1", """{"brand":"kfc","cate":"fastfood,burger"}""", "11:00:00", "12:30:00", "1", "20180928"),
    Seq("d1", """{"brand":"kfc","cate":"fastfood,burger"}""", "11:00:00", "12:30:00", "1", "20180928"),
    Seq("d1", """{"brand":"kfc","cate":"fastfood"}""", "17:00:00", "18:00:00", "1", "20180926"),
    Seq("d1", """{"brand":"mcd","cate":"burger"}""", "11:00:00", "12:00:00", "1", "20180920"),
    Seq("d2", """{"brand":"mcd"}""", "22:00:00", "23:00:00", "1", "20180927"))

  /**
   * kfc appears for d1 on 20180928 and 20180926, so kfc=2. The repeated row adds no day, and
   * 20180920 lies before the 7-day window, which leaves days=2. d2 has no cate, so it gets no cate
   * row.
   */
  val expectedRows = expected(
    ("d1", "brand", "kfc=2"), ("d1", "cate", "fastfood,burger=2,1"), ("d1", "time", "午餐,晚餐=1,1"),
    ("d1", "days", "days=2"), ("d2", "brand", "mcd=1"), ("d2", "time", "夜宵=1"), ("d2", "days", "days=1"))

  def offlineTables(source: String, target: String, rows: Seq[Seq[String]]): Unit = {
    table(source, Seq("device", "poiinfo", "begintime", "endtime"), Seq("type", "day"), rows)
    table(target, Seq("device", "feature", "cnt"), Seq("flag", "day", "timewindow"))
  }

  def args(lbStype: Int, source: String, target: String): Array[String] =
    Array("-p", "20180928", "--pk", "device", "-f", fields, "-t", lbStype.toString, "-w", "7", "-s", source, "-g", target)
}

class OfflineUniversalToolsTest {
  import OfflineUniversalToolsTest._

  @Test def mainWritesDayCountsPerDeviceAndLabel(): Unit = {
    offlineTables("test.offline_src", "test.offline_label", sourceRows)
    OfflineUniversalTools.main(args(1, "test.offline_src", "test.offline_label"))
    assertEquals(expectedRows, written("test.offline_label", "20180928"))
  }

  @Test def mainWritesNothingForAnotherLbStype(): Unit = {
    // Both the type partition and lbStype are 2 here, yet main writes no row at all.
    offlineTables("test.offline_src2", "test.offline_label2", sourceRows.map(_.updated(4, "2")))
    OfflineUniversalTools.main(args(2, "test.offline_src2", "test.offline_label2"))
    assertEquals(0, spark.table("test.offline_label2").count())
  }

  @Test def checkDataNeedsOneMiBOnEachDayOfTheWindow(): Unit = {
    val fs = FileSystem.get(new Configuration())
    val db = new Path("/user/hive/warehouse/checkdata_test.db")
    val checks = Seq(OfflineUniversalTools.checkData _, com.oblavex.feature.OfflineUniversalToolsSec.checkData _)
    def day(d: String, bytes: Int): Unit = {
      val out = fs.create(new Path(db, s"src/type=1/day=$d/part-0"), true)
      out.write(new Array[Byte](bytes))
      out.close()
    }
    // Each day of the window needs a file of at least 1048576 bytes under type=1/day=<day> in the
    // table's folder. The 2-day window ending 20180301 reaches back to 20180228, and one byte less
    // on that day makes both checks return false.
    try {
      day("20180301", 1048576)
      day("20180228", 1048576)
      for (check <- checks) {
        assertTrue(check(spark, "20180301", 2, "1", "checkdata_test.src"))
      }
      day("20180228", 1048575)
      for (check <- checks) {
        assertFalse(check(spark, "20180301", 2, "1", "checkdata_test.src"))
      }
    } finally {
      fs.delete(db, true)
    }
  }
}
