/*
 * Builds per-key label features from a Hive source table over a trailing window of days and writes
 * them into a partitioned target table. main parses the parameters, registers the UDFs and hands
 * lbStype 1, 3, 6 or 9 to otherLabel. otherLabel reads deduplicated rows in the window, and the
 * parse_catering UDF adds a meal-period tag to type-1 records. It then gathers each key's JSON
 * records, each stamped with its day. For every label descriptor it counts the distinct days each
 * value appeared, formats the counts as "values=counts", and overwrites one target partition.
 */
package com.mob.feature

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.SparkSession

import scala.util.control.Breaks._
import com.alibaba.fastjson.{JSON, JSONObject}

import scala.collection.mutable.ArrayBuffer

object OfflineUniversalTools {

  def main(args: Array[String]): Unit = {

    //参数获取
    CommonTools.parseParam(args) match {
      case Some(params) =>
        val spark = SparkSession.builder().appName(this.getClass.getSimpleName).enableHiveSupport().getOrCreate()
        //注册UDF
        spark.udf.register("combineCol", CollectMap)
        // The SQL in otherLabel calls this UDF as parse_catering, so the two names must change
        // together.
        spark.udf.register("parse_catering", parsePoiInfo)

        CommonTools.outputParam(params)

        params.lbStype match {
          case 1 | 3 | 6 | 9 => otherLabel(params, spark)
          // An unsupported type only prints a message; Spark is still stopped and the job exits
          // normally.
          case lbstype => println("only support lbStype [1|3|6|9] , unsupport lbStype:" + lbstype)
        }
        spark.stop()
      // Bad parameters end the process with -1 before any Spark session exists.
      case None => System.exit(-1)
    }
  }

  def otherLabel(params: Params, spark: SparkSession) = {
    import spark.implicits._
    val day = params.partition
    val fileNum = params.fileNum
    val windowTime = params.windowTIme
    val lbstype = params.lbStype.toString
    val sourceTable = params.sourceTable
    val fieldDesc = CateringLbsDaily.parseLabelDesc(params) //获取标签信息
    val targetTable = params.targetTable

    // The filter keeps day <= day and > bday, so windowTime 7 covers exactly seven daily
    // partitions, including day itself.
    val bday = getBeforeTime(day, windowTime)

    // Keeping rank 1 of each (key, poiinfo, day) group drops duplicate rows of the same record on
    // the same day.
    val dineinDf = spark.sql(
      s"""
         |select ${params.pk},poiinfo,day from
         |(
         |  select
         |    ${params.pk},
         |     parse_catering(${lbstype},poiinfo,begintime,endtime) as poiinfo,
         |     day ,
         |     Row_number() over(partition by ${params.pk},poiinfo,day order by ${params.pk} ) as rank
         |  from ${sourceTable} where day <=${day} and day > ${bday} and type= ${lbstype}
         |  ) mm
         |where mm.rank =1
      """.stripMargin)

    // Each row becomes (key, one-element list) with "day" written into the JSON. reduceByKey then
    // concatenates all of a key's records in the window. The day stamp is what the per-value and
    // total day counts rely on.
    val dineinRows = dineinDf.rdd.mapPartitions(rows => {
      var res = List[(String, List[JSONObject])]()
      while (rows.hasNext) {
        val r = rows.next
        val device = r.getAs[String](params.pk)
        val poiInfo = r.getAs[String]("poiinfo")
        val day = r.getAs[String]("day")
        val json = JSON.parseObject(poiInfo)
        json.put("day", day)
        res ::= (device, json :: Nil)
      }
      res.toIterator
    }).reduceByKey(_ ++ _)
    val schemaString = s"${params.pk},feature,cnt"

    val rdd = dineinRows.mapPartitions(maps => {
      val result = new ArrayBuffer[(String, String, String)]()
      while (maps.hasNext) {
        val map = maps.next
        val device = map._1
        val poi = map._2
        // A descriptor whose field yields no values produces no output row for this key.
        fieldDesc.filter(labelDesc => !"total".equals(labelDesc.labelName)).foreach(fd => {
          val valueDays = getMapByKeyNew(poi, fd)
          val value = wordFrequency(valueDays)
          val feature = fd.alias
          if (!"".equals(value)) {
            result += ((device, feature, value))
          }
        })
        val totalDescOp = fieldDesc.find(fd => {
          "total".equals(fd.labelName)
        })
        if (totalDescOp.nonEmpty) {
          //处理 total类型的标签
          val totalDesc = totalDescOp.get
          // For example, records on days d1, d1 and d2 give "alias=2".
          result += ((device, totalDesc.alias, totalDesc.alias + "=" + poi.map(_.get("day").toString).distinct.length))
        }
      }
      result.toIterator
    })

    rdd.toDF(schemaString.split(","): _*).createOrReplaceTempView("offline_tmp")

    // CACHE TABLE materializes the result eagerly, so the later coalesce and insert read the
    // cached rows.
    spark.sql(s"cache table offline_cache as select ${schemaString} from offline_tmp")

    spark.sql(
      s"""
         |select ${schemaString} from offline_cache
      """.stripMargin).coalesce(fileNum).createOrReplaceTempView("offline_coalsece")

    // Insert overwrite replaces the whole (flag, day, timewindow) partition, so a rerun for the
    // same arguments replaces the earlier output.
    spark.sql(
      s"""
         |insert overwrite table ${targetTable} partition(flag=${lbstype},day=${day},timewindow=${windowTime})
         |select ${schemaString} from offline_coalsece
       """.stripMargin)
  }

