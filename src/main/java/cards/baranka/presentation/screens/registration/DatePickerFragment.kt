package cards.baranka.presentation.screens.registration

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cards.baranka.R
import cards.baranka.presentation.adapters.CalendarRecyclerAdapter
import java.util.Calendar
import java.util.GregorianCalendar

/**
 * A three-column wheel picker for day, month and year. It opens on startCalendarDate and passes
 * the chosen date to okButtonListener when OK is pressed, then dismisses itself. The system
 * recreates it (rotation, process restore) through the no-argument constructor, without a
 * listener: that copy closes at once.
 */
class DatePickerFragment(
    private val startCalendarDate: GregorianCalendar = GregorianCalendar(), private val okButtonListener: OkButtonListener? = null
) : DialogFragment() {

    interface OkButtonListener {
        /**
         * Receives the chosen date. The month inside is 0-based, as in Calendar.MONTH.
         */
        fun dateIsSelected(calendar: GregorianCalendar)
    }

    //Все значения
    private lateinit var monthList: ArrayList<Int>
    private lateinit var yearList: ArrayList<Int>
    private lateinit var dayInMonthListLeapYear: MutableList<ArrayList<Int>>
    private lateinit var dayInMonthListNonLeapYear: MutableList<ArrayList<Int>>
    //Текущие/дефолтные значения дня, месяца и года
    private var currentYear: Int = 0
    private var currentMonth: Int = 0
    private var startYear: Int = 0
    private var startMonth: Int = 0
    private var currentDayOfMonth: Int = 0
    //Layout textView-ей, весь элемент
    private var dayTextView: TextView? = null
    private var monthTextView: TextView? = null
    private var yearTextView: TextView? = null
    //Высота текста элемента календарика
    private var itemHeight: Float = 0f
    //Коофициент для скрола
    private var day28ScrollStartPosition: Int = 1511
    private var day29ScrollStartPosition: Int = 1507
    private var day30ScrollStartPosition: Int = 1499
    private var day31ScrollStartPosition: Int = 1487
    private var monthScrollStartPosition: Int = 1499
    private var yearScrollStartPosition: Int = 1506
    private var dayScrollStartPositionDelay: Int = 0 //for setting the scroll start position to the correct value
    //Текущий список дней для адаптера
    private var currentDayList: ArrayList<Int> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        super.onCreateView(inflater, container, savedInstanceState)

        // Inflating with a null parent means the layout params on the root of dialog_calendar are
        // not applied.
        val rootView: View = inflater.inflate(R.layout.dialog_calendar, null)

        // The title must be removed before the dialog gets its content, and DialogFragment sets
        // that content only after onCreateView returns.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)

        //Инициализация дефолтных значений
        calculationStartPositions()

        // Заполнение массивов значений
        fillDateArrays()

        return rootView
    }

    override fun onStart() {
        super.onStart()
        if (okButtonListener == null) {
            dismiss()
            return
        }
        //Высота текста элемента календарика
        itemHeight = resources.getDimension(R.dimen.item_dialog_calendar_height)

        //Действие при нажатии кнопки Отменить в выборе даты
        requireView().findViewById<TextView>(R.id.buttonCancelCalendar).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                dialog!!.dismiss()
            }
        })

        //Действие при нажатии кнопки Подтвердить дату
        requireView().findViewById<TextView>(R.id.buttonOkCalendar).setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {

                //Выберет первый видимый день, после чего, можно использовать его для выбора
                val dayLayoutManager: LinearLayoutManager = requireView().findViewById<RecyclerView>(R.id.recyclerViewDay).layoutManager as LinearLayoutManager
                var positionId = dayLayoutManager.findFirstCompletelyVisibleItemPosition()

                val monthLayoutManager: LinearLayoutManager = requireView().findViewById<RecyclerView>(R.id.recyclerViewMonth).layoutManager as LinearLayoutManager
                var monthPositionId = monthLayoutManager.findFirstCompletelyVisibleItemPosition()

                val yearLayoutManager: LinearLayoutManager = requireView().findViewById<RecyclerView>(R.id.recyclerViewYear).layoutManager as LinearLayoutManager
                var yearPositionId = yearLayoutManager.findFirstCompletelyVisibleItemPosition()

                //Получим адаптеры для правильного вычисления позиции и выбора дня и месяца
                val dayRecyclerAdapter = requireView().findViewById<RecyclerView>(R.id.recyclerViewDay).adapter as CalendarRecyclerAdapter
                val monthRecyclerAdapter = requireView().findViewById<RecyclerView>(R.id.recyclerViewMonth).adapter as CalendarRecyclerAdapter
                val yearRecyclerAdapter = requireView().findViewById<RecyclerView>(R.id.recyclerViewYear).adapter as CalendarRecyclerAdapter

                // Every column shows its chosen value one row below the first fully visible row,
                // so each read uses position + 1. This is the same row that is painted black in
                // the scroll listeners and in setBlackColorToTextInStart.
                var index = positionId + 1
                val day = dayRecyclerAdapter.getItemText(index)
                index = monthPositionId + 1
                val month = monthRecyclerAdapter.getItemText (index)
                index = yearPositionId + 1
                val year = yearRecyclerAdapter.getItemText (index)

                // Month comes straight from monthList, which holds 0..11, the same 0-based
                // numbering that the GregorianCalendar constructor expects.
                okButtonListener?.dateIsSelected(GregorianCalendar(year, month, day))
                this@DatePickerFragment.dismiss()
            }
        })

        //Заселение данных на экран
        setAdapters(monthList, yearList)
    }

    //Высчитывание дефотных (стартовых) значений дня, месяца и года
    private fun calculationStartPositions() {
        // Calendar.get(Calendar.MONTH) start values is 0.   January - 0, December - 11
        startMonth = startCalendarDate.get(Calendar.MONTH)
        startYear = startCalendarDate.get(Calendar.YEAR)
        currentMonth = startMonth
        currentYear = startYear

        // This is a 0-based day offset added to the day start position in setAdapters. For
        // example, day 15 of a 31-day month gives 14, so 1487 + 14 = 1501 is scrolled to the top
        // and 1502 is highlighted.
        dayScrollStartPositionDelay = startCalendarDate.get(Calendar.DAY_OF_MONTH) - 1
        currentDayOfMonth = startCalendarDate.get(Calendar.DAY_OF_MONTH)

        //Высчитывание и сохранение значение позиции скроллы для  старта в дефолтное значение в зависимости от текущих настроечных данных.
        monthScrollStartPosition = monthScrollStartPosition + startMonth
        yearScrollStartPosition = yearScrollStartPosition + (startYear - 2000)

    }

    //Заполнение дней, месяцев и лет
    private fun fillDateArrays() {

        val day28 = ArrayList<Int>()
        for (i in 1..28) {
            day28.add(i)
        }

        val day29 = ArrayList<Int>()
        for (i in 1..29) {
            day29.add(i)
        }

        val day30 = ArrayList<Int>()
        for (i in 1..30) {
            day30.add(i)
        }

        val day31 = ArrayList<Int>()
        for (i in 1..31) {
            day31.add(i)
        }

        monthList = ArrayList<Int>()
        // The months are 0..11 to match Calendar.MONTH and the GregorianCalendar constructor, not
        // the 1..12 numbering.
        for (i in 0..11) {
            monthList.add(i)
        }

        yearList = ArrayList<Int>()
        // This gives 201 years, 1900 through 2100 inclusive.
        for (i in 1900..2100){
            yearList.add(i)
        }

        //Массив массивов с днями
        dayInMonthListLeapYear = mutableListOf(day31, day29, day31, day30, day31, day30, day31, day31, day30, day31, day30, day31)
        dayInMonthListNonLeapYear = mutableListOf(day31, day28, day31, day30, day31, day30, day31, day31, day30, day31, day30, day31)
    }

    private fun updateDayListInAdapter() {

        // The day list is about to be replaced, so the old highlighted view is dimmed before its
        // row is rebound.
        dayTextView?.setTextColor((resources.getColor(R.color.semitransparent)))

        val daysInMonth: Int

        val layoutManager: LinearLayoutManager = requireView().findViewById<RecyclerView>(R.id.recyclerViewDay).layoutManager as LinearLayoutManager
        val dayRecyclerAdapter = requireView().findViewById<RecyclerView>(R.id.recyclerViewDay).adapter as CalendarRecyclerAdapter

        val gregorianCalendar = GregorianCalendar()
        // A fresh GregorianCalendar is used only for its isLeapYear rule. Within 1900..2100 this
        // follows the Gregorian rule, so 1900 and 2100 are not leap years and 2000 is.
        val isLeapYear = gregorianCalendar.isLeapYear(currentYear)

        // Приоритеты для вычисления позиции встки:
        //  1. Високосный год или нет
        //  2. Влезает ли текущая дата, в дату месяца выбранного

        // выбор массива с днями: если високосный то вносится массив для високосного года, если нет - для обычного
        if (isLeapYear) {
            dayRecyclerAdapter.setList(dayInMonthListLeapYear[currentMonth])
            daysInMonth = dayInMonthListLeapYear[currentMonth].size
        } else {
            dayRecyclerAdapter.setList(dayInMonthListNonLeapYear[currentMonth])
            daysInMonth = dayInMonthListNonLeapYear[currentMonth].size
        }

        // проверка который день выбран для корректного вычисления позиции установки в текущему месяцу
        if (currentDayOfMonth > daysInMonth) {
            currentDayOfMonth = currentDayOfMonth - daysInMonth
        }

        // первоначальный расчёт позиции для установки списка дней в нужную позицию
        var position: Int = 0
        // This puts the kept day in the top row, so it appears one row lower in the highlighted
        // slot. For day 15 in a 30-day month, 1499 + 15 - 1 = 1513, and the text at 1514 is
        // painted black.
        when (daysInMonth) {
            28 -> position = day28ScrollStartPosition + currentDayOfMonth - 1
            29 -> position = day29ScrollStartPosition + currentDayOfMonth - 1
            30 -> position = day30ScrollStartPosition + currentDayOfMonth - 1
            31 -> position = day31ScrollStartPosition + currentDayOfMonth - 1
        }

        // установка списка в нужную позицию
        layoutManager.scrollToPositionWithOffset(position, 0)
        layoutManager.findViewByPosition(position + 1)

        // The row at position + 1 is usually not laid out right after scrollToPositionWithOffset,
        // so findViewByPosition returns null at that point. The 100 ms delay lets a layout pass
        // run first. If the row still is not there, or the dialog has closed meanwhile, the safe
        // calls skip the colouring.
        Handler().postDelayed(object : Runnable {
            override fun run() {

                //Перед выполнением проверка на наличие такого элемента
                if (view?.findViewById<RecyclerView>(R.id.recyclerViewDay) != null) {
                    val layoutManager: LinearLayoutManager =
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewDay).layoutManager as LinearLayoutManager
                    dayTextView = layoutManager.findViewByPosition(position + 1)?.findViewById(ya.taksi.rabota.R.id.itemCalendarText)
                    dayTextView?.setTextColor(Color.BLACK)
                }
            }
        }, 100)

    }

    private val dayScrollListener = object : RecyclerView.OnScrollListener() {
        var startYOffset = 0
        var draggingFirstCompleteVisiblePosition = 0

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            val layoutManager: LinearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
            when (newState) {
                RecyclerView.SCROLL_STATE_IDLE -> {
                    //Необходимо чтобы при отжиме экрана скрол стал в правильное положение.
                    var numberOfPoses: Int
                    var posId: Int
                    val offset = recyclerView.computeVerticalScrollOffset()
                    // This is the start offset minus the end offset, so it is negative when the
                    // list moved toward its end. A negative value therefore advances posId, and a
                    // positive one moves it back.
                    val offsetDiff = startYOffset - offset

                    // Определение на сколько далеко пользователь скролнул и корректировка позиции для скрола.
                    // при условии что проскролил меньше чем половину высоты, на выходе будет 0
                    // при условии что проскролил на половину высоты, на выходе будет 1
                    // при условии что проскролил больше  половины высоты, на выходе будет больше 1  != 1, 2, 3.....
                    // данное условие нужно для правильной корректировки
                    numberOfPoses = 0
                    // Snap to whole rows after a fling or drag. With itemHeight 40, a move of 50
                    // px gives 50 / 40 = 1 row and 90 px gives 2. A move of 25 px passes the
                    // half-row test but truncates to 0, so it is forced to 1 below. A move of 15
                    // px or less snaps back to the row that was first fully visible when dragging
                    // began.
                    if (Math.abs(offsetDiff) > itemHeight / 2) {
                        numberOfPoses = (Math.abs(offsetDiff) / itemHeight).toInt()
                        // 0 нам не нужно поэтому его убираем
                        if (numberOfPoses == 0) numberOfPoses = 1

                        //Определения в какую сторону был сделан скрол
                        //скролнул отрицательно (к концу)
                        if (offsetDiff < 0) {
                            posId = draggingFirstCompleteVisiblePosition + numberOfPoses
                        } else { //скролнул положительно (к началу)
                            posId = draggingFirstCompleteVisiblePosition - numberOfPoses
                        }
                    } else {
                        posId = draggingFirstCompleteVisiblePosition
                    }

                    layoutManager.scrollToPositionWithOffset(posId, 0)
                    dayTextView = layoutManager.findViewByPosition(posId + 1)
                        ?.findViewById(ya.taksi.rabota.R.id.itemCalendarText)
                    dayTextView?.setTextColor(Color.BLACK)

                    //Определение текущего дня
                    val startPosition: Int

                    when (currentDayList.size) {
                        28 -> startPosition = day28ScrollStartPosition
                        29 -> startPosition = day29ScrollStartPosition
                        30 -> startPosition = day30ScrollStartPosition
                        31 -> startPosition = day31ScrollStartPosition
                        else -> startPosition = 0
                        }

                    // The chosen day sits one row below the first fully visible row, so this is
                    // posId + 1. For a 31-day list starting at 1487, position 1490 gives diff 3
                    // and day 3. A diff of -2 gives 31 + (-2 % 31) = 29. A diff of 0 stores 0,
                    // which later turns into start - 1 in updateDayListInAdapter.
                    val selectedPosition = posId + 1
                    val positionDiff = selectedPosition - startPosition

                    if (positionDiff > 0) {
                        currentDayOfMonth = positionDiff % currentDayList.size
                    } else if (positionDiff < 0) {
                        currentDayOfMonth = currentDayList.size + positionDiff % currentDayList.size
                    } else {
                        currentDayOfMonth = 0
                    }

                }
                RecyclerView.SCROLL_STATE_DRAGGING -> {
                    // Record where the drag started. Both the IDLE snap and posId are computed
                    // against this row and offset.
                    draggingFirstCompleteVisiblePosition =
                        (recyclerView.layoutManager as LinearLayoutManager)
                            .findFirstCompletelyVisibleItemPosition()
                    startYOffset = recyclerView.computeVerticalScrollOffset()
                    dayTextView?.setTextColor((resources.getColor(R.color.semitransparent)))
                }
                RecyclerView.SCROLL_STATE_SETTLING -> {
                    dayTextView?.setTextColor((resources.getColor(R.color.semitransparent)))
                }
                else -> Log.d("myLog", " SCROLL_STATE else ")
            }
        }
    }

    private val monthScrollListener = object : RecyclerView.OnScrollListener() {
        var startYOffset = 0
        var draggingFirstCompleteVisiblePosition = 0

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            val layoutManager: LinearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
            when (newState) {
                RecyclerView.SCROLL_STATE_IDLE -> {
                    //Необходимо чтобы при отжиме экрана скрол стал в правильное положение.
                    var numberOfPoses: Int
                    var posId: Int
                    val offset = recyclerView.computeVerticalScrollOffset()
                    val offsetDiff = startYOffset - offset
                    Log.d("myLog", " offset " + offsetDiff + " ")

                    // Определение на сколько далеко пользователь скролнул и корректировка позиции для скрола.
                    // при условии что проскролил меньше чем половину высоты, на выходе будет 0
                    // при условии что проскролил на половину высоты, на выходе будет 1
                    // при условии что проскролил больше  половины высоты, на выходе будет больше 1  != 1, 2, 3.....
                    // данное условие нужно для правильной корректировки
                    numberOfPoses = 0
                    if (Math.abs(offsetDiff) > itemHeight / 2) {
                        numberOfPoses = (Math.abs(offsetDiff) / itemHeight).toInt()
                        // 0 нам не нужно поэтому его убираем
                        if (numberOfPoses == 0) numberOfPoses = 1
                        Log.d("myLog", " positions " + numberOfPoses + " ")
                        //Определения в какую сторону был сделан скрол

                        if (offsetDiff < 0) { //скролнул отрицательно (к концу)
                            posId = draggingFirstCompleteVisiblePosition + numberOfPoses
                        } else { //скролнул положительно (к началу)
                            posId = draggingFirstCompleteVisiblePosition - numberOfPoses
                        }
                    } else {
                        posId = draggingFirstCompleteVisiblePosition
                    }

                    layoutManager.scrollToPositionWithOffset(posId, 0)

                    val layoutManager: LinearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
                    monthTextView = layoutManager.findViewByPosition(posId + 1)?.findViewById(ya.taksi.rabota.R.id.itemCalendarText)
                    monthTextView?.setTextColor(Color.BLACK)

                    //Определение текущего месяца
                    val monthRecyclerAdapter = recyclerView.adapter as CalendarRecyclerAdapter
                    val gregorianCalendar = GregorianCalendar()
                    // Month items are 0..11, so this value indexes the day-list tables directly.
                    // The day list is then rebuilt so a 31 → 30 or 29 → 28 change is applied to
                    // the kept day.
                    currentMonth = monthRecyclerAdapter.getItemText (posId + 1)

                    //Расчёт високосности года и дней в месяце
                    if (gregorianCalendar.isLeapYear(currentYear)) {
                        currentDayList = dayInMonthListLeapYear[currentMonth]
                    } else {
                        currentDayList = dayInMonthListNonLeapYear[currentMonth]
                    }

                    //Добавление дня с определением разночтения в днях последних выбранных (например было 31, а стало 30, тогда манипуляции для корректирования)
                    updateDayListInAdapter()
                }
                RecyclerView.SCROLL_STATE_DRAGGING -> {
                    draggingFirstCompleteVisiblePosition =
                    (recyclerView.layoutManager as LinearLayoutManager)
                        .findFirstCompletelyVisibleItemPosition()
                    startYOffset = recyclerView.computeVerticalScrollOffset()
                    monthTextView?.setTextColor((resources.getColor(R.color.semitransparent)))
                }
                RecyclerView.SCROLL_STATE_SETTLING -> {
                    monthTextView?.setTextColor((resources.getColor(R.color.semitransparent)))
                }
                else -> Log.d("myLog", " SCROLL_STATE else ")
            }
        }
    }

    private val yearScrollListener = object : RecyclerView.OnScrollListener() {
        var startYOffset = 0
        var draggingFirstCompleteVisiblePosition = 0

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            val layoutManager: LinearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
            when (newState) {
                RecyclerView.SCROLL_STATE_IDLE -> {
                    //Необходимо чтобы при отжиме экрана скрол стал в правильное положение.
                    var numberOfPoses: Int
                    var posId: Int
                    val offset = recyclerView.computeVerticalScrollOffset()
                    val offsetDiff = startYOffset - offset

                    // Определение на сколько далеко пользователь скролнул и корректировка позиции для скрола.
                    // при условии что проскролил меньше чем половину высоты, на выходе будет 0
                    // при условии что проскролил на половину высоты, на выходе будет 1
                    // при условии что проскролил больше  половины высоты, на выходе будет больше 1  != 1, 2, 3.....
                    // данное условие нужно для правильной корректировки
                    numberOfPoses = 0
                    if (Math.abs(offsetDiff) > itemHeight / 2) {
                        numberOfPoses = (Math.abs(offsetDiff) / itemHeight).toInt()
                        // 0 нам не нужно поэтому его убираем
                        if (numberOfPoses == 0) numberOfPoses = 1

                        //Определения в какую сторону был сделан скрол
                        //скролнул отрицательно (к концу)
                        if (offsetDiff < 0) {
                            posId = draggingFirstCompleteVisiblePosition + numberOfPoses
                        } else { //скролнул положительно (к началу)
                            posId = draggingFirstCompleteVisiblePosition - numberOfPoses
                        }
                    } else {
                        posId = draggingFirstCompleteVisiblePosition
                    }

                    layoutManager.scrollToPositionWithOffset(posId, 0)

                    yearTextView = layoutManager.findViewByPosition(posId + 1)?.findViewById(ya.taksi.rabota.R.id.itemCalendarText)
                    yearTextView?.setTextColor(Color.BLACK)

                    //Определение текущего года
                    val yearRecyclerAdapter = recyclerView.adapter as CalendarRecyclerAdapter
                    val gregorianCalendar = GregorianCalendar()
                    // Changing the year can flip February between 29 and 28 days, so the day
                    // column is rebuilt against the new leap-year state.
                    currentYear = yearRecyclerAdapter.getItemText (posId + 1)
                    // The day listener reads the month's length from currentDayList.
                    currentDayList = if (gregorianCalendar.isLeapYear(currentYear)) dayInMonthListLeapYear[currentMonth] else dayInMonthListNonLeapYear[currentMonth]

                    //Назначение года если имеется разночтение в днях последних выбранных (например было 31, а стало 30, тогда манипуляции для корректирования)
                    updateDayListInAdapter()
                }
                RecyclerView.SCROLL_STATE_DRAGGING -> {
                    draggingFirstCompleteVisiblePosition =
                    (recyclerView.layoutManager as LinearLayoutManager)
                        .findFirstCompletelyVisibleItemPosition()
                    startYOffset = recyclerView.computeVerticalScrollOffset()
                    yearTextView?.setTextColor((resources.getColor(R.color.semitransparent)))
                }
                RecyclerView.SCROLL_STATE_SETTLING -> {
                    yearTextView?.setTextColor((resources.getColor(R.color.semitransparent)))
                }
                else -> Log.d("myLog", " SCROLL_STATE else ")
            }
        }
    }

    private fun setAdapters(monthList: ArrayList<Int>, yearList: ArrayList<Int>) {

        //Определение текущего года и заполнение массива с днями
        val gregorianCalendar = GregorianCalendar()
        // The initial day list depends on the start date's year and month. It is also stored in
        // currentDayList so the day listener's size lookup matches the adapter.
        var dayModeList = if (gregorianCalendar.isLeapYear(startYear)) dayInMonthListLeapYear[startMonth] else dayInMonthListNonLeapYear[startMonth]
        currentDayList = dayModeList

        val dayScrollStartPosition: Int = when (dayModeList.size) {
            28 -> day28ScrollStartPosition + dayScrollStartPositionDelay
            29 -> day29ScrollStartPosition + dayScrollStartPositionDelay
            30 -> day30ScrollStartPosition + dayScrollStartPositionDelay
            31 -> day31ScrollStartPosition + dayScrollStartPositionDelay
            else -> 0
        }

        val context = activity as Context
        val layoutManagerDay: LinearLayoutManager = LinearLayoutManager(context)
        val layoutManagerMonth: LinearLayoutManager = LinearLayoutManager(context)
        val layoutManagerYear: LinearLayoutManager = LinearLayoutManager(context)
        val dayAdapter: CalendarRecyclerAdapter = CalendarRecyclerAdapter(dayModeList, false)
        val monthAdapter: CalendarRecyclerAdapter = CalendarRecyclerAdapter(monthList, true)
        val yearAdapter: CalendarRecyclerAdapter = CalendarRecyclerAdapter(yearList, false)

        run {
            requireView().findViewById<RecyclerView>(R.id.recyclerViewDay).layoutManager = layoutManagerDay
            requireView().findViewById<RecyclerView>(R.id.recyclerViewDay).adapter = dayAdapter
            // Each column scrolls its start row to the top, so the start value lands one row
            // lower, in the highlighted slot.
            requireView().findViewById<RecyclerView>(R.id.recyclerViewDay).layoutManager?.scrollToPosition(dayScrollStartPosition)
            requireView().findViewById<RecyclerView>(R.id.recyclerViewDay).addOnScrollListener(dayScrollListener)
        }

        run {
            requireView().findViewById<RecyclerView>(R.id.recyclerViewMonth).layoutManager = layoutManagerMonth
            requireView().findViewById<RecyclerView>(R.id.recyclerViewMonth).adapter = monthAdapter
            requireView().findViewById<RecyclerView>(R.id.recyclerViewMonth).layoutManager?.scrollToPosition(monthScrollStartPosition)
            requireView().findViewById<RecyclerView>(R.id.recyclerViewMonth).addOnScrollListener(monthScrollListener)
        }

        run {
            requireView().findViewById<RecyclerView>(R.id.recyclerViewYear).layoutManager = layoutManagerYear
            requireView().findViewById<RecyclerView>(R.id.recyclerViewYear).adapter = yearAdapter
            requireView().findViewById<RecyclerView>(R.id.recyclerViewYear).layoutManager?.scrollToPosition(yearScrollStartPosition)
            requireView().findViewById<RecyclerView>(R.id.recyclerViewYear).addOnScrollListener(yearScrollListener)
        }

        //Установка в первой инициализации цвета центрального элемента
        setBlackColorToTextInStart(dayScrollStartPosition, monthScrollStartPosition, yearScrollStartPosition)
    }

    //Установка в первой инициализации цвета центрального элемента
    private fun setBlackColorToTextInStart(dayScrollStartPosition: Int, monthScrollStartPosition: Int, yearScrollStartPosition: Int) {
        // Same delay as in updateDayListInAdapter: the initial scrollToPosition calls have not
        // laid out rows yet. Any row still missing after 100 ms keeps its default colour, and a
        // dialog closed meanwhile is left alone.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                if (view == null) return

                var layoutManager: LinearLayoutManager = requireView().findViewById<RecyclerView>(R.id.recyclerViewDay).layoutManager as LinearLayoutManager
                dayTextView = layoutManager.findViewByPosition(dayScrollStartPosition + 1)?.findViewById(ya.taksi.rabota.R.id.itemCalendarText)
                dayTextView?.setTextColor(Color.BLACK)

                layoutManager = requireView().findViewById<RecyclerView>(R.id.recyclerViewMonth).layoutManager as LinearLayoutManager
                monthTextView = layoutManager.findViewByPosition(monthScrollStartPosition + 1)?.findViewById(ya.taksi.rabota.R.id.itemCalendarText)
                monthTextView?.setTextColor(Color.BLACK)

                layoutManager = requireView().findViewById<RecyclerView>(R.id.recyclerViewYear).layoutManager as LinearLayoutManager
                yearTextView = layoutManager.findViewByPosition(yearScrollStartPosition + 1)?.findViewById(ya.taksi.rabota.R.id.itemCalendarText)
                yearTextView?.setTextColor(Color.BLACK)
            }
        }, 100)
    }

    // Перевод dp в пиксели, 0 если активити недоступна
    private fun dpToPx(dp: Float): Float {
        // Returns 0 when the fragment has no activity. The result is px = dp × densityDpi / 160,
        // so for example 16 dp at 480 dpi gives 48 px.
        val displayMetrics = this.activity?.resources?.displayMetrics ?: return 0f
        return dp * (displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }

}
