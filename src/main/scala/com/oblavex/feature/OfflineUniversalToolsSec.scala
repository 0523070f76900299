/*
 * Builds per-key label statistics over a window of days from a Hive source table and writes them
 * into one partition of a target table. main parses the arguments, registers the UDFs, and runs
 * otherLabel for lbStype 1, 3, 6 or 9; any other value is only reported. otherLabel selects
 * deduplicated JSON poiinfo rows, tags each with its day and gathers them per key. For each label
 * description, getMapByKeyNew, wordFrequency and formatString then turn a field into counts of
 * distinct days per value. getBeforeTime gives the window's lower bound, and dateCompare drives
 * the meal-slot tagging in parsePoiInfo.
 */
package com.oblavex.feature

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.SparkSession

import scala.collection.mutable.ArrayBuffer
import scala.util.control.Breaks.{break, breakable}

import com.alibaba.fastjson.{JSON, JSONObject}

/**
  * 离线标签工具类
  */
object OfflineUniversalToolsSec {

  def main(args: Array[String]): Unit = {

    // 1.解析参数
    val params = CommonTools.parseParam(args) match {
      case Some(p) => p
      case None => {
        // Exits with -1 when the arguments cannot be parsed; the null only satisfies the match's
        // result type.
        System.exit(-1); null;
      }
    }

    // 2.初始化
    val spark = SparkSession.builder().appName(this.getClass.getSimpleName)
      .enableHiveSupport()
      .getOrCreate()
    spark.udf.register("combineCol", CollectMap)
    spark.udf.register("parse_catering",parsePoiInfo)

    CommonTools.outputParam(params)

    params.lbStype match {
      case 1|3|6|9 => otherLabel(params,spark)
      case _ => {
        println(s"only support lbStype [1|3|6|9] , unsupport lbStype:${params.lbStype}")
      }
    }

    spark.stop()
  }

  def otherLabel(params: Params, spark: SparkSession) = {
    val day = params.partition
    val fileNum = params.fileNum
    val windowTime = params.windowTIme
    val lbstype = params.lbStype.toString
    val sourceTable = params.sourceTable
    // fieldDesc is built once on the driver and captured by the closures below, so Spark
    // serializes it to the executors.
    val fieldDesc = CateringLbsDaily.parseLabelDesc(params)
    val targetTable = params.targetTable

    //获取时间起始点
    val bday = getBeforeTime(day, windowTime)
    import spark.implicits._

    // bday is windowTime days before day, so day > bday and day <= day covers exactly windowTime
    // yyyyMMdd strings; with windowTime 7 that is day and the six days before it. Row_number keeps
    // one row per key, poiinfo and day, and a key's whole day is dropped when it has 100000 or
    // more rows.
    val dineinDf = spark.sql(
      s"""
         |select ${params.pk},poiinfo,day from
         |(
         |  select
         |    ${params.pk},
         |     parse_catering(${lbstype},poiinfo,begintime,endtime) as poiinfo,
         |     day ,
         |     count(*) over(partition by ${params.pk},day) as cnt ,
         |     Row_number() over(partition by ${params.pk},poiinfo,day order by ${params.pk}) as rank
         |  from ${sourceTable} where day <=${day} and day > ${bday} and type= ${lbstype}
         |  ) mm
         |where mm.rank =1
         |  and mm.cnt < 100000
      """.stripMargin)

    // Each row becomes a one-element list whose JSON carries its day, so reduceByKey can
    // concatenate all of a key's objects from every day in the window.
    val dineinRows = dineinDf.rdd.mapPartitions(rows => {
      var res = List[(String, List[JSONObject])]()
      while (rows.hasNext) {
        val r = rows.next()
        val device = r.getAs[String](params.pk)
        val poiInfo = r.getAs[String]("poiinfo")
        val day = r.getAs[String]("day")
        val json = JSON.parseObject(poiInfo)
        json.put("day", day)
        res = (device, List(json)) :: res
      }
      res.toIterator
    }).reduceByKey((x, y) => x ++ y)

    //计算在一段时间内的不同的地点不同的频次
    val schemaString = params.pk + ",feature" + ",cnt"
    val rdd = dineinRows.mapPartitions(maps => {
      val result = ArrayBuffer[(String, String, String)]()
      while (maps.hasNext) {
        val map = maps.next()
        val device = map._1
        val poi = map._2

        // Example: brand "a,b" on day d1 and "a" on day d2 give the pairs (a,d1), (b,d1) and
        // (a,d2), counted as a→2 and b→1 and stored as "a,b=2,1" (map order may vary). A label
        // with no values adds no row.
        fieldDesc.filter(_.labelName != "total").foreach(fd => {
          val valueDays = getMapByKeyNew(poi, fd)
          val value = wordFrequency(valueDays)
          val feature = fd.alias
          if (value != "") {
            result += ((device, feature, value))
          }
        })

        //如果统计项中有总次数则加一列
        val totalDescOp = fieldDesc.find(_.labelName == "total")
        if (totalDescOp.nonEmpty) {
          val totalDesc = totalDescOp.get
          // The total counts the distinct days on which the key had any row, written as
          // "<alias>=3" for three days.
          result += ((device, totalDesc.alias, s"${totalDesc.alias}=${poi.map(_.get("day").toString).distinct.length}"))
        }

      }
      result.toIterator
    })

    // The cnt column holds the formatted "keys=counts" string, not a number.
    rdd.toDF(schemaString.split(","): _*).createOrReplaceTempView("offline_tmp")
    spark.sql(
      s"""
         |select ${schemaString} from offline_tmp
      """.stripMargin).coalesce(fileNum).createOrReplaceTempView("offline_coalsece")

    // Only the partition for this flag, day and timewindow is overwritten.
    spark.sql(
      s"""insert overwrite table ${targetTable} partition(flag=${lbstype},day=${day},timewindow=${windowTime})
         |select ${schemaString} from offline_coalsece
       """.stripMargin)
  }

