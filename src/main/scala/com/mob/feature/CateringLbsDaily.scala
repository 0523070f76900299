/*
 * Builds per-key feature summaries from a Hive source table over a trailing window of days and
 * overwrites one partition of a target table with them. parseLabelDesc turns the --fields string
 * into LabelDesc entries (column, optional splitter, alias), and getStartDayAndEndDay gives the
 * day bounds. aggregateCateringLabels does the work with an RDD flatMap and aggregateByKey.
 * aggregateCateringLabelsT does the same through generated SQL, the SplitCol UDF and the
 * CollectMap UDAF, and must create its temp views in order: device_catering_tmp,
 * device_catering_tmp1, dinein_tmp. Both write cnt as "v1,v2=n1,n2", where each n is the number of
 * distinct days its value was seen.
 */
package com.mob.feature

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import org.apache.spark.sql.api.java.UDF2
import org.apache.spark.sql.expressions.{MutableAggregationBuffer, UserDefinedAggregateFunction}
import org.apache.spark.sql.types.{DataType, DataTypes, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Row, SparkSession}

import scala.collection.mutable
import scala.collection.mutable.ListBuffer

/**
 * labelName is the source column, or "total"; splitor separates several values packed into one
 * cell, and null means the cell is taken whole; alias becomes the feature name in the output.
 */
case class LabelDesc(var labelName: String, var splitor: String, var alias: String) {
  override def toString(): String = {
    s"""
       |lableName:$labelName
       |splitor:$splitor
       |alias:$alias
       |
    """.stripMargin
  }
}

// one output row: key, feature alias and the "values=dayCounts" string
case class RowDesc(var device: String, var feature: String, var cnt: String)

object CateringLbsDaily {

  def main(args: Array[String]): Unit = {
    CommonTools.parseParam(args) match {
      case Some(params) =>
        val spark = SparkSession.builder().appName(this.getClass.getSimpleName).enableHiveSupport().getOrCreate()
        CommonTools.outputParam(params)
        aggregateCateringLabels(params, spark)
        spark.stop()
      case None => System.exit(-1)
    }
  }

