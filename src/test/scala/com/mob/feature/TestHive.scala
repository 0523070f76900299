package com.mob.feature

import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.{Row, SparkSession}

import scala.collection.JavaConverters._

/**
 * Hive tables for the tests of both packages. Master, warehouse and metastore (under target/) come
 * from Surefire's system properties, so a main's own SparkSession.builder() finds them too.
 */
object TestHive {

  def spark: SparkSession = SparkSession.builder().enableHiveSupport().getOrCreate()

  // (re)creates a table of string columns and fills it with rows of column and partition values
  def table(name: String, columns: Seq[String], partitions: Seq[String], rows: Seq[Seq[String]] = Nil): Unit = {
    val session = spark
    session.sql("create database if not exists test")
    session.sql(s"drop table if exists $name")
    session.sql(s"create table $name (${columns.map(_ + " string").mkString(",")}) " +
      s"partitioned by (${partitions.map(_ + " string").mkString(",")})")
    session.conf.set("hive.exec.dynamic.partition.mode", "nonstrict")
    val schema = StructType((columns ++ partitions).map(StructField(_, StringType)))
    session.createDataFrame(rows.map(Row.fromSeq).asJava, schema).write.insertInto(name)
  }

  // "v1,v2=n1,n2" with its pairs sorted, since the order of a HashMap is not the rule
  def canon(cnt: String): String = {
    val Array(values, days) = cnt.split("=", -1)
    values.split(",").zip(days.split(",")).sorted.mkString(" ")
  }

  def expected(rows: (String, String, String)*): Set[(String, String, String)] =
    rows.map(r => (r._1, r._2, canon(r._3))).toSet

  // pk, feature and cnt of the rows written to a table's day partition
  def written(table: String, day: String): Set[(String, String, String)] =
    spark.table(table).where(col("day") === day).collect()
      .map(r => (r.getString(0), r.getString(1), canon(r.getString(2)))).toSet
}
