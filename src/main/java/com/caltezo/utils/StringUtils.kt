/*
 * Date helpers that read today's year, month and day from a new Calendar on each access. They also
 * format and parse yyyy-MM-dd dates and count against a 280-day term.
 */
package com.caltezo.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class StringUtils {


    companion object {
        val year: Int
            get() = Calendar.getInstance()[Calendar.YEAR]

        /**
         * This month is one-based for display, unlike calendMonth, which keeps Calendar's
         * zero-based month for Calendar.set.
         */
        val month: Int
            get() = Calendar.getInstance()[Calendar.MONTH] + 1

        val day: Int
            get() = Calendar.getInstance()[Calendar.DAY_OF_MONTH]

        fun getDate(date: Date?): String {
            return SimpleDateFormat("yyyy-MM-dd").format(date)
        }

        val calendMonth: Int
            get() = Calendar.getInstance()[Calendar.MONTH]

        /**
         * 计算预产期剩余天数，日期解析失败时返回0
         */
        @JvmStatic
        fun dayCount(perproductionTime: String?): Long {
            var daysLeft: Long = 0
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            try {
                val date = sdf.parse(perproductionTime ?: return 0)
                val millisLeft = date.time - System.currentTimeMillis()
                daysLeft = millisLeft / 1000 / 60 / 60 / 24
            } catch (e: ParseException) {
                e.printStackTrace()
                return 0
            }
            // Example: a date 100 days ahead gives 280 - 100 = 180. Remaining time is truncated,
            // so a date 1.5 days ahead counts as 1 day and gives 279.
            return 280 - daysLeft
        }

        /**
         * 将yyyy-MM-dd格式的日期转换为毫秒时间戳
         */
        @JvmStatic
        @Throws(ParseException::class)
        fun dateLong(perproductionTime: String): Long {

            val sdf = SimpleDateFormat("yyyy-MM-dd")

            val date = sdf.parse(perproductionTime)

            // Returns midnight of that day in the default time zone. Malformed text throws
            // ParseException, which is declared for Java callers.
            return date.getTime()
        }
    }
}