  def aggregateCateringLabels(params: Params,sparkSession: SparkSession):DataFrame={
    import sparkSession.implicits._
    // The window excludes the start day and includes the partition day, so a window of 7 reads
    // exactly 7 daily partitions.
    val (startTime,endTime) = getStartDayAndEndDay(params)
    val sourceTable = params.sourceTable
    val labelDescs = parseLabelDesc(params)

    val rdd = sparkSession.table(sourceTable)
      .where(s"day>$startTime and day<=$endTime")
      .rdd
      .repartition(16000)
      .flatMap(row => {
      val day = row.getAs[String]("day")
      val device = row.getAs[String](params.pk)
      // Each entry has the shape (key####alias, (value, day)), so later steps group by key and
      // alias together.
      val result = new ListBuffer[(String, (String, String))]()
      for (labelDesc <- labelDescs){
        val feature =  labelDesc.labelName
        // The "total" label reads no column and emits its own alias as the value, so its day count
        // is the number of days the key had any row.
        if(!"total".equals(feature)){
          val cnts = row.getAs[String](labelDesc.labelName)
          //如果labelDesc中有切割符(精确匹配的类型的不用填splitor)
          if(cnts != null && labelDesc.splitor != null && cnts.contains(labelDesc.splitor)){
            // Pattern.quote makes the splitor a literal, so characters such as "|" or "." are not
            // read as regex syntax.
            for (cnt <- cnts.split(java.util.regex.Pattern.quote(labelDesc.splitor))){
              result.append((s"$device####${labelDesc.alias}", (cnt, day)))
            }
          }else if(cnts != null) {
            result.append((s"$device####${labelDesc.alias}", (cnts, day)))
          }
        }else{
          result.append((s"$device####${labelDesc.alias}", (labelDesc.alias, day)))
        }
      }
      result.iterator
    })
        .aggregateByKey(new mutable.HashMap[String, mutable.HashSet[String]](), 16000)(
          (map: mutable.HashMap[String, mutable.HashSet[String]], tuple: (String, String)) => {
            // The inner set holds days, so a value seen several times on one day still adds one to
            // its day count.
            val cntSet = map.getOrElse(tuple._1, new mutable.HashSet[String]())
            cntSet.add(tuple._2)
            map.put(tuple._1, cntSet)
            map
          },
          (map1: mutable.HashMap[String, mutable.HashSet[String]], map2: mutable.HashMap[String, mutable.HashSet[String]]) => {
            for (tuple <- map2.iterator) {
              // A value missing from map1 takes map2's set as it stands; otherwise the two day
              // sets are unioned.
              val cntSet1 = map1.getOrElse(tuple._1, tuple._2)
              if(cntSet1 == tuple._2){
                map1.put(tuple._1, cntSet1)
              }else{
                map1.put(tuple._1, cntSet1.union(tuple._2))
              }
            }
            map1
          }
        ).map(tuple => {

      val deviceAndFeature = tuple._1
      val cntDaysMap = tuple._2
      // The destructuring needs exactly two parts; any other split result throws a MatchError.
      val Array(device, feature) = deviceAndFeature.split("####")
      if(device != null && feature != null){
        // keySet and values are read from the same map, so the positions line up: {a->{d1,d2},
        // b->{d1}} gives "a,b=2,1".
        val daysNum = cntDaysMap.values.map(days => days.size).mkString(",")
        val cnts = cntDaysMap.keySet.mkString(",") + "=" + daysNum
        RowDesc(device,feature,cnts)
      }else{
        null
      }
    }).filter(row => row != null)
    // fileNum sets the number of output files through coalesce; createTempView throws if
    // dinein_tmp already exists in the session.
    rdd.toDF(params.pk, "feature", "cnt").coalesce(params.fileNum).createTempView("dinein_tmp")
    val inserSql =
      s"""
         |insert overwrite table ${params.targetTable}
         |partition(day='${params.partition}',flag=1,timewindow='${params.windowTIme}')
         |select ${params.pk},feature,cnt
         |from dinein_tmp
      """.stripMargin
    println(inserSql)
    sparkSession.sql(inserSql)
  }

  def aggregateCateringLabelsT(params: Params,spark: SparkSession):Unit={
    spark.udf.register("CollectMap",CollectMap)
    val dinein_tmp_sql:String = spillLoadSouceTableSQL(params)
    println(dinein_tmp_sql)
    spark.sql(dinein_tmp_sql)
      .repartition(16000).createTempView("device_catering_tmp")

    val splitColSQL = spillSplitColSQL(params)
    // Keyed by alias, because after the map explode the feature column holds aliases, not column
    // names.
    val splitAliasMap =  parseLabelDesc(params)
      .filter(labelDesc => labelDesc.splitor != null)
      .map(labelDesc => {
        labelDesc.alias -> labelDesc
      }).toMap
    // SplitCol returns an array, so its return type is declared to Spark explicitly.
    spark.udf.register("SplitCol",new SplitCol(splitAliasMap),DataTypes.createArrayType(DataTypes.StringType))
    println(splitAliasMap)
    spark.sql(splitColSQL).createOrReplaceTempView("device_catering_tmp1")

    val aggSQL = spillAggSQL(params)
    println(aggSQL)
    spark.sql(aggSQL).createOrReplaceTempView("dinein_tmp")

    val inserSql =
      s"""
         |insert overwrite table ${params.targetTable}
         |partition(day='${params.partition}',flag=1,timewindow='${params.windowTIme}')
         |select ${params.pk},feature,cnt
         |from dinein_tmp
        """.stripMargin
    println(inserSql)
    spark.sql(inserSql)

  }

  def getStartDayAndEndDay(params: Params):(String,String)={
    val localDataDay = LocalDate.parse(params.partition , DateTimeFormatter.ofPattern("yyyyMMdd"))
    // Subtracting windowTIme days gives an exclusive lower bound for the string comparison on day.
    val startTime = localDataDay.plusDays(0 - params.windowTIme)
    (startTime.format(DateTimeFormatter.ofPattern("yyyyMMdd")),params.partition)
  }

