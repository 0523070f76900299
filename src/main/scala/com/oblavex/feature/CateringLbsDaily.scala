/*
 * Builds, for each device and feature, a summary of which label values appeared on how many
 * distinct days in a trailing window of daily partitions, and writes it into one partition of a
 * Hive table. The field spec is parsed into LabelDesc entries, each holding a column, an optional
 * separator and an alias. Every source row becomes one (device, alias, value, day) record per
 * label, multi-valued columns are split, and each value collects its set of days. Two routes yield
 * the same "v1,v2=n1,n2" string: an RDD pipeline using aggregateByKey, which main runs, and a SQL
 * pipeline whose SplitCol UDF and CollectMap UDAF must be registered on the session before its
 * queries run.
 */
package com.oblavex.feature

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.sql.api.java.UDF2
import org.apache.spark.sql.expressions.{MutableAggregationBuffer, UserDefinedAggregateFunction}
import org.apache.spark.sql.types.{DataType, DataTypes, StructField, StructType}

import scala.collection.mutable
import scala.collection.mutable.ListBuffer

/**
 * splitor is null when the column holds one value; otherwise it is the literal string that
 * separates values, quoted before any regex split.
 */
case class LabelDesc(var labelName:String, var splitor:String, var alias:String){
  override def toString: String =
    s"""
       |lableName:${labelName}
       |splitor:${splitor}
       |alias:${alias}
       |
    """.stripMargin
}

/**
 * cnt carries the finished "values=dayCounts" string, not a number.
 */
case class RowDesc(var device:String, var feature:String, var cnt:String)

object CateringLbsDaily{

