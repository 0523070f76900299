/*
 * Checks the parsing and counting rules of the com.mob and com.oblavex packages side by side,
 * giving each package's version the same input. The cases cover the option parser, the label
 * description parser, meal-time tagging of POI JSON, counting values by distinct days, and
 * counting back days across month and year ends.
 */
package com.mob.feature

import com.alibaba.fastjson.JSON
import com.oblavex.feature.{CateringLbsDaily => SecCatering, CommonTools => SecCommonTools, LabelDesc => SecLabelDesc, OfflineUniversalToolsSec, Params => SecParams}
import org.junit.Assert._
import org.junit.Test

/**
 * The rules the jobs rest on, each checked in both packages.
 */
class RulesTest {

  /**
   * This is a full set of valid options. Each case adds, replaces or removes a single key, and Map
   * + overwrites a key that is already there.
   */
  val args = Map("-p" -> "20180928", "--pk" -> "device", "-f" -> "[a:x]", "-t" -> "1", "-w" -> "7", "-s" -> "db.src", "-g" -> "db.dst")

  // fileNum and pk of what each package's parser makes of the options
  def parsed(options: Map[String, String]): Seq[Option[(Int, String)]] = {
    // Each entry becomes a flag followed by its value, in whatever order the Map yields its
    // entries.
    val argv = options.toArray.flatMap(o => Array(o._1, o._2))
    Seq(CommonTools.parseParam(argv).map(p => (p.fileNum, p.pk)), SecCommonTools.parseParam(argv).map(p => (p.fileNum, p.pk)))
  }

  @Test def parseParamChecksEachOption(): Unit = {
    assertEquals(Seq(Some((200, "device")), Some((200, "device"))), parsed(args))
    // Both packages accept device. idfa is accepted only by the first package and ifid only by the
    // second.
    assertEquals(Seq(Some((200, "idfa")), None), parsed(args + ("--pk" -> "idfa")))
    assertEquals(Seq(None, Some((200, "ifid"))), parsed(args + ("--pk" -> "ifid")))
    // fileNum defaults to 200. An -n of 150 still gives 200 while 201 is kept, so smaller values
    // are raised to 200.
    assertEquals(Seq(Some((200, "device")), Some((200, "device"))), parsed(args + ("-n" -> "150")))
    assertEquals(Seq(Some((201, "device")), Some((201, "device"))), parsed(args + ("-n" -> "201")))
    // Both parsers return None for each of these: a missing -g, a day that isn't eight plain
    // digits, a pk with a capital letter, and windows of 0 and 1001 days. A window of 1000 still
    // passes.
    for (bad <- Seq(args - "-g", args + ("-p" -> "2018092"), args + ("-p" -> "2018-09-28"), args + ("--pk" -> "Device"),
      args + ("-w" -> "0"), args + ("-w" -> "1001"))) {
      assertEquals(Seq(None, None), parsed(bad))
    }
    assertEquals(Seq(Some((200, "device")), Some((200, "device"))), parsed(args + ("-w" -> "1000")))
  }

  @Test def parseLabelDescReadsLabelAliasAndSplitor(): Unit = {
    def descs(fields: String) = Seq(
      CateringLbsDaily.parseLabelDesc(Params(fields = fields)).map(d => (d.labelName, d.splitor, d.alias)),
      SecCatering.parseLabelDesc(SecParams(fields = fields)).map(d => (d.labelName, d.splitor, d.alias)))
    // In b#c:y:, the comma right after the second colon is the splitor, not a separator. In d:z::
    // the splitor is ":". a has no splitor, so it gives null.
    val both = List(("a", null, "x"), ("b#c", ",", "y"), ("d", ":", "z"))
    assertEquals(Seq(both, both), descs("[a:x,b#c:y:,,d:z::]"))
    for (parse <- Seq(() => CateringLbsDaily.parseLabelDesc(Params(fields = "a:x")), () => SecCatering.parseLabelDesc(SecParams(fields = "a:x")))) {
      try {
        parse()
        fail("fields without brackets must be refused")
      } catch {
        case _: AssertionError =>
      }
    }
  }