  def parseLabelDesc(params: Params):List[LabelDesc]={
    //  avg_unit_price:aup,total_cnt:total,prefer_type_cd:pref,dining_daypart_cd:ddp,catering_consumption_day:ccd,platform:plat,meal_cd:meal
    //  [label1:alais1,label2#label3:alais2:,]

    val fieldStr = params.fields.trim
    assert(
      fieldStr.endsWith("]") && fieldStr.startsWith("["),
      s"-f / --fields $fieldStr" + "格式不符合要求:[xx:xxx,yy:yyy]"
    )
    // Each match is name:alias, optionally followed by ':' and one splitter character, so
    // "a#b:x:," yields parts a#b, x and ",".
    val pattern = "[0-9A-Za-z#_$]+:[0-9A-Za-z#_$]+(:.)?".r
    val fields = pattern.findAllIn(fieldStr)
    fields.toList.map(field => {
      val arr = field.split(":")
      if(arr.length == 2){
        //最后一个是":"的情况
        if(field.endsWith("::")){
          LabelDesc(arr(0).trim,":",arr(1).trim)
        }else {
          LabelDesc(arr(0).trim, null, arr(1).trim)
        }
      }else if(arr.length == 3){
        //最后为","的情况
        LabelDesc(arr(0).trim,arr(2),arr(1).trim)
      }else {
        // Matches that split into neither two nor three parts are dropped by the filter that
        // follows.
        null
      }
    }).filter(ld => ld != null)
      .map(labelDesc => {
        println(labelDesc.toString)
        labelDesc
      })
  }

  def parseField(params: Params):Map[String,String]={
    //  avg_unit_price:aup,total_cnt:total,prefer_type_cd:pref,dining_daypart_cd:ddp,catering_consumption_day:ccd,platform:plat,meal_cd:meal
    var fields = params.fields.trim
    assert(
      fields.endsWith("]") && fields.startsWith("["),
      s"-f / --fields $fields" + "格式不符合要求:[xx:xxx,yy:yyy]"
    )
    // Removes the brackets, then splits entries on commas; entries with no colon are dropped, and
    // a later duplicate name overwrites an earlier one in toMap.
    fields = fields.substring(1,fields.length-1)
    fields.split(",")
      .map(f => {
        if(f.indexOf(":") != -1){
          val arr = f.split(":")
          (arr(0).trim,arr(1).trim)
        }else{
          null
        }
      })
      .filter(f => f != null)
      .toMap
  }

  /**
   * Runs CollectMap once per key and feature pair over the exploded rows in device_catering_tmp1.
   */
  def spillAggSQL(params: Params):String={
    s"""
      |select
      | ${params.pk},
      | feature,
      | CollectMap(cnt,day) as cnt
      |from device_catering_tmp1
      |group by ${params.pk}, feature
    """.stripMargin
  }

  /**
   * lateral view explode turns each SplitCol array into one row per piece and keeps the key,
   * feature and day.
   */
  def spillSplitColSQL(params: Params):String={
    s"""
       |select
       |  ${params.pk},
       |  feature,
       |  t1.cnt,
       |  day
       |from
       |  (select
       |     ${params.pk},
       |     feature,
       |     SplitCol(feature,cnt) as cnt,
       |     day
       |  from device_catering_tmp
       |  ) as t
       |lateral view explode(cnt) t1 as cnt
    """.stripMargin
  }