  /**
   * If either string fails to parse, both are printed and -1 is returned. In parsePoiInfo that
   * makes an unparseable time fail every begintime check.
   */
  def dateCompare(dt1: String, dt2: String): Int = {
    try {
      val dfm = new java.text.SimpleDateFormat("HH:mm:SS")
      dfm.parse(dt1).compareTo(dfm.parse(dt2))
    } catch {
      case e: Exception => {
        println(dt1 + "++" + dt2)
        -1
      }
    }

  }

  /**
   * Returned as a function value so it can be registered as a UDF. style must be numeric, or toInt
   * throws. Only style 1 adds a "time" field; other styles return poiinfo unchanged.
   */
  def parsePoiInfo = { (style: String, poiinfo: String, begintime: String, endtime: String) =>

    style.toInt match {
      case 1 =>
        val info = JSON.parseObject(poiinfo)
        // Takes the first slot whose start is not later than begintime and whose end is after
        // endtime; anything else gets the last label.
        if (dateCompare(begintime, "05:00:00") >= 0 && dateCompare(endtime, "10:00:00") == -1) {
          info.put("time", "早餐")
        } else if (dateCompare(begintime, "10:00:00") >= 0 && dateCompare(endtime, "11:00:00") == -1) {
          info.put("time", "早午餐")
        } else if (dateCompare(begintime, "11:00:00") >= 0 && dateCompare(endtime, "14:00:00") == -1) {
          info.put("time", "午餐")
        } else if (dateCompare(begintime, "14:00:00") >= 0 && dateCompare(endtime, "17:00:00") == -1) {
          info.put("time", "下午茶")
        } else if (dateCompare(begintime, "17:00:00") >= 0 && dateCompare(endtime, "20:00:00") == -1) {
          info.put("time", "晚餐")
        } else {
          info.put("time", "夜宵")
        }
        info.toJSONString

      case _ => poiinfo
    }
  }

  /**
    * 按标签的分隔符拆分字段值，每个值与其日期配对；分隔符为逗号时中英文逗号都拆分。
    */
  def getMapByKeyNew(arr: List[JSONObject], labelDesc: LabelDesc): Array[(String, String)] = {
    val c = ArrayBuffer[(String, String)]()

    if (labelDesc.splitor != null) {
      val getkey = labelDesc.labelName
      val splitStr = labelDesc.splitor
      arr.foreach(map => {
        val key2 = map.getOrDefault(getkey, "").toString
        if (key2 != "") {
          val day = map.get("day").toString
          if (splitStr != "," && splitStr != "，") {
            // splitor is taken literally. A missing or empty field adds nothing.
            key2.split(java.util.regex.Pattern.quote(splitStr)).foreach(f => c += ((f, day)))
          } else {
            // Example: "a,b，c" yields a, b and c. Java split keeps inner empty strings but drops
            // trailing ones, so "a,,b" also yields an empty value.
            key2.split(",").flatMap(tmp => tmp.split("，")).foreach(f => c += ((f, day)))
          }
        }
      })
    } else {
      arr.foreach(map => {
        val key2 = map.getOrDefault(labelDesc.labelName, "").toString
        if (key2 != "") {
          val day = map.get("day").toString
          c += ((key2, day))
        }
      })
    }

    c.toArray
  }

