/*
 * Turns command-line arguments into a Params using scopt and prints the accepted values.
 * parseParam starts from the default Params, and each option's action checks its value and returns
 * a copy with that field set. outputParam echoes a Params, such as the one a successful parse
 * returns.
 */
package com.mob.feature

import scopt.OptionParser

object CommonTools {

  def outputParam(params: Params) : Unit = {

    // pk is not part of this printout, although the parser requires it.
    println(
      s"""
         |全部参数均符合约束，结果：
         |  partition:${params.partition}
         |  fields:${params.fields}
         |  fileNum:${params.fileNum}
         |  lbStype:${params.lbStype}
         |  windowTIme:${params.windowTIme}
         |  sourceTable:${params.sourceTable}
         |  targetTable:${params.targetTable}
      """.stripMargin)

  }

  def parseParam(args: Array[String]) : Option[Params] = {

    val projectName = ""

    val defaultParams = Params()

    val parser = new OptionParser[Params](projectName) {
      opt[String]('p', "partition").text(" 必须参数,结果表分区字段day的值和读取源数据分区范围的上界 示例: -p 20180928或者-partition 20180928")
        .required()
        .action((x, c) => {
          // A failed assert throws an AssertionError. Only the eight-digit shape is checked, so
          // 20181399 passes but 2018-09-28 does not.
          assert(x.matches("[0-9]{8}"), "-p或者--partition只接受yyyyMMdd类型的日期，不能解析：" + x)
          c.copy(partition = x)
        })

      opt[String]("pk").text("主键名称(android:device, ios:idfa)")
        .required()
        .action((x, c) => {
          // Only the exact lowercase strings device or idfa are accepted.
          assert("device".equals(x) || "idfa".equals(x), "pk仅支持[idfa|device]两种类型(android:device, ios:idfa)")
          c.copy(pk = x)
        })

      opt[Int]('n', "filenum").text("可选参数(默认200，若小于200或者无将使用默认值），当前分区结果生成文件个数 ,示例: -n 300 或者 --file_num 300")
        .action((x, c) => {
          // Values of 200 or less fall back to 200, so -n 150 gives 200 and -n 300 gives 300.
          if(x > 200) {
            c.copy(fileNum = x)
          } else {
            c.copy(fileNum = 200)
          }
        })

      opt[String]('f', "fields").text(
        """
            |（必须参数） 需要计算的标签名称和重命名（仅允许添加一个在源表中不存在的字段total,用于计算device活跃天数），
            | 示例：-f [a:a1,b:b1] 或者 --fields [a:a1,b:b1],其中a,b为原标签在feature字段中的名称，
            | a1，b1为a，b在feautre字段中的重命名名称
          """.stripMargin)
        .required()
        .action((x, c) => {
          c.copy(fields = x)
        })

      opt[Int]('t', "lbstype").text(" (必须参数）代表业务代码, 示例 :-t 1 或者 --lbstype 1")
        .required()
        .action( (x, c) => {
          c.copy(lbStype =  x)
        })

      opt[Int]('w', "windowtime").text(" (必须参数,支持[1-1000]之间的整数）计算的时间窗口 ,示例 -w 7 或者 --window_time 7")
        .required()
        .action((x, c) => {
          // The accepted range is 1 to 1000 inclusive, so 0 throws.
          assert(x > 0 && x <= 1000, "-w / --timeWindow 只能是0-1000之间的整数")
          c.copy(windowTIme = x)
        })

      opt[String]('s', "sourcetable").text(" (必须参数） 数据源表,示例 -s test.table1 或者 --source_table test.table1")
        .required()
        .action((x, c) => {
          c.copy(sourceTable = x)
        })

      opt[String]('g', "targetable").text(" (必须参数） 结果表 ， 示例 -g test.table2 或者 --taget_table test.table2")
        .required()
        .action((x, c) => {
          c.copy( targetTable = x)
        })
    }

    // Returns None when a required option is missing or an argument cannot be parsed, and
    // Some(params) otherwise.
    parser.parse(args, defaultParams)

  }

}