  def main(args: Array[String]): Unit = {
    // A failed parse exits the JVM with status -1, so the null after the exit is never used as
    // params.
    val params = CommonTools.parseParam(args) match {
      case Some(p) => p
      case None => {
        System.exit(-1); null;
      }
    }

    val spark = SparkSession.builder().appName(this.getClass.getSimpleName)
      .enableHiveSupport()
      .getOrCreate()
    CommonTools.outputParam(params)
    aggregateCateringLabels(params, spark)
    spark.stop()
  }
   // Day filter, explode, split and group all run inside Spark; the return value is the result of
   // the insert statement.
   def aggregateCateringLabels(params: Params, sparkSession: SparkSession):DataFrame  = {

     import sparkSession.implicits._
     val (startTime,endTime) = getStartDayAndEndDay(params)
     val sourceTable = params.sourceTable

     // date cuid label1 label2 label3
     val labelDescs = parseLabelDesc(params)

     // The filter is exclusive at the start and inclusive at the end, so a window of N covers
     // exactly N daily partitions.
     val rdd = sparkSession.table(sourceTable).where(s"day>${startTime} and day<=${endTime}").rdd.repartition(16000)
       .flatMap(row => {
         val day = row.getAs[String]("day")
         val device = row.getAs[String](params.pk)
         var result = new ListBuffer[(String, (String, String))]()

         for (labelDesc <- labelDescs) {
           val feature = labelDesc.labelName
           // The pseudo-label "total" reads no column and emits its own alias as the value, so its
           // day count becomes the number of distinct days the device has rows.
           if (!"total".equals(feature)) {
             val cnts = row.getAs[String](labelDesc.labelName)
             // Null columns add nothing, so a feature that is null on every day gets no output
             // row.
             if (cnts == null) {
             }else if (labelDesc.splitor == null || !cnts.contains(labelDesc.splitor)) {
                 // Record keys join device and alias with "####". The map step after aggregation
                 // splits on that marker and keeps a key only when exactly two parts come back.
                 result += ((device + "####" + labelDesc.alias, (cnts, day)))
             } else {
               // Split pieces are not trimmed, and empty pieces are kept as values on this route.
               val cntArr = cnts.split(java.util.regex.Pattern.quote(labelDesc.splitor))
               for (cnt <- cntArr) {
                 result += ((device + "####" + labelDesc.alias, (cnt, day)))
               }
             }
           }else{
             result += ((device + "####" + labelDesc.alias, (labelDesc.alias, day)))
           }
         }
         result.iterator
       }).aggregateByKey(new mutable.HashMap[String,mutable.HashSet[String]](), 16000)(
         (map, tuple) => {
           // Per key, the accumulator maps each value to the set of days it was seen. Repeats of
           // the same value on the same day collapse in the set.
           var cntSet = map.getOrElse(tuple._1, new mutable.HashSet[String]())

           cntSet.add(tuple._2)
           map.put(tuple._1, cntSet)
           map
         }, (map1, map2) => {
           map2.iterator.foreach(tuple2 => {
             // Example: map1 {a->{d1}} merged with map2 {a->{d2}, b->{d1}} gives {a->{d1,d2},
             // b->{d1}}. A key missing from map1 takes map2's set as is.
             var cntSet1 = map1.getOrElse(tuple2._1,tuple2._2)
             if(cntSet1.equals(tuple2._2)){
               map1.put(tuple2._1,cntSet1)
             }else{
               cntSet1 = cntSet1.union(tuple2._2)
               map1.put(tuple2._1, cntSet1)
             }
           })
           map1
         }).map(tuple => {
         val deviceAndFeature = tuple._1
         val cntDaysMap = tuple._2

         val arr = deviceAndFeature.split("####")
         val (device, feature) = if (arr.size == 2) (arr(0), arr(1)) else null
         if (device != null && feature != null) {
           // keySet and values are read from the same map, so the nth count lines up with the nth
           // value. For example, {a->{d1,d2}, b->{d1}} becomes "a,b=2,1".
           val daysNum = cntDaysMap.values.map(daySet => daySet.size).mkString(",")
           val cnts = cntDaysMap.keySet.mkString(",") + "="+daysNum
           RowDesc(device, feature, cnts)
         }else{
           null
         }
       }).filter(row => row != null)

     // coalesce sets the number of output files to params.fileNum before the view is registered
     // for the insert.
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


  /**
   * The SQL route runs as a chain of temp views: device_catering_tmp, then device_catering_tmp1,
   * then dinein_tmp. Each query reads the view built before it, so the order of steps is fixed.
   */
  def aggregateCateringLabelsT(params: Params, spark: SparkSession): Unit ={
    spark.udf.register("CollectMap",CollectMap)

    val  dinein_tmp_sql = spillLoadSouceTableSQL(params)
    println(dinein_tmp_sql)
    spark.sql(dinein_tmp_sql).repartition(16000).createTempView("device_catering_tmp")

    val splitColSQL = spillSplitColSQL(params)
    // In the SQL the feature column holds the alias, so SplitCol looks labels up by alias. Labels
    // without a separator are left out and pass through unsplit.
    val splitAliasMap = parseLabelDesc(params)
        .filter(labelDesc => labelDesc.splitor != null)
      .map(labelDesc => {
        (labelDesc.alias,labelDesc)
      }).toMap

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


  /**
   * Example: with windowTIme 7, start is the partition day minus 7 days, both as yyyyMMdd strings;
   * the end is the partition itself.
   */
  def getStartDayAndEndDay(params: Params): (String, String) = {
    val localDataDay = LocalDate.parse(params.partition,DateTimeFormatter.ofPattern("yyyyMMdd"))
    val startTime = localDataDay.plusDays(0-params.windowTIme)
    (startTime.format(DateTimeFormatter.ofPattern("yyyyMMdd")),params.partition)
  }

  //  android_id:bssid,cell_id:cid,jb_dev_id:hwid,appl:pkg_list,audio_name::audio_frequency
  //  appl:pkg_list,audio_name::audio_frequency,
  //  [total:siter,cross_active_times:cross_active_times,active_days:active_days,total_cnt:total_cnt,active_times:active_times]

  /**
    * 此方法存在缺陷
    * 1. 不支持字段名中包含逗号，因为逗号分割多个字段。如 [f1:tet#aa,efs#cc, f2:efs#cc]
    * 2. 不支持字段名中包含冒号，因为冒号分割字段名和别名。
    */
  def parseField(params:Params): Map[String,String] = {
    // Example: "[a:x, b:y, c]" yields {a->x, b->y}. Entries without a colon are dropped, and with
    // more colons only the first two parts count.
    var fields = params.fields.trim
    assert(fields.endsWith("]") && fields.startsWith("["), "-f / --fields " + fields + "格式不符合要求:[xx:xxx,yy:yyy]")
    fields = fields.substring(1,fields.length-1)

    fields.split(",").map(field => if(field.indexOf(":") != -1){
      val arr = field.split(":")
      (arr(0).trim,arr(1).trim)
    }else{
      null
    }).filter(tuple => tuple!=null).toMap
  }

  /**
    * 解析字段信息，形成labelDesc
    * @param params
    * @return
    */
  def parseLabelDesc(params:Params): List[LabelDesc] = {
    var fieldStr = params.fields.trim
    assert(fieldStr.endsWith("]") && fieldStr.startsWith("["), "-f / --fields " + fieldStr + "格式不符合要求:[xx:xxx,yy:yyy]")
    //解析字段
    // 字段由大小写字母、数字、#、_、$ 三个特殊字符组成
    val fields = "[0-9A-Za-z#_$]+:[0-9A-Za-z#_$]+(:.)?".r.findAllIn(fieldStr)
    fields.toList.map(field =>{
      val arr = field.split(":")
      if(arr.length == 2){
        // For "a:b::" split drops the trailing empties and leaves two parts, so the trailing "::"
        // is what marks ':' as the separator.
        if(field.endsWith("::")){
          LabelDesc(arr(0).trim, ":", arr(1).trim)
        }else{
          LabelDesc(arr(0).trim, null, arr(1).trim)
        }
      }else if(arr.length == 3){
        // "name:alias:|" gives LabelDesc(name, "|", alias); the third part is kept untrimmed.
        LabelDesc(arr(0).trim,arr(2),arr(1).trim)
      }else{
        null
      }
    }).filter(ld => ld != null).map(labelDesc => {
      println(labelDesc.toString)
      labelDesc
    })
  }

  def spillLoadSouceTableSQL(params:Params) : String = {
    val (startTime, endTime) = getStartDayAndEndDay(params)
    val labelDesc = parseLabelDesc(params)
    // Example: [total:siter, appl:pkg_list] gives "'siter','siter','pkg_list',appl". Total maps to
    // a constant, and other labels map their alias to a column.
    val combinMapStr = labelDesc.map(ld => {
      if("total".equals(ld.labelName)) {
        s"'${ld.alias}','${ld.alias}'"
      }else{
        s"'${ld.alias}',${ld.labelName}"
      }
    }).mkString(",")

    // Exploding the map turns each source row into one (feature, cnt) row per label, with feature
    // set to the alias.
    s"""
       |select
       |  ${params.pk},
       |  day,
       |  explode( details ) as (feature,cnt)
       |from
       |(
       |  select
       |   map(${combinMapStr}) as details,
       |   ${params.pk},
       |   day
       |   from ${params.sourceTable}
       |   where day >${startTime} and day <=${endTime}
       |)
      """.stripMargin
  }

  def  spillSplitColSQL(params:Params): String = {
    // The lateral view gives one output row per element of SplitCol's array, and the split column
    // keeps the name cnt.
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

  /**
   * Grouping by device and feature hands every (value, day) pair of a group to CollectMap, which
   * yields the cnt string.
   */
  def spillAggSQL(params: Params) : String = {
    s"""
      |select
      | ${params.pk},
      | feature,
      | CollectMap(cnt,day) as cnt
      |from device_catering_tmp1
      |group by ${params.pk}, feature
    """.stripMargin
  }
}

/**
  * 根据特征对应的切分符切分cnt的值
  */
class SplitCol(val splitColMap:Map[String, LabelDesc]) extends UDF2[String,String,Array[String]]  {

  override def call(t1: String, t2: String): Array[String] = {
   // Features absent from the map, which have no separator, fall to the else branch together with
   // null values.
   if(splitColMap.contains(t1) && t2 != null){
    val labelDesc =  splitColMap.get(t1).get
    // ASCII and full-width commas are treated alike. The text is split on one and then on the
    // other, so "a,b，c" gives three parts.
    if (labelDesc.splitor != "," && labelDesc.splitor != "，"){
      t2.split(java.util.regex.Pattern.quote(labelDesc.splitor))
    }else{
      t2.split(",").flatMap(tmp => tmp.split("，"))
    }
   }else{
     // Features without a splitor, and null values, pass through as a one-element array.
     Array[String](t2)
   }
  }
}

object CollectMap extends UserDefinedAggregateFunction{
  override def inputSchema: StructType = {
    StructType(Array( StructField("col",DataTypes.StringType) ,StructField("day",DataTypes.StringType)))
  }

  /**
   * The inner map from day to "" is used as a set of days, since only its keys and size are read.
   */
  override def bufferSchema: StructType = {
    StructType(Array(
      StructField("baff", DataTypes.createMapType(DataTypes.StringType,DataTypes.createMapType(DataTypes.StringType,DataTypes.StringType)))
    ))
  }

  override def dataType: DataType = DataTypes.StringType

  override def initialize(buffer: MutableAggregationBuffer): Unit = {
    buffer(0) = Map[String,Map[String,String]]()
  }

  override def update(buffer: MutableAggregationBuffer, input: Row): Unit = {
    val col = input.getString(0)
    val day = input.getString(1)
    // Null or empty values and null days are skipped, unlike on the RDD route.
    if(col != null && !col.isEmpty && day != null) {

      var collect =  buffer.getAs[Map[String,Map[String,String]]](0)
      var daySet = collect.getOrElse(col,Map[String,String]())
      daySet =  daySet + (day -> "")
      collect = collect + (col -> daySet)
      buffer.update(0,collect)
    }
  }

  override def merge(buffer1: MutableAggregationBuffer, buffer2: Row): Unit = {
    var map1 = buffer1.getAs[Map[String,Map[String,String]]](0)
    val map2 = buffer2.getAs[Map[String,Map[String,String]]](0)

    //合并map
    map2.foreach(tuple => {
      val col = tuple._1
      val dayset2 = tuple._2

      // A value missing from buffer1 takes buffer2's day map; otherwise the two day maps are
      // joined, so the keys form a union.
      var dayset1 = map1.getOrElse(col,dayset2)
      if(dayset1 != dayset2) {
        dayset1 = dayset1 ++ dayset2
      }
      map1 = map1 + (col -> dayset1)
    })

    buffer1.update(0,map1)
  }
  /**
    * 输出是否一致
    * @return
    */
  override def deterministic: Boolean = false

  override def evaluate(buffer: Row): Any = {
    val  map = buffer.getAs[Map[String,Map[String,String]]](0)
    val colNum = map.mapValues(days => days.size)
    // Keys and counts come from one map, so they line up by position, as in "a,b=2,1".
    colNum.keySet.mkString(",") + "=" + colNum.values.mkString(",")
  }
}