  /**
   * A parse failure prints both inputs and returns -1, which callers treat the same as "earlier
   * than".
   */
  def dateCompare(dt1: String, dt2: String): Int = {
    import java.text.SimpleDateFormat
    try {
      val dfm = new SimpleDateFormat("HH:mm:SS")
      return dfm.parse(dt1).compareTo(dfm.parse(dt2))
    } catch {
      case _: Exception => println(dt1 + "++" + dt2)
    }
    -1
  }

  /**
   * Only style 1 is rewritten, and a non-numeric style throws in toInt. The checks run in order
   * and the first match wins. For example, begintime 12:00:00 and endtime 13:00:00 fail the first
   * two checks on endtime and match 午餐. Spans that cross a boundary fall through to 夜宵.
   */
  def parsePoiInfo = (style: String, poiinfo: String, begintime: String, endtime: String) => {
    style.toInt match {
      case 1 => {
        val info = JSON.parseObject(poiinfo)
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
      }
      case _ => poiinfo
    }
  }

  /**
   * Each non-empty field value yields (part, day) pairs: split by the descriptor's splitor, or
   * taken whole when splitor is null. A missing field defaults to "" and is skipped.
   */
  def getMapByKeyNew(arr: List[JSONObject], labelDesc: LabelDesc): Array[(String, String)] = {
    val c = ArrayBuffer[(String, String)]()
    if (labelDesc.splitor != null) {
      val getkey = labelDesc.labelName
      val splitStr = labelDesc.splitor
      arr.foreach(map => {
        val key2 = map.getOrDefault(getkey, "").toString
        if (!"".equals(key2)) {
          val day = map.get("day").toString
          // A comma splitor splits on both ASCII and full-width commas; any other splitor is taken
          // literally.
          if (splitStr.equals(",") || splitStr.equals("，")) {
            // 分隔符为逗号时，中英文逗号都拆分
            key2.split(",").flatMap(_.split("，")).foreach(f => {
              c += ((f, day))
            })
          } else {
            // String.split takes a regex, so quoting makes splitors such as "|" or "." match
            // literally.
            key2.split(java.util.regex.Pattern.quote(splitStr)).foreach(f => {
              c += ((f, day))
            })
          }
        }
      })
    } else {
      arr.foreach(map => {
        val key2 = map.getOrDefault(labelDesc.labelName, "").toString
        if (!"".equals(key2)) {
          val day = map.get("day").toString
          c += ((key2, day))
        }
      })
    }
    c.toArray
  }

  /**
   * The key has the form "field:separator", with "|" replaced by ","; the separator here is used
   * as a regex.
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
        if (!"".equals(key2)) {
          val day = map.get("day").toString
          key2.split(splitStr).foreach(f => {
            c += ((f, day))
          })
        }
      })
    } else {
      arr.foreach(map => {
        val key2 = map.get(key).toString
        if (!"".equals(key2)) {
          val day = map.get("day").toString
          c += ((key2, day))
        }
      })
    }
    c.toArray
  }

  /**
   * "db.t" becomes ("db.db", "t"), which matches the warehouse directory layout used by checkData.
   */
  def splitDBAndTable(tableDB: String) = {
    assert(tableDB != null && tableDB.contains("."), "tableName is null or empty or can't contant [.] ")
    val arr = tableDB.split("\\.")
    (arr(0) + ".db", arr(1))
  }

  //检测源表的数据是否ok
  def checkData(spark: SparkSession, day: String, windowTime: Int, lbstype: String, tableName: String) = {
    //窗口期内每天的数据量都需要大于1M
    var isOk = true
    val conf = new Configuration()
    val (dbName, table) = splitDBAndTable(tableName)
    breakable {
      // i runs from 0, so the first day checked is day itself, then each earlier day in the
      // window.
      for (i <- 0 to (windowTime - 1)) {
        val bfday = getBeforeTime(day, i)
        val fs = FileSystem.get(conf)

        val path = s"/user/hive/warehouse/${dbName}/${table}/type=${lbstype}/day=${bfday}"
        val count = fs.getContentSummary(new Path(path))
        println(bfday + "--->" + count.getLength)
        // The first partition smaller than 1048576 bytes (1 MiB) ends the loop with false.
        if (count.getLength < 1048576) {
          isOk = false
          break()
        }
      }
    }
    isOk
  }

  /**
   * Values are grouped, and distinct (value, day) pairs give the number of days each value
   * appeared. For example, [(a,d1),(a,d1),(a,d2),(b,d1)] gives a=2 and b=1, so "a,b=2,1".
   */
  def wordFrequency(array: Array[(String, String)]): String = {
    if (array.length > 0) {
      val r = array.groupBy(_._1).map(f => {
        val name = f._1
        val cnt = f._2.distinct.length
        (name, cnt)
      })
      formatString(r)
    } else ""
  }

  def getBeforeTime(time: String, days: Int): String = {
    val sdf = new java.text.SimpleDateFormat("yyyyMMdd")
    val date = sdf.parse(time)
    val cal = java.util.Calendar.getInstance()
    cal.setTime(date)
    // Calendar arithmetic rolls correctly across month and year boundaries.
    cal.add(java.util.Calendar.DATE, -days)
    sdf.format(cal.getTime())
  }

  /**
    * 将map结构的数据转化成string
    */
  def formatString(map: Map[String, Int]): String = {
    val keys = new StringBuilder
    val values = new StringBuilder
    var num = 0

    map.foreach(m => {
      if (num > 0) {
        keys.append(",").append(m._1)
        values.append(",").append(m._2)
      } else {
        keys.append(m._1)
        values.append(m._2)
        num += 1
      }
    })
    keys.append("=").append(values).toString
  }
}
