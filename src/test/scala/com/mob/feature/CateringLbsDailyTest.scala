package com.mob.feature

import com.mob.feature.TestHive._
import com.oblavex.feature.{CateringLbsDaily => SecCatering, CommonTools => SecCommonTools}
import org.junit.Assert._
import org.junit.Test

/**
 * The catering job of both packages, each keyed by its non-device pk.
 */
class CateringLbsDailyTest {

  // the window ending 20180928: labels split by "," and by "|" (null on one day), a day outside
  val sourceRows = Seq(
    Seq("d1", "kfc", "fastfood,burger", "30", "20180928"),
    Seq("d1", "kfc", "fastfood", null, "20180927"),
    Seq("d1", "mcd", "burger", "25", "20180920"),
    Seq("d2", "mcd", "burger", "25", "20180926"),
    Seq("d2", "mcd", "burger", "20|25", "20180926"))

  val expectedRows = expected(
    ("d1", "brand", "kfc=2"), ("d1", "cuisine", "fastfood,burger=2,1"), ("d1", "price", "30=1"), ("d1", "days", "days=2"),
    ("d2", "brand", "mcd=1"), ("d2", "cuisine", "burger=1"), ("d2", "price", "20,25=1,1"), ("d2", "days", "days=1"))

  // runs a job on a source and a target table of its own, keyed by pk, and checks what it wrote
  def check(pk: String, name: String, run: Array[String] => Unit): Unit = {
    table(s"test.${name}_src", Seq(pk, "brand", "cuisine", "price"), Seq("day"), sourceRows)
    table(s"test.${name}_label", Seq(pk, "feature", "cnt"), Seq("day", "flag", "timewindow"))
    run(Array("-p", "20180928", "--pk", pk, "-f", "[brand:brand,cuisine:cuisine:,,price:price:|,total:days]",
      "-t", "1", "-w", "7", "-s", s"test.${name}_src", "-g", s"test.${name}_label"))
    assertEquals(expectedRows, written(s"test.${name}_label", "20180928"))
  }

  @Test def mainWritesDayCountsPerKeyAndLabel(): Unit = {
    check("idfa", "catering", CateringLbsDaily.main)
    check("ifid", "catering_sec", SecCatering.main)
  }

  @Test def sqlPathWritesTheSameRows(): Unit = {
    check("idfa", "catering_t", argv => CateringLbsDaily.aggregateCateringLabelsT(CommonTools.parseParam(argv).get, spark.newSession()))
    check("ifid", "catering_sec_t", argv => SecCatering.aggregateCateringLabelsT(SecCommonTools.parseParam(argv).get, spark.newSession()))
  }
}
