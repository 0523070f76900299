/*
 * Turns command-line arguments into a Params value and prints the accepted values. parseParam
 * builds a scopt OptionParser whose option actions each check one value and return a copy of the
 * running Params with that field set, starting from the defaults. parse returns Some only when
 * every required option was given and parsing succeeded, and None otherwise. outputParam is meant
 * to be called afterwards with the parsed result.
 */
package com.oblavex.feature

import scopt.OptionParser

object CommonTools {

  /**
   * Prints every field except pk, so pk never shows up in this summary.
   */
  def outputParam(params: Params): Unit = {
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

  def parseParam(args: Array[String]): Option[Params] = {

    val projectName = ""

    // Seeds parsing, so an option that is not given keeps its default here, such as fileNum
    // staying at 200 when -n is absent.
    val defaultParams = Params()

    val parser = new OptionParser[Params](projectName) {

      opt[String]('p', "partition")
        .text(" 必须参数,结果表分区字段day的值和读取源数据分区范围的上界 示例: -p 20180928或者-partition 20180928")
        .required()
        // 判断partition是否为yyyyMMdd格式的8位数字日期
        .action((x, c) => {
        // matches tests the whole string, so 20180928 passes while 2018-09-28 or 201809281 fails.
        assert(x.matches("[0-9]{8}"), s"-p或者--partition只接受yyyyMMdd类型的日期，不能解析：$x")
        c.copy(partition = x)
      })

      opt[String]("pk")
        .text("主键名称(android:device, ios:ifid)")
        .required()
        .action((x, c) => {
          // Only the two exact, case-sensitive values are accepted.
          assert("device".equals(x) || "ifid".equals(x), "pk仅支持[ifid|device]两种类型(android:device, ios:ifid)")
          c.copy(pk = x)
        })

      opt[Int]('n', "filenum")
        .text(
          s"""可选参数(默认200，若小于200或者无将使用默认值），当前分区结果生成文件个数 ,示例: -n 300 或者 --file_num 300""")
        // 文件个数最小为200，不大于200时使用200
        .action((x, c) => {
        // Sets a floor, so -n 150 and -n 200 both store 200 while -n 300 stores 300.
        if (x <= 200) {
          c.copy(fileNum = 200)
        } else {
          c.copy(fileNum = x)
        }
      })

      opt[String]('f', "fields")
        .text(
          s"""
            |（必须参数） 需要计算的标签名称和重命名（仅允许添加一个在源表中不存在的字段total,用于计算device活跃天数），
            | 示例：-f [a:a1,b:b1] 或者 --fields [a:a1,b:b1],其中a,b为原标签在feature字段中的名称，
            | a1，b1为a，b在feautre字段中的重命名名称
          """.stripMargin)
        .required()
        .action((x, c) => {
          c.copy(fields = x)
        })

      opt[Int]('t', "lbstype")
        .text(
          s""" (必须参数）代表业务代码, 示例 :-t 1 或者 --lbstype 1""")
        .required()
        .action((x, c) => {
          c.copy(lbStype = x)
        })

      opt[Int]('w', "windowtime")
        .text(
          s""" (必须参数,支持[1-1000]之间的整数）计算的时间窗口 ,示例 -w 7 或者 --window_time 7""")
        .required()
        .action((x, c) => {
          // The range is inclusive of 1000 and excludes 0, so -w 7 passes and -w 0 fails.
          assert(x > 0 && x <= 1000, "-w / --timeWindow 只能是0-1000之间的整数")
          c.copy(windowTIme = x)
        })

      opt[String]('s', "sourcetable")
        .text(
          s""" (必须参数） 数据源表,示例 -s test.table1 或者 --source_table test.table1""")
        .required()
        .action((x, c) => c.copy(sourceTable = x))

      opt[String]('g', "targetable")
        .text(
          s""" (必须参数） 结果表 ， 示例 -g test.table2 或者 --taget_table test.table2""")
        .required()
        .action((x, c) => c.copy(targetTable = x))
    }
    // 解析参数，如果参数不符合要求，返回None
    parser.parse(args, defaultParams)
  }

}