  /**
   * Takes "field:separator" as one string and turns a "|" separator into ",". The separator is
   * used as a regex. There is no default here, so every object must contain the field.
   */
  def getMapByKey(arr: List[JSONObject], key: String): Array[(String, String)] = {
    val c = ArrayBuffer[(String, String)]()
    if (key.contains(":")) {
      val getkey = key.split(":")(0)
      var splitStr = key.split(":")(1)
      if (splitStr.equals("|")) {
        splitStr = ","
      }
      arr.foreach(map => {
        val key2 = map.get(getkey).toString
        if (!key2.equals("")) {
          val day = map.get("day").toString
          key2.split(splitStr).foreach(f => c += ((f, day)))
        }
      })
    } else {
      arr.foreach(map => {
        val key2 = map.get(key).toString
        if (!key2.equals("")) {
          val day = map.get("day").toString
          c += ((key2, day))
        }
      })
    }
    c.toArray
  }

  /**
   * "db.table" becomes ("db.db", "table"), matching the warehouse directory layout. Any parts
   * after a second dot are ignored.
   */
  def splitDBAndTable(tableDB: String): (String, String) = {
    assert(tableDB != null && tableDB.contains("."), "tableName is null or empty or can't contant [.] ")
    val arr = tableDB.split("\\.")
    (arr(0) + ".db", arr(1))
  }

  /**
   * Checks each of the windowTime days ending at day and returns false at the first partition
   * directory under 1 MiB. A windowTime of 0 or less returns true with no checks.
   */
  def checkData(spark: SparkSession, day: String, windowTime: Int, lbstype: String, tableName: String): Boolean = {
    var isOk = true
    val conf = new Configuration()
    val (dbName, table) = splitDBAndTable(tableName)
    breakable {
      for (i <- 0 to windowTime - 1) {
        val bfday = getBeforeTime(day, i)
        val fs = FileSystem.get(conf)
        val path = s"/user/hive/warehouse/${dbName}/${table}/type=${lbstype}/day=${bfday}"
        val count = fs.getContentSummary(new Path(path))
        println(bfday + "--->" + count.getLength)
        if (count.getLength < 1048576) { //1024*1024
          isOk = false
          break
        }
      }
    }
    isOk
  }

  /**
   * The pairs are deduplicated before counting, so each count is the number of distinct days for
   * that value.
   */
  def wordFrequency(array: Array[(String, String)]): String = {
    if (array.length > 0) {
      val r = array.groupBy(x => x._1)
        .map(f => (f._1, f._2.distinct.length))
      formatString(r)
    } else {
      ""
    }
  }

  /**
   * Calendar handles month rollover: subtracting 3 from the 2nd of a month gives the
   * second-to-last day of the previous month. A days value of 0 returns the same day, and a
   * negative value moves forward.
   */
  def getBeforeTime(time: String, days: Int): String = {
    val sdf = new java.text.SimpleDateFormat("yyyyMMdd")
    val a = sdf.parse(time)
    import java.util.Calendar
    val cal = Calendar.getInstance
    cal.setTime(a)
    cal.add(Calendar.DATE, -days) //减去 days 天
    sdf.format(cal.getTime)
  }

  /**
   * Keys and values are appended in the same pass, so the nth key pairs with the nth count. num
   * only marks that the first entry has been written. An empty map yields "=".
   */
  def formatString(map: Map[String, Int]): String = {
    val keys = new StringBuilder();
    val values = new StringBuilder();
    var num = 0;
    map.foreach(m => {
      if (num > 0) {
        keys.append(",").append(m._1)
        values.append(",").append(m._2)
      } else {
        keys.append(m._1)
        values.append(m._2)
        num += 1;
      }
    })
    keys.append("=").append(values).toString()
  }
}