  @Test def parsePoiInfoAddsAMealTimeForStyle1Only(): Unit = {
    for (parse <- Seq(OfflineUniversalTools.parsePoiInfo, OfflineUniversalToolsSec.parsePoiInfo)) {
      // Type 1 adds a time field chosen from begintime and endtime. Both 11:00–12:30 and
      // 12:00–13:00 map to the same value, while 07:00–09:00 and 22:00–23:00 each map to another.
      // Type 3 returns the JSON string unchanged.
      assertEquals("午餐", JSON.parseObject(parse("1", """{"brand":"kfc"}""", "11:00:00", "12:30:00")).getString("time"))
      assertEquals("夜宵", JSON.parseObject(parse("1", """{"brand":"kfc"}""", "22:00:00", "23:00:00")).getString("time"))
      assertEquals("早餐", JSON.parseObject(parse("1", """{"brand":"kfc"}""", "07:00:00", "09:00:00")).getString("time"))
      assertEquals("午餐", JSON.parseObject(parse("1", """{"brand":"kfc"}""", "12:00:00", "13:00:00")).getString("time"))
      assertEquals("""{"brand":"kfc"}""", parse("3", """{"brand":"kfc"}""", "11:00:00", "12:30:00"))
    }
  }

  @Test def valuesAreCountedByDistinctDays(): Unit = {
    // With splitor ",", the full-width comma in "a,b，c" also splits, which gives a, b and c on
    // 20180927. The object without cate adds no pair.
    val poi = List(JSON.parseObject("""{"cate":"a,b，c","day":"20180927"}"""), JSON.parseObject("""{"cate":"a","day":"20180928"}"""),
      JSON.parseObject("""{"day":"20180928"}"""))
    val pairs = Array(("a", "20180927"), ("b", "20180927"), ("c", "20180927"), ("a", "20180928"))
    assertArrayEquals(pairs.asInstanceOf[Array[AnyRef]],
      OfflineUniversalTools.getMapByKeyNew(poi, LabelDesc("cate", ",", "x")).asInstanceOf[Array[AnyRef]])
    assertArrayEquals(pairs.asInstanceOf[Array[AnyRef]],
      OfflineUniversalToolsSec.getMapByKeyNew(poi, SecLabelDesc("cate", ",", "x")).asInstanceOf[Array[AnyRef]])
    for (frequency <- Seq(OfflineUniversalTools.wordFrequency _, OfflineUniversalToolsSec.wordFrequency _)) {
      // Each value is counted once per distinct day, so the extra ("a","20180928") leaves a at 2.
      // canon sorts the pairs because their order isn't fixed.
      assertEquals(TestHive.canon("a,b,c=2,1,1"), TestHive.canon(frequency(pairs :+ ("a", "20180928"))))
      assertEquals("", frequency(Array()))
    }
    // a splitor other than a comma is taken literally
    val piped = List(JSON.parseObject("""{"cate":"a|b","day":"20180927"}"""))
    assertEquals(Seq(("a", "20180927"), ("b", "20180927")), OfflineUniversalTools.getMapByKeyNew(piped, LabelDesc("cate", "|", "x")).toSeq)
    assertEquals(Seq(("a", "20180927"), ("b", "20180927")), OfflineUniversalToolsSec.getMapByKeyNew(piped, SecLabelDesc("cate", "|", "x")).toSeq)
  }

  @Test def getBeforeTimeCountsBackAcrossMonthEnds(): Unit = {
    for (before <- Seq(OfflineUniversalTools.getBeforeTime _, OfflineUniversalToolsSec.getBeforeTime _)) {
      // 2018 is not a leap year, so the day before 20180301 is 20180228. Seven days before
      // 20180101 falls in the previous year.
      assertEquals("20180228", before("20180301", 1))
      assertEquals("20171225", before("20180101", 7))
    }
  }
}
