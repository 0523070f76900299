// Sample warehouse for the README's commands, a stand-in for the production Hive tables: run by the
// served spark-shell, it (re)creates them in the embedded Hive metastore of the working folder
// (metastore_db/, spark-warehouse/) with a few made-up rows:
//   stubs/spark-submit --master 'local[2]' --class org.apache.spark.repl.Main spark-shell -I stubs/warehouse.scala < /dev/null
spark.conf.set("hive.exec.dynamic.partition.mode", "nonstrict")
spark.sql("create database if not exists sample")

// offline jobs: poiinfo is a JSON object; type is the lbStype, 20180920 lies outside a 7-day window ending 20180928
spark.sql("drop table if exists sample.offline_src")
spark.sql("create table sample.offline_src (device string, poiinfo string, begintime string, endtime string) partitioned by (type string, day string)")
spark.sql("drop table if exists sample.offline_label")
spark.sql("create table sample.offline_label (device string, feature string, cnt string) partitioned by (flag string, day string, timewindow string)")
Seq(
  ("d1", """{"brand":"kfc","cate":"fastfood,burger"}""", "11:00:00", "12:30:00", "1", "20180928"),
  ("d1", """{"brand":"kfc","cate":"fastfood,burger"}""", "11:00:00", "12:30:00", "1", "20180928"),
  ("d1", """{"brand":"kfc","cate":"fastfood"}""", "17:00:00", "18:00:00", "1", "20180926"),
  ("d1", """{"brand":"mcd","cate":"burger"}""", "11:00:00", "12:00:00", "1", "20180920"),
  ("d2", """{"brand":"mcd"}""", "22:00:00", "23:00:00", "1", "20180927"),
  ("d2", """{"brand":"starbucks","cate":"coffee"}""", "09:00:00", "09:30:00", "3", "20180925")
).toDF("device", "poiinfo", "begintime", "endtime", "type", "day").write.insertInto("sample.offline_src")

// catering jobs: one table pair for each pk the two packages accept; cuisine takes the splitor ","
for (pk <- Seq("device", "idfa", "ifid")) {
  spark.sql(s"drop table if exists sample.catering_src_$pk")
  spark.sql(s"create table sample.catering_src_$pk ($pk string, brand string, cuisine string, price string) partitioned by (day string)")
  spark.sql(s"drop table if exists sample.catering_label_$pk")
  spark.sql(s"create table sample.catering_label_$pk ($pk string, feature string, cnt string) partitioned by (day string, flag string, timewindow string)")
  Seq[(String, String, String, String, String)](
    ("d1", "kfc", "fastfood,burger", "30", "20180928"),
    ("d1", "kfc", "fastfood", null, "20180927"),
    ("d1", "mcd", "burger", "25", "20180920"),
    ("d2", "mcd", "burger", "25", "20180926"),
    ("d2", "mcd", "burger", "20", "20180926")
  ).toDF(pk, "brand", "cuisine", "price", "day").write.insertInto(s"sample.catering_src_$pk")
}
spark.sql("show tables in sample").show(false)