  def spillLoadSouceTableSQL(params: Params):String={
    val (startTime,endTime) = getStartDayAndEndDay(params)
    val labelDesc = parseLabelDesc(params)
    // Builds map literal pairs of the form alias, column; the "total" label maps its alias to
    // itself as a string constant, matching the RDD path.
    val combinMapStr = labelDesc.map{ld =>
      if("total".equals(ld.labelName)){
        s"'${ld.alias}','${ld.alias}'"
      }else{
        s"'${ld.alias}',${ld.labelName}"
      }
    }.mkString(",")
    // Exploding the map gives one (feature, cnt) row per label for each source row.
    s"""
       |select
       |  ${params.pk},
       |  day,
       |  explode( details ) as (feature,cnt)
       |from
       |(
       |  select
       |   map($combinMapStr) as details,
       |   ${params.pk},
       |   day
       |   from ${params.sourceTable}
       |   where day >$startTime and day <=$endTime
       |)
      """.stripMargin
  }

}

class SplitCol(val splitColMap : Map[String,LabelDesc]) extends UDF2[String,String,Array[String]] {
  override def call(t1: String, t2: String) = {
    if(splitColMap.contains(t1) && t2 != null){
      val labelDesc = splitColMap.get(t1).get
      // A comma or full-width comma splitter splits on both characters, so mixed separators in one
      // cell are handled.
      if(labelDesc.splitor == "," || labelDesc.splitor == "，"){
        t2.split(",").flatMap(tmp => {
          tmp.split("，")
        })
      }else{
        // Any other splitter is matched as a literal string.
        t2.split(java.util.regex.Pattern.quote(labelDesc.splitor))
      }
    }else{
      // Aliases without a splitor, and null values, pass the value as a one-element array, so
      // explode yields one row.
      Array(t2)
    }

  }
}

object CollectMap extends UserDefinedAggregateFunction{

  /**
   * The inputs are the value and its day; CollectMap(cnt, day) passes them in that order.
   */
  override def inputSchema: StructType = StructType(Array(
    StructField("col", DataTypes.StringType),
    StructField("day", DataTypes.StringType)
  ))

  /**
   * The buffer maps each value to a map whose keys are days and whose values are empty strings;
   * the inner map is used as a set of days.
   */
  override def bufferSchema: StructType = StructType(Array(
    StructField("baff", DataTypes.createMapType(
      DataTypes.StringType,DataTypes.createMapType(DataTypes.StringType,
        DataTypes.StringType))
    )
  ))

  override def dataType: DataType = {
    DataTypes.StringType
  }

  override def initialize(buffer: MutableAggregationBuffer): Unit = {
    // The buffer starts as an empty map, so its inner value type is never checked before the first
    // update.
    buffer.update(0, Map[String,String]())
  }

  override def update(buffer: MutableAggregationBuffer, input: Row): Unit = {
    val col = input.getString(0)
    val day = input.getString(1)
    // Null or empty values and null days leave the buffer unchanged.
    if(col != null && col.nonEmpty && day != null){
      var collect = buffer.getAs[Map[String,Map[String,String]]](0)
      var daySet = collect.getOrElse(col,Map[String,String]())
      daySet = daySet + (day -> "")
      collect = collect + (col -> daySet)
      buffer.update(0, collect)
    }
  }

  override def merge(buffer1: MutableAggregationBuffer, buffer2: Row): Unit = {
    var map1 = buffer1.getAs[Map[String,Map[String,String]]](0)
    val map2 = buffer2.getAs[Map[String,Map[String,String]]](0)
    for(tuple <- map2){
      val col = tuple._1
      val dayset2 = tuple._2
      // Same merge rule as the RDD combiner: a missing value takes the other side's days, and a
      // present value has its days concatenated, with duplicate keys collapsed.
      var dayset1 = map1.getOrElse(col, dayset2)
      if(dayset1 != dayset2){
        dayset1 = dayset1 ++ dayset2
      }
      map1 = map1 + (col -> dayset1)
    }
    buffer1.update(0, map1)
  }

  override def deterministic: Boolean = {
    false
  }

  // "value1,value2=days1,days2": distinct day count per collected value
  override def evaluate(buffer: Row): Any = {
    val map = buffer.getAs[Map[String,Map[String,String]]](0)
    // The day count is the size of each inner map, which equals the number of distinct days.
    val colNum = map.mapValues(days => days.size)
    colNum.keySet.mkString(",") + "=" + colNum.values.mkString(",")
  }
}
